/*
 * Checks the reminder chain through Robolectric shadows. Remembering with a lead time schedules
 * one AlarmManager alarm, firing it posts a notification, and tapping that opens the TV-Planer on
 * the broadcast's details. A second test flips the Alarm switch and then simulates a reboot before
 * sending BOOT_COMPLETED. The service() helper drains the shadow's started and stopped service
 * queues, so each call reports only what happened since the previous one. Tests also call it
 * beforehand just to empty the queues.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.session.WatchItemManager;

import evlator.klack.tablet.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** The reminder of a remembered broadcast: its alarm, its notification, the boot receiver and the Alarm switch. */
public class ReminderTest extends AppTestBase {

	@Test
	public void theAlarmPostsANotificationWhoseTapOpensTheDetails() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		final BroadcastNG lBroadcast = Steps.openTomorrowDetails(device, lScreen);
		service();
		Steps.remember(device, lScreen, "15 min vorher");

		final ShadowAlarmManager lAlarms = alarms();
		assertEquals(1, lAlarms.getScheduledAlarms().size());
		// Local start in seconds minus the lead time, then in milliseconds: a start at 72000 s
		// gives (72000 − 900) × 1000 = 71100000.
		assertEquals((BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(lBroadcast.time) - 15 * 60) * 1000L,
				lAlarms.peekNextScheduledAlarm().triggerAtTime);
		// startsWith accepts "start" as well as "startstop", since both queues are drained
		// together.
		assertTrue(service().startsWith("start"));

		// Sending the alarm's PendingIntent stands in for the system firing it; the 300 ms run
		// lets the posted work reach the NotificationManager.
		lAlarms.peekNextScheduledAlarm().operation.send();
		device.run(300);
		final List<Notification> lNotifications = shadowOf(
				(NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, lNotifications.size());
		assertEquals(lBroadcast.title, lNotifications.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Lindenfunk 1", lNotifications.get(0).extras.getString(Notification.EXTRA_TEXT));

		lNotifications.get(0).contentIntent.send();
		// Waits up to 10 s for the notification's intent to bring the TV-Planer to the top; a
		// shown frame_more means the details panel opened there.
		final TVPlanerActivity lPlaner = device.runUntilTop(TVPlanerActivity.class, 10000);
		device.run(1000);
		assertEquals(lBroadcast.title, ((TextView) lPlaner.findViewById(R.id.broadcast_details_title)).getText().toString());
		assertTrue(lPlaner.findViewById(R.id.frame_more).isShown());

		service();
		Steps.remember(device, lPlaner, "Nicht merken");
		// Forgetting the only remembered broadcast cancels its alarm and stops WatchItemService.
		assertEquals(0, lAlarms.getScheduledAlarms().size());
		assertEquals("stop", service());
	}

	@Test
	public void theAlarmSwitchAndTheBootReceiverSetTheAlarm() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		Steps.openTomorrowDetails(device, lScreen);
		Steps.remember(device, lScreen, "Ohne Erinnerung");
		assertFalse(WatchItemManager.isAlarmEnabled(lScreen));
		assertEquals(0, alarms().getScheduledAlarms().size());

		Steps.click(device, lScreen, "Alarm");
		assertTrue(WatchItemManager.isAlarmEnabled(lScreen));
		Steps.remember(device, lScreen, "1 Stunde vorher");
		assertEquals(1, alarms().getScheduledAlarms().size());
		// Kept to compare with the alarm the boot receiver schedules later.
		final long lTrigger = alarms().peekNextScheduledAlarm().triggerAtTime;

		service();
		Steps.click(device, lScreen, "Alarm");
		assertFalse(WatchItemManager.isAlarmEnabled(lScreen));
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertEquals("stop", service());

		Steps.click(device, lScreen, "Alarm");
		assertEquals(1, alarms().getScheduledAlarms().size());

		// a reboot: the alarm and the process's record of it are gone
		((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarms().peekNextScheduledAlarm().operation);
		// Resets the static alarmRegistered flag by reflection, as a fresh process after a reboot
		// would have it false.
		final Field lRegistered = WatchItemManager.class.getDeclaredField("alarmRegistered");
		lRegistered.setAccessible(true);
		lRegistered.set(null, false);
		service();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.run(300);
		assertEquals(lTrigger, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals("start", service());
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** What was done to WatchItemService since the last call: "start", "stop", both or "". */
	private static String service() {
		final ShadowApplication lApp = shadowOf(app());
		String lStarted = "";
		String lStopped = "";
		// The loop's update part sets lStarted after each intent taken, so one start is enough;
		// each must name WatchItemService.
		for (Intent lIntent; (lIntent = lApp.getNextStartedService()) != null; lStarted = "start") {
			assertEquals(WatchItemService.class.getName(), lIntent.getComponent().getClassName());
		}
		// Stops get no component check, only whether any occurred.
		while (lApp.getNextStoppedService() != null) {
			lStopped = "stop";
		}
		return lStarted + lStopped;
	}
}
