/*
 * Reads a plain status reply of the form state plus an optional message. "okay" and "failed" both
 * count as valid answers and set the tri-state aOutState. Anything else, or an exception, leaves
 * the state null and sets the processing error state.
 */
package de.evlator.klack.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class SessionTaskState extends HttpClientTask {

	private static final String JSON_PROP_STATE = "state";

	private static final String JSON_VALUE_STATE_OKAY = "okay";
	private static final String JSON_VALUE_STATE_FAILED = "failed";

	private static final String JSON_PROP_MSG = "msg";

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
			// Empty messages are ignored, so getMessage returns null unless the server sent text.
			if (lMessage != null && lMessage.length() > 0) {
				aOutMessage = lMessage;
			}

			if (JSON_VALUE_STATE_OKAY.equals(lState)) { // Is OK ?
				this.aOutState = Boolean.TRUE;
				return;
			} else if (JSON_VALUE_STATE_FAILED.equals(lState)) { // Is FAILED ?
				this.aOutState = Boolean.FALSE;
				return;
			}
		} catch (final Throwable pException) {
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
	 * isOkay and isFailed are both false when hasState is false.
	 */
	public boolean isOkay() {
		return this.aOutState == Boolean.TRUE;
	}

	public boolean isFailed() {
		return this.aOutState == Boolean.FALSE;
	}
}
