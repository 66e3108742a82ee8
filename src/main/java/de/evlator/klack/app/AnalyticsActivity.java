/*
 * Base activity that forwards page-view tracking to AbstractApplication, and below Ice Cream
 * Sandwich also reports activity start and stop to it. trackCurrentPageView skips repeats of the
 * last page and hint pair. That memory is reset in onStop, so the same page is tracked again after
 * the activity returns.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.os.Build;

import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

public abstract class AnalyticsActivity extends Activity {

	@Override
	protected void onStart() {
		// From Ice Cream Sandwich on, this activity does not report start and stop itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//- analytics preparations
			((AbstractApplication)getApplication()).onActivityStart(this);
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//- analytics preparations
			((AbstractApplication)getApplication()).onActivityStop(this);
		}

		// Clearing the last page means the next trackCurrentPageView after a restart counts as
		// new.
		aTrackCurrentViewLast = null;
		super.onStop();
	}
	protected void onSessionStart() {
	}
	protected void onSessionStop() {
	}

	protected void trackPageView(final String pPageName) {
		trackPageView(pPageName, null);
	}
	protected void trackPageView(final String pPageName, final String pTrackHint) {
		((AbstractApplication)getApplication()).trackPageView(pPageName, pTrackHint);
	}

	private String aTrackCurrentViewLast;
	private String aTrackCurrentViewLastHint;
	/**
	 * Null or empty names are rejected and only logged when the analytics debug flag is set. The
	 * name gets a leading '/' if missing, so "home" followed by "/home" with the same hint counts
	 * as a duplicate.
	 */
	protected void trackCurrentPageView(String pPageName) {
		final String lTrackHint = getCurrentTrackHint();
		if (pPageName == null || pPageName.length() <= 0) {
			if (DebugFlags.ANALYTICS_TRACKING) {
				if (pPageName == null) Log.w(this, ".trackCurrentPageView(null, " + lTrackHint + ")");
				else Log.w(this, ".trackCurrentPageView(<empty>, " + lTrackHint + ")");
			}
			return;
		}
		if (pPageName.charAt(0) != '/') pPageName = '/' + pPageName;
		// Amounts to "name differs, or hint differs" under a null-safe comparison, for example a
		// non-null last hint against a null current hint.
		if (!pPageName.equals(aTrackCurrentViewLast)
			|| (aTrackCurrentViewLastHint != null && !aTrackCurrentViewLastHint.equals(lTrackHint))
			|| (aTrackCurrentViewLastHint == null && lTrackHint != null)
			) {
			aTrackCurrentViewLast = pPageName;
			aTrackCurrentViewLastHint = lTrackHint;

			trackPageView(pPageName, lTrackHint);
			if (DebugFlags.ANALYTICS_TRACKING) Log.d(this, ".trackCurrentPageView(" + pPageName + ", " + lTrackHint + ")");
		} else if (DebugFlags.ANALYTICS_TRACKING) {
			Log.w(this, ".trackCurrentPageView(" + pPageName + ", " + lTrackHint + ") [DUPLICATE]");
		}
	}
	/**
	 * Subclass hook; null means no hint.
	 */
	protected String getCurrentTrackHint() {
		return null;
	}
}
