/*
 * Drives the Programm screen's filters: genre, channel list, channel groups, time list, date/time
 * wheels, the mode button, the corner and a horizontal swipe on the raster. After each change a
 * test waits for the reloaded BroadcastDataNG and checks its type, the channels of its rows and
 * the broadcast each row points at. loaded is the sync point between a user action and those
 * checks. aProgramm must be set before loaded or turnWheelsAndApply is called. time builds
 * expected values as epoch seconds in the default zone, which one test moves so that it is
 * afternoon.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import com.androidqa.WheelView;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.ui.AbstractBroadcastView;
import de.evlator.ui.util.ViewUtil;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import evlator.klack.base.R;
import stubs.host.Device;

/** The Programm screen and its filters: genre, channel, channel group, time, corner and row swipe. */
public class ProgramTest extends AppTestBase {

	/**
	 * Set by each test, from startApp or, after a switch from another screen, from the device's
	 * top activity.
	 */
	private ProgramActivity aProgramm;

	/** The broadcasts on screen, once the reload after a user's change has come in. */
	private BroadcastDataNG loaded() {
		// The reload is complete when at least one row exists and every row is done. The wait runs
		// up to ten seconds of device time and ends with a further 500 ms so the screen catches
		// up.
		device.runUntil(() -> aProgramm.aDataCurrentBroadcasts.rowCount > 0
				&& aProgramm.aDataCurrentBroadcasts.done == aProgramm.aDataCurrentBroadcasts.rowCount, 10000);
		device.run(500);
		// Returns the activity's current data object, and a later reload may replace it, so call
		// loaded again after each change.
		return aProgramm.aDataCurrentBroadcasts;
	}

	/** Turns the open date/time picker's wheels to the given positions and applies them. */
	private void turnWheelsAndApply(final int pDate, final int pHour, final int pMinute) {
		// The wheels are set by item index, not by value. In these tests date index 4 yields
		// "Morgen", and hour and minute indexes match the hour and minute shown.
		final View lPicker = aProgramm.findViewById(R.id.subframe_datetime_picker);
		((WheelView) lPicker.findViewById(R.id.date)).setCurrentItem(pDate);
		((WheelView) lPicker.findViewById(R.id.hour)).setCurrentItem(pHour);
		((WheelView) lPicker.findViewById(R.id.minute)).setCurrentItem(pMinute);
		Ui.tap(aProgramm, "Übernehmen");
	}

	private static int time(final int pDays, final int pHour, final int pMinute) {
		// Calendar.getInstance uses the default zone, so moving that zone moves the expected times
		// too.
		final Calendar lTime = Calendar.getInstance();
		lTime.add(Calendar.DAY_OF_YEAR, pDays);
		lTime.set(Calendar.HOUR_OF_DAY, pHour);
		lTime.set(Calendar.MINUTE, pMinute);
		lTime.set(Calendar.SECOND, 0);
		// MILLISECOND is left as it was, but integer division by 1000 drops it. time(1, 19, 50) is
		// therefore tomorrow at 19:50:00 in seconds.
		return (int) (lTime.getTimeInMillis() / 1000);
	}

	/** Each row shows the broadcast running at the given time. */
	private static void assertRowsAt(final BroadcastDataNG pData, final int pTime) {
		for (int i = 0; i < pData.rowCount; i++) {
			// Each row's current broadcast, broadcasts[rowPositions[i]], must be the expected one
			// for pTime. Rows past rowCount are not checked.
			assertEquals(Ui.at(pData, i, pTime), pData.rows[i].broadcasts[pData.rowPositions[i]]);
		}
	}

