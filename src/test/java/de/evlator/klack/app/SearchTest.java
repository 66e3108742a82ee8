/*
 * Exercises the Suche form. It rejects an empty form and fields with fewer than two counted
 * characters, finds a known title and reports when nothing matches, limits the search to the
 * channel group picked in the form, and resets. The search() helper serves all three tests: given
 * null it opens the screen first, otherwise it reuses the open one, then fills one field and
 * presses Suchen.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.ui.DropDownView;

import org.junit.Test;

import evlator.klack.tablet.R;

/** Suche: the form's checks, results, no results, channel group, reset. */
public class SearchTest extends BroadcastScreenTestBase {

	/**
	 * The en dash is part of the title, so the string must match the shown text character for
	 * character.
	 */
	private static final String HANSE = "Die Hanse – Kaufleute der Meere";

	private SearchActivity search(final SearchActivity pScreen, final int pField, final String pText) {
		// With an existing screen the other fields keep their earlier text, so a call changes only
		// the field it names.
		final SearchActivity lScreen = pScreen != null ? pScreen : open(KlackViewEnum.search, SearchActivity.class);
		((TextView) lScreen.findViewById(pField)).setText(pText);
		click(lScreen.findViewById(R.id.subframe_search), "Suchen");
		return lScreen;
	}

	@Test
	public void searchRefusesAnEmptyFormAndAShortField() {
		final SearchActivity lScreen = search(null, R.id.searchTitle, "");
		assertEquals("Mindestens ein Suchfeld muss ausgefüllt sein.", Ui.text(lScreen, R.id.shortmessage));
		// "*" and spaces do not count
		search(lScreen, R.id.searchTitle, "a * ");
		assertEquals("Titel muss mindestens zwei Zeichen beinhalten.", Ui.text(lScreen, R.id.shortmessage));
		// Empties the title again so only the actor field holds text when the actor check is made.
		search(lScreen, R.id.searchTitle, "");
		search(lScreen, R.id.searchActor, "x*");
		assertEquals("Schauspieler muss mindestens zwei Zeichen beinhalten.", Ui.text(lScreen, R.id.shortmessage));
	}

	@Test
	public void searchFindsATitleAndSaysWhenNothingIsFound() {
		final SearchActivity lScreen = search(null, R.id.searchTitle, "hanse");
		waitForTexts(HANSE);
		final String lShown = texts();
		// only that title's broadcasts of the day
		for (final String[] lSlot : slots(2, 0)) {
			assertFalse(lSlot[1], lShown.contains(lSlot[1]));
		}

		// Two words joined by "*" that match no broadcast lead to the empty-result message.
		search(lScreen, R.id.searchTitle, "Lindensee*Piraten");
		final TextView lMessage = lScreen.findViewById(R.id.subframe_search_message);
		waitFor(() -> lMessage.isShown());
		assertEquals("Es wurden keine Suchergebnisse gefunden.", lMessage.getText().toString());
		assertFalse(texts().contains(HANSE));

		// The reset clears the title and brings the form back into view.
		click(lScreen.getWindow().getDecorView(), "Suche zurücksetzen");
		assertEquals("", ((TextView) lScreen.findViewById(R.id.searchTitle)).getText().toString());
		assertEquals(View.VISIBLE, lScreen.findViewById(R.id.subframe_search).getVisibility());
	}

	@Test
	public void searchCoversOnlyTheGroupTappedInTheForm() {
		// the title airs on channel 8 only, which is a Spartensender and not a regional one
		final SearchActivity lScreen = open(KlackViewEnum.search, SearchActivity.class);
		final View lForm = lScreen.findViewById(R.id.subframe_search);
		final DropDownView<?> lGroups = lScreen.findViewById(R.id.searchChhannelGroup);
		// The title airs only outside the regional group, so this search must report no results.
		click(lForm, "Regionale/Dritte");
		assertTrue(lGroups.getSelectedView().isSelected());
		search(lScreen, R.id.searchTitle, "hanse");
		final TextView lMessage = lScreen.findViewById(R.id.subframe_search_message);
		waitFor(() -> lMessage.isShown());
		assertEquals("Es wurden keine Suchergebnisse gefunden.", lMessage.getText().toString());

		click(lForm, "Spartensender");
		search(lScreen, R.id.searchTitle, "hanse");
		waitForTexts(HANSE);

		// the own/main switch and the reset both go back to the first group
		click(lScreen.getWindow().getDecorView(), "Eigene Gruppen");
		assertEquals(0, lGroups.getSelectedItemPosition());
		click(lForm, "Hauptsender");
		click(lScreen.getWindow().getDecorView(), "Suche zurücksetzen");
		assertEquals(0, lGroups.getSelectedItemPosition());
	}
}
