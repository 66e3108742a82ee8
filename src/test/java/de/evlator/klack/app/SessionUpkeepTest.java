/*
 * Checks the session's background upkeep against the stub backend while Robolectric's clock is
 * moved by hand. request() plays another device of the same user: it posts form-encoded JSON
 * straight to the backend under its own session cookie, so the app only learns of those changes
 * through its periodic refresh. The tests cover a pulse that pulls a changed watch list and group
 * name and logs in again after sessions end, a pulse that drops the session once the stored
 * password fails, a resync through the splash, and a restart after more than 30 minutes in the
 * background.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.broadcast.BroadcastNG;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.backend.BackendServer;

/** The session's upkeep: the pulse, the resync through the splash, the restart after 30 minutes away. */
public class SessionUpkeepTest extends AppTestBase {

	@Test
	public void thePulseRefreshesGroupsAndWatchListAndLogsInAgain() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		Steps.login(device, lScreen, "anna", "geheim123");
		final BroadcastNG lBroadcast = Steps.openTomorrowDetails(device, lScreen);

		// anna's other device remembers the broadcast and renames her first group
		final String lSession = new JSONObject(request("/login", "{\"username\":\"anna\",\"password\":\"geheim123\"}", null)).getString("session");
		request("/remember", "{\"action\":\"add\",\"broadcast\":" + lBroadcast.id + "}", lSession);
		request("/usersettings", "{\"searchtypes\":[{\"id\":1,\"name\":\"Lieblinge\",\"channels\":[1,2],\"default\":true}]}", lSession);
		// Five minutes on the shadow clock reach the next pulse; runUntil then waits up to 10 s
		// for the item to show up in the session.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		assertTrue(device.runUntil(() -> lScreen.getSession().getUserWatchItemById(lBroadcast.id) != null, 10000));
		assertEquals("Lieblinge", lScreen.getSession().getUserChannelGroups()[0].getName());

		request("/remember", "{\"action\":\"remove\",\"broadcast\":" + lBroadcast.id + "}", lSession);
		// With every backend session ended, the app's next pulse finds its own session gone.
		backend.endSessions();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		assertTrue(device.runUntil(() -> lScreen.getSession().getUserWatchItems().length == 0, 10000));
		// Three logins: the app's first, the second device's, and the app's automatic one after
		// the sessions ended.
		assertEquals(3, backend.requests("POST /login"));
		assertTrue(lScreen.getSession().hasSession());
	}

	@Test
	public void thePulseDropsAnEndedSessionWhenTheStoredLoginNoLongerWorks() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		Steps.login(device, lScreen, "anna", "geheim123");

		// anna changes her password on her other device, then her sessions run out
		final String lSession = new JSONObject(request("/login", "{\"username\":\"anna\",\"password\":\"geheim123\"}", null)).getString("session");
		// After the password change the app's stored credentials fail at its next automatic login.
		request("/usersettings", "{\"user\":{\"password\":\"sesam1\",\"passwordRepeat\":\"sesam1\"}}", lSession);
		backend.endSessions();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		// Auto-login turning off shows the pulse gave up; the session is gone as well.
		assertTrue(device.runUntil(() -> !lScreen.getSessionHandler().isAutoLogin(), 10000));
		assertFalse(lScreen.getSession().hasSession());
	}

	@Test
	public void aScreenStartedAfterTheSessionsLifetimeResyncsThroughTheSplash() {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		Steps.login(device, lScreen, "anna", "geheim123");
		final int lAppData = backend.requests("GET /appdata");
		// 45 minutes lie past the session's lifetime, so the next screen goes through the splash,
		// which fetches app data once more.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(45));

		Steps.click(device, lScreen, "TV-Planer");
		final TVPlanerActivity lPlaner = device.runUntilTop(TVPlanerActivity.class, 10000);
		assertNotNull(lPlaner);
		// Exactly one more GET /appdata means one resync, after which no sync is still required.
		assertEquals(lAppData + 1, backend.requests("GET /appdata"));
		assertTrue(lPlaner.getSession().hasSession());
		assertTrue(!lPlaner.getSessionHandler().isSyncIsRequired());
	}

	@Test
	public void afterThirtyMinutesInTheBackgroundTheAppRestartsAtTheSplash() {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		device.home();
		// 29 minutes away keeps the same activity on top; the 31 below lead to the splash and a
		// new ProgramActivity instance.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
		device.toFront();
		assertEquals(lScreen, device.top());

		device.home();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
		device.toFront();
		assertNotNull(device.runUntilTop(SplashActivity.class, 5000));
		assertNotSame(lScreen, device.runUntilTop(ProgramActivity.class, 30000));
	}

	/** A request to the backend as another device of the user sends it; returns the answer. */
	private static String request(final String pPath, final String pData, final String pSession) throws IOException {
		// Goes to the stub backend on the loopback address; the login call passes no session, so
		// it sends no Cookie header.
		final HttpURLConnection lConnection = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT + pPath).openConnection();
		if (pSession != null) {
			lConnection.setRequestProperty("Cookie", "sid=" + pSession);
		}
		lConnection.setDoOutput(true);
		try (OutputStream lOut = lConnection.getOutputStream()) {
			// The JSON travels URL-encoded as one form field named data.
			lOut.write(("data=" + URLEncoder.encode(pData, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		}
		// Reads the whole answer as UTF-8; an HTTP error status makes getInputStream throw an
		// IOException.
		return new String(lConnection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
