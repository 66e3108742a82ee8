/*
 * Tests each kind of BroadcastDataNG request as loaded through BroadcastFactoryNG against the
 * backend: program by station, by genre and by search, now and next, highlights, details, and the
 * watch list. Before each test the session's app start runs until it succeeds, and aDay is set.
 * load() attaches the shared listener, enqueues the request and runs the device until the wanted
 * end event or a failure, after which the rows and their broadcasts are checked. Some tests then
 * clear the factory's memory or stop the backend, to show that a repeated request is answered from
 * memory or from the day file.
 */
package de.evlator.klack.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.ModificationResult;
import de.evlator.klack.model.RememberType;
import de.evlator.klack.model.session.SessionHandler;
import de.evlator.klack.model.session.WatchItemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** Each kind of broadcast request, obtained, listened to and enqueued as the app's screens do. */
public class BroadcastDataNGTest extends AppTestBase {

	/**
	 * Channel ids 1 to 8, used for the requests over all channels.
	 */
	private static final short[] ALL = { 1, 2, 3, 4, 5, 6, 7, 8 };

	/** Start of tomorrow's program day (05:30), so that every broadcast of it still lies ahead. */
	private int aDay;

	/**
	 * The listener's events in order; load() clears the list before each request.
	 */
	private final List<String> aEvents = new ArrayList<String>();

