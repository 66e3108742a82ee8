/*
 * Holds one scheduled programme entry (ids, start and end in seconds, texts, bit flags and a genre
 * bitmask) and converts it between three forms. The JSONObject and JsonReader constructors parse
 * the same single-letter and long JSON keys into identical fields and both set FLAG_IS_PARTIAL.
 * writeToParcel packs the entry into two ints plus optional strings, and the Parcel constructor
 * unpacks it; both sides must use the same reference time because start is stored as a minute
 * offset from it. The formatting methods render times in BroadcastFactoryNG.REMOTE_TIME_ZONE, and
 * update overwrites this entry with a newer copy of the same id.
 */
package de.evlator.klack.model.broadcast;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.util.JsonReader;
import android.util.JsonToken;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastNG {
    /**
     * The char keys drive the switch in the JsonReader constructor, while the String keys below
     * serve JSONObject lookups.
     */
    private static final char PROP_C_IMAGE = 'l';
    private static final char PROP_C_IMAGE_DETAIL = 'w';
    private static final char PROP_C_RATING = 'k';
    private static final char PROP_C_CHANNEL_ID = 'n';
    private static final char PROP_C_DESCRIPTION = 'o';
    private static final char PROP_C_FACTS = 'p';
    private static final char PROP_C_DIRECTOR = 'q';
    private static final char PROP_C_ACTORS = 'r';
    private static final char PROP_C_HAS_REBROADCAST = 's';
    private static final char PROP_C_GENRE_TYPES = 'm';
    private static final char PROP_C_GENRE = 't';
    private static final char PROP_C_COUNTRY = 'u';
    private static final char PROP_C_YEAR = 'v';
    private static final char PROP_C_IS_STEREO = 'a';
    private static final char PROP_C_IS_DOLBY = 'b';
    private static final char PROP_C_IS_SUBTITLE = 'c';
    private static final char PROP_C_IS_LIVE = 'd';
    private static final char PROP_C_IS_WIDESCREEN = 'e';
    private static final char PROP_C_IS_BLACK_WHITE = 'f';
    private static final char PROP_C_IS_DUAL_CHANNEL = 'g';
    private static final char PROP_C_IS_AUDIO_COMMENT = 'h';
    private static final char PROP_C_IS_HDTV = 'i';
    private static final char PROP_C_IS_NEW = 'j';
    private static final char PROP_C_HAS_GALLERY = 'x';

    private static final String PROP_S_ID = "id";
    private static final String PROP_S_DURATION = "duration";
    private static final String PROP_S_TIME = "startTime";
    /**
     * Each String key is built from its char key with String.valueOf, so the two parsers cannot
     * drift apart on key names.
     */
    private static final String PROP_S_IMAGE = String.valueOf(PROP_C_IMAGE);
    private static final String PROP_S_IMAGE_DETAIL = String.valueOf(PROP_C_IMAGE_DETAIL);
    private static final String PROP_S_RATING = String.valueOf(PROP_C_RATING);
    private static final String PROP_S_TITLE = "title";
    private static final String PROP_S_CHANNEL_ID = String.valueOf(PROP_C_CHANNEL_ID);
    private static final String PROP_S_DESCRIPTION = String.valueOf(PROP_C_DESCRIPTION);
    private static final String PROP_S_FACTS = String.valueOf(PROP_C_FACTS);
    private static final String PROP_S_DIRECTOR = String.valueOf(PROP_C_DIRECTOR);
    private static final String PROP_S_ACTORS = String.valueOf(PROP_C_ACTORS);
    private static final String PROP_S_GENRE_TYPES = String.valueOf(PROP_C_GENRE_TYPES);
    private static final String PROP_S_GENRE = String.valueOf(PROP_C_GENRE);
    private static final String PROP_S_COUNTRY = String.valueOf(PROP_C_COUNTRY);
    private static final String PROP_S_YEAR = String.valueOf(PROP_C_YEAR);
    private static final String PROP_S_IS_STEREO = String.valueOf(PROP_C_IS_STEREO);
    private static final String PROP_S_IS_DOLBY = String.valueOf(PROP_C_IS_DOLBY);
    private static final String PROP_S_IS_SUBTITLE = String.valueOf(PROP_C_IS_SUBTITLE);
    private static final String PROP_S_IS_LIVE = String.valueOf(PROP_C_IS_LIVE);
    private static final String PROP_S_IS_WIDESCREEN = String.valueOf(PROP_C_IS_WIDESCREEN);
    private static final String PROP_S_IS_BLACK_WHITE = String.valueOf(PROP_C_IS_BLACK_WHITE);
    private static final String PROP_S_IS_DUAL_CHANNEL = String.valueOf(PROP_C_IS_DUAL_CHANNEL);
    private static final String PROP_S_IS_AUDIO_COMMENT = String.valueOf(PROP_C_IS_AUDIO_COMMENT);
    private static final String PROP_S_IS_HDTV = String.valueOf(PROP_C_IS_HDTV);
    private static final String PROP_S_IS_NEW = String.valueOf(PROP_C_IS_NEW);
    private static final String PROP_S_HAS_REBROADCAST = String.valueOf(PROP_C_HAS_REBROADCAST);
    private static final String PROP_S_HAS_GALLERY = String.valueOf(PROP_C_HAS_GALLERY);

    /**
     * Flag bits start at 0x4 because bits 0 and 1 hold the rating (MASK_RATING), so a flag and the
     * rating never overlap.
     */
    public static final int FLAG_IS_STEREO = 0x00000004;
    public static final int FLAG_IS_DOLBY = 0x00000008;
    public static final int FLAG_IS_SUBTITLE = 0x00000010;
    public static final int FLAG_IS_LIVE = 0x00000020;
    public static final int FLAG_IS_WIDESCREEN = 0x00000040;
    public static final int FLAG_IS_BLACK_WHITE = 0x00000080;
    public static final int FLAG_IS_DUAL_CHANNEL = 0x00000100;
    public static final int FLAG_IS_NEW = 0x00000200;
    public static final int FLAG_IS_HDTV = 0x00000400;
    public static final int FLAG_IS_AUDIO_COMMENT = 0x00000800;
    public static final int FLAG_HAS_REBROADCAST = 0x00001000;
    public static final int FLAG_HAS_GALLERY = 0x00002000;
    public static final int FLAG_IS_PARTIAL = 0x00004000;

    /**
     * The rating is clamped to 0..3 while parsing, so it always fits these two bits.
     */
    public static final int MASK_RATING = 0x00000003;

    /**
     * Covers bits 0..14; writeToParcel puts channelId into bits 16..30 and a presence bit into bit
     * 31 of the same int, so no flag may go above bit 14.
     */
    private static final int FLAG_MASK = 0x00007fff;

    /**
     * Shared zero-length array; having no elements, it can be handed out without copying.
     */
    static final BroadcastNG[] EMPTY = new BroadcastNG[0];

    /**
     * Lazily built cache for getExtra; it stays null until getExtra runs.
     */
    private String extra;

    public final long id;
    /**
     * Start and end are seconds (the formatters multiply by 1000L), and both JSON constructors
     * align the start down to a full minute.
     */
    public int time;
    public int timeEnd;
    public String image;
    public String imageDetail;
    public String title;
    public String countryYear;
    public String description;
    public String facts;
    public String actors;
    public String director;
    /**
     * Holds the rating in bits 0..1 and the FLAG_* bits above it; FLAG_MASK is the part that
     * survives a parcel round trip.
     */
    public int flags;
    /**
     * -1 means no channel; writeToParcel sets its channel bits only for other values, and the
     * Parcel constructor leaves -1 when they are absent.
     */
    public short channelId = -1;
    public String genre;
    /**
     * Bit n-1 is set for each genre type n in 1..32, so type 32 sets the sign bit and makes the
     * value negative.
     */
    public int genres;

    /**
     * Only id and time are set; every other field keeps its default (null or 0, channelId -1), so
     * timeEnd stays 0 for a stub.
     */
    private BroadcastNG(final long id, final int time) {
        super();
        this.id = id;
        this.time = time;
    }

    /* package */ BroadcastNG(final JSONObject json) throws JSONException {
        // json.get throws JSONException when id, startTime or duration is missing, so those three
        // keys are required, while every other key is optional.
        super();

        this.id = JSONUtils.toLong(json.get(PROP_S_ID));
        this.channelId = JSONUtils.toShort(json.opt(PROP_S_CHANNEL_ID), (short) -1);

        int time = JSONUtils.toInt(json.get(PROP_S_TIME));
        // Drops the seconds part, e.g. 1000 becomes 1000 - 40 = 960.
        time -= time % 60;
        this.time = time;
        // Duration arrives in minutes and negatives are clamped to 0, e.g. start 960 with duration
        // 45 gives end 960 + 2700 = 3660.
        int timeEnd = time + Math.max(0, JSONUtils.toInt(json.get(PROP_S_DURATION))) * 60;

        this.timeEnd = timeEnd;
        this.image = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_IMAGE));
        this.imageDetail = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_IMAGE_DETAIL));
        this.description = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_DESCRIPTION));
        this.facts = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_FACTS));
        this.actors = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_ACTORS));
        this.director = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_DIRECTOR));

        // Each boolean key that reads true ORs in its own flag bit; gallery, rating and
        // FLAG_IS_PARTIAL are added in the next statement.
        final int flags = (JSONUtils.optBoolean(json, PROP_S_IS_STEREO) ? FLAG_IS_STEREO : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_DOLBY) ? FLAG_IS_DOLBY : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_SUBTITLE) ? FLAG_IS_SUBTITLE : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_LIVE) ? FLAG_IS_LIVE : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_WIDESCREEN) ? FLAG_IS_WIDESCREEN : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_BLACK_WHITE) ? FLAG_IS_BLACK_WHITE : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_DUAL_CHANNEL) ? FLAG_IS_DUAL_CHANNEL : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_NEW) ? FLAG_IS_NEW : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_HDTV) ? FLAG_IS_HDTV : 0)
                | (JSONUtils.optBoolean(json, PROP_S_IS_AUDIO_COMMENT) ? FLAG_IS_AUDIO_COMMENT : 0)
                | (JSONUtils.optBoolean(json, PROP_S_HAS_REBROADCAST) ? FLAG_HAS_REBROADCAST : 0);

        // The rating is clamped into 0..3 and ORed into the low bits, e.g. 5 becomes 3 and -2
        // becomes 0.
        this.flags = flags
                | (JSONUtils.optBoolean(json, PROP_S_HAS_GALLERY) ? FLAG_HAS_GALLERY : 0)
                | Math.max(0, Math.min(MASK_RATING, JSONUtils.toInt(Helper.selectNotNull(json.opt(PROP_S_RATING)), 0)))
                | FLAG_IS_PARTIAL;

        this.genre = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_GENRE));

        this.title = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_TITLE));
        // Soft-hyphen entities are removed and the text is trimmed, then checked again with
        // selectNotEmpty because the stripped title may now be empty.
        if (this.title != null)
            this.title = Helper.selectNotEmpty(this.title.replace("&shy;", "").trim());

        // Country and year are joined with one space, e.g. "D" and "2010" give "D 2010"; if only
        // one is present, it is used alone.
        this.countryYear = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_COUNTRY));

        final String year = Helper.selectNotEmpty(JSONUtils.getStringOrNull(json, PROP_S_YEAR));
        if (year != null)
            if (this.countryYear != null)
                this.countryYear = this.countryYear + ' ' + year;
            else
                this.countryYear = year;

        // Values outside 1..32 are skipped, e.g. [1, 3, 40] sets bits 0 and 2 and gives 5; getInt
        // throws JSONException for an element that is not a number.
        final JSONArray genres = json.optJSONArray(PROP_S_GENRE_TYPES);
        if (genres != null && genres.length() > 0) {
            final int count = genres.length();
            int genreType;
            int genreFlags = 0;
            // genre types 1..32 map onto the bits of the genres mask
            for (int i = 0; i < count; ++i)
                if ((genreType = genres.getInt(i)) > 0 && genreType <= 32)
                    genreFlags |= 1 << (genreType - 1);

            // Without a non-empty array, genres keeps its default of 0.
            this.genres = genreFlags;
        }
    }

    /**
     * JsonReader exists only from Honeycomb on. This streaming variant reads the same keys as the
     * JSONObject constructor and throws IllegalStateException when id, startTime or duration is
     * absent.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BroadcastNG(final JsonReader json) throws Exception {
        super();

        // The -1 sentinels show after the loop whether the required keys appeared; id, time and
        // duration are only assigned to fields once all three are known.
        long id = -1;
        int time = -1;
        int duration = -1;

        String year = null;
        String country = null;

        String name;

        // Every branch of the loop must consume exactly one value, either by reading it or by
        // skipValue, or the reader falls out of step with the next name.
        json.beginObject();
        while (json.hasNext()) {
            name = json.nextName();

            // Single-letter names go through the char switch; the four longer names are compared
            // one by one below, and all other names are skipped.
            if (name.length() == 1)
                switch (name.charAt(0)) {
                    case PROP_C_IMAGE:
                        this.image = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_COUNTRY:
                        country = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_YEAR:
                        year = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_IMAGE_DETAIL:
                        this.imageDetail = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_GENRE:
                        this.genre = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_GENRE_TYPES:
                        // A genre value that is not an array is skipped, and genres stays
                        // unchanged.
                        if (json.peek() == JsonToken.BEGIN_ARRAY) {
                            json.beginArray();
                            int genreType;
                            // genre types 1..32 map onto the bits of the genres mask
                            while (json.hasNext())
                                if ((genreType = json.nextInt()) > 0 && genreType <= 32)
                                    this.genres |= 1 << (genreType - 1);
                            json.endArray();
                        } else
                            json.skipValue();
                        break;
                    case PROP_C_CHANNEL_ID:
                        // A missing or unreadable channel falls back to -1, the value meaning no
                        // channel.
                        this.channelId = JSONUtils.getShort(json, (short) -1);
                        break;
                    case PROP_C_RATING:
                        // Clamped to 0..3 as in the JSONObject constructor, but ORed in, so a
                        // repeated rating key combines bits, e.g. 1 then 2 gives 3.
                        this.flags |= Math.min(BroadcastNG.MASK_RATING, Math.max(0, JSONUtils.getInt(json, 0)));
                        break;
                    case PROP_C_DESCRIPTION:
                        this.description = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_FACTS:
                        this.facts = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_DIRECTOR:
                        this.director = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_ACTORS:
                        this.actors = JSONUtils.getStringOrNull(json);
                        break;
                    case PROP_C_HAS_REBROADCAST:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_HAS_REBROADCAST;
                        break;
                    case PROP_C_HAS_GALLERY:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_HAS_GALLERY;
                        break;
                    case PROP_C_IS_NEW:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_NEW;
                        break;
                    case PROP_C_IS_HDTV:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_HDTV;
                        break;
                    case PROP_C_IS_AUDIO_COMMENT:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_AUDIO_COMMENT;
                        break;
                    case PROP_C_IS_DUAL_CHANNEL:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_DUAL_CHANNEL;
                        break;
                    case PROP_C_IS_BLACK_WHITE:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_BLACK_WHITE;
                        break;
                    case PROP_C_IS_WIDESCREEN:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_WIDESCREEN;
                        break;
                    case PROP_C_IS_LIVE:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_LIVE;
                        break;
                    case PROP_C_IS_SUBTITLE:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_SUBTITLE;
                        break;
                    case PROP_C_IS_DOLBY:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_DOLBY;
                        break;
                    case PROP_C_IS_STEREO:
                        if (JSONUtils.getBoolean(json, false))
                            this.flags |= BroadcastNG.FLAG_IS_STEREO;
                        break;
                    // Unknown single-letter keys are skipped so the reader stays in step.
                    default:
                        json.skipValue();
                }
            else if (PROP_S_ID.contentEquals(name))
                id = json.nextLong();
            else if (PROP_S_DURATION.contentEquals(name))
                duration = json.nextInt();
            else if (PROP_S_TIME.contentEquals(name))
                time = json.nextInt();
            else if (PROP_S_TITLE.contentEquals(name)) {
                // A JSON null title must be consumed with nextNull, and title stays null.
                if (json.peek() != JsonToken.NULL) {
                    this.title = Helper.selectNotEmpty(json.nextString());
                    if (this.title != null)
                        this.title = Helper.selectNotEmpty(this.title.replace("&shy;", "").trim());
                } else
                    json.nextNull();
            } else
                json.skipValue();
        }
        json.endObject();

        // A duration of 0 is accepted; only a negative duration or start, or an id equal to -1,
        // counts as missing data.
        if (id == -1 || time < 0 || duration < 0)
            throw new IllegalStateException("broadcast data incomplete");

        // Same joining rule as the JSONObject constructor, though here country and year are not
        // passed through selectNotEmpty, so empty strings are kept.
        if (country != null && year != null)
            this.countryYear = country + ' ' + year;
        else if (country != null)
            this.countryYear = country;
        else if (year != null)
            this.countryYear = year;

        // The final id is assigned only after validation, so a throw above leaves no half-built
        // entry.
        this.id = id;
        // align start time to full minutes
        this.time = time - time % 60;
        // Duration is in minutes; it is not clamped here because negatives were already rejected
        // above.
        this.timeEnd = (this.time + duration * 60);
        // Marks the entry exactly as the JSONObject constructor does, so both parsers yield the
        // same flags for the same data.
        this.flags |= FLAG_IS_PARTIAL;
    }

    /* package */ BroadcastNG(final Parcel parcel, final int baseTime) {
        // Reads fields in the exact order writeToParcel writes them, and baseTime must equal the
        // referenceTime used when writing, or the start shifts by their difference.
        super();

        this.id = parcel.readLong();
        this.genres = parcel.readInt();

        int flags = parcel.readInt();
        // Bit 31 flags a stored channel held in bits 16..30, e.g. channel 5 with flags 0x1003
        // arrives as 0x80051003.
        if ((flags & 0x80000000) != 0)
            this.channelId = (short) ((flags & 0x7fff0000) >> 16);
        // Strips the channel bits so flags holds only the rating and flag bits again.
        this.flags = flags & FLAG_MASK;

        // The second int holds the start offset in minutes in bits 0..10, its sign in bit 11 (set
        // means before baseTime), the duration in minutes in bits 12..23, and one presence bit per
        // string in bits 24..31.
        flags = parcel.readInt();
        // E.g. baseTime 100000 with low bits 0x805 gives 100000 - 5 * 60 = 99700.
        this.time = baseTime + (((flags & 0x00000800) != 0 ? -60 : 60) * (flags & 0x000007ff));
        // E.g. a duration field of 90 gives timeEnd = time + 5400.
        this.timeEnd = this.time + ((flags & 0x00fff000) >> 12) * 60;
        // Strings follow in a fixed order, and only those whose presence bit is set were written;
        // imageDetail is not part of this form and stays null.
        if ((flags & 0x01000000) != 0)
            this.image = parcel.readString();
        if ((flags & 0x02000000) != 0)
            this.title = parcel.readString();
        if ((flags & 0x04000000) != 0)
            this.genre = parcel.readString();
        if ((flags & 0x08000000) != 0)
            this.countryYear = parcel.readString();
        if ((flags & 0x10000000) != 0)
            this.director = parcel.readString();
        if ((flags & 0x20000000) != 0)
            this.actors = parcel.readString();
        if ((flags & 0x40000000) != 0)
            this.description = parcel.readString();
        if ((flags & 0x80000000) != 0)
            this.facts = parcel.readString();
    }

    /* package */void writeToParcel(final Parcel parcel, final int referenceTime) {
        // Writes the id, the genres, an int combining flags with the channel, an int with time
        // offset, duration and string presence, and then the present strings. The offset from
        // referenceTime must be under 2048 minutes and the duration under 4096 minutes to fit
        // their bit fields.
        parcel.writeLong(this.id);
        parcel.writeInt(this.genres);
        int flags;
        flags = ((this.flags & FLAG_MASK));
        if (this.channelId != -1)
            flags |= 0x80000000 | (this.channelId << 16);
        parcel.writeInt(flags);
        // Each presence bit matches one string below, in the same order the Parcel constructor
        // reads them.
        int mask = 0;
        if (this.image != null)
            mask |= 0x01000000;
        if (this.title != null)
            mask |= 0x02000000;
        if (this.genre != null)
            mask |= 0x04000000;
        if (this.countryYear != null)
            mask |= 0x08000000;
        if (this.director != null)
            mask |= 0x10000000;
        if (this.actors != null)
            mask |= 0x20000000;
        if (this.description != null)
            mask |= 0x40000000;
        if (this.facts != null)
            mask |= 0x80000000;
        // Duration and offset are whole minutes, so any seconds part is dropped by the division.
        flags = ((this.timeEnd - this.time) / 60) << 12 | mask;
        // A start before the reference sets the sign bit and stores the distance, e.g. reference
        // 100000 and start 99700 give 0x805.
        if (this.time < referenceTime)
            flags |= 0x00000800 | ((referenceTime - this.time) / 60);
        else
            flags |= (this.time - referenceTime) / 60;

        parcel.writeInt(flags);
        // Strings are written only when non-null, because the reader relies on the presence bits
        // to know which ones follow.
        if (this.image != null)
            parcel.writeString(this.image);
        if (this.title != null)
            parcel.writeString(this.title);
        if (this.genre != null)
            parcel.writeString(this.genre);
        if (this.countryYear != null)
            parcel.writeString(this.countryYear);
        if (this.director != null)
            parcel.writeString(this.director);
        if (this.actors != null)
            parcel.writeString(this.actors);
        if (this.description != null)
            parcel.writeString(this.description);
        if (this.facts != null)
            parcel.writeString(this.facts);
    }

    /**
     * Public access to the private constructor; the result has only id and time set.
     */
    public static BroadcastNG createStub(final long id, final int time) {
        return new BroadcastNG(id, time);
    }

    /**
     * Gives day and month without zero padding, e.g. "3.7.", in the remote time zone rather than
     * the device's; time is widened with 1000L before scaling so the milliseconds do not overflow
     * int.
     */
    public String getNormalizedDateString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(this.time * 1000L);

        return String.format(Locale.GERMAN, "%d.%d.", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * E.g. "3.7. 20:15", with only hour and minute zero-padded.
     */
    public String getNormalizedDateTimeString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(this.time * 1000L);

        return String.format(Locale.GERMAN, "%d.%d. %02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * The year is reduced modulo 2000 and not padded, e.g. 2014 gives "3.7.14" and 2009 gives
     * "3.7.9".
     */
    public String getNormalizedDateYearString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(this.time * 1000L);

        return String.format(Locale.GERMAN, "%d.%d.%d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR) % 2000);
    }

    /**
     * Start time as "HH:mm", e.g. "20:15", in the remote time zone.
     */
    public String getNormalizedTimeString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(this.time * 1000L);

        return String.format(Locale.GERMAN, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Same as getNormalizedTimeString but for timeEnd.
     */
    public String getNormalizedTimeEndString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(this.timeEnd * 1000L);

        return String.format(Locale.GERMAN, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * True when genre or countryYear is set, even if that string is empty.
     */
    public boolean hasExtra() {
        return (this.genre != null || this.countryYear != null);
    }

    /**
     * Built once and cached in extra, e.g. "Drama" and "D 2010" give "Drama, D 2010"; later
     * changes to genre or countryYear do not alter a cached value, and with neither set the result
     * is "".
     */
    public String getExtra() {
        if (this.extra == null)
            if (this.genre != null && this.countryYear != null)
                this.extra = this.genre + ", " + this.countryYear;
            else if (this.genre != null)
                this.extra = this.genre;
            else if (this.countryYear != null)
                this.extra = this.countryYear;
            else
                this.extra = "";

        return this.extra;
    }

    /**
     * Minutes between start and end, e.g. 5400 seconds gives 90.
     */
    public int getDuration() {
        return (this.timeEnd - this.time) / 60;
    }

    /**
     * Copies every mutable field except the cache from broadcast only when the ids match;
     * otherwise nothing changes. It returns this in both cases, so a caller can keep using the
     * existing instance.
     */
    BroadcastNG update(final BroadcastNG broadcast) {
        if (this.id == broadcast.id) {
            this.channelId = broadcast.channelId;
            this.time = broadcast.time;
            this.timeEnd = broadcast.timeEnd;
            this.image = broadcast.image;
            this.imageDetail = broadcast.imageDetail;
            this.description = broadcast.description;
            this.facts = broadcast.facts;
            this.actors = broadcast.actors;
            this.director = broadcast.director;
            this.flags = broadcast.flags;
            this.genre = broadcast.genre;
            this.title = broadcast.title;
            this.countryYear = broadcast.countryYear;
            this.genres = broadcast.genres;
        }

        return this;
    }
}
