/*
 * Runs one registration through the session handler, using the username, password and email that
 * createIntent put in the launching intent, then finishes with a result. The dialog cannot be
 * cancelled, so it stays up until a register callback ends it. Both callbacks return a copy of the
 * launching intent without the credentials, plus any message.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.klack.model.session.SessionHandler;

import evlator.klack.base.R;

public class RegisterProgressActivity extends AbstractDialogActivity implements SessionHandler.RegisterListener {

	private static final String EXTRA_USERNAME = "registerProgressUsername";

	private static final String EXTRA_PASSWORD = "registerProgressPassword";

	private static final String EXTRA_EMAIL = "registerProgressEmail";

	/**
	 * Key of the optional message in the result intent; package-visible so callers in this package
	 * can read it back.
	 */
	static final String EXTRA_REGISTER_MESSAGE = "registerProgressMessage";

	/**
	 * Set before register is called and never reset, so repeated onRefresh calls on this instance
	 * start only one registration.
	 */
	private boolean aRunning;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// - block auto-cancel
		setCancelable(false);
		// - set layout
		setContentView(R.layout.popup_register_progress);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// - perform action if not running
		if (!aRunning) {
			// - set as running
			aRunning = true;
			// - get the intent -> parse data
			final Intent intent = getIntent();
			// - perform registration
			getSessionHandler()
					.register(intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_PASSWORD),
					          intent.getStringExtra(EXTRA_EMAIL), this);
		}
	}

	@Override
	public void onRegisterSuccess(final String message) {
		// setup resulting intent
		final Intent intent = new Intent(getIntent());
		// Stripping the credential extras keeps username, password and email out of the result
		// handed back to the caller.
		intent.removeExtra(EXTRA_USERNAME);
		intent.removeExtra(EXTRA_PASSWORD);
		intent.removeExtra(EXTRA_EMAIL);
		// set message
		if (message != null) {
			intent.putExtra(EXTRA_REGISTER_MESSAGE, message);
		}
		// set result
		setResult(Activity.RESULT_OK, intent);
		// finish
		finish();
	}

	/**
	 * Same cleanup as on success, but reports RESULT_CANCELED so the caller can tell failure from
	 * success.
	 */
	@Override
	public void onRegisterFailure(final String message) {
		// setup resulting intent
		final Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_USERNAME);
		intent.removeExtra(EXTRA_PASSWORD);
		intent.removeExtra(EXTRA_EMAIL);
		// set message
		if (message != null) {
			intent.putExtra(EXTRA_REGISTER_MESSAGE, message);
		}
		// set result
		setResult(Activity.RESULT_CANCELED, intent);
		// finish
		finish();
	}

	/**
	 * setPackage limits delivery of this intent to this app's own package.
	 */
	public static Intent createIntent(final Context context, final String username, final String password, final String email) {
		// create the intent
		Intent intent = new Intent(context, RegisterProgressActivity.class);
		// - set package
		intent.setPackage(context.getPackageName());
		// - set username
		intent.putExtra(EXTRA_USERNAME, username);
		// - set password
		intent.putExtra(EXTRA_PASSWORD, password);
		// - set email
		intent.putExtra(EXTRA_EMAIL, email);
		// - done
		return intent;
	}
}
