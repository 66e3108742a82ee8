/*
 * Drives the app's start from the splash screen on the test device against the local backend and
 * checks each way it can end. The normal path is a sync that ends on the program screen,
 * optionally with the start-up ad in between. The failure paths are a stopped backend or one
 * answering with an error, which lead to the error popup, and a missing network, which leads to
 * the network-down screen. Each test launches SplashActivity, advances the main looper until an
 * expected activity is on top, and reads views by id or by shown text through Ui. idleUntil serves
 * the timing check, where the app's own threads must finish without the virtual clock moving.
 */
package de.evlator.klack.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.ads.AdActivity;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.ui.util.TextWatcherAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import evlator.klack.base.R;
import stubs.backend.BackendServer;
import stubs.host.Device;

/** The start: splash, start-up ad and the start failures, up to the Programm screen. */
public class StartTest extends AppTestBase {

	/** Runs the looper without moving the clock while the app's threads work. */
	private static void idleUntil(final BooleanSupplier pCondition, final long pRealMillis) throws InterruptedException {
		// The deadline is wall-clock time, not the looper's clock. A condition that never holds
		// costs up to pRealMillis of real time and then returns without error, so callers assert
		// the outcome themselves.
		final long lEnd = System.currentTimeMillis() + pRealMillis;
		while (!pCondition.getAsBoolean() && System.currentTimeMillis() < lEnd) {
			// idle() runs only tasks already due and leaves SystemClock where it is, so the
			// splash's minimum time can be measured on the virtual clock.
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@Test
	public void splashSyncsKeepsItsMinimumTimeAndOpensProgrammWithTheGroupsNowAndNext() throws Exception {
		// each frame moves the app's clock on, 15 ms by default, and the sync's progress texts get
		// as many frames as happen to be drawn: at 1 ms a frame the sync stays well within 750 ms
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		// Taken before the launch so the time left until the splash's minimum can be derived
		// later.
		final long lLaunched = SystemClock.uptimeMillis();
		final SplashActivity lSplash = (SplashActivity) device.launch(SplashActivity.class);
		final Set<String> lStatus = new LinkedHashSet<String>();
		((TextView) lSplash.findViewById(R.id.splash_status_text)).addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(final CharSequence pText, final int pStart, final int pBefore, final int pCount) {
				// Digits become n so that progress texts with changing percentages collapse into
				// one entry: "Synchronisiere Dateien (42%)" becomes "Synchronisiere Dateien (n%)".
				// The LinkedHashSet keeps first-seen order and drops repeats.
				lStatus.add(pText.toString().replaceAll("\\d+", "n"));
			}
		});
		// "Vorbereitung" appears once the files are synced, so the app data file and the icon
		// cache must exist by then.
		idleUntil(() -> lStatus.contains("Vorbereitung"), 30000);
		assertTrue(new File(app().getFilesDir(), "appdata").isFile());
		// One cached icon file is expected per channel plus one per genre of the session.
		assertEquals(app().getSession().getChannels().length + app().getSession().getGenres().length,
				new File(app().getCacheDir(), "icons").list().length);

		// synced before its 750 ms are up: the splash stays until then, and not a moment longer
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(749 - (SystemClock.uptimeMillis() - lLaunched)));
		idleUntil(lSplash::isFinishing, 1000);
		// One millisecond short of the minimum, the splash must still be open even after a real
		// second of waiting.
		assertFalse(lSplash.isFinishing());
		// This last millisecond reaches 750 ms, after which the splash has to finish.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		idleUntil(lSplash::isFinishing, 30000);
		// Only the last three distinct texts are compared; earlier ones vary with the sync.
		assertEquals(Arrays.asList("Synchronisiere Dateien (n%)", "Vorbereitung", "Starte Applikation"),
				new ArrayList<String>(lStatus).subList(lStatus.size() - 3, lStatus.size()));

