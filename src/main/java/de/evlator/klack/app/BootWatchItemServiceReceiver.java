/*
 * Refreshes the watch items for any broadcast it receives, whatever the intent's action.
 */
package de.evlator.klack.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evlator.klack.model.session.WatchItemManager;

public class BootWatchItemServiceReceiver extends BroadcastReceiver {
	public BootWatchItemServiceReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WatchItemManager.refreshWatchItems(context);
	}
}
