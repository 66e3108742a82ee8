package de.evlator.klack.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * WatchItemManager runs this service exactly while a reminder alarm is pending. It does no work of
 * its own: it keeps the process, and with it the manager's record of the registered alarm, alive.
 */
public class WatchItemService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restarted by the system after the process was killed, until the manager stops it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
