/*
 * Walks through the shell the main screens share. The tap() helper taps a navigation item on
 * whichever activity is on top, runs the looper 500 ms and returns the new top, so each step
 * yields the screen it led to. Checks cover each item's screen or panel, the contact mail intent,
 * the alarm toggle and its message, Exit leaving no activity, the logo returning to Programm, the
 * banner hiding by itself, and each page view reaching the analytics tracker once.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.session.WatchItemManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import evlator.klack.base.R;

/** The shell every main screen shares: navigation, panels, banner, logo, Exit, page views. */
public class ShellTest extends AppTestBase {

	private Activity tap(final KlackViewEnum pItem) {
		Ui.tapNavigation(device.top(), pItem);
		device.run(500);
		return device.top();
	}

	@Test
	public void eachNavigationItemOpensItsScreenOrPanel() {
		startApp(ProgramActivity.class);
		assertTrue(tap(KlackViewEnum.overview) instanceof OverviewActivity);
		assertTrue(tap(KlackViewEnum.magazine) instanceof MagazineActivity);
		assertTrue(tap(KlackViewEnum.highlights) instanceof HighlightsActivity);
		assertTrue(tap(KlackViewEnum.tvplaner) instanceof TVPlanerActivity);
		assertTrue(tap(KlackViewEnum.search) instanceof SearchActivity);
		assertTrue(tap(KlackViewEnum.myklack) instanceof SettingsActivity);
		// Kept because the panel, contact and alarm checks below all run on this Programm
		// activity.
		final Activity lProgramm = tap(KlackViewEnum.klack);
		assertTrue(lProgramm instanceof ProgramActivity);

		// Sender and Impressum open no new screen; they replace the more frame's content,
		// identified by its view id.
		assertEquals(R.id.listing_channels, ((AbstractTabletKlackActivity) tap(KlackViewEnum.sender)).getMoreFrameContent().getId());
		tap(KlackViewEnum.genres);
		assertTrue(Ui.shown(lProgramm, R.id.container_genres));
		assertEquals(R.id.webview_impressum, ((AbstractTabletKlackActivity) tap(KlackViewEnum.impressum)).getMoreFrameContent().getId());

		Ui.tapNavigation(lProgramm, KlackViewEnum.contact);
		// Contact leaves the app, so its mail intent is read from the shadow application's started
		// activities.
		final Intent lMail = shadowOf(app()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lMail.getAction());
		assertTrue(lMail.getDataString().startsWith("mailto:"));

		// The alarm item flips whatever setting is current, so it is read first and both the
		// opposite value and the matching message are expected.
		final boolean lAlarm = WatchItemManager.isAlarmEnabled(lProgramm);
		tap(KlackViewEnum.alarm);
		assertEquals(!lAlarm, WatchItemManager.isAlarmEnabled(lProgramm));
		assertEquals(lAlarm ? "Erinnerungen ausgeschaltet" : "Erinnerungen eingeschaltet", Ui.text(lProgramm, R.id.shortmessage));

		// After Exit no activity is left on top.
		assertNull(tap(KlackViewEnum.exit));
	}

	@Test
	public void logoLeadsBackToProgrammAndTheBannerGoesAwayByItself() {
		startApp(ProgramActivity.class);
		final Activity lOverview = tap(KlackViewEnum.overview);
		Ui.tap(lOverview, lOverview.getString(R.string.app_name));
		device.run(500);
		final Activity lProgramm = device.top();
		assertTrue(lProgramm instanceof ProgramActivity);

		Ui.tap(lProgramm, "Eigene Gruppen");
		// Shown 100 ms after the tap and gone 2.5 s later without any further input.
		device.run(100);
		assertTrue(Ui.shown(lProgramm, R.id.shortmessage));
		device.run(2500);
		assertFalse(Ui.shown(lProgramm, R.id.shortmessage));
	}

	@Test
	public void eachScreensPageViewReachesTheTrackerOnce() {
		// The tracker's list may already hold entries, so its size now is the offset for the
		// sublist checked below.
		final int lBefore = GoogleAnalyticsTracker.getInstance().getTrackedPageViews().size();
		final ProgramActivity lProgramm = startApp(ProgramActivity.class);
		// a refresh that shows the same data again is no new page view
		Ui.tap(lProgramm, "Eigene Gruppen");
		device.run(500);
		// Overview is tapped twice yet appears once in the expected list.
		tap(KlackViewEnum.overview);
		tap(KlackViewEnum.overview);
		tap(KlackViewEnum.sender);
		final List<String> lViews = GoogleAnalyticsTracker.getInstance().getTrackedPageViews();
		assertEquals(Arrays.asList("/tablet/Programm/Sendergruppe/Alle%20Sender", "/tablet/%C3%9Cbersicht/Sendergruppe/Alle%20Sender",
				"/tablet/Sender"), lViews.subList(lBefore, lViews.size()));
	}
}