	@Test
	public void genrePickedOnAnotherScreenFiltersProgrammAndPickingItAgainClearsIt() {
		startApp(ProgramActivity.class);
		Ui.tapNavigation(device.top(), KlackViewEnum.overview);
		device.run(500);
		final OverviewActivity lOverview = (OverviewActivity) device.top();
		Ui.tapNavigation(lOverview, KlackViewEnum.genres);
		device.run(500);
		assertTrue(Ui.shown(lOverview, R.id.container_genres));
		Ui.tapItem(lOverview, R.id.container_genres, "Spielfilm");
		device.run(100);
		// Picking the genre on the overview brings the Programm screen to the top, so it is read
		// from the device, not from startApp.
		aProgramm = (ProgramActivity) device.top();
		assertEquals("Genre Spielfilm gewählt", Ui.text(aProgramm, R.id.shortmessage));
		final BroadcastDataNG lData = loaded();
		assertEquals(BroadcastDataNG.TYPE_BROADCAST_GENRE, lData.type);
		for (int i = 0; i < lData.rows.length; i++) {
			// Spielfilm is genre bit 1: genres 5 (binary 101) passes and 4 (binary 100) fails.
			assertTrue((lData.rows[i].broadcasts[lData.rowPositions[i]].genres & 1) != 0);
		}
		assertEquals(1, aProgramm.aRasterHighlightView.getGenreMask());
		assertTrue(Ui.shown(aProgramm, R.id.klack_corner));
		assertFalse(Ui.shown(aProgramm, R.id.container_genres));

		Ui.tapNavigation(aProgramm, KlackViewEnum.genres);
		device.run(500);
		Ui.tapItem(aProgramm, R.id.container_genres, "Spielfilm");
		// Picking the same genre again clears the filter and goes back to the now-and-next view.
		assertEquals(BroadcastDataNG.TYPE_CURRENT_NEXT, loaded().type);
		assertFalse(Ui.shown(aProgramm, R.id.klack_corner));
		assertEquals(0, aProgramm.aRasterHighlightView.getGenreMask());
	}

	@Test
	public void channelListFiltersByItsTextOpensTheChannelsDayAndTheCornerClearsIt() {
		aProgramm = startApp(ProgramActivity.class);
		Ui.tapNavigation(aProgramm, KlackViewEnum.sender);
		device.run(500);
		final View lPanel = aProgramm.findViewById(R.id.listing_channels);
		ViewUtil.findViewByClass(lPanel, EditText.class).setText("linden");
		// The text filter matches case-insensitively here: "linden" lists both Lindenfunk channels
		// and nothing else.
		assertEquals(Arrays.asList("Lindenfunk 1", "Lindenfunk 2"), Ui.labels(Ui.list(aProgramm, R.id.listing_channels)));
		Ui.tapItem(aProgramm, R.id.listing_channels, "Lindenfunk 2");
		BroadcastDataNG lData = loaded();
		assertEquals(BroadcastDataNG.TYPE_PROGRAM_BY_STATION, lData.type);
		// The station view has a single row, for channel 2.
		assertArrayEquals(new short[] { 2 }, Ui.rowChannels(lData));
		assertFalse(Ui.shown(aProgramm, R.id.frame_more));
		assertTrue(Ui.shown(aProgramm, R.id.klack_corner));

		aProgramm.findViewById(R.id.klack_corner).performClick();
		device.run(100);
		assertEquals("Senderfilter aufgehoben", Ui.text(aProgramm, R.id.shortmessage));
		lData = loaded();
		assertEquals(BroadcastDataNG.TYPE_CURRENT_NEXT, lData.type);
		// The corner clears the channel filter, and the rows return to the channels of
		// ChannelGroup.ALL_MAIN.
		assertArrayEquals(ChannelGroup.ALL_MAIN.getChannels(), Ui.rowChannels(lData));
		assertFalse(Ui.shown(aProgramm, R.id.klack_corner));
	}

	@Test
	public void channelListLaysOutTheRowsThatComeBackWhenItsFilterIsCleared() {
		aProgramm = startApp(ProgramActivity.class);
		Ui.tapNavigation(aProgramm, KlackViewEnum.sender);
		device.run(500);
		final EditText lFilter = ViewUtil.findViewByClass(aProgramm.findViewById(R.id.listing_channels), EditText.class);
		lFilter.setText("linden");
		device.run(300);
		lFilter.setText("");
		device.run(300);
		final AdapterView<Adapter> lList = Ui.list(aProgramm, R.id.listing_channels);
		assertTrue(lList.getCount() > 2);
		// Every item must be a laid-out child and have a height, so rows that come back after the
		// filter is cleared must not be left at zero size. The label is the message on failure.
		assertEquals(lList.getCount(), lList.getChildCount());
		for (int i = 0; i < lList.getChildCount(); i++) {
			assertTrue(Ui.labels(lList).get(i), lList.getChildAt(i).getHeight() > 0);
		}
	}

