// Part of the stand-in for the app's own backend (not available): the TV guide itself. It builds
// each program day's broadcasts from the weekly schedule of the data file and answers the
// station, genre, search, highlight, details, repetition and video look-ups from them.
package stubs.backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class Guide {

	static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	/** A program day runs from 05:30 to 05:30 of the next day, Berlin time. */
	static final LocalTime DAY_START = LocalTime.of(5, 30);
	/** The last program day served (2035-09-17), well before the protocol's int epoch seconds overflow. */
	static final long LAST_DAY = 24000;
	private static final String[] WEEKDAYS = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };
	/** Boolean flags of the broadcast object that a title may carry (x is set by its images). */
	private static final String FLAGS = "abcdefghijs";

	/** A title of the titles table: name, genre ids, texts, flags, highlight mark, images, videos. */
	static final class Title {
		final String aName;
		final Map<String, Object> aFields;
		final Set<Integer> aGenres = new LinkedHashSet<Integer>();
		final int aImages;
		final boolean aHighlight;
		final List<String> aVideos = new ArrayList<String>();

		Title(final Map<String, Object> pFields) {
			aFields = pFields;
			aName = Json.toStr(pFields.get("title"));
			for (final Object lGenre : Json.toList(pFields.get("m"))) {
				final long lId = Json.toLong(lGenre);
				if (lId < 1 || lId > 32) {
					throw new IllegalArgumentException("genre id out of 1...32: " + aName);
				}
				aGenres.add((int) lId);
			}
			aImages = pFields.containsKey("images") ? (int) Json.toLong(pFields.get("images")) : 0;
			aHighlight = Boolean.TRUE.equals(pFields.get("highlight"));
			if (pFields.containsKey("videos")) {
				for (final Object lVideo : Json.toList(pFields.get("videos"))) {
					aVideos.add(Json.toStr(lVideo));
				}
			}
		}

		String text(final String pKey) {
			final Object lValue = aFields.get(pKey);
			return lValue instanceof String ? (String) lValue : "";
		}
	}

	/** One broadcast; its id is (days since 1970-01-01 of the program day) * 100000 + channel * 100 + slot. */
	static final class Broadcast {
		final long aId;
		final int aChannel;
		final int aStart;
		final int aDuration;
		final Title aTitle;

		Broadcast(final long pId, final int pChannel, final int pStart, final int pDuration, final Title pTitle) {
			aId = pId;
			aChannel = pChannel;
			aStart = pStart;
			aDuration = pDuration;
			aTitle = pTitle;
		}
	}

	final Map<String, Object> aData;
	/** Channel id to its object of the data file, in the file's order. */
	final Map<Integer, Map<String, Object>> aChannels = new LinkedHashMap<Integer, Map<String, Object>>();
	final Map<Integer, Map<String, Object>> aGenres = new LinkedHashMap<Integer, Map<String, Object>>();
	final List<Title> aTitles = new ArrayList<Title>();
	private final Map<String, Title> aTitlesByName = new LinkedHashMap<String, Title>();
	/** Channel id to its seven weekday schedules (Monday first), each a list of [start, title] slots. */
	private final Map<Integer, List<List<Object[]>>> aSchedule = new LinkedHashMap<Integer, List<List<Object[]>>>();

	Guide(final Map<String, Object> pData) {
		aData = pData;
		for (final Object lChannel : Json.toList(pData.get("channels"))) {
			final int lId = (int) Json.toLong(Json.toObject(lChannel).get("id"));
			if (lId < 1 || lId > 999) {
				throw new IllegalArgumentException("channel id out of 1...999: " + lId);
			}
			aChannels.put(lId, Json.toObject(lChannel));
		}
		for (final Object lGenre : Json.toList(pData.get("genres"))) {
			aGenres.put((int) Json.toLong(Json.toObject(lGenre).get("id")), Json.toObject(lGenre));
		}
		for (final Object lTitle : Json.toList(pData.get("titles"))) {
			final Title lEntry = new Title(Json.toObject(lTitle));
			aTitles.add(lEntry);
			aTitlesByName.put(lEntry.aName, lEntry);
		}
		final Map<String, Object> lSchedule = Json.toObject(pData.get("schedule"));
		for (final int lChannel : aChannels.keySet()) {
			final Map<String, Object> lWeek = Json.toObject(lSchedule.get(Integer.toString(lChannel)));
			final List<List<Object[]>> lDays = new ArrayList<List<Object[]>>();
			for (final String lWeekday : WEEKDAYS) {
				final List<Object[]> lSlots = new ArrayList<Object[]>();
				int lLast = -1;
				for (final Object lSlot : Json.toList(lWeek.get(lWeekday))) {
					final LocalTime lTime = LocalTime.parse(Json.toStr(Json.toList(lSlot).get(0)));
					final Title lTitle = aTitlesByName.get(Json.toStr(Json.toList(lSlot).get(1)));
					final int lOffset = minutesIntoDay(lTime);
					if (lTitle == null || lOffset <= lLast || lSlots.size() >= 100) {
						throw new IllegalArgumentException("bad slot " + lSlot + " on channel " + lChannel + " " + lWeekday);
					}
					lLast = lOffset;
					lSlots.add(new Object[] { lTime, lTitle });
				}
				lDays.add(lSlots);
			}
			aSchedule.put(lChannel, lDays);
		}
	}

	private static int minutesIntoDay(final LocalTime pTime) {
		return (pTime.getHour() * 60 + pTime.getMinute() - 330 + 1440) % 1440;
	}

	/** The program day that a time lies in: times before 05:30 belong to the day before. */
	static LocalDate programDay(final long pEpochSeconds) {
		final ZonedDateTime lTime = Instant.ofEpochSecond(pEpochSeconds).atZone(BERLIN);
		return lTime.toLocalTime().isBefore(DAY_START) ? lTime.toLocalDate().minusDays(1) : lTime.toLocalDate();
	}

	static int dayStart(final LocalDate pDay) {
		return (int) pDay.atTime(DAY_START).atZone(BERLIN).toEpochSecond();
	}

	/** The broadcasts of one channel on one program day, sorted by start time. */
	List<Broadcast> day(final int pChannel, final LocalDate pDay) {
		final List<Broadcast> lResult = new ArrayList<Broadcast>();
		final List<List<Object[]>> lWeek = aSchedule.get(pChannel);
		if (lWeek == null) {
			return lResult;
		}
		final List<Object[]> lSlots = lWeek.get(pDay.getDayOfWeek().getValue() - 1);
		final int lEnd = dayStart(pDay.plusDays(1));
		int lPrevious = dayStart(pDay);
		final int[] lStarts = new int[lSlots.size() + 1];
		for (int i = 0; i < lSlots.size(); i++) {
			final LocalTime lTime = (LocalTime) lSlots.get(i)[0];
			final LocalDate lDate = lTime.isBefore(DAY_START) ? pDay.plusDays(1) : pDay;
			// A slot in the hour skipped by the clock change must not start before its predecessor.
			lStarts[i] = lPrevious = Math.max(lPrevious, (int) lDate.atTime(lTime).atZone(BERLIN).toEpochSecond());
		}
		lStarts[lSlots.size()] = lEnd;
		for (int i = 0; i < lSlots.size(); i++) {
			final long lId = pDay.toEpochDay() * 100000L + pChannel * 100L + i;
			lResult.add(new Broadcast(lId, pChannel, lStarts[i], (lStarts[i + 1] - lStarts[i]) / 60, (Title) lSlots.get(i)[1]));
		}
		return lResult;
	}

	/** Decodes a broadcast id and rebuilds that broadcast; null if no such broadcast exists. */
	Broadcast byId(final long pId) {
		if (pId < 0 || pId / 100000L > LAST_DAY) {
			return null;
		}
		final List<Broadcast> lDay = day((int) (pId / 100 % 1000), LocalDate.ofEpochDay(pId / 100000L));
		final int lSlot = (int) (pId % 100);
		return lSlot < lDay.size() ? lDay.get(lSlot) : null;
	}

	/** The broadcasts of all channels on the given program days that pass the filter, by start time. */
	List<Broadcast> find(final LocalDate pFirst, final int pDays, final Predicate<Broadcast> pFilter) {
		final List<Broadcast> lResult = new ArrayList<Broadcast>();
		for (int i = 0; i < pDays; i++) {
			for (final int lChannel : aChannels.keySet()) {
				for (final Broadcast lBroadcast : day(lChannel, pFirst.plusDays(i))) {
					if (pFilter.test(lBroadcast)) {
						lResult.add(lBroadcast);
					}
				}
			}
		}
		lResult.sort(Comparator.comparingInt((Broadcast b) -> b.aStart));
		return lResult;
	}

	/** Case-insensitive substring match in which '*' stands for any text. */
	static Pattern searchPattern(final String pTerm) {
		final StringBuilder lRegex = new StringBuilder();
		for (final String lPart : pTerm.trim().split("\\*", -1)) {
			lRegex.append(lRegex.length() > 0 ? ".*" : "").append(Pattern.quote(lPart));
		}
		return Pattern.compile(lRegex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	/** The text that each search field looks in. */
	static String searchText(final Title pTitle, final String pField) {
		switch (pField) {
		case "searchTitle":
			return pTitle.aName;
		case "searchText":
			return pTitle.aName + "\n" + pTitle.text("t") + "\n" + pTitle.text("o") + "\n" + pTitle.text("p");
		default:
			return pTitle.text("q") + "\n" + pTitle.text("r");
		}
	}

	/** The broadcast object of the protocol; the full one (details) adds texts and the big image. */
	Map<String, Object> toJson(final Broadcast pBroadcast, final boolean pFull, final String pBase) {
		final Title lTitle = pBroadcast.aTitle;
		final Map<String, Object> lJson = Json.obj("id", pBroadcast.aId, "startTime", pBroadcast.aStart,
				"duration", pBroadcast.aDuration, "n", pBroadcast.aChannel, "title", lTitle.aName);
		for (final String lKey : pFull ? new String[] { "t", "u", "v", "o", "p", "q", "r" } : new String[] { "t", "u", "v" }) {
			if (lTitle.text(lKey).length() > 0) {
				lJson.put(lKey, lTitle.text(lKey));
			}
		}
		lJson.put("m", new ArrayList<Integer>(lTitle.aGenres));
		lJson.put("k", lTitle.aFields.containsKey("k") ? Json.toLong(lTitle.aFields.get("k")) : 0L);
		for (final char lFlag : lTitle.text("flags").toCharArray()) {
			if (FLAGS.indexOf(lFlag) >= 0) {
				lJson.put(String.valueOf(lFlag), Boolean.TRUE);
			}
		}
		if (lTitle.aImages > 0) {
			lJson.put("x", Boolean.TRUE);
		}
		lJson.put("l", pBase + "/images/broadcasts/" + pBroadcast.aId + ".png");
		if (pFull) {
			lJson.put("w", pBase + "/images/broadcasts/" + pBroadcast.aId + "_gross.png");
		}
		return lJson;
	}

	/** Titles whose lower-cased name contains the term, for the video feed. */
	List<Title> titlesMatching(final String pTerm) {
		final List<Title> lResult = new ArrayList<Title>();
		for (final Title lTitle : aTitles) {
			if (pTerm.length() > 0 && lTitle.aName.toLowerCase(Locale.GERMAN).contains(pTerm)) {
				lResult.add(lTitle);
			}
		}
		return lResult;
	}
}
