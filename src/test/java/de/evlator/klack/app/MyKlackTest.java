package de.evlator.klack.app;

import static de.evlator.klack.app.AccountTest.banner;
import static de.evlator.klack.app.AccountTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.base.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

/** MyKLACK, the own channel groups: edits by clicks, typing and drags, saved locally or to the backend stand-in. */
public class MyKlackTest extends AppTestBase {

	/**
	 * Set by open: the settings screen and its two lists. Null until then.
	 */
	private SettingsActivity aSettings;
	private ExpandableListView aOwn;
	private ListView aMain;

	@Test
	public void channelAddedLoggedOutIsKeptAfterARestart() throws Exception {
		open(startApp(ProgramActivity.class));
		add("Elbtal Fernsehen");
		assertEquals("\u00c4nderungen gespeichert", banner(aSettings));
		// Compares the first three user groups as Arrays.toString strings. "[3]" means the first
		// group holds only channel 3 and the other two are empty.
		assertGroups("[3]", "[]", "[]");
		device.back();
		assertEquals("Alle meine Sender", Ui.text(device.top(), R.id.textChannelGroupSelected));

		// The checks after this line read what the new process loaded at start, so they show the
		// group outlived the restart.
		AccountTest.newProcess(device);
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		assertEquals("Alle meine Sender", Ui.text(lScreen, R.id.textChannelGroupSelected));
		assertArrayEquals(new short[] { 3 }, app().getSession().getCurrentChannelGroup((short) 0).getChannels());
		open(lScreen);
		// Child 0 is the open group's header, so child 1 is its first channel row.
		assertEquals("Elbtal Fernsehen", ((TextView) aOwn.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
	}

	@Test
	public void channelAddedLoggedInIsSavedToTheBackend() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		AccountTest.login(device, lScreen, "anna", "geheim123");
		open(lScreen);
		row(aMain, "Arena Sport").findViewById(R.id.item_add).performClick();
		AccountTest.awaitDialog(device, aSettings, SaveSettingsProgressActivity.class);
		assertEquals("\u00c4nderungen gespeichert", banner(aSettings));
		// The backend returns compact JSON, "[1,2,5,6]", without the spaces of Arrays.toString.
		// Anna's first group starts as [1, 2, 5], as failedSaveRollsBack shows, so Arena Sport
		// adds channel 6.
		assertEquals("[1,2,5,6]", backendGroups("anna", "geheim123").getJSONObject(0).getJSONArray("channels").toString());
	}

	@Test
	public void groupsMadeLoggedOutReachTheBackendWhenTheLoginKeepsThisDevice() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		open(lScreen);
		add("Elbtal Fernsehen");
		device.back();
		// The extra argument picks the choice that keeps this device's settings. The local group
		// [3] then replaces the account's [1,2,5] on the backend.
		AccountTest.login(device, lScreen, "anna", "geheim123", "Einstellungen dieses Ger\u00e4ts");
		assertEquals("Angemeldet als anna", banner(lScreen));
		assertEquals("[3]", backendGroups("anna", "geheim123").getJSONObject(0).getJSONArray("channels").toString());
	}

