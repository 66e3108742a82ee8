/*
 * Drives SessionHandler's jobs (app start, login, logout, register, save and watch item) through
 * their listener callbacks against the local BackendServer, then checks the session model, the
 * stored preferences and what the server itself answers. Each job hands a fresh Outcome to the
 * handler, and await() runs the device until a callback has filled it in, so each job has ended
 * before the next line checks state. Some tests first set up server state through call(), a
 * separate HTTP client with its own session cookie, to see how the app picks up changes made
 * elsewhere.
 */
package de.evlator.klack.model.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.Genre;
import de.evlator.klack.model.ModificationResult;
import de.evlator.klack.model.RememberType;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.backend.BackendServer;

/** The session jobs of SessionHandler against the backend stand-in, called as the app's screens call them. */
public class SessionHandlerTest extends AppTestBase {

	/** Takes the outcome of whichever job it was handed to; null until the app calls back. */
	private static final class Outcome implements SessionHandler.AppStartListener, SessionHandler.LoginListener,
			SessionHandler.LogoutListener, SessionHandler.SaveListener, SessionHandler.RegisterListener, SessionHandler.WatchItemListener {
		/**
		 * The callback's result as text: "ok" (register appends its message), "failed: " plus the
		 * message, or the ModificationResult's text for a watch item; a failed watch item gives
		 * just "failed".
		 */
		String aText;

		/**
		 * Progress messages are ignored, so only the final success or failure ends await().
		 */
		public void onAppStartUpdate(final String pProgress) {
		}

		public void onAppStartSuccess(final String pMessage) {
			aText = "ok";
		}

		public void onAppStartFailure(final String pMessage) {
			aText = "failed: " + pMessage;
		}

		public void onLoginSuccess(final String pMessage) {
			aText = "ok";
		}

		public void onLoginFailure(final String pMessage) {
			aText = "failed: " + pMessage;
		}

		public void onLogoutSuccess(final String pMessage) {
			aText = "ok";
		}

		public void onLogoutFailure(final String pMessage) {
			aText = "failed: " + pMessage;
		}

		public void onSaveSuccess(final String pMessage) {
			aText = "ok";
		}

		public void onSaveFailure(final String pMessage) {
			aText = "failed: " + pMessage;
		}

		public void onRegisterSuccess(final String pMessage) {
			aText = "ok: " + pMessage;
		}

		public void onRegisterFailure(final String pMessage) {
			aText = "failed: " + pMessage;
		}

		public void onWatchItemSuccess(final String pMessage, final ModificationResult pResult) {
			aText = String.valueOf(pResult);
		}

		public void onWatchItemFailure(final String pMessage) {
			aText = "failed";
		}
	}

	private static SessionHandler handler() {
		return app().getSessionHandler();
	}

	private static AbstractSession session() {
		return app().getSession();
	}

	private static SharedPreferences sessionPrefs() {
		return app().getSharedPreferences("session", Context.MODE_PRIVATE);
	}

	/**
	 * Asserts that device.runUntil sees a callback's text within the 20000 limit, then returns
	 * that text.
	 */
	private String await(final Outcome pOutcome) {
		assertTrue("no answer", device.runUntil(() -> pOutcome.aText != null, 20000));
		return pOutcome.aText;
	}

	private String appStart() {
		final Outcome lOutcome = new Outcome();
		handler().appStart(false, lOutcome);
		return await(lOutcome);
	}

	private String login(final String pUser, final String pPassword) {
		final Outcome lOutcome = new Outcome();
		handler().login(pUser, pPassword, lOutcome);
		return await(lOutcome);
	}

	private String remember(final BroadcastNG pBroadcast, final RememberType pType) {
		final Outcome lOutcome = new Outcome();
		// The duration goes as whole minutes by integer division: a broadcast whose timeEnd is
		// 2730 seconds after its time gives 45.
		handler().watchItem(pBroadcast.id, pBroadcast.time, (pBroadcast.timeEnd - pBroadcast.time) / 60, pBroadcast.title,
				pBroadcast.channelId, pType, lOutcome);
		return await(lOutcome);
	}

