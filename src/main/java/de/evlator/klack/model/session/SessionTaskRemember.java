/*
 * Sends a watch-list change and reads the server's reply. The state "okay" sets aOutState to TRUE
 * and parses the watchlist array into WatchItemNG objects. The state "failed" sets it to FALSE. A
 * message in the reply is stored either way. Any other state, or any exception, sets the
 * processing error state.
 */
package de.evlator.klack.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTaskRemember extends HttpClientTask{


	private static final String JSON_PROP_STATE = "state";

	private static final String JSON_VALUE_STATE_OKAY = "okay";
	private static final String JSON_VALUE_STATE_FAILED = "failed";

	private static final String JSON_PROP_MSG = "msg";

	private static final String JSON_PROP_WATCHLIST = "watchlist";




	/** Output: Watch items */
	private WatchItemNG[] aOutWatchItems;

	/** Output: State */
	private Boolean aOutState;

	/** Output: Message */
	private String aOutMessage;

	@Override
	public void onProcess(final InputStream pInputStream) throws IOException {
		try {
			// create JSON object from stream
			final JSONObject lJson = new JSONObject(StreamUtil.getContent(pInputStream));


			// read state
			final String lState = JSONUtils.getStringOrNull(lJson, JSON_PROP_STATE);
			// set user message
			final String lMessage = JSONUtils.getStringOrNull(lJson, JSON_PROP_MSG);
			if (lMessage != null && lMessage.length() > 0) {
				aOutMessage = lMessage;
			}

			if (JSON_VALUE_STATE_OKAY.equals(lState)) {
				this.aOutState = Boolean.TRUE;

				if (lJson.has(JSON_PROP_WATCHLIST)) {

					// A key present with a JSON null value is handled by the null check further
					// down.
					final Object watchListArray = lJson.get(JSON_PROP_WATCHLIST);
					WatchItemNG[] lWatchItems;

					if (watchListArray instanceof JSONArray) { // Parse as array of watch lists
						int i = 0;

						// An empty array yields the shared WatchItemNG.EMPTY instead of a new
						// zero-length array.
						if (((JSONArray) watchListArray).length() > 0) {
							lWatchItems = new WatchItemNG[((JSONArray) watchListArray).length()];
							for (int j = 0, k = lWatchItems.length; j < k; ++j) {
								final Object watchListObject = ((JSONArray) watchListArray).get(j);
								if (watchListObject instanceof JSONObject) {
									// i counts only the object elements. Null elements are skipped
									// before the resize.
									lWatchItems[i++] = WatchItemNG.fromObject((JSONObject) watchListObject);
								} else if (watchListObject != null) {
									throw new JSONException("watchlist parse error");
								}
							}
							// Shrinking array.
							lWatchItems = Helper.resize(lWatchItems, i);

						} else {
							lWatchItems = WatchItemNG.EMPTY;
						}
					} else {
						// Any other non-array value aborts the parse and ends up in the catch
						// block.
						if (watchListArray != null) {
							throw new JSONException("searchtypes parse error");
						}
						lWatchItems = WatchItemNG.EMPTY;
					}
					this.aOutWatchItems = lWatchItems;

					// Return.
					return;
				}
			} else if (JSON_VALUE_STATE_FAILED.equals(lState)) { // Is FAILED ?
				// A "failed" reply is a valid answer, not a processing error, so the method
				// returns without setting the error state.
				this.aOutState = Boolean.FALSE;
				return;
			}
		} catch (final Throwable pException) {
			// Throwable is caught, so even runtime errors from the model parsing become a
			// processing error instead of escaping.
			Log.e(this, // From.
					pException // Error.
			);
		}
		// Error processing response.
		setErrorState(HttpClientTaskState.FailureProcessing);
	}

	public String getMessage() {
		return aOutMessage;
	}

	public boolean hasState() {
		return this.aOutState != null;
	}

	/**
	 * Identity comparison works because aOutState is only ever assigned the Boolean.TRUE or
	 * Boolean.FALSE constants.
	 */
	public boolean isOkay() {
		return this.aOutState == Boolean.TRUE;
	}

	public boolean isFailed() {
		return this.aOutState == Boolean.FALSE;
	}

	public WatchItemNG[] getWatchItems() {
		return aOutWatchItems;
	}
}
