// Stand-in for the old Google Analytics tracker (the library is not served by any registry).
// Nothing is sent: the session start and each page view are logged and the page views are kept.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One tracker per process. Logs with tag "GoogleAnalyticsTracker" and keeps the tracked page
 * views in order; getTrackedPageViews returns a copy of them.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> aPageViews = new ArrayList<String>();
	private boolean aAnonymizeIp;
	private boolean aDebug;
	private boolean aUseServerTime;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void setAnonymizeIp(final boolean pAnonymizeIp) {
		aAnonymizeIp = pAnonymizeIp;
	}

	public void setDebug(final boolean pDebug) {
		aDebug = pDebug;
	}

	public void setUseServerTime(final boolean pUseServerTime) {
		aUseServerTime = pUseServerTime;
	}

	public void startNewSession(final String pAccount, final int pDispatchPeriod, final Context pContext) {
		Log.i(TAG, "startNewSession(" + pAccount + ", dispatch every " + pDispatchPeriod + " s, anonymizeIp="
			+ aAnonymizeIp + ", useServerTime=" + aUseServerTime + ", debug=" + aDebug + ")");
	}

	public synchronized void trackPageView(final String pPage) {
		aPageViews.add(pPage);
		Log.i(TAG, "trackPageView(" + pPage + ")");
	}

	/**
	 * @return the page views tracked so far, oldest first
	 */
	public synchronized List<String> getTrackedPageViews() {
		return new ArrayList<String>(aPageViews);
	}
}