	@Test
	public void groupListShowsThePickedGroupsNowAndNext() {
		aProgramm = startApp(ProgramActivity.class);
		Ui.tap(aProgramm, "Alle Sender");
		device.run(500);
		assertEquals(Arrays.asList("Alle Sender", "Hauptsender", "Regionale/Dritte", "Spartensender"),
				Ui.labels(Ui.list(aProgramm, R.id.klack_channelgroups)));
		Ui.tapItem(aProgramm, R.id.klack_channelgroups, "Regionale/Dritte");
		device.run(100);
		assertEquals("Sendergruppe Regionale/Dritte gewählt", Ui.text(aProgramm, R.id.shortmessage));
		final BroadcastDataNG lData = loaded();
		assertEquals("Regionale/Dritte", Ui.text(aProgramm, R.id.textChannelGroupSelected));
		// The regional group holds channels 3 and 4.
		assertArrayEquals(new short[] { 3, 4 }, Ui.rowChannels(lData));
		// getIntExtra gives -1 when the screen's intent has no timeUsed extra.
		assertRowsAt(lData, aProgramm.getIntent().getIntExtra("timeUsed", -1));
		assertFalse(Ui.shown(aProgramm, R.id.klack_channelgroups));
	}

	@Test
	public void modeButtonRefusesTheOwnGroupsWhileTheyAreEmpty() {
		aProgramm = startApp(ProgramActivity.class);
		Ui.tap(aProgramm, "Eigene Gruppen");
		device.run(100);
		assertEquals("Es sind noch keine Sender ausgewählt.\nSehen Sie dafür unter Einstellungen nach.", Ui.text(aProgramm, R.id.shortmessage));
		// The session stays on the standard groups after the refusal.
		assertFalse(aProgramm.getSession().isCurrentUserChannelGroups());
		assertEquals("Alle Sender", Ui.text(aProgramm, R.id.textChannelGroupSelected));
	}

	@Test
	public void modeButtonSwitchesBetweenTheOwnGroupsOfAStoredLoginAndTheMainGroups() {
		// commit writes synchronously, so the stored login is in place before startApp reads it.
		app().getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("username", "anna").putString("password", "geheim123")
				.putBoolean("autologin", true).commit();
		aProgramm = startApp(ProgramActivity.class);
		final View lMode = aProgramm.findViewById(R.id.navigation_button_channelgroup_mode);
		assertTrue(lMode.isSelected());
		assertEquals("Alle meine Sender", Ui.text(aProgramm, R.id.textChannelGroupSelected));
		// Own-group mode shows anna's two groups in order, [1, 2, 5] and then [3, 8], as one list
		// of rows.
		assertArrayEquals(new short[] { 1, 2, 5, 3, 8 }, Ui.rowChannels(loaded()));

		// Each click on the mode button toggles between the own groups and the standard groups,
		// and its selected state follows.
		lMode.performClick();
		device.run(100);
		assertEquals("Standard-Sendergruppen aktiv", Ui.text(aProgramm, R.id.shortmessage));
		assertFalse(lMode.isSelected());
		assertEquals("Alle Sender", Ui.text(aProgramm, R.id.textChannelGroupSelected));
		assertArrayEquals(ChannelGroup.ALL_MAIN.getChannels(), Ui.rowChannels(loaded()));

		lMode.performClick();
		device.run(100);
		assertEquals("Eigene Sendergruppen aktiv", Ui.text(aProgramm, R.id.shortmessage));
		assertTrue(lMode.isSelected());
	}

