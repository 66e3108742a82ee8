package de.evlator.net.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * One request run by {@link HttpClient}: it receives the answer in {@link #onProcess(InputStream)},
 * then {@link #onFinish()}, or {@link #onFailure(String, String)} when the transfer fails. An
 * aborted task ends in the Cancelled state without a callback.
 */
public abstract class HttpClientTask
{

	/**
	 * Written by the worker thread and by abort() from any thread.
	 */
	volatile HttpClientTaskState mState = HttpClientTaskState.Pending;

	/**
	 * The URL of the running request, display parameters included.
	 */
	volatile String mUrl;

	/**
	 * The live request while loading; HttpClient clears it when the loop ends.
	 */
	volatile HttpRequestBase mRequest;

	public HttpClientTaskState getState()
	{
		return mState;
	}

	/**
	 * Cancels the task: a queued task never starts, and a running request is aborted. A finished
	 * task keeps its state. Safe on any thread and more than once.
	 */
	public void abort()
	{
		if (!mState.isFinished()) {
			mState = HttpClientTaskState.Cancelled;
		}
		final HttpRequestBase request = mRequest;
		if (request != null) {
			request.abort();
		}
	}

	/**
	 * Makes the task ready for another request.
	 */
	public void resetState()
	{
		mState = HttpClientTaskState.Pending;
		mUrl = null;
		mRequest = null;
	}

	/**
	 * Marks the answer as rejected, from inside onProcess. HttpClient then keeps this state but
	 * still calls onFinish.
	 */
	protected void setErrorState(HttpClientTaskState state)
	{
		mState = state;
	}

	protected String getUrl()
	{
		return mUrl;
	}

	/**
	 * True retries a connect or read that failed with a socket error or timeout.
	 */
	boolean isAggressiveWanted()
	{
		return true;
	}

	/**
	 * Reads the answer of a successful (status 200) request.
	 */
	public abstract void onProcess(InputStream in) throws IOException;

	/**
	 * Called after onProcess, whether or not it set an error state.
	 */
	public void onFinish()
	{
	}

	/**
	 * Called when the request failed; title and message are user texts, or both null when the
	 * network was down before the request started.
	 */
	public void onFailure(String title, String message)
	{
	}
}
