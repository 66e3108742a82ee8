/*
 * Shows a saving popup that cannot be cancelled while the session stores the user's channel
 * groups, profile or both, and reports the outcome as an activity result. createIntent yields an
 * intent only when a requested part has unsaved edits. The first onRefresh then calls save with
 * both flags and this activity as listener. Success finishes with RESULT_OK; failure opens the
 * network-down screen or finishes with RESULT_CANCELED.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.klack.model.session.AbstractSession;
import de.evlator.klack.model.session.SessionHandler;

import evlator.klack.base.R;

public class SaveSettingsProgressActivity extends AbstractDialogActivity implements SessionHandler.SaveListener {

	private static final String EXTRA_SAVE_USER_CHANNELGROUPS = "saveUserChannelGroups";
	private static final String EXTRA_SAVE_USER_PROFILE = "saveUserProfile";
	private boolean aRunning;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setCancelable(false);
		setContentView(R.layout.popup_saving);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

		if (!aRunning) {
			// Set before calling save, so a callback that arrives during the call and clears the
			// flag is not overwritten afterwards.
			aRunning = true;

			Intent intent = getIntent();

			getSessionHandler().save(//
					intent.getBooleanExtra(EXTRA_SAVE_USER_CHANNELGROUPS, false),//
					intent.getBooleanExtra(EXTRA_SAVE_USER_PROFILE, false),//
					this);
		}
	}

	@Override
	public void onSaveSuccess(String pUnused) {
		aRunning = false;

		Intent intent = getIntent();
		intent.removeExtra(EXTRA_SAVE_USER_CHANNELGROUPS);
		intent.removeExtra(EXTRA_SAVE_USER_PROFILE);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSaveFailure(String pUnused) {
		aRunning = false;

		// With no network the popup stays open with the flag cleared, so another onRefresh would
		// start the save again.
		if (!isNetworkUp()) {
			NetworkDownActivity.startActivity(this);
		} else {
			Intent intent = getIntent();
			intent.removeExtra(EXTRA_SAVE_USER_CHANNELGROUPS);
			intent.removeExtra(EXTRA_SAVE_USER_PROFILE);

			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Returns null when neither flag is set, no session exists, or no requested part is dirty;
	 * callers must check for null before starting the activity.
	 */
	static Intent createIntent(Context pContext, boolean pUserChannelGroups, boolean pUserProfile) {
		if (pUserProfile || pUserChannelGroups) {
			AbstractSession session = AbstractApplication.getSession(pContext);

			if (session != null) {
				if ((pUserChannelGroups && session.isEditUserChannelGroupsDirty())//
						|| (pUserProfile && session.isEditUserProfileDirty())) {
					Intent intent = new Intent(pContext, SaveSettingsProgressActivity.class);

					intent.setPackage(pContext.getPackageName());
					intent.putExtra(EXTRA_SAVE_USER_CHANNELGROUPS, pUserChannelGroups);
					intent.putExtra(EXTRA_SAVE_USER_PROFILE, pUserProfile);

					return intent;
				}
			}
		}

		return null;
	}

}
