package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.ui.GenericWebViewClient;
import de.evlator.klack.ui.NavigationBar;
import de.evlator.ui.util.ViewUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import evlator.klack.tablet.R;

/**
 * The app's web pages. Robolectric's WebView loads nothing: the test reads the loaded URL, fetches
 * the page from the stand-in, and hands its links to the app's client as the WebView would.
 */
public class WebPagesTest extends BroadcastScreenTestBase {

	/**
	 * The title whose details are opened and expected again after following a repetition link.
	 */
	private static final String HANSE = "Die Hanse – Kaufleute der Meere";
	/**
	 * Base URL of the backend; loaded URLs and cookies are checked against it.
	 */
	private static final String BACKEND = "http://localhost:18765";

	@Test
	public void repetitionsPageLinksOpenTheirBroadcast() throws Exception {
		final SearchActivity lScreen = openDetails(R.id.searchActor, "Thalheim", HANSE);
		final View lPanel = lScreen.findViewById(R.id.broadcast_details);
		final ViewGroup lTabs = lScreen.findViewById(android.R.id.tabs);
		// The repetitions tab is the third one and must be enabled before it is clicked.
		assertTrue(lTabs.getChildAt(2).isEnabled());
		click(lTabs, "Wiederholungen");
		final WebView lWeb = ViewUtil.findViewByClass(lPanel.findViewById(android.R.id.tabcontent), WebView.class);
		final String lUrl = shadowOf(lWeb).getLastLoadedUrl();
		// The loaded URL must be the base plus /repetition/ and a numeric id.
		assertTrue(lUrl, lUrl.matches(BACKEND + "/repetition/\\d+"));

		final String lPage;
		try (InputStream lIn = new URL(lUrl).openStream()) {
			lPage = new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
		}
		final Matcher lLink = Pattern.compile("pit://showDetails/\\d+/(\\d+)").matcher(lPage);
		assertTrue(lLink.find());
		// true means the client handled the link itself rather than letting the WebView load it.
		assertTrue(GenericWebViewClient.getInstance().shouldOverrideUrlLoading(lWeb, lLink.group()));
		final Date lStart = new Date(Long.parseLong(lLink.group(1)) * 1000L);
		// The panel counts as switched once its date reads as "d.M." (day and month without
		// leading zeros) and its time text starts with the start time as "HH:mm-". Both are
		// formatted in the default time zone.
		waitFor(() -> ((TextView) lPanel.findViewById(R.id.broadcast_details_time_date)).getText().toString()
				.equals(new SimpleDateFormat("d.M.").format(lStart))
				&& ((TextView) lPanel.findViewById(R.id.broadcast_details_time_start_end)).getText().toString()
						.startsWith(new SimpleDateFormat("HH:mm-").format(lStart)));
		assertEquals(HANSE, ((TextView) lPanel.findViewById(R.id.broadcast_details_title)).getText().toString());

		// other pit:// commands are not offered; foreign links go to the browser
		device.run(1000);
		// An unsupported command is still reported as handled, and a dialog with the notice shows
		// instead.
		assertTrue(GenericWebViewClient.getInstance().shouldOverrideUrlLoading(lWeb, "pit://showGallery/1"));
		final Dialog lDialog = ShadowDialog.getLatestDialog();
		final ArrayList<View> lTexts = new ArrayList<View>();
		// findViewsWithText fills lTexts with the dialog's views that show this text; an empty
		// list means the notice is missing.
		lDialog.getWindow().getDecorView().findViewsWithText(lTexts, "Diese Funktion wird von der App nicht unterstützt.", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(lDialog.isShowing() && !lTexts.isEmpty());
		// A foreign link is handled by starting a view intent for it, as the next started activity
		// shows.
		assertTrue(GenericWebViewClient.getInstance().shouldOverrideUrlLoading(lWeb, "https://example.test/seite"));
		final Intent lBrowser = shadowOf(lScreen.getApplication()).peekNextStartedActivity();
		assertEquals("https://example.test/seite", lBrowser.getDataString());
		// The browser intent carries the app's package name as its application id.
		assertEquals(lScreen.getPackageName(), lBrowser.getStringExtra(Browser.EXTRA_APPLICATION_ID));
	}

	@Test
	public void imprintLoadsInThePanelAndContactWritesAMail() {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		// Logged in first so that a session exists whose cookie the imprint page is loaded with.
		AccountTest.login(device, lScreen, "anna", "geheim123");
		final NavigationBar lNavigation = lScreen.findViewById(R.id.navigation);
		lNavigation.getItem(KlackViewEnum.impressum).performClick();
		final View lImprint = lScreen.findViewById(R.id.webview_impressum);
		assertTrue(lImprint.isShown());
		assertEquals(BACKEND + "/impressum", shadowOf(ViewUtil.findViewByClass(lImprint, WebView.class)).getLastLoadedUrl());
		// the page is loaded with the session of the login
		assertTrue(CookieManager.getInstance().getCookie(BACKEND + "/impressum").startsWith("sid="));
		lNavigation.getItem(KlackViewEnum.impressum).performClick();
		device.run(1000);
		assertFalse(lImprint.isShown());

		lNavigation.getItem(KlackViewEnum.contact).performClick();
		// peekNextStartedActivity returns the intent the contact item started without removing it
		// from the queue.
		final Intent lMail = shadowOf(lScreen.getApplication()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lMail.getAction());
		// The mail link must start with mailto: and end with the app version in parentheses.
		assertTrue(lMail.getDataString(), lMail.getDataString().startsWith("mailto:")
				&& lMail.getDataString().endsWith("(" + AbstractApplication.getAppVersion(lScreen) + ")"));
	}
}
