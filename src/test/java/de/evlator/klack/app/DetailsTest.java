/*
 * Checks the details panel of a broadcast opened from the search screen against that title's
 * record in the data file: start and end time, date, channel, description, facts, actors,
 * director, fact icons, gallery paging and trailer rows. One test shows that the trailer list of a
 * second broadcast replaces the rows of the first. Another shows the tab states for a title with
 * no videos.
 */
package de.evlator.klack.app;

import static de.evlator.klack.app.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import evlator.klack.tablet.R;

/** The details panel of a broadcast tapped in a screen: texts, fact icons, gallery, trailers. */
public class DetailsTest extends BroadcastScreenTestBase {

	/**
	 * The title that two tests open. Its record lists at least two videos, since the first test
	 * reads entries 0 and 1 of its videos array.
	 */
	private static final String HANSE = "Die Hanse – Kaufleute der Meere";
	/** The flag letters of the data file and the fact icon each one shows. */
	private static final String FLAGS = "abcdefhi";
	/**
	 * Pairs with FLAGS by index: ICONS[f] is the icon for FLAGS.charAt(f). Both hold eight
	 * entries, so a new flag needs a letter and an icon added at the same place.
	 */
	private static final int[] ICONS = { R.id.broadcast_details_facts_is_stereo, R.id.broadcast_details_facts_is_dolby,
			R.id.broadcast_details_facts_is_subtitle, R.id.broadcast_details_facts_is_live, R.id.broadcast_details_facts_is_16_9,
			R.id.broadcast_details_facts_is_black_and_white, R.id.broadcast_details_facts_is_audio_comment, R.id.broadcast_details_facts_is_hd };

	@Test
	public void detailsShowTextsFactsGalleryAndTrailers() throws Exception {
		// found by its narrator
		final SearchActivity lScreen = openDetails(R.id.searchActor, "Thalheim", HANSE);
		final View lPanel = lScreen.findViewById(R.id.broadcast_details);
		final JSONObject lData = title(HANSE);
		// Each entry holds the start text at [0] and the title at [1]; the loop below finds the
		// first entry whose title is HANSE.
		final List<String[]> lSlots = slots(8, 0);
		int i = 0;
		// If the title is absent, or is the last entry, get throws IndexOutOfBoundsException and
		// the test fails there.
		while (!lSlots.get(i)[1].equals(HANSE)) {
			i++;
		}
		// The end is the next slot's start. With slot i = {"20:15", HANSE} and slot i+1 =
		// {"21:00", …}, the panel must read "20:15-21:00".
		assertEquals(lSlots.get(i)[0] + "-" + lSlots.get(i + 1)[0], text(lPanel, R.id.broadcast_details_time_start_end));
		// Pattern "d.M." has no leading zeros, so the fifth day of the third month reads "5.3.".
		assertEquals(day(0).format(DateTimeFormatter.ofPattern("d.M.")), text(lPanel, R.id.broadcast_details_time_date));
		assertEquals("Weltblick Doku", text(lPanel, R.id.broadcast_details_channel_text));
		assertNotNull(((ScaleFitImageView) lPanel.findViewById(R.id.broadcast_details_channel_image)).getDrawable());
		assertNotNull(((ScaleFitImageView) lPanel.findViewById(R.id.broadcast_details_image)).getDrawable());
		assertEquals(lData.getString("o"), text(lPanel, R.id.broadcast_details_description));
		assertEquals(lData.getString("p"), text(lPanel, R.id.broadcast_details_facts_text));
		assertEquals("Schauspieler: " + lData.getString("r"), text(lPanel, R.id.broadcast_details_actors_text));
		assertEquals("Regie: " + lData.getString("q"), text(lPanel, R.id.broadcast_details_director_text));
		for (int f = 0; f < ICONS.length; f++) {
			// A letter present in the record's flags string must show its icon, and an absent one
			// must hide it. The letter is the message, so a failure names the flag.
			assertEquals(FLAGS.charAt(f) + "", lData.getString("flags").indexOf(FLAGS.charAt(f)) >= 0, lPanel.findViewById(ICONS[f]).isShown());
		}
		// The rating icon is expected whatever the flags say.
		assertTrue(lPanel.findViewById(R.id.broadcast_details_facts_rating).isShown());

		// the gallery: the cover, then the broadcast's images
		final int lCount = lData.getInt("images") + 1;
		final View lPage = lPanel.findViewById(R.id.broadcast_details_gallery_page);
		final TextView lPageText = ViewUtil.findViewByClass(lPage, TextView.class);
		// Waits until the page indicator is visible with its first text. Only then does the tap on
		// "weiter" have a page to move to.
		waitFor(() -> lPage.isShown() && lPageText.getText().toString().equals("1 von " + lCount));
		click(lPage, "weiter");
		waitFor(() -> lPageText.getText().toString().equals("2 von " + lCount));

		// the trailers from the feed; a tap opens the video
		click(lPanel, "Trailer");
		// A trailer row reads the broadcast's title, " – ", then the video's entry. Both rows must
		// appear before one is tapped.
		final String lTrailer = HANSE + " – " + lData.getJSONArray("videos").getString(0);
		waitForTexts(lTrailer, HANSE + " – " + lData.getJSONArray("videos").getString(1));
		click(lPanel, lTrailer);
		// peekNextStartedActivity reads the intent the tap started without removing it from the
		// shadow's queue.
		final Intent lVideo = shadowOf(lScreen.getApplication()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lVideo.getAction());
		assertTrue(lVideo.getDataString(), lVideo.getDataString().startsWith("http://localhost:18765/"));
	}

	@Test
	public void trailersOfTheNextBroadcastReplaceAllRowsOfTheLast() throws Exception {
		final String lTitle = "Geheimnisse der Tiefsee";
		// Precondition: the second title has exactly one video, so its only row is "<title> –
		// Trailer".
		assertEquals(1, title(lTitle).getJSONArray("videos").length());
		final SearchActivity lScreen = openDetails(R.id.searchTitle, "hanse", HANSE);
		click(lScreen.findViewById(R.id.broadcast_details), "Trailer");
		waitForTexts(HANSE + " – " + title(HANSE).getJSONArray("videos").getString(1));

		openDetails(R.id.searchTitle, "tiefsee", lTitle);
		click(lScreen.findViewById(R.id.broadcast_details), "Trailer");
		// If rows were appended rather than replaced, a HANSE row would still be listed and the
		// next assertion would fail.
		waitForTexts(lTitle + " – Trailer");
		assertFalse(texts(), texts().contains(HANSE));
	}

	@Test
	public void withoutVideosOrRepetitionsTheTabsSaySo() throws Exception {
		final String lTitle = "Lindenfunk Aktuell";
		// Precondition: the record has no videos key and no "s" letter in its flags.
		assertFalse(title(lTitle).has("videos") || title(lTitle).getString("flags").contains("s"));
		final SearchActivity lScreen = openDetails(R.id.searchTitle, lTitle, lTitle);
		final View lTabs = lScreen.findViewById(android.R.id.tabs);
		// Child 2 of the tab bar is expected to be disabled for this title.
		assertFalse(((ViewGroup) lTabs).getChildAt(2).isEnabled());
		click(lTabs, "Trailer");
		// The Trailer tab stays clickable and shows the empty text instead of rows.
		waitForTexts("Keine Trailer gefunden.");
	}
}
