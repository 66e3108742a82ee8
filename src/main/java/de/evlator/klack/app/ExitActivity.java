/*
 * Finishes as soon as it is created; createIntent targets it with CLEAR_TOP, NEW_TASK and
 * CLEAR_TASK, so launching it removes the task's other activities and leaves only this screen,
 * which closes at once.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        finish();
    }
    
    /*package*/ static Intent createIntent(Context pContext) {
        final Intent vIntent = new Intent(pContext, ExitActivity.class);
        vIntent.setPackage(pContext.getPackageName());
        vIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return vIntent;
    }
}
