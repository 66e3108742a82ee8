package de.evlator.klack.app;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.ui.NavigationBar;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import evlator.klack.tablet.R;
import stubs.host.Device;

/**
 * The broadcast screens driven as a user does (nav items, clicks, taps on the rasters), and what
 * they should show, read from the backend stand-in's data file.
 */
public abstract class BroadcastScreenTestBase extends AppTestBase {

	private static final String[] WEEKDAYS = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };

	/** Starts the app if needed and opens a screen through its nav item. */
	protected <T extends Activity> T open(final KlackViewEnum pItem, final Class<T> pScreen) {
		final Activity lTop = device.top() == null ? startApp(ProgramActivity.class) : device.top();
		((NavigationBar) lTop.findViewById(R.id.navigation)).getItem(pItem).performClick();
		return device.runUntilTop(pScreen, 10000);
	}

	protected String texts() {
		return Device.texts(device.top());
	}

	protected void waitFor(final BooleanSupplier pCondition) {
		if (!device.runUntil(pCondition, 20000)) {
			fail("not shown, the screen shows:\n" + texts());
		}
	}

	/** Waits until the screen shows every text. */
	protected void waitForTexts(final String... pTexts) {
		waitFor(() -> {
			final String lTexts = texts();
			for (final String lText : pTexts) {
				if (!lTexts.contains(lText)) {
					return false;
				}
			}
			return true;
		});
	}

	/** Searches in one field of Suche and taps the first result until its details show the title. */
	protected SearchActivity openDetails(final int pField, final String pText, final String pTitle) {
		final SearchActivity lScreen = open(KlackViewEnum.search, SearchActivity.class);
		((TextView) lScreen.findViewById(pField)).setText(pText);
		click(lScreen.findViewById(R.id.subframe_search), "Suchen");
		waitFor(() -> {
			tap(lScreen.findViewById(R.id.rasterBroadcastView), 30, 30);
			final TextView lTitle = lScreen.findViewById(R.id.broadcast_details_title);
			return lTitle != null && lTitle.isShown() && lTitle.getText().toString().equals(pTitle)
					&& !lScreen.findViewById(R.id.broadcast_details_description_progress).isShown();
		});
		return lScreen;
	}

	/** A tap of the finger at a point of the view. */
	protected static void tap(final View pView, final float pX, final float pY) {
		Steps.tap(pView, pX, pY);
	}

	/** Clicks the shown view that has the text or description, else the clickable view around it. */
	protected static void click(final View pRoot, final String pText) {
		final ArrayList<View> lFound = new ArrayList<View>();
		pRoot.findViewsWithText(lFound, pText, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (final View lView : lFound) {
			if (lView.isShown() && lView.hasOnClickListeners()) {
				lView.performClick();
				return;
			}
		}
		for (View lView : lFound) {
			for (; lView != null; lView = lView.getParent() instanceof View ? (View) lView.getParent() : null) {
				if (lView.hasOnClickListeners()) {
					lView.performClick();
					return;
				}
			}
		}
		fail("nothing to click: " + pText);
	}

	/** The texts one view draws, in order. */
	protected static List<String> drawn(final View pView) {
		return new ArrayList<String>(Arrays.asList(Device.texts(pView).split("\n")));
	}

	// ---- the data file

	/** Channel to weekday to slots [start "HH:mm", title], in the file's order. */
	private static Map<Integer, Map<String, List<String[]>>> sSchedule;
	private static Set<String> sHighlightTitles;
	private static Map<String, JSONObject> sTitles;

	private static synchronized void load() {
		if (sSchedule != null) {
			return;
		}
		try (InputStream lIn = BroadcastScreenTestBase.class.getResourceAsStream("/backend.json")) {
			final JSONObject lData = new JSONObject(new String(lIn.readAllBytes(), StandardCharsets.UTF_8));
			sHighlightTitles = new HashSet<String>();
			sTitles = new HashMap<String, JSONObject>();
			for (int i = 0; i < lData.getJSONArray("titles").length(); i++) {
				final JSONObject lTitle = lData.getJSONArray("titles").getJSONObject(i);
				sTitles.put(lTitle.getString("title"), lTitle);
				if (lTitle.optBoolean("highlight")) {
					sHighlightTitles.add(lTitle.getString("title"));
				}
			}
			sSchedule = new LinkedHashMap<Integer, Map<String, List<String[]>>>();
			final JSONObject lSchedule = lData.getJSONObject("schedule");
			for (int c = 0; c < lData.getJSONArray("channels").length(); c++) {
				final int lChannel = lData.getJSONArray("channels").getJSONObject(c).getInt("id");
				final Map<String, List<String[]>> lWeek = new HashMap<String, List<String[]>>();
				for (final String lWeekday : WEEKDAYS) {
					final JSONArray lDay = lSchedule.getJSONObject(Integer.toString(lChannel)).getJSONArray(lWeekday);
					final List<String[]> lSlots = new ArrayList<String[]>();
					for (int i = 0; i < lDay.length(); i++) {
						lSlots.add(new String[] { lDay.getJSONArray(i).getString(0), lDay.getJSONArray(i).getString(1) });
					}
					lWeek.put(lWeekday, lSlots);
				}
				sSchedule.put(lChannel, lWeek);
			}
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A title's entry in the data file (texts, flags, images, videos). */
	protected static JSONObject title(final String pTitle) {
		load();
		return sTitles.get(pTitle);
	}

	/** The program day (05:30 to 05:30 in Berlin) the given number of days after today's. */
	protected static LocalDate day(final int pDays) {
		return ZonedDateTime.now(ZoneId.of("Europe/Berlin")).toLocalDateTime().minusMinutes(330).toLocalDate().plusDays(pDays);
	}

	/** A channel's slots of that program day, each [start "HH:mm", title]. */
	protected static List<String[]> slots(final int pChannel, final int pDays) {
		load();
		return sSchedule.get(pChannel).get(WEEKDAYS[day(pDays).getDayOfWeek().ordinal()]);
	}

	/** The title a channel's program day begins with. */
	protected static String first(final int pChannel, final int pDays) {
		return slots(pChannel, pDays).get(0)[1];
	}

	/** The titles of that program day's highlights, by start, then by channel. */
	protected static List<String> highlights(final int pDays) {
		load();
		final List<String> lStarts = new ArrayList<String>();
		final List<String> lHighlights = new ArrayList<String>();
		for (final int lChannel : sSchedule.keySet()) {
			for (final String[] lSlot : slots(lChannel, pDays)) {
				if (sHighlightTitles.contains(lSlot[1])) {
					// after midnight still belongs to the day
					final String lStart = (lSlot[0].compareTo("05:30") < 0 ? "3" : "2") + lSlot[0];
					int lAt = lStarts.size();
					while (lAt > 0 && lStarts.get(lAt - 1).compareTo(lStart) > 0) {
						lAt--;
					}
					lStarts.add(lAt, lStart);
					lHighlights.add(lAt, lSlot[1]);
				}
			}
		}
		return lHighlights;
	}
}