	@Test
	public void failedSaveRollsBack() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		AccountTest.login(device, lScreen, "anna", "geheim123");
		open(lScreen);
		backend.stop();
		row(aOwn, "Lindenfunk 2").findViewById(R.id.item_delete).performClick();
		AccountTest.awaitDialog(device, aSettings, SaveSettingsProgressActivity.class);
		assertEquals("\u00c4nderungen konnten nicht gespeichert werden", banner(aSettings));
		// The groups are back to the logged-in state, so the deleted channel 2 is in the first
		// group again.
		assertGroups("[1, 2, 5]", "[3, 8]", "[]");
		assertTrue(row(aOwn, "Lindenfunk 2").isShown());
	}

	@Test
	public void dragInReorderAndMoveBetweenGroups() {
		open(startApp(ProgramActivity.class));
		// Dropping onto the open group's header adds Filmpalast (5) to that group. add then
		// appends channel 1, giving [5, 1].
		drag(row(aMain, "Filmpalast"), aOwn.getChildAt(0)); // onto the open group's header
		add("Lindenfunk 1");
		assertGroups("[5, 1]", "[]", "[]");
		// The dragged row takes the target row's place, so [5, 1] becomes [1, 5].
		drag(row(aOwn, "Lindenfunk 1"), row(aOwn, "Filmpalast"));
		assertGroups("[1, 5]", "[]", "[]");

		// With the first group open, its two rows sit at 1 and 2, the second group's header at 3
		// and the third group's header at 4.
		final View lLast = aOwn.getChildAt(4);
		aOwn.performItemClick(lLast, 4, aOwn.getItemIdAtPosition(4)); // the accordion: the third group opens alone
		device.run(100);
		assertTrue(!aOwn.isGroupExpanded(0) && aOwn.isGroupExpanded(2));
		add("Lindenfunk 2");
		// Dropping a third-group row onto the first group's header moves it rather than copying
		// it: the first group gains 2 and the third is empty again.
		drag(row(aOwn, "Lindenfunk 2"), aOwn.getChildAt(0));
		assertGroups("[1, 5, 2]", "[]", "[]");
		assertEquals("\u00c4nderungen gespeichert", banner(aSettings));
	}

	@Test
	public void renameWithSaveOrDoneAndDelete() {
		open(startApp(ProgramActivity.class));
		add("Kinderinsel");
		click(aSettings, "Umbenennen");
		titleEdit().setText("Kinder");
		// "Speichern" and, below, the editor's DONE action are the two ways a rename reaches the
		// session's first group.
		click(aSettings, "Speichern");
		assertEquals("Kinder", app().getSession().getUserChannelGroups()[0].getName());
		// Lets the list rebuild before the next click looks for the "Umbenennen" button and the
		// shown field.
		device.run(100);
		click(aSettings, "Umbenennen");
		final TextView lEdit = titleEdit();
		lEdit.setText("Familie");
		lEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Familie", app().getSession().getUserChannelGroups()[0].getName());
		device.run(100);
		assertEquals("Familie", Ui.text(aOwn.getChildAt(0), R.id.item_title));

		// Kinderinsel is the group's only channel, so deleting it leaves all three groups empty.
		row(aOwn, "Kinderinsel").findViewById(R.id.item_delete).performClick();
		device.run(100);
		assertGroups("[]", "[]", "[]");
	}

	@Test
	public void presetThenClearAsksAndEmptiesOnYes() {
		open(startApp(ProgramActivity.class));
		click(aSettings, "Vorauswahl laden");
		assertEquals("Hauptsender", app().getSession().getUserChannelGroups()[0].getName());
		// The preset fills all three groups; its first group is named "Hauptsender".
		assertGroups("[1, 2, 5, 6]", "[3, 4]", "[5, 6, 7, 8]");

		click(aSettings, "Einstellungen l\u00f6schen");
		Dialog lDialog = ShadowDialog.getLatestDialog();
		assertEquals("Wirklich alle Einstellungen l\u00f6schen?", Ui.text(lDialog.getWindow().getDecorView(), R.id.popupdialog_message));
		// "No" closes the dialog without touching the groups.
		lDialog.findViewById(R.id.popupdialog_button_no).performClick();
		assertGroups("[1, 2, 5, 6]", "[3, 4]", "[5, 6, 7, 8]");

		click(aSettings, "Einstellungen l\u00f6schen");
		lDialog = ShadowDialog.getLatestDialog();
		lDialog.findViewById(R.id.popupdialog_button_yes).performClick();
		// After "yes" the groups are emptied and the first group's name goes back to "Meine
		// Sender". The fill/clear button offers the preset again and the selection falls back to
		// "Alle Sender".
		device.run(100);
		assertGroups("[]", "[]", "[]");
		assertEquals("Meine Sender", app().getSession().getUserChannelGroups()[0].getName());
		assertEquals("Vorauswahl laden", Ui.text(aSettings, R.id.settings_button_fill_clear));
		assertEquals("Alle Sender", Ui.text(aSettings, R.id.textChannelGroupSelected));
	}

	@Test
	public void aDragViewIsCollectedWithItsContextThoughItsAdapterWasNotDestroyed() {
		// A ContextWrapper gives the view a context object of its own. The weak reference then
		// tracks that wrapper and not the application, which stays reachable anyway.
		View lView = new View(new ContextWrapper(app()));
		// The tag is an anonymous DragAdapter built around the view, so view and adapter reference
		// each other while nothing destroys the adapter.
		lView.setTag(new DragAdapter(lView) {
			@Override
			public boolean onDragEvent(final DragEvent pEvent) {
				return false;
			}

			@Override
			public boolean accepts(final DragData pData) {
				return false;
			}
		});
		final WeakReference<Context> lLetGo = new WeakReference<Context>(lView.getContext());
		// Dropping the local variable removes the test's last strong path to the view, its tag and
		// the wrapper.
		lView = null;
		// System.gc is only a request, so collection is retried up to 50 times and the loop stops
		// as soon as the reference is cleared.
		for (int i = 0; i < 50 && lLetGo.get() != null; i++) {
			System.gc();
			System.runFinalization();
		}
		assertNull(lLetGo.get());
	}

	/** Opens MyKLACK from the navigation bar. */
	private void open(final Activity pScreen) {
		click(pScreen, "MyKLACK");
		// Waits up to ten seconds of device time for the settings screen to be on top, then a
		// further 300 ms so the lists are laid out before they are looked up.
		aSettings = device.runUntilTop(SettingsActivity.class, 10000);
		device.run(300);
		aOwn = ViewUtil.findViewByClass(aSettings.findViewById(R.id.settings_frame_own_channels), ExpandableListView.class);
		// Each list is the first view of its class inside its frame.
		aMain = ViewUtil.findViewByClass(aSettings.findViewById(R.id.settings_frame_all_channels), ListView.class);
	}

	/** "+" on the channel in the main group's list: it goes into the open group. */
	private void add(final String pChannel) {
		row(aMain, pChannel).findViewById(R.id.item_add).performClick();
		// Gives the list time to show the new row before the next lookup.
		device.run(100);
	}

	/** The group's name field that "Umbenennen" shows. */
	private TextView titleEdit() {
		// Only laid-out children are scanned. The first name field that is both present and shown
		// is returned.
		for (int i = 0; i < aOwn.getChildCount(); i++) {
			final View lEdit = aOwn.getChildAt(i).findViewById(R.id.item_title_edit);
			if (lEdit != null && lEdit.isShown()) {
				return (TextView) lEdit;
			}
		}
		throw new AssertionError("no name field shown");
	}

	private void assertGroups(final String... pChannels) {
		final ChannelGroup[] lGroups = app().getSession().getUserChannelGroups();
		// Only as many groups as strings are compared; passing more strings than the session has
		// groups throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pChannels.length; i++) {
			assertEquals(pChannels[i], java.util.Arrays.toString(lGroups[i].getChannels()));
		}
	}

	/** A finger on the row's drag handle moves to the middle of the target and lifts. */
	private void drag(final View pRow, final View pTo) {
		final View lHandle = pRow.findViewById(R.id.item_dragsource);
		final int[] lFrom = new int[2], lTo = new int[2];
		lHandle.getLocationInWindow(lFrom);
		pTo.getLocationInWindow(lTo);
		// The start is the centre of the handle and the end the centre of the target, both in
		// window coordinates.
		final float x = lFrom[0] + lHandle.getWidth() / 2f, y = lFrom[1] + lHandle.getHeight() / 2f;
		final float dx = lTo[0] + pTo.getWidth() / 2f - x, dy = lTo[1] + pTo.getHeight() / 2f - y;
		final long lDown = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			// Twelve events: DOWN at i = 0, MOVE for i = 1 to 10, UP at i = 11.
			final int lAction = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each move goes a tenth of the way, and min caps f at 1 for the UP. With dx = 200,
			// the moves land at x+20 … x+200 and the UP lands at x+200.
			final float f = Math.min(i, 10) / 10f;
			// Event times step by 20 ms, and device.run(20) below advances the device clock by the
			// same amount.
			aSettings.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + i * 20, lAction, x + dx * f, y + dy * f, 0));
			device.run(20);
		}
	}

	/** The list's row that shows the channel. */
	private static View row(final ViewGroup pList, final String pChannel) {
		for (int i = 0; i < pList.getChildCount(); i++) {
			final View lTitle = pList.getChildAt(i).findViewById(R.id.item_title);
			// contentEquals compares the full row title with the channel name, so a partial name
			// finds nothing. A channel scrolled out of view is not among the children.
			if (lTitle instanceof TextView && pChannel.contentEquals(((TextView) lTitle).getText())) {
				return pList.getChildAt(i);
			}
		}
		throw new AssertionError(pChannel + " not listed");
	}

	/** The user's groups as the backend stand-in holds them, read through its protocol. */
	private static JSONArray backendGroups(final String pUser, final String pPassword) throws Exception {
		final HttpURLConnection lLogin = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT + "/login").openConnection();
		// setDoOutput makes the request a POST. Its body is one form field, data, holding the
		// URL-encoded JSON of username and password.
		lLogin.setDoOutput(true);
		lLogin.getOutputStream().write(("data=" + URLEncoder.encode(new JSONObject().put("username", pUser).put("password", pPassword).toString(),
				"UTF-8")).getBytes(StandardCharsets.UTF_8));
		final JSONObject lSession = new JSONObject(new String(lLogin.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		final HttpURLConnection lSettings = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT + "/usersettings").openConnection();
		// The login reply names the session cookie (sessionName) and its value (session), and
		// /usersettings needs them to answer for this user.
		lSettings.setRequestProperty("Cookie", lSession.getString("sessionName") + "=" + lSession.getString("session"));
		// The user's groups are the searchtypes array; each entry holds its channels.
		return new JSONObject(new String(lSettings.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("searchtypes");
	}
}