	/**
	 * The first broadcast on channel 1 of the program day that holds this time tomorrow plus two
	 * hours, as the program screen loads it: it starts more than an hour from now, at any time of day.
	 */
	private BroadcastNG tomorrowsBroadcast() {
		final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByStation((int) (System.currentTimeMillis() / 1000) + 86400 + 7200, (short) 1);
		BroadcastFactoryNG.getInstance(app()).enqueue(lData);
		// enqueue loads asynchronously, so the device runs until the data stops loading before row
		// 0 is read.
		assertTrue(device.runUntil(() -> !lData.isLoading(), 20000));
		// Relies on channel 1 having at least one broadcast that day; an empty row would throw
		// here.
		return lData.rows[0].broadcasts[0];
	}

	/** A request of another client of the stand-in (not the app): the answer's JSON text. */
	private static String call(final String pPath, final String pData, final String pToken) throws Exception {
		// Connects straight to the server's fixed loopback port, bypassing the app's HTTP client
		// and its session.
		final HttpURLConnection lConnection = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT + pPath).openConnection();
		if (pToken != null) {
			// The server reads the session token from a cookie named sid.
			lConnection.setRequestProperty("Cookie", "sid=" + pToken);
		}
		if (pData != null) {
			// Writing a body makes HttpURLConnection send a POST, which the server routes apart
			// from a GET on the same path; the JSON goes form-encoded in the field data.
			lConnection.setDoOutput(true);
			lConnection.getOutputStream().write(("data=" + URLEncoder.encode(pData, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Reads the whole answer as UTF-8; an error status makes getInputStream throw instead.
		try (InputStream lIn = lConnection.getInputStream()) {
			return new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Renders each group as its name and a colon followed by its channel ids, e.g.
	 * "Regionale/Dritte: 3 4", or just "Sendergruppe 3:" when it has no channels, so whole lists
	 * compare in one assertEquals.
	 */
	private static List<String> groups(final ChannelGroup[] pGroups) {
		final List<String> lResult = new ArrayList<String>();
		for (final ChannelGroup lGroup : pGroups) {
			final StringBuilder lText = new StringBuilder(lGroup.getName()).append(':');
			for (final short lChannel : lGroup.getChannels()) {
				lText.append(' ').append(lChannel);
			}
			lResult.add(lText.toString());
		}
		return lResult;
	}

	private static long[] watchList() {
		final WatchItemNG[] lItems = session().getUserWatchItems();
		final long[] lIds = new long[lItems.length];
		for (int i = 0; i < lIds.length; i++) {
			lIds[i] = lItems[i].getId();
		}
		return lIds;
	}

	@Test
	public void appStartSyncsAppDataIconsAndSeedsOwnGroups() throws Exception {
		assertEquals("ok", appStart());

		assertEquals(8, session().getChannels().length);
		assertEquals("Lindenfunk 1", session().getChannelById((short) 1).getName());
		assertEquals(32, session().getGenres().length);
		assertEquals(List.of("Hauptsender: 1 2 5 6", "Regionale/Dritte: 3 4", "Spartensender: 5 6 7 8"),
				groups(session().getMainChannelGroups()));
		for (final Channel lChannel : session().getChannels()) {
			// Each channel and genre icon must already be in the image cache once the start has
			// succeeded.
			assertTrue(lChannel.getName(), lChannel.hasImageCache(app()));
		}
		for (final Genre lGenre : session().getGenres()) {
			assertTrue(lGenre.getName(), lGenre.hasImageCache(app()));
		}
		// The synced app data is also written to the file appdata in the app's files directory,
		// which a new SessionHandler reads on construction.
		final String lSaved = new String(java.nio.file.Files.readAllBytes(new File(app().getFilesDir(), "appdata").toPath()), StandardCharsets.UTF_8);
		assertEquals(8, new JSONObject(lSaved).getJSONArray("channels").length());
		// logged out: own groups named after the main ones, empty
		assertEquals(List.of("Meine Sender:", "Sendergruppe 2:", "Sendergruppe 3:"), groups(session().getUserChannelGroups()));
		// Without a login the own groups exist but are not the current ones.
		assertFalse(session().isCurrentUserChannelGroups());
	}

	@Test
	public void storedAppDataWithAGroupOfNullChannelsLoadsThatGroupEmpty() throws Exception {
		// Takes the server's own app data, sets the second group's channels to JSON null, and
		// stores that where the app keeps its synced copy.
		final JSONObject lData = new JSONObject(call("/appdata", null, null));
		lData.getJSONArray("searchtypes").getJSONObject(1).put("channels", JSONObject.NULL);
		Files.write(new File(app().getFilesDir(), "appdata").toPath(), lData.toString().getBytes(StandardCharsets.UTF_8));

		// the next start's handler reads the stored app data before any sync
		new SessionHandler(app(), session());

		// The channels and the other groups still load, so one null list does not spoil the rest
		// of the stored data.
		assertEquals(8, session().getChannels().length);
		assertEquals(List.of("Hauptsender: 1 2 5 6", "Regionale/Dritte:", "Spartensender: 5 6 7 8"),
				groups(session().getMainChannelGroups()));
	}

	@Test
	public void appStartWithStoredSessionTakesTheUsersGroupsAndWatchList() throws Exception {
		// Logs in and fills the watch list through a second client, so the data exists on the
		// server before the app knows the token.
		final String lToken = new JSONObject(call("/login", "{\"username\":\"anna\",\"password\":\"geheim123\"}", null)).getString("session");
		final BroadcastNG lBroadcast = tomorrowsBroadcast();
		call("/remember", "{\"action\":\"add\",\"broadcast\":\"" + lBroadcast.id + "\"}", lToken);
		// commit() writes the preferences synchronously, so appStart() finds the stored session
		// name and token.
		sessionPrefs().edit().putString("sessionName", "sid").putString("sessionValue", lToken).commit();

		assertEquals("ok", appStart());

		assertEquals(List.of("Meine Sender: 1 2 5", "Sendergruppe 2: 3 8", "Sendergruppe 3:"), groups(session().getUserChannelGroups()));
		assertArrayEquals(new long[] { lBroadcast.id }, watchList());
		assertEquals("Anna", session().getUserProfile().getFirstName());
		assertTrue(session().isCurrentUserChannelGroups());
	}

	@Test
	public void appStartWithAnExpiredSessionLogsInAgain() {
		// A token the server never issued is rejected like an expired one; with the stored name,
		// password and autologin the start must log in again.
		sessionPrefs().edit().putString("sessionName", "sid").putString("sessionValue", "abgelaufen").putString("username", "anna")
				.putString("password", "geheim123").putBoolean("autologin", true).commit();

		assertEquals("ok", appStart());

		assertTrue(handler().hasSession());
		// A fresh token has replaced the rejected one in the preferences.
		assertNotEquals("abgelaufen", sessionPrefs().getString("sessionValue", null));
		assertEquals(List.of("Meine Sender: 1 2 5", "Sendergruppe 2: 3 8", "Sendergruppe 3:"), groups(session().getUserChannelGroups()));
	}

	@Test
	public void pulseLogsInAgainWhenTheServerDroppedTheSession() throws Exception {
		// The results of these jobs are not checked here; they only set up a logged-in session.
		appStart();
		login("anna", "geheim123");
		final String lToken = sessionPrefs().getString("sessionValue", null);
		// a restarted server has forgotten every session
		backend.stop();
		// A new BackendServer on the same port starts with an empty session map, so the stored
		// token is now refused.
		backend = new BackendServer(BackendServer.DEFAULT_PORT);
		backend.start();

		handler().enableSessionPulse();
		// Advances the main looper's clock by five minutes so that a pulse scheduled on it comes
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// Runs until the stored token differs from the old one, which happens only after a new
		// login.
		assertTrue(device.runUntil(() -> !lToken.equals(sessionPrefs().getString("sessionValue", lToken)), 20000));
		// The new token must be accepted: the settings answer then carries searchtypes instead of
		// the failed state.
		assertTrue(new JSONObject(call("/usersettings", null, sessionPrefs().getString("sessionValue", null))).has("searchtypes"));
		// as when the last screen stops; the pulse thread outlives this test's process
		handler().disableSessionPulse();
	}

	@Test
	public void loginRefusesAWrongPasswordAndTakesARightOne() {
		appStart();
		// The message is the server's login answer, handed through unchanged.
		assertEquals("failed: Benutzername oder Passwort falsch.", login("anna", "falsch"));
		// A failed login leaves no session behind.
		assertFalse(handler().hasSession());

		assertEquals("ok", login("anna", "geheim123"));
		assertTrue(handler().hasSession());
		// A successful login switches auto-login on.
		assertTrue(handler().isAutoLogin());
		assertTrue(session().isCurrentUserChannelGroups());
		assertEquals(List.of("Meine Sender: 1 2 5", "Sendergruppe 2: 3 8", "Sendergruppe 3:"), groups(session().getUserChannelGroups()));
	}

	@Test
	public void registerTakesANewNameOnceAndItCanLogIn() {
		final Outcome lNew = new Outcome();
		handler().register("carla", "sicher99", "carla@example.test", lNew);
		// The callback text doubles as the assertion message, so a failure shows the server's
		// reason.
		assertTrue(await(lNew), lNew.aText.startsWith("ok"));

		final Outcome lTaken = new Outcome();
		// The server compares names lower-cased, so a name differing only in case collides,
		// whatever password and email come with it.
		handler().register("Carla", "anders11", "c2@example.test", lTaken);
		assertEquals("failed: Der Benutzername ist bereits vergeben.", await(lTaken));

		assertEquals("ok", login("carla", "sicher99"));
	}

	@Test
	public void logoutEndsTheSessionAndShowsTheMainGroups() throws Exception {
		appStart();
		login("anna", "geheim123");
		// Kept to check after logout that the server no longer accepts it.
		final String lToken = sessionPrefs().getString("sessionValue", null);

		final Outcome lOutcome = new Outcome();
		handler().logout(lOutcome);
		assertEquals("ok", await(lOutcome));

		assertFalse(handler().hasSession());
		assertFalse(handler().isAutoLogin());
		assertTrue(session().isCurrentMainChannelGroups());
		// The server answers a request with an unknown or ended session with exactly this JSON.
		assertEquals("{\"state\":\"failed\"}", call("/usersettings", null, lToken));
	}

	@Test
	public void savedGroupsComeBackFromAFreshUserSettingsPull() throws Exception {
		appStart();
		login("anna", "geheim123");
		// The edit puts channel 6 into the third own group, as the server's answer and the groups
		// checked below show; it must succeed before saving.
		assertTrue(session().addEditUserChannelGroupsChannel((short) 3, (short) 6));

		final Outcome lOutcome = new Outcome();
		handler().save(true, false, lOutcome);
		assertEquals("ok", await(lOutcome));
		// The edit is committed only after the save has succeeded.
		session().commitEditUserChannelGroups();

		final JSONArray lGroups = new JSONObject(call("/usersettings", null, sessionPrefs().getString("sessionValue", null)))
				.getJSONArray("searchtypes");
		// The third group's channels as stored on the server, read with the user's current token.
		assertEquals("[6]", lGroups.getJSONObject(2).getJSONArray("channels").toString());
		assertEquals(List.of("Meine Sender: 1 2 5", "Sendergruppe 2: 3 8", "Sendergruppe 3: 6"), groups(session().getUserChannelGroups()));
	}

	@Test
	public void rememberAddsAndRemovesOnTheServer() throws Exception {
		appStart();
		login("anna", "geheim123");
		final BroadcastNG lBroadcast = tomorrowsBroadcast();

		// Adding answers with a ModificationResult's text; only "failed" is ruled out here, not
		// its exact value.
		assertNotEquals("failed", remember(lBroadcast, RememberType.RememberWithNotification15minutesBeforeBegin));
		assertArrayEquals(new long[] { lBroadcast.id }, watchList());
		// The chosen remember type is kept with the watch item on the app's side.
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin, session().getUserWatchItems()[0].getRememberType(app()));
		final String lToken = sessionPrefs().getString("sessionValue", null);
		assertEquals(1, new JSONObject(call("/usersettings", null, lToken)).getJSONArray("watchlist").length());

		// DontRemember removes the item, and the result text is then "Removed".
		assertEquals("Removed", remember(lBroadcast, RememberType.DontRemember));
		assertArrayEquals(new long[0], watchList());
		// The removal reached the server too: the user's watch list there is empty.
		assertEquals(0, new JSONObject(call("/usersettings", null, lToken)).getJSONArray("watchlist").length());
	}
}