		final ProgramActivity lProgramm = device.runUntilTop(ProgramActivity.class, 10000);
		// Waits until every row of the now-and-next data has loaded, that is, done equals
		// rowCount.
		device.runUntil(() -> lProgramm.aDataCurrentBroadcasts.done == lProgramm.aDataCurrentBroadcasts.rowCount, 10000);
		assertEquals("Alle Sender", Ui.text(lProgramm, R.id.textChannelGroupSelected));
		final BroadcastDataNG lData = lProgramm.aDataCurrentBroadcasts;
		assertArrayEquals(ChannelGroup.ALL_MAIN.getChannels(), Ui.rowChannels(lData));
		// The time the program screen used for now and next. -1 means the extra is absent, and
		// every row check below would then fail.
		final int lNow = lProgramm.getIntent().getIntExtra("timeUsed", -1);
		final String lScreen = Device.texts(lProgramm);
		for (int i = 0; i < lData.rowCount; i++) {
			final BroadcastNG lBroadcast = lData.rows[i].broadcasts[lData.rowPositions[i]];
			// Each row's picked broadcast must be running at that time: start inclusive, end
			// exclusive.
			assertTrue(lBroadcast.title, lBroadcast.time <= lNow && lNow < lBroadcast.timeEnd);
			// Only rows 0 and 1 are checked against the texts on the screen.
			assertTrue(i > 1 || lScreen.contains(lBroadcast.title));
		}
		// The highlights sit in the first row; the first one's title must be on the screen.
		final BroadcastNG[] lHighlights = lProgramm.aDataCurrentHighlights.rows[0].broadcasts;
		assertTrue(lHighlights.length > 0);
		assertTrue(lScreen.contains(lHighlights[0].title));
	}

	@Test
	public void startUpAdShowsAfterTheSyncAndProgrammFollowsItsDismissal() {
		// Set before the launch so that the start has an ad unit to show after the sync.
		backend.setAdUnit("/4711/klack_tablet_start");
		final SplashActivity lSplash = (SplashActivity) device.launch(SplashActivity.class);
		final AdActivity lAd = device.runUntilTop(AdActivity.class, 30000);
		assertNotNull(lAd);
		// While the ad is in front, the splash beneath it shows the ad status text.
		assertEquals("Zeige Werbung", Ui.text(lSplash, R.id.splash_status_text));
		device.run(3000);
		// After three more seconds the ad is still on top, so it does not close by itself.
		assertTrue(device.top() == lAd);
		Ui.tap(lAd, "Schließen");
		assertNotNull(device.runUntilTop(ProgramActivity.class, 1000));
	}

	@Test
	public void backendDownShowsTheErrorPopupWhoseRetrySyncsAgain() throws Exception {
		// With the backend stopped, the sync cannot connect at all.
		backend.stop();
		device.launch(SplashActivity.class);
		final ErrorActivity lError = device.runUntilTop(ErrorActivity.class, 30000);
		assertEquals("Es ist ein Fehler bei der Synchronisation aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.",
				Ui.text(lError, R.id.popupdialog_message));
		// Restarted before the tap so that the retried sync reaches it.
		backend.start();
		Ui.tap(lError, "Erneut versuchen");
		assertNotNull(device.runUntilTop(ProgramActivity.class, 30000));
	}

	@Test
	public void backendAnsweringWithAnErrorShowsTheErrorPopup() throws Exception {
		backend.stop();
		// A plain JDK HttpServer takes the backend's port and answers every path with status 500
		// and no body (length -1). The connection succeeds but the reply is an error, and the
		// expected message is the same as for a stopped backend.
		final HttpServer lFailing = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.DEFAULT_PORT), 0);
		lFailing.createContext("/", pExchange -> {
			pExchange.sendResponseHeaders(500, -1);
			pExchange.close();
		});
		lFailing.start();
		try {
			device.launch(SplashActivity.class);
			final ErrorActivity lError = device.runUntilTop(ErrorActivity.class, 30000);
			assertEquals("Es ist ein Fehler bei der Synchronisation aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.",
					Ui.text(lError, R.id.popupdialog_message));
		} finally {
			// stop(0) frees the port at once, also when an assertion failed.
			lFailing.stop(0);
		}
	}

	@Test
	public void networkDownShowsThePopupThatClosesItselfWhenTheNetworkIsBack() {
		final ConnectivityManager lConnectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored later.
		final NetworkInfo lNetwork = lConnectivity.getActiveNetworkInfo();
		// A null active network stands for no connection at all.
		shadowOf(lConnectivity).setActiveNetworkInfo(null);
		device.launch(SplashActivity.class);
		device.run(3000);
		assertTrue(device.top() instanceof NetworkDownActivity);

		shadowOf(lConnectivity).setActiveNetworkInfo(lNetwork);
		// The broadcast announces the restored network, as the system would, and the network-down
		// screen closes in response.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.run(10);
		// Ten milliseconds later the splash is back in front and carries on to the program screen.
		assertTrue(device.top() instanceof SplashActivity);
		assertNotNull(device.runUntilTop(ProgramActivity.class, 30000));
	}
}
