/*
 * Shows a popup that cannot be cancelled while a broadcast is added to or removed from the TV
 * planner, then returns the outcome as an activity result. A caller builds the start intent with
 * one of the createIntent overloads. onCreate picks the popup text from the remember type. The
 * first onRefresh passes the stored extras to the session handler's watchItem, with this activity
 * as listener. Either callback strips the id and type from a copy of the start intent and finishes
 * with an encoded result code.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.klack.model.ModificationResult;
import de.evlator.klack.model.RememberType;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.session.SessionHandler;

import evlator.klack.base.R;

public class RememberProgressActivity extends AbstractDialogActivity implements SessionHandler.WatchItemListener {

	private static final String EXTRA_ITEM_ID = "rememberProgressItemId";
	private static final String EXTRA_REMEMBER_TYPE = "rememberProgressRememberType";
	private static final String EXTRA_ITEM_FULL = "rememberProgressItemFull";
	private static final String EXTRA_ITEM_TIME = "rememberProgressTime";
	private static final String EXTRA_ITEM_DURATION = "rememberProgressDuration";
	private static final String EXTRA_ITEM_CHANNEL_ID = "rememberProgressItemChannelId";
	private static final String EXTRA_ITEM_TITLE = "rememberProgressItemTitle";
	/**
	 * Keeps onRefresh from sending a second request while one is open; both callbacks clear it
	 * again.
	 */
	private boolean aRunning;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setCancelable(false);
		setContentView(R.layout.popup_message);

		TextView textMessage = (TextView) findViewById(R.id.popupdialog_message);
		// The type is stored as its enum ordinal by createIntent, so this index needs that extra
		// to be present.
		RememberType rememberType = RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)];

		if (rememberType.remember()) {
			textMessage.setText("Sendung wird zum TV-Planer hinzugefügt.");
		} else {
			textMessage.setText("Sendung wird vom TV-Planer entfernt.");
		}
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

		if (!aRunning) {
			// Intents from the id-only createIntent carry no time, duration or channel, so those
			// arrive as -1 and the title as null.
			getSessionHandler().watchItem(getIntent().getLongExtra(EXTRA_ITEM_ID, -1),//
					getIntent().getIntExtra(EXTRA_ITEM_TIME, -1),//
					getIntent().getIntExtra(EXTRA_ITEM_DURATION, -1),//
					getIntent().getStringExtra(EXTRA_ITEM_TITLE),//
					getIntent().getShortExtra(EXTRA_ITEM_CHANNEL_ID, (short) -1),//
					RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)],//
					this);

			aRunning = true;
		}
	}

	@Override
	public void onWatchItemSuccess(String pUnused, ModificationResult pResult) {
		aRunning = false;

		Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_ITEM_ID);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);

		// The result code is the ModificationResult ordinal shifted past RESULT_FIRST_USER, e.g.
		// ordinal 2 gives 3, so a caller decodes it by subtracting RESULT_FIRST_USER.
		setResult(pResult.ordinal() + RESULT_FIRST_USER, intent);
		finish();
	}

	@Override
	public void onWatchItemFailure(String pMessage) {
		aRunning = false;

		Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_ITEM_ID);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);

		// A failed request is reported with the same scheme, using the Failure constant.
		setResult(ModificationResult.Failure.ordinal() + RESULT_FIRST_USER, intent);
		finish();
	}

	static Intent createIntent(Context pContext, long pItemId, RememberType pRememberType) {
		Intent intent = new Intent(pContext, RememberProgressActivity.class);

		intent.setPackage(pContext.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, pItemId);
		intent.putExtra(EXTRA_REMEMBER_TYPE, pRememberType.ordinal());

		return intent;
	}

	static Intent createIntent(Context pContext, BroadcastNG pBroadcast, RememberType pRememberType) {
		Intent intent = new Intent(pContext, RememberProgressActivity.class);

		intent.setPackage(pContext.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, pBroadcast.id);
		intent.putExtra(EXTRA_REMEMBER_TYPE, pRememberType.ordinal());

		// A channel id of -1 marks a broadcast without full details, so only id and type are sent,
		// exactly as with the id-based overload.
		if (pBroadcast.channelId != -1) {
			intent.putExtra(EXTRA_ITEM_FULL, true);
			intent.putExtra(EXTRA_ITEM_TIME, pBroadcast.time);
			intent.putExtra(EXTRA_ITEM_DURATION, pBroadcast.getDuration());
			intent.putExtra(EXTRA_ITEM_CHANNEL_ID, pBroadcast.channelId);

			if (pBroadcast.title != null) {
				intent.putExtra(EXTRA_ITEM_TITLE, pBroadcast.title);
			}
		}

		return intent;
	}

}
