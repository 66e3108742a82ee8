/*
 * Handles the login response: it reads state, message, session name, session value and lifetime
 * from a JSON object. Success needs the state "okay", a non-blank session name and value, and a
 * positive lifetime. Only then are the session fields set. Every other outcome, including
 * malformed JSON, sets the processing error state and makes sure getMessage returns a text.
 */
package de.evlator.klack.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class SessionTaskLogin extends HttpClientTask {

	private static final String JSON_PROP_SESSION_DURATION = "lifetime";

	private static final String JSON_PROP_SESSION_NAME = "sessionName";

	private static final String JSON_PROP_SESSION_VAL = "session";

	private static final String JSON_PROP_STATE = "state";

	private static final String JSON_VAL_STATE_OKAY = "okay";
	private static final String JSON_VAL_STATE_FAILED = "failed";

	private static final String JSON_PROP_MSG = "msg";

	private String aOutSessionName;

	private String aOutSessionValue;

	private String aOutMessage;

	/**
	 * Session lifetime in milliseconds. It stays 0 unless the login succeeded.
	 */
	private long aOutSessionDuration;

	@Override
	public void onProcess(final InputStream pInputStream) throws IOException {
		// read response content
		String lMessage = null;
		long lDuration = 0;

		String lSessionValue = null;
		String lSessionName = null;
		try {
			final JSONObject lResponse = new JSONObject(StreamUtil.getContent(pInputStream));
			// get attributes
			final String lState = JSONUtils.getStringOrNull(lResponse, JSON_PROP_STATE);
			lMessage = JSONUtils.getStringOrNull(lResponse, JSON_PROP_MSG);
			// The session value and name are trimmed, and a missing value becomes "", so the
			// length checks below reject blank entries.
			lSessionValue = Helper.selectNotNull(new String[] {
					JSONUtils.getStringOrNull(lResponse, JSON_PROP_SESSION_VAL), "" }).trim();
			lSessionName = Helper.selectNotNull(new String[] {
					JSONUtils.getStringOrNull(lResponse, JSON_PROP_SESSION_NAME), "" }).trim();
			// The lifetime is read in seconds, with 45 * 60 passed as the fallback argument.
			lDuration = JSONUtils.getLong(lResponse, JSON_PROP_SESSION_DURATION, 45L * 60L);
			// process message
			if (lMessage != null && lMessage.length() > 0) {
				// A server message is kept on success as well as on failure.
				aOutMessage = lMessage;
			}
			// process message and data attribute
			if (JSON_VAL_STATE_OKAY.equals(lState) && lSessionName.length() > 0 && lSessionValue.length() > 0
					&& lDuration > 0) {
				aOutSessionName = lSessionName;
				aOutSessionValue = lSessionValue;
				// Converts seconds to milliseconds. For example, a lifetime of 2700 is stored as
				// 2700000.
				aOutSessionDuration = lDuration > 0 ? 1000L * lDuration : 45L * 60L * 1000L; /* default: 45 minutes */

				return;
			}
		} catch (final JSONException err) {
			Log.e(this, err);
		}
		// error processing response
		setErrorState(HttpClientTaskState.FailureProcessing);
		// The server's own message takes priority. This fixed text is used only when no message
		// was received.
		if (aOutMessage == null) {
			aOutMessage = "Ein Fehler beim Login ist aufgetreten.";
		}
	}

	public String getSessionName() {
		return aOutSessionName;
	}

	public String getSessionValue() {
		return aOutSessionValue;
	}

	public long getSessionDuration() {
		return aOutSessionDuration;
	}

	public String getMessage() {
		return aOutMessage;
	}

}
