/*
 * Shows a non-cancelable progress dialog while the session handler logs out, then finishes with
 * RESULT_OK or RESULT_CANCELED from the matching callback; the handler's message is not passed on.
 * createIntent limits the intent to this app's package so it resolves only to this activity.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.klack.model.session.SessionHandler;

import evlator.klack.base.R;

public class LogoutProgressActivity extends AbstractDialogActivity implements SessionHandler.LogoutListener {

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_logout_progress);
        getSessionHandler().logout(this);
    }

    @Override
    public void onLogoutSuccess(String pMessage) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLogoutFailure(String pMessage) {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /*package*/ static Intent createIntent(final Context pContext) {
        final Intent vIntent = new Intent(pContext, LogoutProgressActivity.class);
        vIntent.setPackage(pContext.getPackageName());
        return vIntent;
    }
}
