/*
 * Non-cancelable question dialog whose buttons finish with result 1 or 2, or with no result on
 * abort; LoginProgressActivity subtracts one from these codes to get the decision index.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.view.View;

import evlator.klack.base.R;

public class LoginProgressQuestionActivity extends AbstractDialogActivity {
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_login_question);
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
}
