/*
 * Shows a popup-style error screen whose text comes from the launching intent, and provides a
 * static launcher that may be called from any thread. startActivity does nothing but log when it
 * gets the application context, reposts itself to the main looper when called off the main thread,
 * and otherwise starts this activity with the message under the "msg" extra. onCreate reads that
 * extra back and uses a fixed default text when Helper.selectNotEmpty rejects it.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.lang.reflect.Method;

import evlator.klack.base.R;

public class ErrorActivity extends AnalyticsActivity {

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // Clears FLAG_NOT_FOCUSABLE so the dialog-like window can take focus and key input such as
        // the back key.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            final Window vWindow = getWindow();
            if (vWindow != null) {
                try {
                    // Looked up by reflection behind the API 14 check; any failure is swallowed
                    // and the window keeps its default touch-outside behaviour.
                    Method vMethod = vWindow.getClass().getMethod("setCloseOnTouchOutside", boolean.class);
                    vMethod.invoke(vWindow, false);
                } catch(Throwable t) {
                }
            }
        }
        
        setContentView(R.layout.popup_networkdown);
        
        final View vMessage = findViewById(R.id.popupdialog_message);
        if (vMessage instanceof TextView) {
            ((TextView)vMessage).setText(Helper.selectNotEmpty(getIntent().getStringExtra("msg"), "Es ist ein Fehler aufgetreten."));
        }
        
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background before finishing, so back leaves the app rather
        // than showing the screen underneath.
        moveTaskToBack(true);
        super.onBackPressed();
    }
    
    public void onRetry(final View pView) {
        // Retry only closes the popup and returns to the screen that started it.
        finish();
    }
    
    public void onClose(final View pView) {
        moveTaskToBack(true);
        finish();
    }
    
    public static void startActivity(final Context pContext, final String pMessage) {
        
        // Starting an activity from the application context would need FLAG_ACTIVITY_NEW_TASK,
        // which is not set here, so that case is only logged and nothing is shown.
        if (pContext == pContext.getApplicationContext()) {
            
            Log.w(ErrorActivity.class, "seen context as application context");
            
        } else if (pContext.getMainLooper().getThread() != Thread.currentThread()) {
            
            // The rerun on the main thread passes the thread check and reaches the branch that
            // starts the activity.
            new Handler(pContext.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    startActivity(pContext, pMessage);
                }
            });
            
        } else {
            
            final Intent vIntent = new Intent(pContext, ErrorActivity.class);
            vIntent.putExtra("msg", pMessage);
            pContext.startActivity(vIntent);
        }
    }
}
