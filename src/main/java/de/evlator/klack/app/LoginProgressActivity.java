/*
 * Runs a login inside a non-cancelable progress dialog and turns the session handler's callbacks
 * into an activity result. onCreate starts the login with the user name and password extras.
 * Success finishes with RESULT_OK and failure with RESULT_CANCELED, each carrying its message
 * under EXTRA_LOGIN_MESSAGE when one exists. When the handler asks for a decision, the hint is
 * stored and LoginProgressQuestionActivity is started; its answer goes back to the handler, and a
 * decision still pending at destroy is answered with -1.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.evlator.klack.model.session.SessionHandler;

import evlator.klack.base.R;

public class LoginProgressActivity extends AbstractDialogActivity implements SessionHandler.LoginInteractionListener {

    static final String EXTRA_LOGIN_MESSAGE = "loginMessage";
    
    private static final int REQUEST_CODE_FIRST = 0;
    static final int REQUEST_CODE_LOGIN_DECISION = 1;
    static final int REQUEST_CODE_LAST = 1;

    /**
     * Token from onLoginDecision that must go back to loginDecision exactly once; null means no
     * decision is pending.
     */
    private Object aDecisionObject;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_login_progress);
        getSessionHandler().login(getIntent().getStringExtra("username"), getIntent().getStringExtra("password"), this);
    }

    public void onUseThisSettingsClicked(final View pView) {
        setResult(1);
        finish();
    }

    public void onUseOnlineSettingsClicked(final View pView) {
        setResult(2);
        finish();
    }

    public void onAbortClicked(final View pView) {
        finish();
    }
    
    @Override
    protected void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pIntent) {
        
        if (pRequestCode == REQUEST_CODE_LOGIN_DECISION) {
            
            // The question screen returns 1 or 2, passed on as choices 0 and 1. Its abort button
            // finishes without a result, which arrives as RESULT_CANCELED, that is 0, and starts a
            // logout instead.
            if (pResultCode >= 1) {
                getSessionHandler().loginDecision(aDecisionObject, pResultCode - 1);
                // Cleared so onDestroy does not answer the same decision a second time.
                aDecisionObject = null;
                // Shows the saving layout while the handler works; the activity stays open until
                // onLoginSuccess or onLoginFailure finishes it.
                setContentView(R.layout.popup_saving);
            } else {
                startActivity(LogoutProgressActivity.createIntent(this));
                setResult(1);
                finish();
            }
        }
        
        super.onActivityResult(pRequestCode, pResultCode, pIntent);
    }

    @Override
    public void onLoginSuccess(final String pMessage) {
        
        aDecisionObject = null;

        // Without a message the result intent stays null, so callers must cope with a missing
        // extra.
        Intent vIntent = null;
        if (pMessage != null) {
            vIntent = new Intent();
            vIntent.putExtra(EXTRA_LOGIN_MESSAGE, pMessage);
        }
        setResult(RESULT_OK, vIntent);
        finish();
    }

    @Override
    public void onLoginFailure(final String pMessage) {
        
        aDecisionObject = null;
        
        final Intent vIntent = new Intent();
        vIntent.putExtra(EXTRA_LOGIN_MESSAGE, pMessage);
        setResult(RESULT_CANCELED, vIntent);
        finish();
    }

    @Override
    public void onLoginDecision(final Object pDecisionHint, final String pMessage, final String pContent, final String... pDecisionLabels) {
        
        aDecisionObject = pDecisionHint;
        
        final Intent vIntent = new Intent(this, LoginProgressQuestionActivity.class);
        vIntent.setPackage(getPackageName());
        startActivityForResult(vIntent, REQUEST_CODE_LOGIN_DECISION);
    }
    
    @Override
    protected void onDestroy() {
        
        // release a still pending decision from the session handler
        if (aDecisionObject != null) {
            // Answers with -1, a value the buttons never produce, since their results map only to
            // 0 or 1.
            getSessionHandler().loginDecision(aDecisionObject, -1);
            aDecisionObject = null;
        }
        
        super.onDestroy();
    }
    
    public static Intent createIntent(final Context pContext, String pUserName, String pPassword) {
        final Intent vIntent = new Intent(pContext, LoginProgressActivity.class);
        vIntent.setPackage(pContext.getPackageName());
        vIntent.putExtra("username", pUserName);
        vIntent.putExtra("password", pPassword);
        return vIntent;
    }
}
