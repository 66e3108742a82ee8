/*
 * Robolectric tests that drive account actions through the login panel of the program screen, the
 * way a user does. Each action clicks a shown button, and `submit` checks that the expected
 * progress dialog was started. The device then runs until the screen is back on top, or until the
 * login question appears. `banner` reads the short message that results. `newProcess` closes every
 * screen with Exit and resets the static and session state, so a following `startApp` behaves like
 * a fresh process reading the kept stores.
 */
package de.evlator.klack.app;

import static de.evlator.klack.app.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.klack.model.session.SessionHandler;
import de.evlator.klack.model.session.WatchItemManager;

import evlator.klack.base.R;

import java.lang.reflect.Field;

import org.junit.Test;

import stubs.backend.BackendServer;
import stubs.host.Device;

/** Login, register and logout through the login panel and the progress dialogs, against the backend stand-in. */
public class AccountTest extends AppTestBase {

	@Test
	public void loginWrongThenRightAndAutoLoginOnTheNextStart() throws Exception {
		ProgramActivity lScreen = startApp(ProgramActivity.class);
		// The first click hits the header button and opens the panel; the second hits the panel's
		// own button, because `click` picks the last shown match.
		click(lScreen, "Anmelden");
		click(lScreen, "Anmelden"); // both fields empty: the panel's own check
		assertEquals("Benutzername und Passwort m\u00fcssen angegeben werden.", banner(lScreen));
		// The login fails, so no question follows, and `awaitDialog` ends when the screen is back
		// on top.
		login(device, lScreen, "anna", "falsch");
		assertEquals("Benutzername oder Passwort falsch.", banner(lScreen));
		assertTrue(lScreen.findViewById(R.id.navigation_button_login).isShown());

		login(device, lScreen, "anna", "geheim123");
		assertEquals("Angemeldet als anna", banner(lScreen));
		assertFalse(lScreen.findViewById(R.id.navigation_button_login).isShown());
		assertTrue(lScreen.findViewById(R.id.navigation_button_logout).isShown());
		// Once logged in, the selected channel group label switches from the main group to the
		// user's group.
		assertEquals("Alle meine Sender", text(lScreen, R.id.textChannelGroupSelected));

		// the stand-in forgets its sessions: the next start logs in with the kept credentials
		backend.stop();
		backend = new BackendServer(BackendServer.DEFAULT_PORT);
		backend.start();
		newProcess(device);
		lScreen = startApp(ProgramActivity.class);
		assertTrue(lScreen.findViewById(R.id.navigation_button_logout).isShown());
		assertEquals("Alle meine Sender", text(lScreen, R.id.textChannelGroupSelected));
	}

	@Test
	public void registerChecksTakenNameAndNewUser() {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		click(lScreen, "Anmelden");
		final View lPanel = lScreen.findViewById(R.id.subframe_login);
		type(lPanel, R.id.myklackRegisterUsername, "anna");
		click(lScreen, "Registrieren");
		// With only the username filled, the panel refuses before starting any dialog, so a plain
		// click is enough here.
		assertEquals("F\u00fcllen Sie bitte alle Felder aus", banner(lScreen));
		type(lPanel, R.id.myklackRegisterPassword, "sesam1");
		type(lPanel, R.id.myklackRegisterPasswordRepeat, "sesam2");
		type(lPanel, R.id.myklackRegisterEmail, "c@example.test");
		click(lScreen, "Registrieren");
		assertEquals("Die Passwortwiederholung ist falsch", banner(lScreen));
		type(lPanel, R.id.myklackRegisterPasswordRepeat, "sesam1");
		click(lScreen, "Registrieren");
		assertEquals("Sie m\u00fcssen die AGB akzeptieren", banner(lScreen));

		((CheckBox) lPanel.findViewById(R.id.myklackRegisterAgb)).performClick();
		submit(device, lScreen, "Registrieren", RegisterProgressActivity.class);
		// The name is taken because anna is the account the other tests log in with.
		assertEquals("Der Benutzername ist bereits vergeben.", banner(lScreen));

		type(lPanel, R.id.myklackRegisterUsername, "carla");
		type(lPanel, R.id.myklackRegisterPassword, "sesam1");
		type(lPanel, R.id.myklackRegisterPasswordRepeat, "sesam1");
		submit(device, lScreen, "Registrieren", RegisterProgressActivity.class);
		assertEquals("Die Registrierung war erfolgreich. Sie k\u00f6nnen sich jetzt anmelden.", banner(lScreen));
		// Concatenating both fields checks in one assertion that each was emptied.
		assertEquals("", text(lPanel, R.id.myklackRegisterUsername) + text(lPanel, R.id.myklackRegisterEmail));
		assertFalse(((CheckBox) lPanel.findViewById(R.id.myklackRegisterAgb)).isChecked());
		// After a successful registration the new name is carried over into the login field.
		assertEquals("carla", text(lPanel, R.id.myklackLoginUsername));
		login(device, lScreen, "carla", "sesam1");
		assertEquals("Angemeldet als carla", banner(lScreen));
	}