	/**
	 * Records each callback as one word, so that load() can wait for a given end event.
	 */
	private final IBroadcastDataNGListener aListener = new BroadcastDataNGAdapter() {
		@Override
		public void onBroadcastDataDone(final BroadcastDataNG pData) {
			aEvents.add("done");
		}

		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pMessage) {
			aEvents.add("failed");
		}

		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
			aEvents.add("update");
		}
	};

	/** The app syncs its data at start before any screen asks for broadcasts. */
	@Before
	public void appStart() {
		// A one-element array lets the callback set the flag from inside the anonymous class.
		final boolean[] lDone = { false };
		app().getSessionHandler().appStart(false, new SessionHandler.AppStartListener() {
			public void onAppStartUpdate(final String pProgress) {
			}

			public void onAppStartSuccess(final String pMessage) {
				lDone[0] = true;
			}

			public void onAppStartFailure(final String pMessage) {
			}
		});
		// If the app start does not succeed within 20 s, the test stops here.
		assertTrue(device.runUntil(() -> lDone[0], 20000));
		// Now plus one day, aligned by alignLocalDay to the start of that program day.
		aDay = BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000) + 86400);
	}

	/** Listens, enqueues and runs until the request reports its end; the last event. */
	private String load(final BroadcastDataNG pData, final String pEnd) {
		aEvents.clear();
		pData.addListener(aListener);
		BroadcastFactoryNG.getInstance(app()).enqueue(pData);
		// Stops at pEnd or at "failed", whichever comes first; on a timeout the message lists the
		// events seen. The last event is returned, so a details request ending in an update
		// returns "update".
		assertTrue(aEvents.toString(), device.runUntil(() -> aEvents.contains(pEnd) || aEvents.contains("failed"), 20000));
		return aEvents.get(aEvents.size() - 1);
	}

	/** Each broadcast of each row's channel, with what the day file has to keep of it. */
	private static List<String> describe(final BroadcastDataNG pData) {
		final List<String> lResult = new ArrayList<String>();
		for (int i = 0; i < pData.rows.length; i++) {
			for (final BroadcastNG b : pData.rows[i].broadcasts) {
				// Each broadcast becomes one string of its fields, so two loads can be compared as
				// plain lists.
				lResult.add(b.id + " " + b.time + "-" + b.timeEnd + " " + b.channelId + " " + b.title + " " + b.genre + " " + b.genres + " "
						+ b.flags + " " + b.countryYear + " " + b.image);
			}
		}
		return lResult;
	}

	/** The broadcast that each row points at. */
	private static List<BroadcastNG> picked(final BroadcastDataNG pData) {
		final List<BroadcastNG> lResult = new ArrayList<BroadcastNG>();
		for (int i = 0; i < pData.rows.length; i++) {
			// rowPositions[i] is the index of the broadcast row i points at.
			lResult.add(pData.rows[i].broadcasts[pData.rowPositions[i]]);
		}
		return lResult;
	}

	private static List<Long> ids(final List<BroadcastNG> pBroadcasts) {
		return pBroadcasts.stream().map(b -> b.id).collect(Collectors.toList());
	}

	@Test
	public void programOfADayForTwoChannels() {
		// Asked for two hours into the day, yet each row is expected to start at aDay and end at
		// the next program day's start.
		final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByStation(aDay + 7200, (short) 1, (short) 2);
		assertEquals("done", load(lData, "done"));

		for (int i = 0; i < 2; i++) {
			final BroadcastNG[] lBroadcasts = lData.rows[i].broadcasts;
			assertEquals(i + 1, lData.rows[i].channelId);
			assertEquals(aDay, lBroadcasts[0].time);
			for (int j = 1; j < lBroadcasts.length; j++) {
				// The broadcasts are contiguous: each one starts where the one before it ends.
				assertEquals(lBroadcasts[j - 1].timeEnd, lBroadcasts[j].time);
				assertEquals(i + 1, lBroadcasts[j].channelId);
			}
			assertEquals(BroadcastFactoryNG.alignLocalDay(aDay + 86400 + 7200), lBroadcasts[lBroadcasts.length - 1].timeEnd);
		}
		assertEquals("Frühstart", lData.rows[0].broadcasts[0].title);

		// a second screen on the same day is served from memory at once
		final BroadcastDataNG lAgain = BroadcastDataNG.obtainProgramByStation(aDay, (short) 2);
		// Served from memory: the new request is not loading right after obtain and shares the row
		// object.
		assertFalse(lAgain.isLoading());
		assertEquals(lData.rows[1], lAgain.rows[0]);
	}

	@Test
	public void dayFileServesTheProgramWhenMemoryAndServerAreGone() {
		final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByStation(aDay, ALL);
		assertEquals("done", load(lData, "done"));
		final List<String> lBroadcasts = describe(lData);
		// With the day map cleared and the backend stopped, only the day file can answer the
		// repeated request.
		BroadcastFactoryNG.getInstance(app()).aDataByDay.clear();
		backend.stop();

		final BroadcastDataNG lAgain = BroadcastDataNG.obtainProgramByStation(aDay, ALL);
		assertEquals("done", load(lAgain, "done"));
		assertEquals(lBroadcasts, describe(lAgain));
	}

	@Test
	public void currentAtEightThirtyPm() {
		// 15 h after the day's start, that is, aDay + 54000 s.
		final int lTime = aDay + 15 * 3600;
		final BroadcastDataNG lData = BroadcastDataNG.obtainCurrentNext(lTime, ALL);
		assertEquals("done", load(lData, "done"));

		for (int i = 0; i < ALL.length; i++) {
			assertEquals(ALL[i], lData.rows[i].channelId);
			final BroadcastNG lNow = lData.rows[i].broadcasts[lData.rowPositions[i]];
			assertTrue(lNow.title, lNow.time <= lTime && lTime < lNow.timeEnd);
		}
	}

	@Test
	public void programByGenreFromTheServerAndFromMemory() {
		final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByGenre(aDay, (short) 3, ALL);
		assertEquals("done", load(lData, "done"));
		final List<BroadcastNG> lPicked = picked(lData);
		assertFalse(lPicked.isEmpty());
		for (final BroadcastNG lBroadcast : lPicked) {
			// For genre 3, bit 2 of genres (value 4) must be set in every picked broadcast.
			assertTrue(lBroadcast.title, (lBroadcast.genres & 1 << 2) != 0);
		}

		// with the day's program in memory, the same request is answered from it at once
		load(BroadcastDataNG.obtainProgramByStation(aDay, ALL), "done");
		final BroadcastDataNG lAgain = BroadcastDataNG.obtainProgramByGenre(aDay, (short) 3, ALL);
		// done equals rowCount right after obtain, with no enqueue, so memory answered the
		// request.
		assertEquals(lAgain.rowCount, lAgain.done);
		assertEquals(ids(lPicked), ids(picked(lAgain)));
	}

	@Test
	public void searchByTitleWithWildcard() {
		// The trailing * matches any title starting with "akte", ignoring case; the null arguments
		// leave the other criteria unset.
		final BroadcastDataNG lData = BroadcastDataNG.obtainProgramBySearch(aDay, "akte*", null, null, ALL);
		assertEquals("done", load(lData, "done"));

		final List<BroadcastNG> lFound = picked(lData);
		assertFalse(lFound.isEmpty());
		for (final BroadcastNG lBroadcast : lFound) {
			assertTrue(lBroadcast.title, lBroadcast.title.toLowerCase().startsWith("akte"));
		}
	}

	@Test
	public void highlightsOfTheDay() {
		// Asked one hour into the day; every highlight must start within [aDay, aDay + 86400).
		final BroadcastDataNG lData = BroadcastDataNG.obtainHighlights(aDay + 3600);
		assertEquals("done", load(lData, "done"));

		final BroadcastNG[] lBroadcasts = lData.rows[0].broadcasts;
		assertTrue(lBroadcasts.length > 0);
		for (final BroadcastNG lBroadcast : lBroadcasts) {
			assertTrue(lBroadcast.title, lBroadcast.time >= aDay && lBroadcast.time < aDay + 86400);
		}
	}

	@Test
	public void detailsOfOneBroadcast() {
		final BroadcastDataNG lDay = BroadcastDataNG.obtainProgramByStation(aDay, (short) 1);
		load(lDay, "done");
		final BroadcastNG lBroadcast = lDay.rows[0].broadcasts[0];
		// A program load leaves the description empty; only a details request fills it in.
		assertEquals(null, lBroadcast.description);

		final BroadcastDataNG lData = BroadcastDataNG.obtainDetails(lBroadcast);
		// A details request ends with an update rather than with done.
		assertEquals("update", load(lData, "update"));
		// the program's own object is completed
		assertNotNull(lBroadcast.description);
		// The details complete the broadcast, so its partial flag is cleared.
		assertEquals(0, lBroadcast.flags & BroadcastNG.FLAG_IS_PARTIAL);
	}

	@Test
	public void broadcastsOfTheWatchList() {
		final BroadcastDataNG lDay = BroadcastDataNG.obtainProgramByStation(aDay, (short) 1, (short) 5);
		load(lDay, "done");
		final BroadcastNG lFirst = lDay.rows[0].broadcasts[0];
		// The third broadcast of channel 5's row.
		final BroadcastNG lSecond = lDay.rows[1].broadcasts[2];
		// logged out, the details panel remembers on the device only
		for (final BroadcastNG lBroadcast : new BroadcastNG[] { lFirst, lSecond }) {
			// Each call must report Added, since neither broadcast is on the list yet.
			assertEquals(ModificationResult.Added, WatchItemManager.setWatchItem(app().getSession(), lBroadcast.id, lBroadcast.channelId,
					lBroadcast.time, lBroadcast.getDuration(), lBroadcast.title, RememberType.RememberWithoutNotificaton));
		}
		// as at the next app start: neither memory nor day files, so the details request serves the list
		BroadcastFactoryNG.getInstance(app()).clearCache();

		final BroadcastDataNG lData = BroadcastDataNG.obtainRememberBroadcasts();
		assertEquals("done", load(lData, "done"));
		// The list returns both broadcasts in the order they were added.
		assertEquals(List.of(lFirst.id, lSecond.id), ids(picked(lData)));
	}
}
