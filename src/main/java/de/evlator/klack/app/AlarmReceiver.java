/*
 * On an alarm broadcast, refreshes the watch items, parses the "items" string array as JSON watch
 * items, and posts one notification per item. Tapping a notification starts an activity through
 * the ALARM_BROADCAST action, carrying the item's id and start time. Before Honeycomb the legacy
 * Notification constructor is used instead of the builder.
 */
package de.evlator.klack.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.evlator.klack.model.WatchItemNG;
import de.evlator.klack.model.session.WatchItemManager;
import de.evlator.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Static counter incremented per notification, so notifications get distinct ids within one
	 * process.
	 */
	private static int NOTIFICATION_ID = 1;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		final long lTime = System.currentTimeMillis();

		// The refresh happens even when the items extra turns out to be empty.
		WatchItemManager.refreshWatchItems(pContext);

		final String[] lItemsData = pIntent.getStringArrayExtra("items");
		if (lItemsData == null || lItemsData.length == 0) {
			Log.w(this,".onReceive(...) - item data was empty");
			return;
		}
		final WatchItemNG[] lWatchItems = new WatchItemNG[lItemsData.length];
		for (int i = 0; i < lWatchItems.length; i++) {
			// Parses inside the condition; a single null or unparsable entry drops the whole batch
			// before anything is posted.
			if (lItemsData[i] == null || (lWatchItems[i] = WatchItemNG.fromJSONNoThrow(lItemsData[i])) == null) {
				return;
			}
		}

		final NotificationManager lNotificationMgr = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);

		//- each notification gets its own request code, starting at the current time
		int lRequestCode = (int)lTime;
		for (WatchItemNG lItem : lWatchItems) {

			final Intent lBroadcastIntent = new Intent("evlator.klack.action.ALARM_BROADCAST");
			lBroadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			lBroadcastIntent.putExtra("alarmBroadcastId", lItem.getId());
			lBroadcastIntent.putExtra("alarmBroadcastTime", lItem.getStartTime());
			lBroadcastIntent.putExtra("_startedByAlarm", true);
			// Limits resolution of the action to this app's package.
			lBroadcastIntent.setPackage(pContext.getPackageName());

			Notification lNotification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				final Notification.Builder lBuilder = new Notification.Builder(pContext)
					.setSmallIcon(pContext.getApplicationInfo().icon)
					.setTicker("Programm-Erinnerung")
					.setWhen(lTime)
					.setOnlyAlertOnce(true)
					.setDefaults(Notification.DEFAULT_SOUND);
				lNotification =
				lBuilder
					.setContentIntent(
						PendingIntent.getActivity(
							pContext,
							lRequestCode++,
							lBroadcastIntent,
							0
						)
					)
					.setContentTitle(lItem.getName())
					.setContentText(lItem.getChannelName())
					.setAutoCancel(true)
					.getNotification();
			} else {
				lNotification = new Notification(pContext.getApplicationInfo().icon, "Programm-Erinnerung", lTime);
				lNotification.setLatestEventInfo(
					pContext,
					lItem.getName(),
					lItem.getChannelName(),
					PendingIntent.getActivity(
						pContext,
						lRequestCode++,
						lBroadcastIntent,
						0
					)
				);
				// Assigning flags replaces any earlier flags, matching the builder's
				// only-alert-once and auto-cancel settings.
				lNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
				lNotification.defaults |= Notification.DEFAULT_SOUND;
			}

			lNotificationMgr.notify(NOTIFICATION_ID++, lNotification);
		}
	}
}