	@Test
	public void logoutSwapsBackAndTheNextStartStaysLoggedOut() throws Exception {
		ProgramActivity lScreen = startApp(ProgramActivity.class);
		login(device, lScreen, "anna", "geheim123");
		submit(device, lScreen, "Abmelden", LogoutProgressActivity.class);
		assertEquals("Abgemeldet", banner(lScreen));
		assertTrue(lScreen.findViewById(R.id.navigation_button_login).isShown());
		assertFalse(lScreen.findViewById(R.id.navigation_button_logout).isShown());
		// Logging out returns the channel group label to the main group.
		assertEquals("Alle Sender", text(lScreen, R.id.textChannelGroupSelected));

		newProcess(device);
		lScreen = startApp(ProgramActivity.class);
		assertTrue(lScreen.findViewById(R.id.navigation_button_login).isShown());
	}

	@Test
	public void loginAbortedAtTheQuestionEndsLoggedOut() throws Exception {
		ProgramActivity lScreen = startApp(ProgramActivity.class);
		// Answering the question with "Abbrechen" drops the login, which the next start confirms.
		login(device, lScreen, "anna", "geheim123", "Abbrechen");
		assertTrue(lScreen.findViewById(R.id.navigation_button_login).isShown());
		assertEquals("Alle Sender", text(lScreen, R.id.textChannelGroupSelected));

		newProcess(device);
		lScreen = startApp(ProgramActivity.class);
		assertTrue(lScreen.findViewById(R.id.navigation_button_login).isShown());
	}

	static void login(final Device pDevice, final Activity pScreen, final String pName, final String pPassword) {
		// The default answer keeps the settings stored online.
		login(pDevice, pScreen, pName, pPassword, "Online gespeicherte Einstellungen");
	}

	/**
	 * Types into the login panel, opening it if needed, submits it through the progress dialog and
	 * gives the answer to the question which settings to keep.
	 */
	static void login(final Device pDevice, final Activity pScreen, final String pName, final String pPassword, final String pAnswer) {
		final View lPanel = pScreen.findViewById(R.id.subframe_login);
		// The panel may not exist yet (null) or may be hidden; either way the header button opens
		// it.
		if (lPanel == null || !lPanel.isShown()) {
			click(pScreen, "Anmelden");
		}
		// The panel is looked up again because the click may have just created it.
		type(pScreen.findViewById(R.id.subframe_login), R.id.myklackLoginUsername, pName);
		type(pScreen.findViewById(R.id.subframe_login), R.id.myklackLoginPassword, pPassword);
		submit(pDevice, pScreen, "Anmelden", LoginProgressActivity.class);
		// Only a successful login stops at the question; a failed one is already back at the
		// screen.
		if (pDevice.top() instanceof LoginProgressQuestionActivity) {
			click(pDevice.top(), pAnswer);
			// After the answer, the device runs until the screen is in front with nothing pending,
			// then runs a little longer so the result is applied.
			assertTrue(pDevice.runUntil(() -> back(pDevice, pScreen), 10000));
			pDevice.run(100);
		}
	}

	/** Clicks the button, sees it start the dialog and runs until the dialog has handed its result back. */
	static void submit(final Device pDevice, final Activity pScreen, final String pButton, final Class<? extends Activity> pDialog) {
		click(pScreen, pButton);
		awaitDialog(pDevice, pScreen, pDialog);
	}

