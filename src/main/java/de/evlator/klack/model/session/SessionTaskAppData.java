/*
 * Downloads the app's configuration as one JSON object and turns it into arrays of genres,
 * channels and channel groups, two image base paths, a channels-per-request count and interstitial
 * ad settings. onProcess first resolves an image server URI and the channel and genre base paths
 * from it. It then parses each array and, for genres and channels, moves any shared leading
 * directory of the image file names into the base path. Every result goes into the output fields
 * only after the whole document has parsed. Callers read the results through the getters once
 * processing is done.
 */
package de.evlator.klack.model.session;

import android.net.Uri;

import de.evlator.io.StreamUtil;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.Genre;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionTaskAppData extends HttpClientTask {

	/**
	 * JSON keys of the response. The package-private ones can also be used by other classes in
	 * this package.
	 */
	static final String PROP_CHANNELGROUPS = "searchtypes";

	static final String PROP_CHANNELS = "channels";

	static final String PROP_GENRES = "genres";

    static final String PROP_CHANNELS_PER_REQUEST = "channelsPerRequest";

	static final String PROP_CHANNELBASEPATH = "channelBasePath";
	static final String PROP_GENREBASEPATH = "genreBasePath";

	private static final String PROP_IMAGESERVER = "imageServer";
    private static final String PROP_INTERSTITIAL_ADUNITID = "dfpAd";
    private static final String PROP_INTERSTITIAL_EXTRAS = "dfpAdParams";

	/**
	 * Output fields stay null, or 0, until onProcess finishes without a JSONException.
	 */
	private ChannelGroup[] aOutChannelGroups;

	private Channel[] aOutChannels;

	private Genre[] aOutGenres;

    private String aOutInterstitialAdUnitId;

    private Map<String, String> aOutInterstitialAdExtras;

    private String aOutChannelBasePath;

	private String aOutGenreBasePath;

    private int aOutChannelsPerRequest;

	@Override
	public void onProcess(final InputStream pInputStream) throws IOException {
		// Initialize.
		Channel[] lChannels = null;
		Genre[] lGenres = null;
        ChannelGroup[] lChannelGroups = null;
        int channelPerRequest=0;
        String lInterstitialAdUnitId;
        Map<String, String> lInterstitialAdExtras;
        String lChannelBasePath;
        String lGenreBasePath;
		try {
			// The whole stream is read into one JSONObject, so a syntax error anywhere sends
			// control to the catch block and no output field is set.
			final JSONObject lObject = new JSONObject(StreamUtil.getContent(pInputStream));
			//
			final String lImageServer = Helper.selectNotEmpty(Helper.selectNotNull(new String[] {
					JSONUtils.getStringOrNull(lObject, PROP_IMAGESERVER), "" }).trim());
			final String lBasePathChannel = Helper.selectNotEmpty(JSONUtils.getStringOrNull(lObject, PROP_CHANNELBASEPATH));
			final String lBasePathGenre = Helper.selectNotEmpty(JSONUtils.getStringOrNull(lObject, PROP_GENREBASEPATH));
            // channelsPerRequest is read with 20 passed as the extra argument to JSONUtils.getInt.
            channelPerRequest = JSONUtils.getInt(lObject,PROP_CHANNELS_PER_REQUEST,20);
			// Determine image server and base paths.
			final Uri lImageServerUri = lImageServer != null ? (Uri.parse(lImageServer).getScheme() != null
					&& Uri.parse(lImageServer).getScheme().length() != 0 ? Uri.parse(lImageServer) : Uri.parse("http://"
					+ lImageServer))
					: getUrl() != null ? Uri.parse(getUrl()).buildUpon().path(null).query(null).fragment(null).build() : null;
			lChannelBasePath = lBasePathChannel != null ? Uri.parse(lBasePathChannel).getScheme() != null
					&& ("http".equalsIgnoreCase(Uri.parse(lBasePathChannel).getScheme()) || "https".equalsIgnoreCase(Uri.parse(
							lBasePathChannel).getScheme())) ? lBasePathChannel : lImageServerUri.buildUpon().path(
					lBasePathChannel).toString()
					: lImageServerUri != null ? lImageServerUri.toString() : null;
			// Genres follow the same base path rule as channels.
			lGenreBasePath = lBasePathGenre != null ? Uri.parse(lBasePathGenre).getScheme() != null
					&& ("http".equalsIgnoreCase(Uri.parse(lBasePathGenre).getScheme()) || "https".equalsIgnoreCase(Uri.parse(
							lBasePathGenre).getScheme())) ? lBasePathGenre : lImageServerUri.buildUpon().path(
					lBasePathGenre).toString()
					: lImageServerUri != null ? lImageServerUri.toString() : null;
			// Parse genre objects.
			if (lObject.has(PROP_GENRES)) {
				final Object lGenreArray = lObject.get(PROP_GENRES);
				if (lGenreArray instanceof JSONArray) { // Parse as array of genre objects.
					int i = 0;
					// The array is sized to the full JSON length, and i counts only the slots that
					// were filled. Null elements are skipped and leave the trailing slots that
					// Helper.resize is given i for.
					lGenres = new Genre[((JSONArray) lGenreArray).length()];
					for (int j = 0, k = lGenres.length; j < k; ++j) {
						final Object lGenreObject = ((JSONArray) lGenreArray).get(j);
						if (lGenreObject instanceof JSONObject) {
							// Shorten long genre names.
							if(((JSONObject) lGenreObject).has("name")){
								// The label is rewritten inside the JSON object before
								// Genre.fromObject runs, so the model only ever sees the shorter
								// name.
								String genreName = ((JSONObject) lGenreObject).getString("name");
								if("Kindersendungen".equals(genreName))
									((JSONObject) lGenreObject).put("name", "Kinder");
								else if("Untertitelte Sendungen".equals(genreName))
									((JSONObject) lGenreObject).put("name", "Untertitel");
							}
							lGenres[i++] = Genre.fromObject((JSONObject) lGenreObject);
						} else if (lGenreObject != null) {
							// Any element that is neither an object nor null aborts the whole
							// task, not just this list.
							throw new JSONException("genres parse error");
						}
					}
					// Shrinking array.
					lGenres = Helper.resize(lGenres, i);
				} else if (lGenreArray == null) {
					lGenres = new Genre[0];
				} else {
					throw new JSONException("genres parse error");
				}
				// Reduce full URIs.
				if (lGenreBasePath != null) {
					// Finds the longest directory prefix shared by every base path plus image file
					// name. For example, base "B/" with images "tv/x/a.png" and "tv/x/b.png" gives
					// the prefix "B/tv/x/".
					String lBasePath = null;
					boolean lFullUri = false;
					for (int i = 0, j = lGenres.length; i < j; ++i) {
						final String lImageFile = lGenres[i].getImageFileName();
						if (lImageFile != null) {
							final Uri lUri = Uri.parse(lImageFile);
							// One absolute http or https image name stops the reduction, and every
							// name is left as it is.
							if ("http".equalsIgnoreCase(lUri.getScheme()) || "https".equalsIgnoreCase(lUri.getScheme())) {
								lFullUri = true;
								break;
							} else {
								final String lFullUriString = lGenreBasePath + lImageFile;
								if (lBasePath == null) {
									lBasePath = lFullUriString;
									// The first relative image seeds the prefix with its full
									// path, cut back to just after the last '/'.
									lBasePath = lBasePath.substring(0, lBasePath.lastIndexOf('/') + 1);
								} else {
									// Each later image narrows the prefix to the characters it
									// shares with that full path, and then back to a '/' boundary.
									lBasePath = lBasePath.substring(0, matchLength(lBasePath, lFullUriString));
									lBasePath = lBasePath.substring(0, lBasePath.lastIndexOf('/') + 1);
									// No shared directory at all also cancels the reduction.
									if (lBasePath.length() == 0) {
										lFullUri = true;
										break;
									}
								}
							}
						}
					}
					// The rewrite runs only when a longer shared prefix was found. Each image name
					// is made relative to that new prefix, and the prefix becomes the new base
					// path.
					if (!lFullUri && !lGenreBasePath.equals(lBasePath)) {
						for (int i = 0, j = lGenres.length; i < j; ++i) {
							final Genre lGenre = lGenres[i];
							final String lImageFile = lGenre.getImageFileName();
							if (lImageFile != null) {
								// Continuing the example, "B/" + "tv/x/a.png" with the prefix
								// "B/tv/x/" removed leaves "a.png".
								lGenre.setImageFile((lGenreBasePath + lImageFile).substring(lBasePath.length()));
							}
						}
						lGenreBasePath = lBasePath;
					}
				}
			}
			// Parse channel objects.
			if (lObject.has(PROP_CHANNELS)) {
				final Object lChannelArray = lObject.get(PROP_CHANNELS);
				if (lChannelArray instanceof JSONArray) { // Parse as array of channel objects.
					int i = 0;
					// Channels are parsed the same way as genres, but without renaming.
					lChannels = new Channel[((JSONArray) lChannelArray).length()];
					for (int j = 0, k = lChannels.length; j < k; ++j) {
						final Object lChannelObject = ((JSONArray) lChannelArray).get(j);
						if (lChannelObject instanceof JSONObject) {
							lChannels[i++] = Channel.fromObject((JSONObject) lChannelObject);
						} else if (lChannelObject != null) {
							throw new JSONException("channels parse error");
						}
					}
					// Shrinking array.
					lChannels = Helper.resize(lChannels, i);
				} else if (lChannelArray == null) {
					lChannels = new Channel[0];
				} else {
					throw new JSONException("channels parse error");
				}
				// Reduce full URIs.
				if (lChannelBasePath != null) {
					// This is the same prefix reduction as for genres, applied to channel image
					// names and the channel base path.
					String lBasePath = null;
					boolean lFullUri = false;
					for (int i = 0, j = lChannels.length; i < j; ++i) {
						final String lImageFile = lChannels[i].getImageFileName();
						if (lImageFile != null) {
							final Uri lUri = Uri.parse(lImageFile);
							if ("http".equalsIgnoreCase(lUri.getScheme()) || "https".equalsIgnoreCase(lUri.getScheme())) {
								lFullUri = true;
								break;
							} else {
								final String lFullUriString = lChannelBasePath + lImageFile;
								if (lBasePath == null) {
									lBasePath = lFullUriString;
									lBasePath = lBasePath.substring(0, lBasePath.lastIndexOf('/') + 1);
								} else {
									lBasePath = lBasePath.substring(0, matchLength(lBasePath, lFullUriString));
									lBasePath = lBasePath.substring(0, lBasePath.lastIndexOf('/') + 1);
									if (lBasePath.length() == 0) {
										lFullUri = true;
										break;
									}
								}
							}
						}
					}
					if (!lFullUri && !lChannelBasePath.equals(lBasePath)) {
						for (int i = 0, j = lChannels.length; i < j; ++i) {
							final Channel lChannel = lChannels[i];
							final String lImageFile = lChannel.getImageFileName();
							if (lImageFile != null) {
								lChannel.setImageFile((lChannelBasePath + lImageFile).substring(lBasePath.length()));
							}
						}
						lChannelBasePath = lBasePath;
					}
				}
			}
			// Parse channel group objects.
			if (lObject.has(PROP_CHANNELGROUPS)) {
				final Object lChannelGroupArray = lObject.get(PROP_CHANNELGROUPS);
				if (lChannelGroupArray instanceof JSONArray) { // Parse as array of channel group objects.
					int i = 0;
					lChannelGroups = new ChannelGroup[((JSONArray) lChannelGroupArray).length()];
					for (int j = 0, k = lChannelGroups.length; j < k; ++j) {
						final Object lChannelGroupObject = ((JSONArray) lChannelGroupArray).get(j);
						if (lChannelGroupObject instanceof JSONObject) {
							// Shorten long channel group names.
							if(((JSONObject)lChannelGroupObject).has("name")) {
								String cGroupName = ((JSONObject) lChannelGroupObject).getString("name");
								// As with genres, these long group names are shortened in the JSON
								// object before ChannelGroup.fromObject reads it.
								if("Regionale/Dritte Programme".equals(cGroupName))
									((JSONObject) lChannelGroupObject).put("name", "Regionale/Dritte");
								else if("Ausländische Sender".equals(cGroupName))
									((JSONObject) lChannelGroupObject).put("name", "Ausländische");
							}
							lChannelGroups[i++] = ChannelGroup.fromObject((JSONObject) lChannelGroupObject);
						} else if (lChannelGroupObject != null) {
							throw new JSONException("searchtypes parse error");
						}
					}
					// Shrinking array.
					lChannelGroups = Helper.resize(lChannelGroups, i);
				} else if (lChannelGroupArray == null) {
					lChannelGroups = new ChannelGroup[0];
				} else {
					throw new JSONException("searchtypes parse error");
				}
			}
            // Parse interstitial ad unit id.
            lInterstitialAdUnitId = Helper.selectNotNull(new String[] {
                    JSONUtils.getStringOrNull(lObject, PROP_INTERSTITIAL_ADUNITID), "" });
            // A missing dfpAdParams key yields an empty map, never null. Any value other than an
            // object or null fails the parse.
            if (lObject.has(PROP_INTERSTITIAL_EXTRAS)) {
                final Object lExtras = lObject.get(PROP_INTERSTITIAL_EXTRAS);
                if (lExtras instanceof JSONObject) { // Parse as key/value object.
                    lInterstitialAdExtras = new HashMap<String, String>();
                    final JSONArray lKeys = ((JSONObject) lExtras).names();
                    // JSONObject.names() returns null for an object without keys, so the loop then
                    // runs zero times.
                    for (int i = 0, j = lKeys != null ? lKeys.length() : 0; i < j; ++i) {
                        final String lKey = lKeys.optString(i);
                        // Empty keys are dropped. optString gives "" for values it cannot read, so
                        // no map value is null.
                        if (lKey != null && lKey.length() > 0) {
                            lInterstitialAdExtras.put(lKey, Helper.selectNotNull(new String[] {
                                    ((JSONObject) lExtras).optString(lKey), "" }));
                        }
                    }
                } else if (lExtras == null) {
                    lInterstitialAdExtras = Collections.emptyMap();
                } else {
                    throw new JSONException(PROP_INTERSTITIAL_EXTRAS + " parse error");
                }
            } else {
                lInterstitialAdExtras = Collections.emptyMap();
            }
		} catch (final JSONException lEx) {
			// Returning here leaves every output field at its earlier value, so callers have to
			// check the error state instead.
			Log.e(this, lEx);
			setErrorState(HttpClientTaskState.FailureProcessing);
			return;
		}
		// Set results.
		this.aOutChannelGroups = lChannelGroups;
		// Outputs are published together only after every section has parsed.
		this.aOutChannels = lChannels;
		this.aOutGenres = lGenres;
		this.aOutGenreBasePath = lGenreBasePath;
		this.aOutChannelBasePath = lChannelBasePath;
        this.aOutInterstitialAdUnitId = lInterstitialAdUnitId;
        this.aOutInterstitialAdExtras = lInterstitialAdExtras;
        this.aOutChannelsPerRequest=channelPerRequest;
	}

	public ChannelGroup[] getChannelGroups() {
		return aOutChannelGroups;
	}

	public Channel[] getChannels() {
		return aOutChannels;
	}

	public Genre[] getGenres() {
		return aOutGenres;
	}

    public String getInterstitialAdUnitId() {
        return aOutInterstitialAdUnitId;
    }

    public Map<String, String> getInterstitialAdExtras() {
        return aOutInterstitialAdExtras;
    }

	public String getChannelBasePath() {
		return aOutChannelBasePath;
	}

	public String getGenreBasePath() {
		return aOutGenreBasePath;
	}

    /**
     * This task produces no user message, so this getter always returns null.
     */
    public String getMessage() {
        return null;
    }

    public int getChannelsPerRequest() {
        return aOutChannelsPerRequest;
    }

	/**
	 * Returns the length of the longest common prefix by trying lengths from the shorter string's
	 * length down to 1. For example, "a/b/c" and "a/b/d" give 4, and strings that differ at the
	 * first character give 0.
	 */
	private static int matchLength(final String pA, final String pB) {
		for (int i = Math.min(pA.length(), pB.length()); i > 0; --i) {
			if (pA.regionMatches(0, pB, 0, i)) {
				return i;
			}
		}
		return 0;
	}

}
