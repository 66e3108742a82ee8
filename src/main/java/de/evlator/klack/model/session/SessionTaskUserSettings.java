/*
 * Parses the user-settings reply into optional channel groups, watch items and a user profile. A
 * state of "failed" only sets the processing error state and parses nothing. Otherwise each
 * section is read only when its key is present, and a missing section stays null. The three
 * results are assigned together after every section has parsed. A JSONException leaves all of them
 * unset and marks the task failed.
 */
package de.evlator.klack.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.UserProfile;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionTaskUserSettings extends HttpClientTask {

	private static final String JSON_PROP_WATCHLIST = "watchlist";

	private static final String JSON_PROP_CHANNELGROUPS = "searchtypes";

	private static final String JSON_PROP_USER = "user";

	private static final String JSON_PROP_STATE = "state";

	private static final String JSON_VALUE_STATE_FAILURE = "failed";
	private static final String JSON_PROP_MSG = "msg";

	private ChannelGroup[] aChannelGroups;
	private WatchItemNG[] aWatchItems;
	private UserProfile aUserProfile;

	@Override
	public void onProcess(final InputStream pInputStream) throws IOException {
		try {
			final JSONObject lJson = new JSONObject(StreamUtil.getContent(pInputStream));

			// optString returns "" for a missing state, so a reply without a state key is treated
			// as a success.
			if (JSON_VALUE_STATE_FAILURE.equals( lJson.optString(JSON_PROP_STATE))) {
				setErrorState(HttpClientTaskState.FailureProcessing);
			} else {
				// Initialize.
				ChannelGroup[] lChannelGroups = null;
				WatchItemNG[] lWatchItems = null;
				UserProfile lUserProfile = null;

				// Parse channel group objects.
				if (lJson.has(JSON_PROP_CHANNELGROUPS)) {
					final Object lChannelGroupArray = lJson.get(JSON_PROP_CHANNELGROUPS);
					if (lChannelGroupArray instanceof JSONArray) { // Parse as array of channel group objects.
						int i = 0;
						lChannelGroups = new ChannelGroup[((JSONArray) lChannelGroupArray).length()];
						for (int j = 0, k = lChannelGroups.length; j < k; ++j) {
							final Object lChannelGroupObject = ((JSONArray) lChannelGroupArray).get(j);
							// Here getString is called without a has check, so a group object
							// lacking "name" throws a JSONException and fails the whole task. The
							// matching names are shortened in the JSON object before
							// ChannelGroup.fromObject reads them.
							if (lChannelGroupObject instanceof JSONObject) {
								// Shorten long channel group names.
								String cGroupName = ((JSONObject) lChannelGroupObject).getString("name");
								if("Regionale/Dritte Programme".equals(cGroupName))
									((JSONObject) lChannelGroupObject).put("name", "Regionale/Dritte");
								else if("Ausländische Sender".equals(cGroupName))
									((JSONObject) lChannelGroupObject).put("name", "Ausländische");


								lChannelGroups[i++] = ChannelGroup.fromObject((JSONObject) lChannelGroupObject);
							} else if (lChannelGroupObject != null) {
								// A non-object, non-null element fails the whole response, not
								// just this list.
								throw new JSONException("searchtypes parse error");
							}
						}
						// Shrinking array.
						lChannelGroups = Helper.resize(lChannelGroups, i);
					} else if (lChannelGroupArray == null) {
						// A key that is present but null gives an empty array, which callers can
						// tell apart from a missing key, which gives null.
						lChannelGroups = new ChannelGroup[0];
					} else {
						throw new JSONException("searchtypes parse error");
					}
				}

				// Parse watch lists.
				if (lJson.has(JSON_PROP_WATCHLIST)) {
					final Object lWatchListArray = lJson.get(JSON_PROP_WATCHLIST);
					if (lWatchListArray instanceof JSONArray) { // Parse as array of watch lists
						int i = 0;
						// Watch items use the same fill-then-resize pattern, where i counts only
						// the object elements.
						lWatchItems = new WatchItemNG[((JSONArray) lWatchListArray).length()];
						for (int j = 0, k = lWatchItems.length; j < k; ++j) {
							final Object lWatchListObject = ((JSONArray) lWatchListArray).get(j);
							if (lWatchListObject instanceof JSONObject) {
								lWatchItems[i++] = WatchItemNG.fromObject((JSONObject) lWatchListObject);
							} else if (lWatchListObject != null) {
								throw new JSONException("watchlist parse error");
							}
						}
						// Shrinking array.
						lWatchItems = Helper.resize(lWatchItems, i);
					} else if (lWatchListArray == null) {
						// A null watchlist value maps to the shared WatchItemNG.EMPTY.
						lWatchItems = WatchItemNG.EMPTY;
					} else {
						throw new JSONException("watchlist parse error");
					}
				}

				// Parse user object.
				if (lJson.has(JSON_PROP_USER)) {
					final Object lUserObject = lJson.get(JSON_PROP_USER);
					if (lUserObject instanceof JSONObject) { // Parse as user object.
						// A user key with a JSON null value leaves the profile null without an
						// error.
						lUserProfile = UserProfile.fromObject((JSONObject) lUserObject);
					} else if (lUserObject != null) {
						throw new JSONException("user parse error");
					}
				}
				// Set results.
				aChannelGroups = lChannelGroups;
				// The results are assigned only here, so a parse failure in a later section
				// discards sections that had already parsed.
				aWatchItems = lWatchItems;
				aUserProfile = lUserProfile;
			}
		} catch (final JSONException lEx) {
			// After this catch the getters return whatever was stored before, which is null for a
			// fresh task.
			Log.e(this, ".onProcess(...)", lEx);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}

	public ChannelGroup[] getChannelGroups() {
		return aChannelGroups;
	}

	public WatchItemNG[] getWatchItems() {
		return aWatchItems;
	}

	public UserProfile getUserProfile() {
		return aUserProfile;
	}

}