	static void awaitDialog(final Device pDevice, final Activity pScreen, final Class<? extends Activity> pDialog) {
		// Peeking leaves the intent in the queue, so `back` keeps seeing it until the device
		// actually starts the dialog.
		final Intent lStarted = shadowOf(pScreen.getApplication()).peekNextStartedActivity();
		assertEquals(pDialog.getName(), lStarted.getComponent().getClassName());
		// a login that succeeds stops at its question
		assertTrue(pDevice.runUntil(() -> back(pDevice, pScreen) || pDevice.top() instanceof LoginProgressQuestionActivity, 10000));
		// The short extra run lets the screen show the banner from the returned result.
		pDevice.run(100);
	}

	/** The screen is in front again, with no dialog on its way. */
	private static boolean back(final Device pDevice, final Activity pScreen) {
		// Both checks are needed, because a dialog can be queued while the screen is still on top.
		return shadowOf(pScreen.getApplication()).peekNextStartedActivity() == null && pDevice.top() == pScreen;
	}

	static void type(final View pRoot, final int pId, final String pText) {
		((TextView) pRoot.findViewById(pId)).setText(pText);
	}

	static String banner(final Activity pScreen) {
		final TextView lBanner = (TextView) pScreen.findViewById(R.id.shortmessage);
		// Null for a hidden banner, so assertions can tell "no message" apart from an empty one.
		return lBanner.isShown() ? lBanner.getText().toString() : null;
	}

	/** Clicks the last shown button with this text (panel buttons come after the header's). */
	static void click(final Activity pScreen, final String pText) {
		final View lButton = button(pScreen.getWindow().getDecorView(), pText);
		// The text doubles as the failure message; `performClick` reports whether a listener
		// handled the click.
		assertTrue(pText, lButton != null && lButton.performClick());
	}

	static View button(final View pRoot, final String pText) {
		View lFound = null;
		// The search is depth-first, and later matches overwrite earlier ones. With a header
		// "Anmelden" and a panel "Anmelden", the panel's button is returned.
		if (pRoot instanceof Button && pRoot.isShown() && pText.contentEquals(((Button) pRoot).getText())) {
			lFound = pRoot;
		}
		if (pRoot instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pRoot).getChildCount(); i++) {
				final View lChild = button(((ViewGroup) pRoot).getChildAt(i), pText);
				lFound = lChild != null ? lChild : lFound;
			}
		}
		return lFound;
	}

	/**
	 * The user ends the app with "Exit" and starts it again: a new process reads the stores into a
	 * new session and session handler, with the static state a process starts without.
	 */
	static void newProcess(final Device pDevice) throws Exception {
		// After Exit no activity may remain on top; this is the assertion two lines below.
		click(pDevice.top(), "Exit");
		pDevice.run(100);
		assertNull(pDevice.top());
		// This is the same static clearing as `endProcess`, without stopping the backend or
		// dropping the singletons.
		for (final ChannelGroup lAll : new ChannelGroup[] { ChannelGroup.ALL_MAIN, ChannelGroup.ALL_USER }) {
			set(ChannelGroup.class, lAll, "aSession", null);
			set(ChannelGroup.class, lAll, "aChannels", null);
		}
		set(WatchItemManager.class, null, "alarmRegistered", false);
		final AbstractApplication lApp = app();
		// A session built from the stores replaces the live one, and a handler bound to it
		// replaces the old handler, as a new process would have.
		final AbstractSession lSession = lApp.createSessionImpl(lApp);
		set(AbstractApplication.class, lApp, "aSession", lSession);
		set(AbstractApplication.class, lApp, "aSessionHandler", new SessionHandler(lApp, lSession));
	}

	/**
	 * The fields are private and set by reflection; a null object addresses a static field.
	 */
	private static void set(final Class<?> pClass, final Object pObject, final String pField, final Object pValue) throws Exception {
		final Field lField = pClass.getDeclaredField(pField);
		lField.setAccessible(true);
		lField.set(pObject, pValue);
	}
}
