package de.evlator.klack.app;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.evlator.klack.model.broadcast.BroadcastNG;

import evlator.klack.tablet.R;

import stubs.host.Device;

/** What a user does on the screens, for the tests of this package. */
final class Steps {

	private Steps() {
	}

	static void click(final Device pDevice, final Activity pScreen, final String pText) {
		Ui.tap(pScreen, pText);
		pDevice.run(300);
	}

	static void tap(final View pView, final float pX, final float pY) {
		final long lTime = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, pX, pY, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 50, MotionEvent.ACTION_UP, pX, pY, 0));
	}

	static String banner(final Device pDevice, final Activity pScreen) {
		final TextView lBanner = (TextView) pScreen.findViewById(R.id.shortmessage);
		pDevice.runUntil(() -> lBanner.getText().length() > 0, 10000);
		return lBanner.getText().toString();
	}

	/** Opens the time list and picks the choice with this label. */
	static void pickTime(final Device pDevice, final Activity pScreen, final String pLabel) {
		pScreen.findViewById(R.id.textDateTimeSelected).performClick();
		pDevice.run(300);
		Ui.tapItem(pScreen, R.id.klack_time, pLabel);
	}

	/** Picks "Morgen", taps the first channel's broadcast and returns it once its details show. */
	static BroadcastNG openTomorrowDetails(final Device pDevice, final Activity pScreen) {
		pickTime(pDevice, pScreen, "Morgen");
		pDevice.runUntil(() -> ((TextView) pScreen.findViewById(R.id.textDateTimeSelected)).getText().toString().startsWith("Morgen"), 10000);
		pDevice.run(2000);
		return openDetails(pDevice, pScreen);
	}

	/** Taps the first channel's broadcast and returns it once its details show. */
	static BroadcastNG openDetails(final Device pDevice, final Activity pScreen) {
		tap(pScreen.findViewById(R.id.rasterBroadcastView), 100, 60);
		pDevice.run(1000);
		return (BroadcastNG) pScreen.findViewById(R.id.broadcast_details_toggle_share).getTag();
	}

	/** Chooses an option of the details panel's remember list and waits until the screen is back in front. */
	static void remember(final Device pDevice, final Activity pScreen, final String pOption) {
		pScreen.findViewById(R.id.broadcast_details_toggle_remember).performClick();
		Ui.find(pScreen.findViewById(R.id.broadcast_details_remember), pOption).performClick();
		pDevice.run(300);
		pDevice.runUntil(() -> pDevice.top() == pScreen, 10000);
	}

	static void login(final Device pDevice, final Activity pScreen, final String pUser, final String pPassword) {
		AccountTest.login(pDevice, pScreen, pUser, pPassword);
		pDevice.run(1000);
	}
}
