/*
 * Runs the app's account workflows (app start, login with an optional settings choice, logout,
 * saving settings, registration, remembering broadcasts) and a periodic session pulse. Each public
 * entry point packs its inputs into a small holder object and posts it to a background
 * HandlerThread, which makes the HTTP calls and fills the holder's out fields. The holder is then
 * posted to the main looper, where the results are merged into the shared AbstractSession through
 * the two synchronize methods and the listener is called. Login state lives in three places that
 * change together: the "session" SharedPreferences, the shared HttpClient cookie store and the
 * WebView CookieManager. A queued pulse is removed when a workflow starts and scheduled again by
 * most success paths.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import de.evlator.io.FileManager;
import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.AbstractImageItem;
import de.evlator.klack.model.AbstractItemUpdate;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.EditChannelGroup;
import de.evlator.klack.model.Genre;
import de.evlator.klack.model.ModificationResult;
import de.evlator.klack.model.RememberType;
import de.evlator.klack.model.UserProfile;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.JoinedArrayList;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evlator.klack.base.R;

public class SessionHandler {

	/**
	 * Receives the login result. The input check in login and the paths through loginDecision call
	 * it directly on the caller's thread. All other calls arrive on the main looper.
	 */
	public static interface LoginListener {

		public void onLoginSuccess(String message);

		public void onLoginFailure(String message);

	}

	/**
	 * handleLoginSuccess calls onLoginDecision instead of finishing the login when the decision
	 * resource flag is set and the listener implements this interface. The implementer must pass
	 * inData back to loginDecision with 0 or 1.
	 */
	public static interface LoginInteractionListener extends LoginListener {

		public void onLoginDecision(Object inData, String message, String info, String... options);

	}

	/**
	 * Used by both save overloads. Input that is rejected up front is reported on the caller's
	 * thread. The request outcome arrives on the main looper.
	 */
	public static interface SaveListener {

		public void onSaveSuccess(String message);

		public void onSaveFailure(String message);

	}

	/**
	 * onLogoutSuccess is called at once when there is no session. Otherwise it is called after the
	 * logout request, whatever that request returned.
	 */
	public static interface LogoutListener {

		public void onLogoutSuccess(String message);

		public void onLogoutFailure(String message);

	}

	/**
	 * Progress texts are posted by reusing one holder, and each older pending update is removed
	 * first. So only the newest text is delivered when several are queued.
	 */
	public static interface AppStartListener {

		public void onAppStartUpdate(String progress);

		public void onAppStartSuccess(String message);

		public void onAppStartFailure(String message);

	}

	public static interface RegisterListener {

		public void onRegisterSuccess(String message);

		public void onRegisterFailure(String message);

	}

	/**
	 * Results that can be decided locally are reported from inside watchItem. Results that need
	 * the server come later on the main looper. Every call in this class passes null as the
	 * message.
	 */
	public static interface WatchItemListener {

		public void onWatchItemSuccess(String message, ModificationResult modresult);

		public void onWatchItemFailure(String message);

	}

	/**
	 * Pulse delay in milliseconds: 300000 ms is five minutes.
	 */
	private static final long SESSION_PULSE_INTERVAL = 300000;

	/**
	 * Key in the "local" preferences that holds the user channel groups as a JSON array. Its
	 * presence alone is what hasLocalData reports.
	 */
	private static final String LOCAL_PREF_PROP_CHANNELS = "searchtypes";

	private static final String LOCAL_PREFERENCES = "local";

	/**
	 * The request code goes to the background handler. The UPDATE, SUCCESS and FAILURE codes go to
	 * the foreground handler. All codes are distinct, so each handler's switch skips the codes
	 * meant for the other.
	 */
	private static final int MSG_APPSTART = 16;

	private static final int MSG_APPSTART_FAILURE = 19;

	private static final int MSG_APPSTART_SUCCESS = 18;

	private static final int MSG_APPSTART_UPDATE = 17;

	/**
	 * The registration request and its two result codes.
	 */
	private static final int MSG_REGISTER = 20;

	private static final int MSG_REGISTER_FAILURE = 22;

	private static final int MSG_REGISTER_SUCCESS = 21;

	/**
	 * Nachrichten, die von dem Session-Thread empfangen werden
	 */
	private static final int MSG_SESSION_PULSE = 1;

	/**
	 * Both pulse results lead to registerSessionPulse, which schedules the next pulse.
	 */
	private static final int MSG_SESSION_PULSE_FAILURE = 3;

	private static final int MSG_SESSION_PULSE_SUCCESS = 2;

	/**
	 * LOGIN runs the credential and settings requests. LOGIN_SAVE uploads this app's channel
	 * groups after the user picked them in loginDecision.
	 */
	private static final int MSG_USER_LOGIN = 4;

	private static final int MSG_USER_LOGIN_FAILURE = 6;

	private static final int MSG_USER_LOGIN_SAVE = 7;

	private static final int MSG_USER_LOGIN_SAVE_FAILURE = 9;

	private static final int MSG_USER_LOGIN_SAVE_SUCCESS = 8;

	private static final int MSG_USER_LOGIN_SUCCESS = 5;

	/**
	 * Logout request and results. The failure code is handled by the foreground handler but never
	 * posted by handleLogout.
	 */
	private static final int MSG_USER_LOGOUT = 10;

	private static final int MSG_USER_LOGOUT_FAILURE = 12;

	private static final int MSG_USER_LOGOUT_SUCCESS = 11;

	/**
	 * Settings upload request and results, shared by both save overloads.
	 */
	private static final int MSG_USER_SAVE = 13;

	private static final int MSG_USER_SAVE_FAILURE = 15;

	private static final int MSG_USER_SAVE_SUCCESS = 14;

	/**
	 * Server side of remembering or forgetting a broadcast, used only when watchItem cannot decide
	 * locally.
	 */
	private static final int MSG_USER_WATCH_ITEM = 23;

	private static final int MSG_USER_WATCH_ITEM_FAILURE = 25;

	private static final int MSG_USER_WATCH_ITEM_SUCCESS = 24;

	/**
	 * Verbindungsprofil
	 */
	private static final String SESSION_PREFERENCES = "session";

	/**
	 * Set to true by a successful interactive login. It is removed by handleLogout, by a rejected
	 * auto-login and by a failed settings upload after login. isAutoLogin also requires stored
	 * credentials.
	 */
	private static final String SESSION_PREF_PROP_AUTOLOGIN = "autologin";

	private static final String SESSION_PREF_PROP_PASSWORD = "password";

	/**
	 * hasSession treats the user as logged in only when both the name and the value are stored and
	 * non-empty.
	 */
	private static final String SESSION_PREF_PROP_SESSION_NAME = "sessionName";

	private static final String SESSION_PREF_PROP_SESSION_VALUE = "sessionValue";

	private static final String SESSION_PREF_PROP_USERNAME = "username";

	/**
	 * Bound to the HandlerThread created in the constructor. All network requests run here, one
	 * message at a time, and the delayed pulse message is queued here too.
	 */
	private Handler aBackgroundHandler;

	/**
	 * Bound to the context's main looper. Results posted here call listeners and change the
	 * session on that thread.
	 */
	private Handler aForegroundHandler;

	private Context aContext;

	private AbstractSession aSession;

	// Sessionwerte
	private long aSessionTimeout = -1;

	/**
	 * Session lifetime in milliseconds, 45 * 60000 = 2,700,000, until a login response supplies
	 * its own duration. refreshSessionTime adds it to elapsedRealtime to get aSessionTimeout. That
	 * timeout starts at -1, so a new handler counts as expired.
	 */
	private long aSessionDuration = 45 * 60000; // Aktuell 45 Minuten Session

	/**
	 * Resource format filled with a single path argument. Every endpoint, the site root and
	 * relative image base paths are built from it.
	 */
	private final String aUrlFmt;

	/**
	 * The format filled with "/" and lower-cased. cookieRefresh matches URLs against this prefix,
	 * and WebView cookies are set for it.
	 */
	private final String aUrlRoot;

	/**
	 * Host of the root URL, used as the domain of every session cookie built for the Apache
	 * client.
	 */
	private final String aDomain;

	/**
	 * registerSessionPulse schedules nothing while this is false.
	 */
	private boolean aPulseEnabled;

	/**
	 * Each endpoint is the URL format filled with a path taken from string resources.
	 */
	private final String aUrlAppData;

	private final String aUrlLogin;

	private final String aUrlLogout;

	private final String aUrlUserSettings;

	private final String aUrlRegister;

	private final String aUrlWatchItem;

	/**
	 * Carries one app start through all its messages: the session thread writes the out fields and
	 * the main looper reads them. The same instance is posted for each progress update, so
	 * outProgress can already hold a newer text when an update is handled.
	 */
	private static class AppStartData {

		// Ausgang
		String outProgress;

		String outMessage;

		Genre[] outAppDataGenres;

		Channel[] outAppDataChannels;

		ChannelGroup[] outAppDataChannelGroups;

		String outAppDataInterstitialAdUnitId;

		Map<String, String> outAppDataInterstitialAdExtras;

		/**
		 * synchronize applies this only when it is above zero and differs from the current value.
		 */
		int outAppDataChannelsPerRequest;

		String outGenreBasePath;

		String outChannelBasePath;

		ChannelGroup[] outChannelGroups;

		WatchItemNG[] outWatchItems;

		UserProfile outUserProfile;

		// Eingang
		AppStartListener inListener;

		/**
		 * When false and a session exists, handleAppStartSuccess makes the user's channel groups
		 * current.
		 */
		boolean inResume;

	}

	/**
	 * Routes request codes to the handle methods on the session thread. Any other code falls
	 * through the switch and is ignored.
	 */
	private static class BackgroundHandler extends Handler {

		private SessionHandler aSessionHandler;

		BackgroundHandler(Looper looper, SessionHandler sessionHandler) {
			super(looper);
			aSessionHandler = sessionHandler;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_USER_LOGIN: {
					aSessionHandler.handleLogin(msg);
					break;
				}

				case MSG_USER_LOGIN_SAVE: {
					aSessionHandler.handleLoginSave(msg);
					break;
				}

				case MSG_SESSION_PULSE: {
					aSessionHandler.handleSessionPulse(msg);
					break;
				}

				case MSG_USER_LOGOUT: {
					aSessionHandler.handleLogout(msg);
					break;
				}

				case MSG_APPSTART: {
					aSessionHandler.handleAppStart(msg);
					break;
				}

				case MSG_USER_SAVE: {
					aSessionHandler.handleSave(msg);
					break;
				}

				case MSG_USER_WATCH_ITEM: {
					aSessionHandler.handleWatchItem(msg);
					break;
				}

				case MSG_REGISTER: {
					aSessionHandler.handleRegister(msg);
					break;
				}

			}
		}

	}

	/**
	 * Routes result codes to the handle methods on the main looper, so listeners and session
	 * updates run on that thread.
	 */
	private static class ForegroundHandler extends Handler {

		private SessionHandler aSessionHandler;

		ForegroundHandler(Looper looper, SessionHandler sessionHandler) {
			super(looper);
			aSessionHandler = sessionHandler;
		}

		//@formatter:off
	    @Override
    	public void handleMessage(Message msg) {
		      	//@formatter:on
			switch (msg.what) {
				case MSG_USER_LOGIN_SUCCESS: {
					aSessionHandler.handleLoginSuccess(msg);
					break;
				}

				case MSG_USER_LOGIN_FAILURE: {
					aSessionHandler.handleLoginFailure(msg);
					break;
				}

				case MSG_USER_LOGIN_SAVE_SUCCESS: {
					aSessionHandler.handleLoginSaveSuccess(msg);
					break;
				}

				case MSG_USER_LOGIN_SAVE_FAILURE: {
					aSessionHandler.handleLoginSaveFailure(msg);
					break;
				}

				case MSG_SESSION_PULSE_SUCCESS: {
					aSessionHandler.handlePulseSuccess(msg);
					break;
				}

				case MSG_SESSION_PULSE_FAILURE: {
					aSessionHandler.handlePulseFailure(msg);
					break;
				}

				case MSG_APPSTART_UPDATE: {
					aSessionHandler.handleAppStartUpdate(msg);
					break;
				}

				case MSG_APPSTART_SUCCESS: {
					aSessionHandler.handleAppStartSuccess(msg);
					break;
				}

				case MSG_APPSTART_FAILURE: {
					aSessionHandler.handleAppStartFailure(msg);
					break;
				}

				case MSG_USER_LOGOUT_SUCCESS: {
					aSessionHandler.handleLogoutSuccess(msg);
					break;
				}

				case MSG_USER_LOGOUT_FAILURE: {
					aSessionHandler.handleLogoutFailure(msg);
					break;
				}

				case MSG_USER_SAVE_SUCCESS: {
					aSessionHandler.handleSaveSuccess(msg);
					break;
				}

				case MSG_USER_SAVE_FAILURE: {
					aSessionHandler.handleSaveFailure(msg);
					break;
				}

				case MSG_USER_WATCH_ITEM_SUCCESS: {
					aSessionHandler.handleWatchItemSuccess(msg);
					break;
				}

				case MSG_USER_WATCH_ITEM_FAILURE: {
					aSessionHandler.handleWatchItemFailure(msg);
					break;
				}

				case MSG_REGISTER_SUCCESS: {
					aSessionHandler.handleRegisterSuccess(msg);
					break;
				}

				case MSG_REGISTER_FAILURE: {
					aSessionHandler.handleRegisterFailure(msg);
					break;
				}

			}
		}

	}

	/**
	 * One instance travels through the whole login. It reaches the listener as the inData of
	 * onLoginDecision and comes back through loginDecision.
	 */
	private static class LoginData {

		// Eingang
		LoginListener inListener;

		String inUsername;

		String inPassword;

		/**
		 * JSON with this app's user channel groups under "searchtypes". It is filled only when
		 * decision 0 is chosen.
		 */
		String inPostData;

		/**
		 * Session cookie name and value returned by the login request, later stored in
		 * preferences.
		 */
		String outSessionName;

		String outSessionValue;

		// Ausgang
		String outMessage;

		String[] outDecisionButtonTexts;

		String outDecisionMessage;

		ChannelGroup[] outChannelGroups;

		WatchItemNG[] outWatchItems;

		UserProfile outUserProfile;

	}

	/**
	 * When logout has no listener, null is posted instead of an instance, and handleLogoutSuccess
	 * checks for that.
	 */
	private static class LogoutData {

		// Eingang
		LogoutListener inListener;

		// Ausgang
		String outMessage;

	}

	/**
	 * Settings fetched by a pulse; null fields leave the matching session data unchanged in
	 * synchronize.
	 */
	private static class PulseData {

		// Ausgang
		ChannelGroup[] outChannelGroups;

		WatchItemNG[] outWatchItems;

		UserProfile outUserProfile;

	}

	/**
	 * inPostData is sent as the "data" field. The out fields come from the server's settings
	 * reply.
	 */
	private static class SaveData {

		// Eingang
		SaveListener inListener;

		String inPostData;

		// Ausgang
		String outMessage;

		ChannelGroup[] outChannelGroups;

		WatchItemNG[] outWatchItems;

		UserProfile outUserProfile;

	}

	/**
	 * Trimmed username and email plus the password, as given to register.
	 */
	private static class RegisterData {

		// Eingang
		RegisterListener inListener;

		String inUsername;

		String inPassword;

		String inEmail;

		// Ausgang
		String outMessage;

	}

	/**
	 * Holds a watch request that needs the server. The broadcast details are kept for the local
	 * store after the reply.
	 */
	private static class WatchItemData {

		// Eingang
		WatchItemListener inListener;

		long inItemId;

		RememberType inRememberType;

		int inStartTime;

		int inDuration;

		/**
		 * -1 means no broadcast details were given. handleWatchItemSuccess then stores the item by
		 * id and type only.
		 */
		short inChannelId = -1;

		String inTitle;

		// Ausgang
		String outMessage;

		WatchItemNG[] outItems;

	}

	/**
	 * Starts the session thread and binds both handlers. It then builds the URLs and loads app
	 * data and local channel groups on the calling thread, so the session is filled before the
	 * constructor returns.
	 */
	public SessionHandler(final Context context, final AbstractSession session) {
		final HandlerThread backgroundThread = new HandlerThread("SessionHandler");
		backgroundThread.start();

		final Looper looper = backgroundThread.getLooper();
		// getLooper waits until the thread has a looper and returns null only when the thread is
		// not alive. No handler can be built without a looper.
		if (looper == null) {
			throw new RuntimeException("failed to create session handler");
		}

		aBackgroundHandler = new BackgroundHandler(looper, this);
		aForegroundHandler = new ForegroundHandler(context.getMainLooper(), this);

		aContext = context;
		aSession = session;

		// The CookieSyncManager.getInstance calls elsewhere in this class require this
		// createInstance call to have happened first.
		CookieSyncManager.createInstance(aContext);

		aUrlFmt = context.getString(R.string.user_agent_url_format);
		// Locale.GERMAN fixes the lower-casing rules, so the root string does not depend on the
		// device locale.
		aUrlRoot = String.format(aUrlFmt, "/").toLowerCase(Locale.GERMAN);
		aDomain = Uri.parse(aUrlRoot).getHost();
		aUrlAppData = String.format(aUrlFmt, context.getString(R.string.user_agent_uri_appdata));
		aUrlLogin = String.format(aUrlFmt, context.getString(R.string.user_agent_uri_login));
		aUrlLogout = String.format(aUrlFmt, context.getString(R.string.user_agent_uri_logout));
		aUrlUserSettings = String.format(aUrlFmt, context.getString(R.string.user_agent_uri_usersettings));
		aUrlRegister = String.format(aUrlFmt, context.getString(R.string.user_agent_uri_register));
		aUrlWatchItem = String.format(aUrlFmt, context.getString(R.string.user_agent_uri_remember));

		// loadAppData must come first: the fallback in loadLocalData clones
		// aSession.aMainChannelGroups, which loadAppData fills.
		loadAppData();
		loadLocalData();

	}

	/**
	 * Fills genres, channels and main channel groups from the "appdata" file in the files
	 * directory, falling back to the bundled asset of the same name. A cache that parses to a
	 * failure state falls through to the asset. A read error also deletes the cache file. If both
	 * fail, only an error is logged and the session keeps whatever arrays it had.
	 */
	private void loadAppData() {
		final File file = new File(aContext.getFilesDir(), "appdata");
		if (file.exists()) {
			try {
				final InputStream is = new FileInputStream(file);
				try {
					SessionTaskAppData task = new SessionTaskAppData();
					task.onProcess(is);
					if (task.getState().isFailure() == false) {
						// The same synchronize as a server app start, so existing items are
						// updated in place and observers are notified.
						synchronize(task.getGenreBasePath(), task.getGenres(), task.getChannelBasePath(), task.getChannels(), task.getChannelGroups(), task.getInterstitialAdUnitId(), task.getInterstitialAdExtras(), task.getChannelsPerRequest());
						return;
					}
				} finally {
					// Closed in finally, so the stream is released even when parsing throws.
					is.close();
				}
			} catch (IOException ioe) {
				Log.e(this, ioe);
				file.delete();
			}
		}
		try {
			final InputStream is = aContext.getAssets().open("appdata");
			try {
				SessionTaskAppData task = new SessionTaskAppData();
				task.onProcess(is);
				if (task.getState().isFailure() == false) {
					synchronize(task.getGenreBasePath(), task.getGenres(), task.getChannelBasePath(), task.getChannels(), task.getChannelGroups(), task.getInterstitialAdUnitId(), task.getInterstitialAdExtras(), task.getChannelsPerRequest());
					return;
				}
			} finally {
				is.close();
			}
		} catch (IOException ioe) {
			Log.e(this, ioe);
		}
		Log.e(this, "Failed to load appdata!");
	}

	/**
	 * Writes genres, channels, main channel groups and both base paths as one JSON object into the
	 * "appdata" cache read by loadAppData. Channel groups go under "searchtypes". Ad settings are
	 * not part of the object. A JSONException is logged and nothing is written.
	 */
	private void saveAppData() {
		try {
			JSONObject json = new JSONObject();

			JSONArray jsonGenres = new JSONArray();
			for (final Genre item : aSession.aGenres) {
				jsonGenres.put(item.toJSONObject());
			}
			json.put("genres", jsonGenres);

			json.put("genreBasePath", aSession.aGenreBasePath);

			JSONArray jsonChannels = new JSONArray();
			for (final Channel item : aSession.aChannels) {
				jsonChannels.put(item.toJSONObject());
			}
			json.put("channels", jsonChannels);

			json.put("channelBasePath", aSession.aChannelBasePath);

			JSONArray jsonChannelGroups = new JSONArray();
			for (final ChannelGroup item : aSession.aMainChannelGroups) {
				jsonChannelGroups.put(item.toJSONObject());
			}
			json.put("searchtypes", jsonChannelGroups);

			// Zero or less means no value, so the key is left out.
			if (aSession.aChannelsPerRequest > 0) {
				json.put("channelsPerRequest", aSession.aChannelsPerRequest);
			}

			FileManager.putContent(new File(aSession.aContext.getFilesDir(), "appdata"), json.toString());
		} catch (JSONException jsone) {
			Log.e(this, jsone);
		}
	}

	/**
	 * True as soon as saveLocalData has stored anything, even an empty array.
	 */
	public boolean hasLocalData() {
		return aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE).contains(LOCAL_PREF_PROP_CHANNELS);
	}

	/**
	 * Restores the user channel groups from local preferences and makes them current when they
	 * pass the session's non-empty check. Two long group names are shortened before each group is
	 * built. Any error removes the stored key so the same data does not fail again, and the user
	 * groups then become a copy of the main groups.
	 */
	private void loadLocalData() {
		final SharedPreferences sp = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
		if (sp.contains(LOCAL_PREF_PROP_CHANNELS)) {
			try {
				// The "" default is never used, because the key was just checked with contains.
				final JSONArray json = new JSONArray(sp.getString(LOCAL_PREF_PROP_CHANNELS, ""));
				final ChannelGroup[] channelGroups = new ChannelGroup[json.length()];
				for (int i = 0, n = channelGroups.length; i < n; i++) {
					final JSONObject jsonChannelGroup = json.getJSONObject(i);
					final String name = jsonChannelGroup.getString("name");
					// Groups stored under these two names are renamed: "Regionale/Dritte
					// Programme" becomes "Regionale/Dritte" and "Ausländische Sender" becomes
					// "Ausländische".
					if ("Regionale/Dritte Programme".equals(name)) {
						jsonChannelGroup.put("name", "Regionale/Dritte");
					} else if ("Ausländische Sender".equals(name)) {
						jsonChannelGroup.put("name", "Ausländische");
					}
					channelGroups[i] = ChannelGroup.fromObject(jsonChannelGroup);
				}
				aSession.aUserChannelGroups = channelGroups;
				if (aSession.isUserChannelGroupsEmpty() == false) {
					aSession.switchCurrentToUser();
				}
				// Returning here skips the fallback copy below.
				return;
			} catch (Throwable t) {
				Log.e(this, t);
				// commit writes synchronously, so the broken entry is gone before the fallback
				// runs.
				sp.edit().remove(LOCAL_PREF_PROP_CHANNELS).commit();
			}
		}
		// Reached when the key is absent or parsing failed.
		aSession.aUserChannelGroups = ChannelGroup.clone(aSession.aMainChannelGroups);
	}

	/**
	 * Serialises the user channel groups into the local key. From then on hasLocalData returns
	 * true and loadLocalData restores them. A JSON error is logged and nothing is stored.
	 */
	public void saveLocalData() {
		try {
			final JSONArray json = new JSONArray();
			for (final ChannelGroup item : aSession.aUserChannelGroups) {
				json.put(item.toJSONObject());
			}
			final SharedPreferences sp = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
			sp.edit().putString(LOCAL_PREF_PROP_CHANNELS, json.toString()).commit();
		} catch (JSONException jsone) {
			Log.e(this, jsone);
		}
	}

	/**
	 * Turns pulsing on and schedules a pulse, subject to the conditions in registerSessionPulse.
	 */
	public void enableSessionPulse() {
		Log.d(this, ".enablePulse()");
		aPulseEnabled = true;
		registerSessionPulse();
	}

	/**
	 * Turns pulsing off and removes a queued pulse; one that is already running still finishes.
	 */
	public void disableSessionPulse() {
		Log.d(this, ".disablePulse()");
		aPulseEnabled = false;
		unregisterSessionPulse();
	}

	/**
	 * Schedules one pulse five minutes ahead, and only if pulsing is enabled, none is queued and
	 * there is either a session or auto-login. The hasMessages check stops repeated calls from
	 * queuing several pulses.
	 */
	private void registerSessionPulse() {
		if (aPulseEnabled && aBackgroundHandler.hasMessages(MSG_SESSION_PULSE) == false && (hasSession() || isAutoLogin())) {
			aBackgroundHandler.sendEmptyMessageDelayed(MSG_SESSION_PULSE, SESSION_PULSE_INTERVAL);
		}
	}

	/**
	 * removeMessages only drops queued pulses, not one already running on the session thread.
	 */
	private void unregisterSessionPulse() {
		aBackgroundHandler.removeMessages(MSG_SESSION_PULSE);
	}

	/**
	 * Runs on the session thread. With a session, it fetches user settings to keep the session
	 * alive and bring in changes. A FailureProcessing result is taken as an invalid session: the
	 * session is dropped and auto-login is tried. Other failures report a pulse failure.
	 * Auto-login posts the stored credentials, attaches the returned cookie and fetches settings.
	 * Only then does it update the shared store, the WebView cookie and the preferences.
	 */
	private void handleSessionPulse(final Message msg) {
		Log.d(this, ".handleSessionPulse(...)");
		// While the network is down and more than a minute of session is left, the pulse is
		// rescheduled without a request. Example: a timeout 200,000 ms ahead gives min(300,000,
		// 200,000 − 60,000) = 140,000 ms, so the next pulse comes one minute before expiry.
		if (NetworkStatusTracker.isNetworkDown(aContext, true) && hasSession() && aSessionTimeout - DateUtils.MINUTE_IN_MILLIS > SystemClock.elapsedRealtime()) {
			aBackgroundHandler.sendEmptyMessageDelayed(MSG_SESSION_PULSE, Math.min(SESSION_PULSE_INTERVAL, aSessionTimeout - SystemClock.elapsedRealtime() - DateUtils.MINUTE_IN_MILLIS));
			return;
		}

		// acquire is paired with release in finally. The client's cookie store is swapped below
		// and set back there.
		final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
		try {
			// Gibt es noch eine gültige Session?
			boolean neu = false;
			if (hasSession()) {
				SessionTaskUserSettings task = new SessionTaskUserSettings();
				HttpClient.execute(aContext, aUrlUserSettings, null, task, httpClient, false);
				if (task.getState().isFailure() == false) {
					PulseData data = new PulseData();
					data.outChannelGroups = task.getChannelGroups();
					data.outWatchItems = task.getWatchItems();
					data.outUserProfile = task.getUserProfile();
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_SUCCESS, data).sendToTarget();
					return;
				}

				// Only FailureProcessing drops the session. Any other failure keeps it and lets
				// handlePulseFailure schedule a retry.
				if (task.getState() != HttpClientTaskState.FailureProcessing) {
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
					return;
				}

				// Records that this pulse discarded the old session, which triggers a second
				// clearSession after a successful auto-login.
				neu = true;
				clearSession();
			}

			// Gibt es einen Auto-Login?
			if (isAutoLogin() == false) {
				return;
			}

			// Auto-Login durchführen
			final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);

			// Cookies setzen
			final CookieStore cs = new BasicCookieStore();
			// A fresh, empty store means the login request carries no cookie from the shared
			// store.
			httpClient.setCookieStore(cs);

			SessionTaskLogin taskLogin = new SessionTaskLogin();
			// toDataMap wraps the stored username and password as JSON under the single field
			// "data".
			HttpClient.execute(aContext, aUrlLogin, toDataMap(SESSION_PREF_PROP_USERNAME, sp.getString(SESSION_PREF_PROP_USERNAME, ""), SESSION_PREF_PROP_PASSWORD,
					sp.getString(SESSION_PREF_PROP_PASSWORD, "")), taskLogin, httpClient, false);
			if (taskLogin.getState().isFailure()) {
				// A FailureProcessing login removes auto-login and returns without posting
				// anything, so no further pulse is scheduled. Other failures keep auto-login and
				// report a pulse failure.
				if (taskLogin.getState() != HttpClientTaskState.FailureProcessing) {
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
					return;
				}

				sp.edit().remove(SESSION_PREF_PROP_AUTOLOGIN).commit();
				return;
			}

			// Domain aDomain and path "/" make the client send this cookie with every request to
			// the host.
			final BasicClientCookie2 cookie = new BasicClientCookie2(taskLogin.getSessionName(), taskLogin.getSessionValue());
			cookie.setDomain(aDomain);
			cookie.setPath("/");
			cs.addCookie(cookie);

			SessionTaskUserSettings taskUserSettings = new SessionTaskUserSettings();
			HttpClient.execute(aContext, aUrlUserSettings, null, taskUserSettings, httpClient, false);
			// Without settings the new login is not kept. A FailureProcessing reply returns
			// silently and leaves no pulse queued.
			if (taskUserSettings.getState().isFailure()) {
				if (taskUserSettings.getState() != HttpClientTaskState.FailureProcessing) {
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
				}

				return;
			}

			// When the old session was dropped above, the shared store and the stored session keys
			// are cleared again before the new cookie goes in.
			if (neu) {
				clearSession();
			}

			// The login reply supplies the lifetime that refreshSessionTime adds to the current
			// clock.
			aSessionDuration = taskLogin.getSessionDuration();
			refreshSessionTime();

			// The new cookie joins the shared store that later requests use once the client's
			// store is set back.
			final CookieStore oldCS = HttpClient.getCookieStore();
			oldCS.addCookie(cookie);

			final CookieManager cm = CookieManager.getInstance();
			// The same session is set for the WebView, encoded as name=value under the site root.
			cm.setCookie(aUrlRoot, Uri.encode(cookie.getName()) + "=" + Uri.encode(cookie.getValue()));
			CookieSyncManager.getInstance().sync();

			// Storing the name and value makes hasSession true from here on.
			sp.edit().putString(SESSION_PREF_PROP_SESSION_NAME, cookie.getName()).putString(SESSION_PREF_PROP_SESSION_VALUE, cookie.getValue()).commit();

			PulseData data = new PulseData();
			data.outChannelGroups = taskUserSettings.getChannelGroups();
			data.outWatchItems = taskUserSettings.getWatchItems();
			data.outUserProfile = taskUserSettings.getUserProfile();
			Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_SUCCESS, data).sendToTarget();
		} finally {
			// Cookie zurücksetzen
			httpClient.setCookieStore(HttpClient.getCookieStore());
			// The client's store was set back to the shared one just before this release, so the
			// next user of the client sends the shared cookies.
			HttpClient.release();
		}

	}

	/**
	 * Merges the fetched user data and queues the next pulse.
	 */
	private void handlePulseSuccess(final Message msg) {
		Log.d(this, ".handlePulseSuccess(...)");
		final PulseData data = (PulseData) msg.obj;
		synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, false);
		registerSessionPulse();
	}

	/**
	 * The session is kept, and the pulse is retried after the normal interval.
	 */
	private void handlePulseFailure(final Message msg) {
		Log.d(this, ".handlePulseFailure(...)");
		registerSessionPulse();
	}

	/**
	 * Login - Login2Decision - Save - SaveSuccess/Failure - LoginSave -
	 * LoginSaveSuccess/Failure -> LoginSuccess
	 */
	public void login(String userName, String password, LoginListener listener) {
		// Checks the input on the caller's thread, stops the pulse and hands the trimmed username
		// and the password to the session thread.
		Log.d(this, ".login(...)");

		// Eingangsdaten prüfen
		if (userName == null || password == null || (userName = userName.trim()).length() == 0 || password.length() == 0) {
			// A username that is blank after trimming, or an empty password, fails at once without
			// any request.
			if (listener != null) {
				listener.onLoginFailure("Benutzername und Passwort müssen angegeben werden.");
			}
			return;
		}

		// Session Pulse anhalten
		unregisterSessionPulse();

		// Login-Daten vorbereiten
		LoginData data = new LoginData();
		data.inUsername = userName;
		data.inPassword = password;
		data.inListener = listener;
		// Only the success paths schedule the pulse again. After a failed login it stays stopped
		// until another workflow or enableSessionPulse schedules it.
		Message.obtain(aBackgroundHandler, MSG_USER_LOGIN, data).sendToTarget();
	}

	/**
	 * Continues a login that stopped at onLoginDecision; inData must be the LoginData given to
	 * that callback. Decision 0 uploads this app's user channel groups and finishes in
	 * handleLoginSaveSuccess or handleLoginSaveFailure. Decision 1, or 0 when the JSON cannot be
	 * built, takes the server's settings right here on the caller's thread.
	 */
	public void loginDecision(final Object inData, final int decision) {
		Log.d(this, ".loginDecision(...)");

		final LoginData data = (LoginData) inData;
		// Values other than 0 and 1 end the login as a failure and leave the pulse stopped.
		if (decision < 0 || decision > 1) {
			data.inListener.onLoginFailure("Ein Fehler");
			return;
		}

		// Sollen die Einstellungen dieser App übernommen werden?
		if (decision == 0) {
			// Post-Daten vorbereiten
			try {
				// The upload uses the same "searchtypes" key that the server settings and the
				// local cache use.
				JSONObject jsonPostData = new JSONObject();
				jsonPostData.put("searchtypes", ChannelGroup.toJSONArray(aSession.aUserChannelGroups));
				data.inPostData = jsonPostData.toString();

				// Caches mit neuen Daten belegen
				data.outChannelGroups = aSession.aUserChannelGroups;

				// Workflow fortsetzen
				Message.obtain(aBackgroundHandler, MSG_USER_LOGIN_SAVE, data).sendToTarget();
				// The rest of this path runs in handleLoginSave on the session thread.
				return;
			} catch (JSONException jsone) {
				Log.e(this, jsone);
			}
		}

		// Einstellungen vom Server übernehmen
		synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, true);
		// After the server's settings are merged with force set, the user groups become current
		// and the pulse resumes.
		aSession.switchCurrentToUser();
		if (data.inListener != null) {
			data.inListener.onLoginSuccess(data.outMessage);
		}
		registerSessionPulse();

	}

	/**
	 * Logs in on the session thread. The credentials are posted with an empty cookie store, the
	 * returned session cookie is built, and a user-settings fetch confirms it. The shared store,
	 * WebView cookies and preferences change only after both requests succeed, so a failed login
	 * leaves the previous session as it was. Any exception becomes a generic login failure.
	 */
	private void handleLogin(final Message msg) {
		Log.d(this, ".handleLogin(...)");

		final LoginData data = (LoginData) msg.obj;
		try {
			final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
			try {
				final CookieStore cs = new BasicCookieStore();
				httpClient.setCookieStore(cs);

				SessionTaskLogin taskLogin = new SessionTaskLogin();
				HttpClient.execute(aContext, aUrlLogin, toDataMap(SESSION_PREF_PROP_USERNAME, data.inUsername, SESSION_PREF_PROP_PASSWORD, data.inPassword), taskLogin, httpClient, false);
				if (taskLogin.getState().isFailure()) {
					// Failures are reported only when there is a listener; otherwise the login
					// ends silently.
					if (data.inListener != null) {
						data.outMessage = taskLogin.getMessage();
						Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, data).sendToTarget();
					}
					return;
				}

				data.outSessionName = taskLogin.getSessionName();
				data.outSessionValue = taskLogin.getSessionValue();

				final BasicClientCookie2 cookie = new BasicClientCookie2(data.outSessionName, data.outSessionValue);
				cookie.setDomain(aDomain);
				cookie.setPath("/");
				cs.addCookie(cookie);

				SessionTaskUserSettings taskUserSettings = new SessionTaskUserSettings();
				HttpClient.execute(aContext, aUrlUserSettings, null, taskUserSettings, httpClient, false);
				if (taskUserSettings.getState().isFailure()) {
					if (data.inListener != null) {
						data.outMessage = "Ein Fehler beim Login ist aufgetreten.";
						Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, data).sendToTarget();
					}
					return;
				}

				// The lifetime is taken from the login reply before the timeout is restarted.
				aSessionDuration = taskLogin.getSessionDuration();
				refreshSessionTime();

				final CookieStore oldCS = HttpClient.getCookieStore();
				// Unlike the pulse, login empties the shared store first, so the new cookie is the
				// only one left in it.
				oldCS.clear();
				oldCS.addCookie(cookie);

				final CookieManager cm = CookieManager.getInstance();

				final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
				// The previous WebView cookie is overwritten with the value "deleted" and an
				// expiry in the past before the new one is set. The two sessions can use different
				// cookie names.
				if (sp.contains(SESSION_PREF_PROP_SESSION_NAME)) {
					final String oldSessionName = Helper.selectNotEmpty(sp.getString(SESSION_PREF_PROP_SESSION_NAME, null));
					if (oldSessionName != null) {
						cm.setCookie(aUrlRoot, Uri.encode(oldSessionName) + "=deleted; Expires=Thu, 01-Jan-1970 00:00:01 GMT");
					}
				}

				cm.setCookie(aUrlRoot, Uri.encode(data.outSessionName) + "=" + Uri.encode(data.outSessionValue));

				CookieSyncManager.getInstance().sync();

				// Credentials and the auto-login flag are stored with the session, so the pulse
				// and the app start can log in again without the user.
				sp.edit().putString(SESSION_PREF_PROP_USERNAME, data.inUsername).putString(SESSION_PREF_PROP_PASSWORD, data.inPassword).putBoolean(SESSION_PREF_PROP_AUTOLOGIN, true)
						.putString(SESSION_PREF_PROP_SESSION_NAME, data.outSessionName).putString(SESSION_PREF_PROP_SESSION_VALUE, data.outSessionValue).commit();

				data.outChannelGroups = taskUserSettings.getChannelGroups();
				data.outWatchItems = taskUserSettings.getWatchItems();
				data.outUserProfile = taskUserSettings.getUserProfile();

				Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SUCCESS, data).sendToTarget();
			} finally {
				// Restores the shared store on the client even when a request threw.
				httpClient.setCookieStore(HttpClient.getCookieStore());
				HttpClient.release();
			}
		} catch (Throwable t) {
			Log.e(this, t);
			if (data.inListener != null) {
				data.outMessage = "Ein Fehler beim Login ist aufgetreten.";
				Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, data).sendToTarget();
			}
		}
	}

	/**
	 * Runs on the main looper. Without the decision flag, or without an interactive listener, the
	 * server's settings win at once. Otherwise the login pauses, and the listener's choice comes
	 * back through loginDecision with data as inData.
	 */
	private void handleLoginSuccess(final Message msg) {
		Log.d(this, ".handleLoginSuccess(...)");
		final LoginData data = (LoginData) msg.obj;

		// Ohne Entscheidungsdialog die Einstellungen vom Server übernehmen
		if (aContext.getResources().getBoolean(R.bool.session_login_decision_enabled) == false || (data.inListener instanceof LoginInteractionListener) == false) {
			synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, true);
			aSession.switchCurrentToUser();
			if (data.inListener != null) {
				data.inListener.onLoginSuccess(data.outMessage);
			}
			registerSessionPulse();
		} else {
			((LoginInteractionListener) data.inListener).onLoginDecision(data, "Welche Einstellungen sollen übernommen werden?",
					"Hinweis: Bei der Übernahme von Einstellungen werden die\nalten Einstellungen unwiderruflich überschrieben.", "Einstellungen dieser App\nfür andere klack-Plattformen\nübernehmen",
					"Einstellungen der anderen\nPlattformen in dieser App\nübernehmen");
		}

	}

	/**
	 * Reached only when a listener exists, because handleLogin posts this code only in that case.
	 */
	private void handleLoginFailure(final Message msg) {
		Log.d(this, ".handleLoginFailure(...)");
		final LoginData data = (LoginData) msg.obj;
		data.inListener.onLoginFailure(data.outMessage);
	}

	/**
	 * Uploads the JSON prepared in loginDecision to the user-settings endpoint. No store is
	 * swapped here, so the request uses the shared store, which handleLogin already set to the new
	 * session cookie. The reply's settings are not read: outChannelGroups still holds this app's
	 * groups, while the watch items and profile come from handleLogin.
	 */
	private void handleLoginSave(final Message msg) {
		Log.d(this, ".handleLoginSave(...)");

		final LoginData data = (LoginData) msg.obj;
		final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
		SessionTaskUserSettings task = new SessionTaskUserSettings();
		try {
			HttpClient.execute(aContext, aUrlUserSettings, Helper.toMap("data", data.inPostData), task, httpClient, false);

			if (task.getState().isFailure()) {
				data.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";
				Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SAVE_FAILURE, data).sendToTarget();
				return;
			}

			Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SAVE_SUCCESS, data).sendToTarget();

		} finally {
			HttpClient.release();
		}
	}

	/**
	 * Merges this app's groups with the server's watch items and profile, makes the user groups
	 * current and resumes the pulse.
	 */
	private void handleLoginSaveSuccess(final Message msg) {
		Log.d(this, ".handleLoginSaveSuccess(...)");
		final LoginData data = (LoginData) msg.obj;
		synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, true);
		aSession.switchCurrentToUser();
		if (data.inListener != null) {
			data.inListener.onLoginSuccess(data.outMessage);
		}
		registerSessionPulse();
	}

	/**
	 * A failed upload logs out locally: the new session is discarded and auto-login removed, while
	 * the stored credentials remain.
	 */
	private void handleLoginSaveFailure(final Message msg) {
		Log.d(this, ".handleLoginFailure(...)");
		final LoginData data = (LoginData) msg.obj;
		clearSession();
		final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
		sp.edit().remove(SESSION_PREF_PROP_AUTOLOGIN).commit();
		data.inListener.onLoginFailure(data.outMessage);
	}

	/**
	 * Without a session it reports success at once on the caller's thread and sends no request.
	 */
	public void logout(final LogoutListener listener) {
		Log.d(this, ".logout(...)");

		if (hasSession() == false) {
			if (listener != null) {
				listener.onLogoutSuccess("Logout erfolgreich");
			}
			return;
		}

		// Session Pulse anhalten
		unregisterSessionPulse();

		// data stays null without a listener, and handleLogoutSuccess checks for that.
		LogoutData data = null;
		if (listener != null) {
			data = new LogoutData();
			data.inListener = listener;
		}
		Message.obtain(aBackgroundHandler, MSG_USER_LOGOUT, data).sendToTarget();
	}

	/**
	 * Sends the logout request and ignores the result. Once the request returns, the local
	 * session, cookies and auto-login flag are cleared and success is posted.
	 */
	private void handleLogout(final Message msg) {
		Log.d(this, ".handleLogout(...)");

		final LogoutData data = (LogoutData) msg.obj;
		final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			HttpClient.execute(aContext, aUrlLogout, null, task, httpClient, false);

			// Session wird unabhängig vom Ergebnis verworfen
			clearSession();

			final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
			sp.edit().remove(SESSION_PREF_PROP_AUTOLOGIN).commit();

			Message.obtain(aForegroundHandler, MSG_USER_LOGOUT_SUCCESS, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	/**
	 * Switches back to the main channel groups and drops the profile. The pulse is not scheduled
	 * again, and registerSessionPulse would not schedule it anyway: handleLogout removed both the
	 * session and auto-login.
	 */
	private void handleLogoutSuccess(final Message msg) {
		Log.d(this, ".handleLogoutSuccess(...)");
		final LogoutData data = (LogoutData) msg.obj;
		aSession.switchCurrentToMain();
		aSession.aUserProfile = null;
		if (data != null) {
			data.inListener.onLogoutSuccess(data.outMessage);
		}
	}

	private void handleLogoutFailure(final Message msg) {
		Log.d(this, ".handleLoginSuccess(...)");
		final LogoutData data = (LogoutData) msg.obj;
		data.inListener.onLogoutFailure(data.outMessage);
	}

	/**
	 * Workflow zum Speichern der Nutzereinstellungen
	 */
	public void save(final boolean channelGroups, final boolean profile, final SaveListener listener) {
		// Builds post data only from parts that are both requested and dirty: edited channel
		// groups under "searchtypes" and the edited profile under "user". If neither applies, the
		// listener gets a failure and no request is made. Unlike the other overload, this one does
		// not check for a session.
		Log.d(this, ".save(" + channelGroups + ", " + profile + ", ...)");

		// Postdaten generieren
		JSONObject jsonPostData = null;
		if (channelGroups && aSession.isEditUserChannelGroupsDirty()) {
			JSONArray jsonChannelGroups = new JSONArray();
			try {
				for (EditChannelGroup item : aSession.aEditUserChannelGroups) {
					jsonChannelGroups.put(item.toJSONObject());
				}

				// Either part can be the first to create the object.
				if (jsonPostData == null) {
					jsonPostData = new JSONObject();
				}
				jsonPostData.put("searchtypes", jsonChannelGroups);
			} catch (JSONException jsone) {
				Log.e(this, jsone);
				if (listener != null) {
					listener.onSaveFailure("Es ist ein Fehler beim Vorbereiten der Daten aufgetreten");
				}
				return;
			}
		}

		if (profile && aSession.isEditUserProfileDirty()) {
			try {
				JSONObject jsonData = aSession.getEditUserProfile().toJSONObject();
				if (jsonPostData == null) {
					jsonPostData = new JSONObject();
				}
				jsonPostData.put("user", jsonData);
			} catch (JSONException jsone) {
				Log.e(this, jsone);
				if (listener != null) {
					listener.onSaveFailure("Es ist ein Fehler beim Vorbereiten der Daten aufgetreten");
				}
				return;
			}
		}

		// Wurde wirklich etwas geändert?
		if (jsonPostData == null) {
			if (listener != null) {
				listener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
			}
			return;
		}

		// Workflow starten
		final String postData = jsonPostData.toString();
		if (postData != null && postData.length() != 0) {
			// Session Pulse anhalten
			unregisterSessionPulse();

			// The pulse stays stopped until handleSaveSuccess or handleSaveFailure schedules it
			// again.
			final SaveData data = new SaveData();
			data.inListener = listener;
			data.inPostData = postData;
			Message.obtain(aBackgroundHandler, MSG_USER_SAVE, data).sendToTarget();
		} else if (listener != null) {
			listener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
		}
	}

	/**
	 * Sends caller-made post data. It requires a session or auto-login, and non-empty data.
	 */
	public void save(final String postData, final SaveListener listener) {
		Log.d(this, ".save(...)");

		// Sind die Nutzereinstellungen verfügbar (Session)
		if (hasSession() == false && isAutoLogin() == false) {
			if (listener != null) {
				listener.onSaveFailure("Sie müssen dafür eingeloggt sein.");
			}
			return;
		}

		// Wurde wirklich etwas geändert?
		if (postData == null || postData.length() == 0) {
			if (listener != null) {
				listener.onSaveFailure("Es wurde nichts zum Speichern angegeben.");
			}
			return;
		}

		// Session Pulse anhalten
		unregisterSessionPulse();

		// Workflow starten
		SaveData data = new SaveData();
		data.inListener = listener;
		data.inPostData = postData;
		Message.obtain(aBackgroundHandler, MSG_USER_SAVE, data).sendToTarget();
	}

	/**
	 * Posts the data as the "data" field to the user-settings endpoint. On success the reply's
	 * channel groups, watch items and profile are handed to handleSaveSuccess.
	 */
	private void handleSave(final Message msg) {
		Log.d(this, ".handleSave(...)");

		final SaveData data = (SaveData) msg.obj;
		final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
		SessionTaskUserSettings task = new SessionTaskUserSettings();
		try {
			HttpClient.execute(aContext, aUrlUserSettings, Helper.toMap("data", data.inPostData), task, httpClient, false);

			if (task.getState().isFailure()) {
				data.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";
				Message.obtain(aForegroundHandler, MSG_USER_SAVE_FAILURE, data).sendToTarget();
				return;
			}

			data.outChannelGroups = task.getChannelGroups();
			data.outWatchItems = task.getWatchItems();
			data.outUserProfile = task.getUserProfile();

			Message.obtain(aForegroundHandler, MSG_USER_SAVE_SUCCESS, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	/**
	 * Merges the reply without force and resumes the pulse that save stopped.
	 */
	private void handleSaveSuccess(final Message msg) {
		Log.d(this, ".handleSaveSuccess(...)");
		final SaveData data = (SaveData) msg.obj;
		synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, false);
		if (data.inListener != null) {
			data.inListener.onSaveSuccess(data.outMessage);
		}
		registerSessionPulse();
	}

	/**
	 * A failed save keeps the session and resumes the pulse.
	 */
	private void handleSaveFailure(final Message msg) {
		Log.d(this, ".handleSaveFailure(...)");
		final SaveData data = (SaveData) msg.obj;
		if (data.inListener != null) {
			data.inListener.onSaveFailure(data.outMessage);
		}
		registerSessionPulse();
	}

	/**
	 * Stops the pulse and starts the app-start workflow. The pulse resumes only on success; after
	 * a failure it stays off.
	 */
	public void appStart(final boolean resume, final AppStartListener listener) {
		Log.d(this, ".appStart(...)");

		// Session Pulse anhalten
		unregisterSessionPulse();

		AppStartData data = new AppStartData();
		data.inListener = listener;
		data.inResume = resume;
		Message.obtain(aBackgroundHandler, MSG_APPSTART, data).sendToTarget();
	}

	/**
	 * Runs the app start on the session thread in three stages, posting a progress text before
	 * each. First it fetches app data; failure there ends the start. Then it downloads missing
	 * channel and genre images. Last it restores the session, checking the stored cookie first and
	 * logging in with stored credentials if needed. Download errors and FailureProcessing results
	 * in the session stage do not fail the start; it then continues without a session.
	 */
	private void handleAppStart(final Message msg) {
		Log.d(this, ".handleAppStart(...)");
		final AppStartData data = (AppStartData) msg.obj;

		// Applikationsdaten vom Server laden
		final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
		final SessionTaskAppData task = new SessionTaskAppData();
		try {
			// Removing the pending update before posting keeps only the newest progress message in
			// the queue.
			aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
			data.outProgress = "Synchronisiere Applikationsdaten";
			Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, data).sendToTarget();
			HttpClient.execute(aContext, aUrlAppData, null, task, httpClient, false);
			if (task.getState().isFailure()) {
				data.outMessage = task.getMessage();
				Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();
				return;
			}

			// Fehlende Grafiken ermitteln und herunterladen
			final List<AbstractImageItem<?>> appImageItems = new JoinedArrayList<AbstractImageItem<?>>(Helper.stripNulls(task.getGenres(), task.getChannels()));
			final HashMap<File, String> appImageFileNames = new HashMap<File, String>();
			final String channelBasePath;
			final String genreBasePath;
			{
				// A missing base path falls back to the site root. A path without an http or https
				// scheme is treated as relative and put through the URL format. An absolute http
				// or https base is kept as it is.
				String temp = task.getChannelBasePath();
				if (temp == null) {
					channelBasePath = aUrlRoot;
				} else {
					final Uri uri = Uri.parse(temp);
					if ("http".equalsIgnoreCase(uri.getScheme()) == false && "https".equalsIgnoreCase(uri.getScheme()) == false) {
						temp = String.format(aUrlFmt, temp);
					}
					channelBasePath = temp;
				}

				temp = task.getGenreBasePath();
				if (temp == null) {
					genreBasePath = aUrlRoot;
				} else {
					final Uri uri = Uri.parse(temp);
					if ("http".equalsIgnoreCase(uri.getScheme()) == false && "https".equalsIgnoreCase(uri.getScheme()) == false) {
						temp = String.format(aUrlFmt, temp);
					}
					genreBasePath = temp;
				}
			}

			// Only items whose image is not cached and that have a cache file get an entry. The
			// map is keyed by target file, so items that share a file cause one download.
			for (final AbstractImageItem<?> ii : appImageItems) {
				if (ii.hasImageCache(aContext) == false) {
					final File imageFile = ii.getImageCacheFile(aContext);
					if (imageFile != null) {
						final Uri uri = Uri.parse(ii.getImageFileName());
						// Relative image names are appended to the base path of their kind:
						// channels to the channel path, everything else to the genre path.
						// Absolute names are used as they are.
						if ("http".equalsIgnoreCase(uri.getScheme()) == false && "https".equalsIgnoreCase(uri.getScheme()) == false) {
							if (ii instanceof Channel) {
								appImageFileNames.put(imageFile, channelBasePath + ii.getImageFileName());
							} else {
								appImageFileNames.put(imageFile, genreBasePath + ii.getImageFileName());
							}
						} else {
							appImageFileNames.put(imageFile, ii.getImageFileName());
						}
					}
				}
			}

			// The percentage counts the files started so far: count is read before it is
			// incremented. With 4 files the texts are 0%, 25%, 50% and 75%, so 100% is never
			// shown.
			if (appImageFileNames.isEmpty() == false) {
				int count = 0;
				final int n = appImageFileNames.size();
				try {
					for (final Map.Entry<File, String> me : appImageFileNames.entrySet()) {
						aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
						data.outProgress = "Synchronisiere Dateien (" + (count++ * 100 / n) + "%)";
						Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, data).sendToTarget();
						// The download uses the same client and its current store, which at this
						// point is the shared one.
						final HttpRequestBase req = new HttpGet(me.getValue());
						final HttpResponse resp = httpClient.execute(req);
						if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// The content goes to a temp file first, and the move to the cache
							// path happens only after writing succeeded. The temp file is deleted
							// when writing or moving fails.
							final File tempFile = FileManager.getInstance().createTempFile();
							try {
								final InputStream is = resp.getEntity().getContent();
								try {
									if (FileManager.putContent(tempFile, is) == false || FileManager.move(tempFile, me.getKey(), true) == false) {
										// Temp Datei löschen
										tempFile.delete();
									}
								} finally {
									is.close();
								}
							} catch (IOException ioe) {
								Log.e(this, ioe);
								// Temp Datei löschen
								tempFile.delete();
							}
						} else {
							// The body of a non-200 response is consumed so the client's
							// connection is released for the next request.
							resp.getEntity().consumeContent();
						}
					}
				} catch (IOException ioe) {
					// An I/O error on one request stops the remaining downloads but not the app
					// start.
					Log.e(this, ioe);
				}
			}
			// The resolved base paths are stored, not the raw ones from the reply.
			data.outChannelBasePath = channelBasePath;
			data.outGenreBasePath = genreBasePath;
			data.outMessage = task.getMessage();
			data.outAppDataGenres = task.getGenres();
			data.outAppDataChannels = task.getChannels();
			data.outAppDataChannelGroups = task.getChannelGroups();
			data.outAppDataInterstitialAdUnitId = task.getInterstitialAdUnitId();
			data.outAppDataInterstitialAdExtras = task.getInterstitialAdExtras();
			data.outAppDataChannelsPerRequest = task.getChannelsPerRequest();

			// Session
			boolean isLogin = false;
			// isLogin keeps the "Login" text from being posted a second time during the same
			// start. isSuccess skips auto-login once the stored cookie proved valid.
			boolean isSuccess = false;
			if (isSuccess == false && hasSession()) {
				if (isLogin == false) {
					aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
					data.outProgress = "Login";
					Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, data).sendToTarget();
					isLogin = true;
				}

				// Prüfen ob die Session noch gültig ist
				final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
				// The stored name and value are rebuilt as a cookie in a fresh store, so only that
				// cookie goes with the settings request.
				final BasicClientCookie2 cookie = new BasicClientCookie2(sp.getString(SESSION_PREF_PROP_SESSION_NAME, ""), sp.getString(SESSION_PREF_PROP_SESSION_VALUE, ""));
				cookie.setDomain(aDomain);
				cookie.setPath("/");
				final CookieStore cs = new BasicCookieStore();
				cs.addCookie(cookie);
				httpClient.setCookieStore(cs);

				SessionTaskUserSettings taskUserSettings = new SessionTaskUserSettings();
				HttpClient.execute(aContext, aUrlUserSettings, null, taskUserSettings, httpClient, false);
				if (taskUserSettings.getState().isFailure()) {

					// A non-FailureProcessing failure ends the start. FailureProcessing drops the
					// stored session and lets auto-login below try.
					if (taskUserSettings.getState() != HttpClientTaskState.FailureProcessing) {
						data.outMessage = "Ein Fehler beim Login ist aufgetreten.";
						Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();
						return;
					}

					clearSession();
				} else {
					final CookieStore oldCS = HttpClient.getCookieStore();
					oldCS.clear();
					oldCS.addCookie(cookie);

					final CookieManager cm = CookieManager.getInstance();

					cm.setCookie(aUrlRoot, Uri.encode(cookie.getName()) + "=" + Uri.encode(cookie.getValue()));

					CookieSyncManager.getInstance().sync();

					data.outChannelGroups = taskUserSettings.getChannelGroups();
					data.outWatchItems = taskUserSettings.getWatchItems();
					data.outUserProfile = taskUserSettings.getUserProfile();

					// The stored session keeps the lifetime already in aSessionDuration, either
					// from an earlier login or the default.
					refreshSessionTime();

					isSuccess = true;
				}
			}

			// Auto-Login
			if (isSuccess == false && isAutoLogin()) {
				// The "Login" text is posted here only if the cookie check above did not already
				// post it.
				if (isLogin == false) {
					aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
					data.outProgress = "Login";
					Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, data).sendToTarget();
				}

				final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);

				// Cookies setzen
				final CookieStore cs = new BasicCookieStore();
				httpClient.setCookieStore(cs);

				SessionTaskLogin taskLogin = new SessionTaskLogin();
				HttpClient.execute(aContext, aUrlLogin, toDataMap(SESSION_PREF_PROP_USERNAME, sp.getString(SESSION_PREF_PROP_USERNAME, ""), SESSION_PREF_PROP_PASSWORD,
						sp.getString(SESSION_PREF_PROP_PASSWORD, "")), taskLogin, httpClient, false);
				// The reply's message is kept for the listener. FailureProcessing removes
				// auto-login and lets the start succeed without a session.
				if (taskLogin.getState().isFailure()) {
					data.outMessage = taskLogin.getMessage();
					if (taskLogin.getState() != HttpClientTaskState.FailureProcessing) {
						Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();
						return;
					}

					sp.edit().remove(SESSION_PREF_PROP_AUTOLOGIN).commit();
				} else {
					final BasicClientCookie2 cookie = new BasicClientCookie2(taskLogin.getSessionName(), taskLogin.getSessionValue());
					cookie.setDomain(aDomain);
					cookie.setPath("/");
					cs.addCookie(cookie);

					SessionTaskUserSettings taskUserSettings = new SessionTaskUserSettings();
					HttpClient.execute(aContext, aUrlUserSettings, null, taskUserSettings, httpClient, false);
					// A FailureProcessing settings reply after a good login continues without
					// storing the new cookie. Auto-login stays on, and the error text becomes the
					// success message.
					if (taskUserSettings.getState().isFailure()) {
						data.outMessage = "Ein Fehler beim Login ist aufgetreten.";
						if (taskUserSettings.getState() != HttpClientTaskState.FailureProcessing) {
							Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();
							return;
						}
					} else {
						final CookieStore oldCS = HttpClient.getCookieStore();
						oldCS.clear();
						oldCS.addCookie(cookie);

						final CookieManager cm = CookieManager.getInstance();

						cm.setCookie(aUrlRoot, Uri.encode(cookie.getName()) + "=" + Uri.encode(cookie.getValue()));

						CookieSyncManager.getInstance().sync();

						sp.edit().putString(SESSION_PREF_PROP_SESSION_NAME, cookie.getName()).putString(SESSION_PREF_PROP_SESSION_VALUE, cookie.getValue()).commit();

						data.outChannelGroups = taskUserSettings.getChannelGroups();
						data.outWatchItems = taskUserSettings.getWatchItems();
						data.outUserProfile = taskUserSettings.getUserProfile();

						aSessionDuration = taskLogin.getSessionDuration();
						refreshSessionTime();

						isSuccess = true;
					}
				}
			}

			// Reached whenever no earlier return happened, with or without a session.
			// handleAppStartSuccess calls hasSession to tell the two apart.
			Message.obtain(aForegroundHandler, MSG_APPSTART_SUCCESS, data).sendToTarget();
		} finally {
			// Sets the shared store back on the client after the temporary stores used above.
			httpClient.setCookieStore(HttpClient.getCookieStore());
			HttpClient.release();
		}
	}

	/**
	 * Shows the holder's current progress text, which may already be newer than the text set when
	 * this message was posted.
	 */
	private void handleAppStartUpdate(final Message msg) {
		Log.d(this, ".handleAppStartUpdate(...)");
		final AppStartData data = (AppStartData) msg.obj;
		if (data.inListener != null) {
			data.inListener.onAppStartUpdate(data.outProgress);
		}
	}

	/**
	 * Applies app data and writes it to the cache file first, then handles user data. With a
	 * session, the fetched settings are merged. Without one, the profile is dropped. If no local
	 * groups were ever saved, the user groups become empty copies of the main groups: "Meine
	 * Sender", then "Sendergruppe 2", "Sendergruppe 3" and so on.
	 */
	private void handleAppStartSuccess(final Message msg) {
		Log.d(this, ".handleAppStartSuccess(...)");
		final AppStartData data = (AppStartData) msg.obj;

		synchronize(data.outGenreBasePath, data.outAppDataGenres, data.outChannelBasePath, data.outAppDataChannels, data.outAppDataChannelGroups, data.outAppDataInterstitialAdUnitId, data.outAppDataInterstitialAdExtras,
				data.outAppDataChannelsPerRequest);
		saveAppData();

		if (hasSession()) {
			synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, false);
		} else {
			aSession.aUserProfile = null;
			// Nur wenn keine lokalen Daten vorhanden sind
			if (hasLocalData() == false) {
				aSession.aUserChannelGroups = ChannelGroup.clone(aSession.aMainChannelGroups);
				if (aSession.aUserChannelGroups.length > 0) {
					// The first copy is renamed and emptied. The loop below numbers the others
					// from i + 1, so i = 1 gives "Sendergruppe 2".
					aSession.aUserChannelGroups[0].edit().setName("Meine Sender").clearChannels().commit();
				}
				for (int i = 1; i < aSession.aUserChannelGroups.length; i++) {
					aSession.aUserChannelGroups[i].edit().setName("Sendergruppe " + (i + 1)).clearChannels().commit();
				}
				aSession.aUserChannelGroupsObservable.notifyChanged();
			}
		}

		// Standard Sender setzen
		if (data.inResume == false && hasSession()) {
			// A fresh start with a session opens on the user's groups; a resume keeps the current
			// selection.
			aSession.switchCurrentToUser();
		}

		if (data.inListener != null) {
			data.inListener.onAppStartSuccess(data.outMessage);
		}
		// The pulse resumes only after a successful start.
		registerSessionPulse();
	}

	/**
	 * After a failed start the listener gets the server's or a fixed message, and the pulse stays
	 * off.
	 */
	private void handleAppStartFailure(final Message msg) {
		Log.d(this, ".handleAppStartFailure(...)");
		final AppStartData data = (AppStartData) msg.obj;
		if (data.inListener != null) {
			data.inListener.onAppStartFailure(data.outMessage);
		}
		unregisterSessionPulse();
	}

	/**
	 * Checks and trims the input on the caller's thread; the password is not trimmed. Registration
	 * does not touch the pulse or the stored session.
	 */
	public void register(String userName, String password, String email, RegisterListener listener) {
		Log.d(this, ".register(...)");

		// Eingangsdaten prüfen
		if (userName == null || password == null || email == null || password.length() == 0 || (userName = userName.trim()).length() == 0 || (email = email.trim()).length() == 0) {
			if (listener != null) {
				listener.onRegisterFailure("Es wurden nicht alle Felder ausgefüllt.");
			}
			return;
		}

		// Registrierungsdaten vorbereiten
		RegisterData data = new RegisterData();
		data.inListener = listener;
		data.inUsername = userName;
		data.inPassword = password;
		data.inEmail = email;
		Message.obtain(aBackgroundHandler, MSG_REGISTER, data).sendToTarget();
	}

	/**
	 * Registration fails when the task's state is a failure or the task reports isFailed, and each
	 * outcome carries the task's message. Results are posted only when there is a listener. No
	 * session is created here.
	 */
	private void handleRegister(final Message msg) {
		Log.d(this, ".handleRegister(...)");

		RegisterData data = (RegisterData) msg.obj;
		final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			HttpClient.execute(aContext, aUrlRegister, toDataMap(SESSION_PREF_PROP_USERNAME, data.inUsername, SESSION_PREF_PROP_PASSWORD, data.inPassword, "email", data.inEmail), task, httpClient, false);
			if (task.getState().isFailure() || task.isFailed()) {
				if (data.inListener != null) {
					data.outMessage = task.getMessage();
					Message.obtain(aForegroundHandler, MSG_REGISTER_FAILURE, data).sendToTarget();
				}
				return;
			}

			if (data.inListener != null) {
				data.outMessage = task.getMessage();
				Message.obtain(aForegroundHandler, MSG_REGISTER_SUCCESS, data).sendToTarget();
			}
		} finally {
			HttpClient.release();
		}
	}

	private void handleRegisterSuccess(final Message msg) {
		Log.d(this, ".handleRegisterSuccess(...)");
		final RegisterData data = (RegisterData) msg.obj;
		data.inListener.onRegisterSuccess(data.outMessage);
	}

	private void handleRegisterFailure(final Message msg) {
		Log.d(this, ".handleRegisterFailure(...)");
		final RegisterData data = (RegisterData) msg.obj;
		data.inListener.onRegisterFailure(data.outMessage);
	}

	/**
	 * Short form without broadcast details: start, duration and channel are -1 and there is no
	 * title.
	 */
	public void watchItem(final long itemId, final RememberType newRememberType, final WatchItemListener listener) {
		watchItem(itemId, -1, -1, null, (short) -1, newRememberType, listener);
	}

	/**
	 * Decides locally when it can and returns that result right away. It returns null when the
	 * server must be asked, and then calls the listener later. A known item that stays remembered
	 * only changes type locally. An unknown item that is not to be remembered gives Nothing. When
	 * logged out, the change is stored locally, with details if channelId is given. Otherwise,
	 * removing a known item or adding a new one while logged in, a background request is queued.
	 */
	public ModificationResult watchItem(final long itemId, final int startTime, final int duration, final String title, final short channelId, final RememberType newRememberType, final WatchItemListener listener) {
		Log.d(this, ".watchItem(...)");

		// Ist der Eintrag bereits gesetzt?
		ModificationResult modresult = null;
		final WatchItemNG wi = aSession.getUserWatchItemById(itemId);
		if (wi != null) {
			// Existiert Eintrag und wird weiterhin gemerkt?
			if (newRememberType.remember()) {
				modresult = WatchItemManager.setWatchItem(aSession, itemId, newRememberType);
			}
		} else {
			// wird nicht gemerkt
			if (newRememberType.remember() == false) {
				modresult = ModificationResult.Nothing;
			}
		}

		// Ist der Nutzer ausgeloggt?
		if (modresult == null && hasSession() == false) {
			// Weitere Daten vorhanden?
			if (channelId != -1) {
				modresult = WatchItemManager.setWatchItem(aSession, itemId, channelId, startTime, duration, title, newRememberType);
			} else {
				modresult = WatchItemManager.setWatchItem(aSession, itemId, newRememberType);
			}
		}

		if (modresult != null) {
			// Cached response
			if (listener != null) {
				// A Failure from the local store goes to onWatchItemFailure; every other result
				// counts as success.
				if (modresult == ModificationResult.Failure) {
					listener.onWatchItemFailure(null);
				} else {
					listener.onWatchItemSuccess(null, modresult);
				}
			}

			// The local watch list is refreshed only when something actually changed.
			if (modresult != ModificationResult.Failure && modresult != ModificationResult.Nothing) {
				WatchItemManager.refreshWatchItems(aSession);
			}
		} else {
			// Hintergrundarbeit
			WatchItemData data = new WatchItemData();
			data.inListener = listener;
			data.inItemId = itemId;
			data.inRememberType = newRememberType;
			data.inStartTime = startTime;
			data.inDuration = duration;
			data.inChannelId = channelId;
			data.inTitle = title;
			Message.obtain(aBackgroundHandler, MSG_USER_WATCH_ITEM, data).sendToTarget();
		}
		return modresult;
	}

	/**
	 * Posts "add" or "remove" with the broadcast id. The server's watch list is kept even on
	 * failure. A result is posted only when there is a list to merge or a listener to tell.
	 */
	private void handleWatchItem(final Message msg) {
		Log.d(this, ".handleWatchItem(...)");

		final WatchItemData data = (WatchItemData) msg.obj;
		final DefaultHttpClient httpClient = HttpClient.acquire(aContext);
		try {
			SessionTaskRemember task = new SessionTaskRemember();
			HttpClient.execute(aContext, aUrlWatchItem, toDataMap("action", data.inRememberType.remember() ? "add" : "remove", "broadcast", String.valueOf(data.inItemId)), task, httpClient, false);
			data.outItems = task.getWatchItems();
			if (data.inListener != null) {
				data.outMessage = task.getMessage();
			}
			if (task.getState().isFailure() || task.isFailed()) {
				// Fehlerzustand
				if (data.outItems != null || data.inListener != null) {
					Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_FAILURE, data).sendToTarget();
				}
			} else {
				// Erfolgszustand
				if (data.outItems != null || data.inListener != null) {
					Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_SUCCESS, data).sendToTarget();
				}
			}
		} finally {
			HttpClient.release();
		}
	}

	/**
	 * The broadcast's remember type is read before the server list is merged, so it holds the
	 * state from before this change. That earlier state decides below whether the result is
	 * reported as Added.
	 */
	private void handleWatchItemSuccess(final Message msg) {
		Log.d(this, ".handleWatchItemSuccess(...)");
		final WatchItemData data = (WatchItemData) msg.obj;

		// Sind die Daten verfügbar?
		final RememberType rememberType = WatchItemNG.getRememberType(aContext, data.inItemId);
		// The server's list replaces the local watch items before the local store is updated.
		if (data.outItems != null) {
			synchronize(null, data.outItems, null, false);
		}

		// Lokale Daten fortschreiben
		ModificationResult modresult;
		// Broadcast details are stored only when adding with a known channel. Every other case
		// updates by id and type.
		if (data.inChannelId != -1 && data.inRememberType.remember()) {
			modresult = WatchItemManager.setWatchItem(aSession, data.inItemId, data.inChannelId, data.inStartTime, data.inDuration, data.inTitle, data.inRememberType);
		} else {
			modresult = WatchItemManager.setWatchItem(aSession, data.inItemId, data.inRememberType);
		}
		// The server's list already holds the new item, so a first remember reads as Nothing or Changed here.
		if (modresult == ModificationResult.Nothing || modresult == ModificationResult.Changed) {
			if (rememberType.remember() == false)
				modresult = ModificationResult.Added;
		}

		if (data.inListener != null) {
			data.inListener.onWatchItemSuccess(null, modresult);
		}
	}

	/**
	 * Merges the server's list even after a failure, so local watch items match what the server
	 * reported.
	 */
	private void handleWatchItemFailure(final Message msg) {
		Log.d(this, ".handleWatchItemSuccess(...)");
		final WatchItemData data = (WatchItemData) msg.obj;
		if (data.outItems != null) {
			synchronize(null, data.outItems, null, false);
		}
		if (data.inListener != null) {
			data.inListener.onWatchItemFailure(null);
		}
	}

	/**
	 * Merges parsed app data into the session while holding its lock. For channels, genres and
	 * main channel groups, each item whose id already exists is updated from the new one and kept
	 * in its place. A kind counts as UPDATE when the count differs, an item changed or an id is
	 * new. Observers are told only about kinds that changed. Observers of groups that disappeared
	 * are invalidated and removed. A null array leaves its kind untouched.
	 */
	private void synchronize(final String genreBasePath, final Genre[] genres, final String channelBasePath, final Channel[] channels, final ChannelGroup[] channelGroups, final String interstitialAdUnitId,
			final Map<String, String> interstitialAdExtras, final int channelsPerRequest) {
		synchronized (aSession) {
			AbstractItemUpdate modChannels = null;
			AbstractItemUpdate modGenres = null;
			AbstractItemUpdate modMainChannelGroups = null;
			AbstractItemUpdate[] modMainChannelGroupChannels = null;

			// Kanaldaten benutzen
			if (channels != null) {
				modChannels = AbstractItemUpdate.SAME;

				// Gleiche Größe
				if (channels.length != aSession.aChannels.length) {
					modChannels = AbstractItemUpdate.UPDATE;
				}

				for (int i = 0; i < channels.length; i++) {
					// Example: old [A, B] and new [A, C] have the same length, but C has a new id,
					// so the result is UPDATE. Old [A, B] and new [A] differ in length, which
					// gives UPDATE too.
					final Channel oldChannel = Channel.findItem(channels[i].getId(), aSession.aChannels);
					if (oldChannel != null) {
						if (oldChannel.update(channels[i]) == AbstractItemUpdate.UPDATE) {
							modChannels = AbstractItemUpdate.UPDATE;
						}
						channels[i] = oldChannel;
					} else {
						// Item wurde hinzugefügt
						modChannels = AbstractItemUpdate.UPDATE;
					}
				}
				aSession.aChannels = channels;

				// Pfad setzen
				aSession.aChannelBasePath = channelBasePath;
			}

			// Genredaten benutzen
			if (genres != null) {
				modGenres = AbstractItemUpdate.SAME;

				// Gleiche Größe
				if (genres.length != aSession.aGenres.length) {
					modGenres = AbstractItemUpdate.UPDATE;
				}

				for (int i = 0; i < genres.length; i++) {
					final Genre oldGenre = Genre.findItem(genres[i].getId(), aSession.aGenres);
					if (oldGenre != null) {
						if (oldGenre.update(genres[i]) == AbstractItemUpdate.UPDATE) {
							modGenres = AbstractItemUpdate.UPDATE;
						}
						genres[i] = oldGenre;
					} else {
						// Item wurde hinzugefügt
						modGenres = AbstractItemUpdate.UPDATE;
					}
				}
				aSession.aGenres = genres;

				// Pfad setzen
				aSession.aGenreBasePath = genreBasePath;
			}

			// Kanallistendaten benutzen
			if (channelGroups != null) {
				modMainChannelGroups = AbstractItemUpdate.SAME;

				// Gleiche Größe
				if (channelGroups.length != aSession.aMainChannelGroups.length) {
					modMainChannelGroups = AbstractItemUpdate.UPDATE;
				}

				modMainChannelGroupChannels = new AbstractItemUpdate[channelGroups.length];

				for (int i = 0; i < channelGroups.length; i++) {
					final ChannelGroup oldChannelGroup = ChannelGroup.findItem(channelGroups[i].getId(), aSession.aMainChannelGroups);
					if (oldChannelGroup != null) {
						// Each group's own update result is kept per index and later drives the
						// observer for that group's channels.
						if ((modMainChannelGroupChannels[i] = oldChannelGroup.update(channelGroups[i])) == AbstractItemUpdate.UPDATE) {
							modMainChannelGroups = AbstractItemUpdate.UPDATE;
						}
						channelGroups[i] = oldChannelGroup;
					} else {
						// Item wurde hinzugefügt
						modMainChannelGroupChannels[i] = AbstractItemUpdate.SAME;
						modMainChannelGroups = AbstractItemUpdate.UPDATE;
					}
				}
				aSession.aMainChannelGroups = channelGroups;
				// With no groups the "all" view is the empty constant. Otherwise ALL_MAIN goes in
				// front, so three groups give a four-element array with ALL_MAIN at index 0.
				if (channelGroups.length == 0) {
					// Es existieren keine Kanallisten, deshalb kann
					// ALL auch nicht angezeigt werden
					aSession.aMainAllChannelGroups = ChannelGroup.EMPTY_ALL_MAIN;
				} else {
					final ChannelGroup[] allChannelGroups = new ChannelGroup[channelGroups.length + 1];
					allChannelGroups[0] = ChannelGroup.ALL_MAIN;
					System.arraycopy(channelGroups, 0, allChannelGroups, 1, channelGroups.length);
					aSession.aMainAllChannelGroups = allChannelGroups;
				}
			}

			// Bei allem gleichen nie zurückschreiben
			if (channelsPerRequest != aSession.aChannelsPerRequest && channelsPerRequest > 0) {
				// Values of zero or less leave the current value in place.
				aSession.aChannelsPerRequest = channelsPerRequest;
			}

			if (modChannels == AbstractItemUpdate.UPDATE) {
				aSession.aChannelsObservable.notifyChanged();
			}
			if (modGenres == AbstractItemUpdate.UPDATE) {
				aSession.aGenresObservable.notifyChanged();
			}
			if (modMainChannelGroupChannels != null) {
				for (int i = 0; i < modMainChannelGroupChannels.length; i++) {
					if (modMainChannelGroupChannels[i] == AbstractItemUpdate.UPDATE) {
						// Index i matches aMainChannelGroups because that array was just set to
						// channelGroups.
						final DataSetObservable observable = aSession.aMainChannelGroupChannelObservables.get(aSession.aMainChannelGroups[i].getId());
						if (observable != null) {
							observable.notifyChanged();
						}
					}
				}
				// Removes observers whose group no longer exists. After removeAt, i and n step
				// back one so the entry shifted into slot i is checked. Example: keys 1, 2, 3 with
				// group 2 gone: removal at i = 1 moves 3 to index 1, i returns to 1 and n becomes
				// 2.
				for (int i = 0, n = aSession.aMainChannelGroupChannelObservables.size(); i < n; i++) {
					final short channelGroupId = aSession.aMainChannelGroupChannelObservables.keyAt(i);
					if (ChannelGroup.findItemPosition(channelGroupId, aSession.aMainChannelGroups) < 0) {
						final DataSetObservable observable = aSession.aMainChannelGroupChannelObservables.valueAt(i);
						observable.notifyInvalidated();
						aSession.aMainChannelGroupChannelObservables.removeAt(i);
						n--;
						i--;
					}
				}
			}
			// A channel change notifies the main group list and also the user group list.
			if (modMainChannelGroups == AbstractItemUpdate.UPDATE || modChannels == AbstractItemUpdate.UPDATE) {
				aSession.aMainChannelGroupsObservable.notifyChanged();
				if (modChannels == AbstractItemUpdate.UPDATE) {
					aSession.aUserChannelGroupsObservable.notifyChanged();
				}
			}
			// Ad settings are overwritten on every call, even with null.
			aSession.aInterstitialAdUnitId = interstitialAdUnitId;
			aSession.aInterstitialAdExtras = interstitialAdExtras;
		}
	}

	/**
	 * Merges user settings into the session. User channel groups are matched by id like the main
	 * groups. Watch items go through WatchItemManager, and the profile is replaced only when it is
	 * not null. Unlike the main variant, an empty group list sets the user "all" array to null.
	 */
	private void synchronize(ChannelGroup[] channelGroups, final WatchItemNG[] watchItems, final UserProfile profile, final boolean force) {
		AbstractItemUpdate modMainChannelGroups = AbstractItemUpdate.SAME;
		AbstractItemUpdate modWatchItems = AbstractItemUpdate.SAME;
		AbstractItemUpdate[] modMainChannelGroupChannels = null;

		// Kanallistendaten benutzen
		if (channelGroups != null) {
			// Gleiche Größe
			if (channelGroups.length != aSession.aUserChannelGroups.length) {
				modMainChannelGroups = AbstractItemUpdate.UPDATE;
			}

			modMainChannelGroupChannels = new AbstractItemUpdate[channelGroups.length];

			for (int i = 0; i < channelGroups.length; i++) {
				final ChannelGroup oldChannelGroup = ChannelGroup.findItem(channelGroups[i].getId(), aSession.aUserChannelGroups);
				if (oldChannelGroup != null) {
					if ((modMainChannelGroupChannels[i] = oldChannelGroup.update(channelGroups[i])) == AbstractItemUpdate.UPDATE) {
						modMainChannelGroups = AbstractItemUpdate.UPDATE;
					}
					channelGroups[i] = oldChannelGroup;
				} else {
					// Item wurde hinzugefügt
					modMainChannelGroupChannels[i] = AbstractItemUpdate.SAME;
					modMainChannelGroups = AbstractItemUpdate.UPDATE;
				}
			}
			// The array now holds the existing objects for known ids and the new ones for added
			// ids.
			aSession.aUserChannelGroups = channelGroups;
			if (channelGroups.length == 0) {
				// Es existieren keine Kanalliste für diesen User, deshalb
				// kann
				// ALL auch nicht angezeigt werden
				aSession.aUserAllChannelGroups = null;
			} else {
				// ALL_USER is put in front, so n groups give n + 1 entries.
				final ChannelGroup[] allChannelGroups = new ChannelGroup[channelGroups.length + 1];
				allChannelGroups[0] = ChannelGroup.ALL_USER;
				System.arraycopy(channelGroups, 0, allChannelGroups, 1, channelGroups.length);
				aSession.aUserAllChannelGroups = allChannelGroups;
			}
		}

		// Beobachtungsdaten übernehmen
		if (watchItems != null) {
			// WatchItemManager reports whether the list changed, and that decides the refresh and
			// notification below.
			modWatchItems = WatchItemManager.updateWatchItems(aSession, watchItems);
		}

		// Profil übernehmen
		if (profile != null) {
			// A null profile keeps the current one; logout clears it on its own.
			aSession.aUserProfile = profile;
		}

		if (modMainChannelGroupChannels != null) {
			for (int i = 0; i < modMainChannelGroupChannels.length; i++) {
				if (modMainChannelGroupChannels[i] == AbstractItemUpdate.UPDATE) {
					final DataSetObservable observable = aSession.aUserChannelGroupChannelObservables.get(aSession.aUserChannelGroups[i].getId());
					if (observable != null) {
						observable.notifyChanged();
					}
				}
			}
			// Same removal loop as in the app-data variant, run on the user group observers.
			for (int i = 0, n = aSession.aUserChannelGroupChannelObservables.size(); i < n; i++) {
				final short channelGroupId = aSession.aUserChannelGroupChannelObservables.keyAt(i);
				if (ChannelGroup.findItemPosition(channelGroupId, aSession.aUserChannelGroups) < 0) {
					final DataSetObservable observable = aSession.aUserChannelGroupChannelObservables.valueAt(i);
					observable.notifyInvalidated();
					aSession.aUserChannelGroupChannelObservables.removeAt(i);
					n--;
					i--;
				}
			}
		}
		if (modMainChannelGroups == AbstractItemUpdate.UPDATE) {
			aSession.aUserChannelGroupsObservable.notifyChanged();
		}
		// The list is refreshed before observers are notified, so they read the updated state.
		if (modWatchItems == AbstractItemUpdate.UPDATE) {
			WatchItemManager.refreshWatchItems(aSession);
			aSession.aUserWatchItemsObservable.notifyChanged();
		}
	}

	/**
	 * Builds the body for login, registration and watch requests. The arguments, passed as
	 * alternating names and values at every call site, become one JSON object, and its text is
	 * sent as the single field "data".
	 */
	private static Map<String, String> toDataMap(final String... s) {
		final JSONObject json = new JSONObject(Helper.toMap(s));
		return Helper.toMap("data", json.toString());
	}

	/**
	 * Verwirft die aktuelle Verbindung
	 */
	private void clearSession() {
		// Expires the stored session cookie in the WebView, removes its name and value from
		// preferences and empties the shared Apache cookie store. Credentials and the auto-login
		// flag are left alone, so callers that need it remove auto-login themselves.
		final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
		if (sp.contains(SESSION_PREF_PROP_SESSION_NAME)) {
			final String oldSessionName = Helper.selectNotEmpty(sp.getString(SESSION_PREF_PROP_SESSION_NAME, null));
			if (oldSessionName != null) {
				final CookieManager cm = CookieManager.getInstance();
				cm.setCookie(aUrlRoot, Uri.encode(oldSessionName) + "=deleted; Expires=Thu, 01-Jan-1970 00:00:01 GMT");
				CookieSyncManager.getInstance().sync();
			}
			sp.edit().remove(SESSION_PREF_PROP_SESSION_NAME).remove(SESSION_PREF_PROP_SESSION_VALUE).commit();
		}

		// CookieStore zurücksetzen
		final CookieStore oldCS = HttpClient.getCookieStore();
		oldCS.clear();
	}

	/**
	 * Wurde der Nutzer eingeloggt oder nicht?
	 */
	public boolean hasSession() {
		// Checks only the stored cookie name and value, not the timeout. A wrongly typed entry
		// raises a ClassCastException, which is logged and counts as no session.
		boolean res = false;

		final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
		if (sp.contains(SESSION_PREF_PROP_SESSION_NAME) && sp.contains(SESSION_PREF_PROP_SESSION_VALUE)) {
			try {
				final String sessionName = sp.getString(SESSION_PREF_PROP_SESSION_NAME, null);
				final String sessionValue = sp.getString(SESSION_PREF_PROP_SESSION_VALUE, null);
				res = sessionName != null && sessionValue != null && sessionName.length() > 0 && sessionValue.length() > 0;
			} catch (ClassCastException cce) {
				Log.e(this, ".hasSession(...)", cce);
			}
		}

		return res;
	}

	/**
	 * Ist das automatische Login aktiviert?
	 */
	public boolean isAutoLogin() {
		// True only with stored credentials and the flag set; the flag defaults to false.
		return hasLogin() ? aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).getBoolean(SESSION_PREF_PROP_AUTOLOGIN, false) : false;
	}

	/**
	 * Ist der Username und Passwort abgespeichert?
	 */
	public boolean hasLogin() {
		// The username must be non-blank after trimming, and the password non-empty. A wrongly
		// typed entry counts as no login.
		boolean res = false;

		final SharedPreferences sp = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
		if (sp.contains(SESSION_PREF_PROP_USERNAME) && sp.contains(SESSION_PREF_PROP_PASSWORD)) {
			try {
				final String username = sp.getString(SESSION_PREF_PROP_USERNAME, null);
				final String password = sp.getString(SESSION_PREF_PROP_PASSWORD, null);
				res = username != null && password != null && password.length() > 0 && username.trim().length() > 0;
			} catch (ClassCastException cce) {
				Log.d(this, ".hasLogin(...)", cce);
			}
		}
		return res;
	}

	public boolean isSyncIsRequired() {
		// True when a session exists and less than a minute is left or the timeout has passed.
		// Example: timeout 100,000 and now 50,000 gives 40,000 < 50,000, so true. With
		// aSessionTimeout still -1 it is true as soon as a session exists.
		return hasSession() && aSessionTimeout - DateUtils.MINUTE_IN_MILLIS < SystemClock.elapsedRealtime();
	}

	/**
	 * Statische Version dieser Operation
	 */
	public static void cookieRefresh(final Context context, final String url) {
		// Finds the application's handler. A null or empty URL, or a missing handler, does
		// nothing.
		if (url != null && url.length() > 0) {
			final SessionHandler sessionHandler = AbstractApplication.getSessionHandler(context);
			if (sessionHandler != null) {
				sessionHandler.cookieRefresh(url);
			}
		}
	}

	/**
	 * Verlängert die Session, wenn die URL zur eigenen Seite gehört
	 */
	public void cookieRefresh(final String url) {
		// Any URL under the lower-cased root counts as session activity and restarts the timeout
		// with the full duration.
		if (url != null && url.toLowerCase().startsWith(aUrlRoot)) {
			refreshSessionTime();
		}
	}

	private void refreshSessionTime() {
		// Example: elapsedRealtime 1,000,000 plus the default 2,700,000 gives a timeout of
		// 3,700,000.
		aSessionTimeout = SystemClock.elapsedRealtime() + aSessionDuration;
	}

	/**
	 * Returns the stored username, or null when none is stored.
	 */
	CharSequence getUsername() {
		return aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).getString(SESSION_PREF_PROP_USERNAME, null);
	}

	/**
	 * Returns the stored password, or null when none is stored.
	 */
	CharSequence getPassword() {
		return aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).getString(SESSION_PREF_PROP_PASSWORD, null);
	}

}