	@Test
	public void timeListAndDateTimeWheelSetTheTimeAndReload() {
		aProgramm = startApp(ProgramActivity.class);
		Ui.tap(aProgramm, "Jetzt");
		device.run(500);
		// The time list has eight fixed entries; "Tag, Zeit" opens the wheels.
		assertEquals(Arrays.asList("Jetzt", "Gleich", "20:15", "22:00", "Gestern", "Morgen", "Übermorgen", "Tag, Zeit"),
				Ui.labels(Ui.list(aProgramm, R.id.klack_time)));
		Ui.tapItem(aProgramm, R.id.klack_time, "20:15");
		BroadcastDataNG lData = loaded();
		assertEquals("Heute 20:15", Ui.text(aProgramm, R.id.textDateTimeSelected));
		// The data's date is the chosen time in epoch seconds, today at 20:15.
		assertEquals(time(0, 20, 15), lData.date);
		assertRowsAt(lData, time(0, 20, 15));

		Ui.tap(aProgramm, "Heute 20:15");
		device.run(500);
		Ui.tapItem(aProgramm, R.id.klack_time, "Tag, Zeit");
		device.run(500);
		turnWheelsAndApply(4, 19, 50);
		lData = loaded();
		assertEquals("Morgen 19:50", Ui.text(aProgramm, R.id.textDateTimeSelected));
		assertRowsAt(lData, time(1, 19, 50));
		// Lindenfunk 1 has the weather before its 20:00 news every day
		assertEquals("Wetterblick", lData.rows[0].broadcasts[lData.rowPositions[0]].title);
		// The row shows the title and its start on two lines. 19:50 falls inside the 19:45 weather
		// slot, so that slot is current.
		assertTrue(Device.texts(aProgramm).contains("Wetterblick\n19:45"));
		// Applying the wheels closes the picker.
		assertFalse(Ui.shown(aProgramm, R.id.subframe_datetime_picker));
	}

	@Test
	public void dateTimeWheelReopenedInTheAfternoonKeepsTomorrowsEarlyTime() {
		// a zone where it is now 15:xx
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - LocalTime.now(ZoneOffset.UTC).getHour())));
		aProgramm = startApp(ProgramActivity.class);
		Steps.pickTime(device, aProgramm, "Tag, Zeit");
		device.run(500);
		// Date index 4 with hour 1 and minute 0 picks tomorrow 01:00, a time already past today.
		turnWheelsAndApply(4, 1, 0);
		loaded();
		assertEquals("Morgen 01:00", Ui.text(aProgramm, R.id.textDateTimeSelected));

		Steps.pickTime(device, aProgramm, "Tag, Zeit");
		device.run(500);
		// Reopened, the date wheel must still stand on index 4. Applying it again must keep
		// tomorrow rather than move to today's 01:00.
		assertEquals(4, ((WheelView) aProgramm.findViewById(R.id.subframe_datetime_picker).findViewById(R.id.date)).getCurrentItem());
		Ui.tap(aProgramm, "Übernehmen");
		assertEquals(time(1, 1, 0), loaded().date);
		assertEquals("Morgen 01:00", Ui.text(aProgramm, R.id.textDateTimeSelected));
	}

	@Test
	public void swipeOnARowMovesTheTimeToItsNeighbouringBroadcast() {
		aProgramm = startApp(ProgramActivity.class);
		BroadcastDataNG lData = loaded();
		// to the left the next broadcast, to the right the one before (the day's last has no next)
		final int lNow = lData.rowPositions[0];
		// If row 0 has a next broadcast, the swipe starts at x = 700 and goes left to it;
		// otherwise it starts at 100 and goes right to the one before.
		final int lFrom = lNow + 1 < lData.rows[0].broadcasts.length ? 700 : 100;
		final BroadcastNG lTarget = lData.rows[0].broadcasts[lFrom == 700 ? lNow + 1 : lNow - 1];
		final View lRaster = aProgramm.findViewById(R.id.rasterBroadcastView);
		final long lDown = SystemClock.uptimeMillis();
		lRaster.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, lFrom, 60, 0));
		for (int i = 1; i <= 12; i++) {
			// Twelve moves of 50 px, 10 ms apart, cover 600 px: from 700 to 100, or from 100 to
			// 700. y stays 60, so the gesture is horizontal.
			lRaster.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + 10 * i, MotionEvent.ACTION_MOVE, lFrom + (lFrom == 700 ? -50 : 50) * i, 60, 0));
		}
		// 800 - lFrom is where the last move ended, 100 or 700, so the finger lifts there at 130
		// ms.
		lRaster.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + 130, MotionEvent.ACTION_UP, 800 - lFrom, 60, 0));
		lData = loaded();
		// The swipe sets the screen's time extra to the target's start. Row 0 then points at the
		// target by id, and every row is rechecked at that time.
		assertEquals(lTarget.time, aProgramm.getIntent().getIntExtra("time", -1));
		assertEquals(lTarget.id, lData.rows[0].broadcasts[lData.rowPositions[0]].id);
		assertRowsAt(lData, lTarget.time);
	}
}
