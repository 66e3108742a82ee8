package de.evlator.klack.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.ui.AbstractHighlightBroadcastView;

import java.lang.reflect.Field;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;

import evlator.klack.tablet.R;

/** Übersicht, Magazin, Highlights and TV-Planer show the data file's broadcasts for their day and group. */
public class ScreensTest extends BroadcastScreenTestBase {

	private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("d.M.");

	@Test
	public void overviewShowsTheDayOfTheGroupAndDimsOtherChannelsHighlights() throws Exception {
		final OverviewActivity lScreen = open(KlackViewEnum.overview, OverviewActivity.class);
		// "Alle Sender": every channel's day from 05:30
		waitForTexts(first(1, 0), first(2, 0), first(5, 0), first(6, 0), first(3, 0), first(7, 0));

		lScreen.findViewById(R.id.textChannelGroupSelected).performClick();
		click(lScreen.findViewById(R.id.klack_channelgroups), "Spartensender");
		waitFor(() -> !texts().contains(first(3, 0)));
		waitForTexts(first(5, 0), first(6, 0), first(7, 0), first(8, 0));
		assertFalse(texts().contains(first(1, 0)));

		// the strip keeps the day's highlights and dims those of other channels: it draws by
		// the filter it was given (its paint is not seen under Robolectric's legacy graphics)
		final Field lFilter = AbstractHighlightBroadcastView.class.getDeclaredField("aFilterChannels");
		lFilter.setAccessible(true);
		assertArrayEquals(new short[] { 5, 6, 7, 8 }, (short[]) lFilter.get(lScreen.findViewById(R.id.rasterHighlightView)));
		assertTrue(drawn(lScreen.findViewById(R.id.rasterHighlightView)).contains(highlights(0).get(0)));
	}

	@Test
	public void magazineLoadsTheDayPickedInTheTimeList() {
		final MagazineActivity lScreen = open(KlackViewEnum.magazine, MagazineActivity.class);
		// short broadcasts show no title here: channels 1 and 3 start with long ones
		waitForTexts(first(1, 0), first(3, 0));

		Steps.pickTime(device, lScreen, "Morgen");
		// the strip's first highlights differ from one day to the next
		waitFor(() -> {
			final List<String> lShown = drawn(lScreen.findViewById(R.id.rasterHighlightView));
			lShown.retainAll(highlights(1));
			return lShown.size() >= 3 && lShown.subList(0, 3).equals(highlights(1).subList(0, 3));
		});
		// and the grid holds tomorrow's program day; the screen is drawn before the tap, as on a
		// device, which keeps the grid's scroll within the day when the time lies near its end
		waitFor(() -> {
			texts();
			tap(lScreen.findViewById(R.id.rasterBroadcastView), 30, 30);
			return lScreen.findViewById(R.id.broadcast_details_time_date) != null
					&& ((TextView) lScreen.findViewById(R.id.broadcast_details_time_date)).getText().length() > 0;
		});
		final String lDate = ((TextView) lScreen.findViewById(R.id.broadcast_details_time_date)).getText().toString();
		assertTrue(lDate, lDate.equals(day(1).format(DAY_MONTH)) || lDate.equals(day(2).format(DAY_MONTH)));
	}

	@Test
	public void highlightsShowTheDayPickedInTheDayList() {
		final HighlightsActivity lScreen = open(KlackViewEnum.highlights, HighlightsActivity.class);
		final View lRaster = lScreen.findViewById(R.id.rasterBroadcastView);
		waitFor(() -> shownHighlights(lRaster, 0).equals(highlights(0)));

		Steps.pickTime(device, lScreen, "Morgen");
		waitFor(() -> shownHighlights(lRaster, 1).equals(highlights(1)));
	}

	private static List<String> shownHighlights(final View pRaster, final int pDays) {
		final List<String> lShown = drawn(pRaster);
		lShown.retainAll(highlights(pDays));
		return lShown;
	}

	@Test
	public void tvPlanerListsTheRememberedBroadcastsAndReloadsAfterAChange() {
		TVPlanerActivity lPlaner = open(KlackViewEnum.tvplaner, TVPlanerActivity.class);
		device.run(1000);
		assertEquals(View.VISIBLE, lPlaner.findViewById(R.id.subframe_remember_empty).getVisibility());

		// remember tomorrow's first highlight
		final HighlightsActivity lHighlights = open(KlackViewEnum.highlights, HighlightsActivity.class);
		Steps.pickTime(device, lHighlights, "Morgen");
		final String lTitle = highlights(1).get(0);
		waitFor(() -> shownHighlights(lHighlights.findViewById(R.id.rasterBroadcastView), 1).equals(highlights(1)));
		tap(lHighlights.findViewById(R.id.rasterBroadcastView), 50, 50);
		waitFor(() -> lHighlights.findViewById(R.id.broadcast_details_toggle_remember) != null
				&& lHighlights.findViewById(R.id.broadcast_details_toggle_remember).isShown());
		click(lHighlights.findViewById(R.id.frame_more_content), "Merken");
		click(lHighlights.findViewById(R.id.frame_more_content), "Ohne Erinnerung");

		lPlaner = open(KlackViewEnum.tvplaner, TVPlanerActivity.class);
		waitForTexts(lTitle);
		assertEquals(View.GONE, lPlaner.findViewById(R.id.subframe_remember_empty).getVisibility());

		// forgetting it there empties the list at once
		tap(lPlaner.findViewById(R.id.rasterBroadcastView), 50, 50);
		final TVPlanerActivity lScreen = lPlaner;
		waitFor(() -> lScreen.findViewById(R.id.broadcast_details_toggle_remember) != null
				&& lScreen.findViewById(R.id.broadcast_details_toggle_remember).isShown());
		click(lScreen.findViewById(R.id.frame_more_content), "Gemerkt");
		click(lScreen.findViewById(R.id.frame_more_content), "Nicht merken");
		waitFor(() -> lScreen.findViewById(R.id.subframe_remember_empty).getVisibility() == View.VISIBLE);
	}
}
