/*
 * Drives the details panel's remember menu and checks three cases. Logged out, each choice changes
 * a watch item kept on the device and the banner text, and no POST /remember reaches the stub
 * backend. Logged in, the backend's watch list and the session's items change together. A stored
 * list with an added bad entry still yields the earlier broadcast after a new process. Each test
 * opens tomorrow's details through Steps, and the broadcast id returned there is the key for every
 * later lookup.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.RememberType;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.session.WatchItemManager;

import evlator.klack.tablet.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Remember and forget a broadcast from the details panel, logged out and logged in. */
public class RememberTest extends AppTestBase {

	@Test
	public void loggedOutTheChoiceIsKeptLocally() {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		final BroadcastNG lBroadcast = Steps.openTomorrowDetails(device, lScreen);
		final TextView lToggle = (TextView) lScreen.findViewById(R.id.broadcast_details_toggle_remember);
		// The same TextView is read before and after, so the label must change in place from
		// "Merken" to "Gemerkt".
		assertEquals("Merken", lToggle.getText().toString());

		Steps.remember(device, lScreen, "15 min vorher");
		assertEquals("Sendung wurde zum TV-Planer hinzugefügt und Alarm aktiviert.", Steps.banner(device, lScreen));
		assertEquals("Gemerkt", lToggle.getText().toString());
		// Remembering with a lead time also switches the global alarm setting on, which the
		// banner's wording reports.
		assertTrue(WatchItemManager.isAlarmEnabled(lScreen));
		// A second pick on a remembered broadcast changes its reminder type instead of adding an
		// item, so the banner switches to the "verändert" message.
		Steps.remember(device, lScreen, "30 min vorher");
		assertEquals("Sendung wurde im TV-Planer verändert.", Steps.banner(device, lScreen));
		assertEquals(RememberType.RememberWithNotification30MinutesBeforeBegin,
				lScreen.getSession().getUserWatchItemById(lBroadcast.id).getRememberType(lScreen));

		Steps.remember(device, lScreen, "Nicht merken");
		assertEquals("Sendung wurde vom TV-Planer entfernt.", Steps.banner(device, lScreen));
		assertNull(lScreen.getSession().getUserWatchItemById(lBroadcast.id));
		// No POST /remember at all shows the whole logged-out round trip stayed on the device.
		assertEquals(0, backend.requests("POST /remember"));
	}

	@Test
	public void loggedInTheBackendKeepsTheWatchList() {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		Steps.login(device, lScreen, "anna", "geheim123");
		final BroadcastNG lBroadcast = Steps.openTomorrowDetails(device, lScreen);

		Steps.remember(device, lScreen, "30 min vorher");
		assertEquals("Sendung wurde zum TV-Planer hinzugefügt und Alarm aktiviert.", Steps.banner(device, lScreen));
		// Both sides must hold exactly this one id: the user's backend list and the session's item
		// array, compared through ids().
		assertEquals(List.of(lBroadcast.id), backend.watchList("anna"));
		assertArrayEquals(new long[] { lBroadcast.id }, ids(lScreen.getSession().getUserWatchItems()));
		assertEquals(RememberType.RememberWithNotification30MinutesBeforeBegin,
				lScreen.getSession().getUserWatchItemById(lBroadcast.id).getRememberType(lScreen));

		Steps.remember(device, lScreen, "Nicht merken");
		assertEquals("Sendung wurde vom TV-Planer entfernt.", Steps.banner(device, lScreen));
		assertEquals(List.of(), backend.watchList("anna"));
		assertEquals(0, lScreen.getSession().getUserWatchItems().length);
	}

	@Test
	public void aBadStoredEntryKeepsTheOtherRememberedBroadcastsOnTheNextStart() throws Exception {
		ProgramActivity lScreen = startApp(ProgramActivity.class);
		final BroadcastNG lBroadcast = Steps.openTomorrowDetails(device, lScreen);
		Steps.remember(device, lScreen, "15 min vorher");
		final SharedPreferences lStored = WatchItemManager.getWatchListPreferences(app());
		// Appends an entry holding nothing but the id 7 to the stored items array; this is the bad
		// entry the next start has to cope with.
		final JSONArray lItems = new JSONArray(lStored.getString("items", "[]")).put(new JSONObject().put("id", 7));
		// commit() writes synchronously, so the changed list is stored before the next start reads
		// it.
		lStored.edit().putString("items", lItems.toString()).commit();

		AccountTest.newProcess(device);
		lScreen = startApp(ProgramActivity.class);
		assertArrayEquals(new long[] { lBroadcast.id }, ids(lScreen.getSession().getUserWatchItems()));
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin,
				lScreen.getSession().getUserWatchItemById(lBroadcast.id).getRememberType(lScreen));
		// Storage keeps a single entry afterwards, so the bad one is dropped from the stored
		// array, not only skipped in memory.
		assertEquals(1, new JSONArray(lStored.getString("items", "[]")).length());
	}

	/**
	 * Keeps array order, so assertArrayEquals checks order as well; an empty array gives an empty
	 * result.
	 */
	private static long[] ids(final WatchItemNG[] pItems) {
		final long[] lIds = new long[pItems.length];
		for (int i = 0; i < pItems.length; i++) {
			lIds[i] = pItems[i].getId();
		}
		return lIds;
	}
}
