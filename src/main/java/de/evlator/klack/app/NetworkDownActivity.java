/*
 * Popup shown while the network is down; it closes as soon as NetworkStatusTracker reports the
 * network up, or when Retry finds it up. The listener is registered in onStart and removed in
 * onStop, so only a started popup reacts. The static launcher accepts any context from any thread.
 * An application context is swapped for the application's current activity if that activity is
 * still alive, and calls made off the main thread are reposted to the main looper before the
 * activity is started.
 */
package de.evlator.klack.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.net.INetworkListener;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.util.Log;

import java.lang.reflect.Method;

import evlator.klack.base.R;

public class NetworkDownActivity extends AnalyticsActivity implements INetworkListener {

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // As in the error popup, the window must take focus and may not close on an outside touch;
        // a failed reflective call is ignored.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            final Window vWindow = getWindow();
            if (vWindow != null) {
                try {
                    Method vMethod = vWindow.getClass().getMethod("setCloseOnTouchOutside", boolean.class);
                    vMethod.invoke(vWindow, false);
                } catch(Throwable t) {
                }
            }
        }
        
        setContentView(R.layout.popup_networkdown);
        
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        super.onBackPressed();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop so the tracker does not keep notifying a stopped
        // popup.
        NetworkStatusTracker.addListener(this, this);
    }

    @Override
    protected void onStop() {
        NetworkStatusTracker.removeListener(this, this);
        super.onStop();
    }

    @Override
    public void onNetworkDown() {
        // ignored in this case
    }

    @Override
    public void onNetworkUp() {
        finish();
    }

    public void onRetry(final View pView) {
        // Retry closes the popup only if the tracker reports the network up at that moment;
        // otherwise it stays.
        if (NetworkStatusTracker.isNetworkUp(this, true)) {
            finish();
        }
    }
    
    public void onClose(final View pView) {
        moveTaskToBack(true);
        finish();
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void startActivity(Context pContext) {
        
        // A null context is dropped silently.
        if (pContext == null) {
            return;
        }
        
        if (pContext == pContext.getApplicationContext()) {
            
            // Only AbstractApplication can supply a current activity; from a plain application
            // context this activity cannot be started without a new-task flag, so the call is
            // dropped.
            if (!(pContext instanceof AbstractApplication)) {
                Log.w(NetworkDownActivity.class, "seen context as application context (no recovery possible)");
                return;
            }
            
            final Activity vActivity = ((AbstractApplication)pContext).getActivity();
            
            if ((vActivity == null) || vActivity.isFinishing()) {
                Log.w(NetworkDownActivity.class, "seen context as application context (no recovery possible)");
                return;
            }
            
            // isDestroyed exists only from API 17, hence the version guard and the TargetApi
            // annotation on this method.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && vActivity.isDestroyed()) {
                Log.w(NetworkDownActivity.class, "seen context as application context (no recovery possible)");
                return;
            }
            
            // use activity instead
            pContext = vActivity;
        }
        
        // Reposts with the possibly substituted activity context, so the rerun skips the
        // application-context branch.
        if (pContext.getMainLooper().getThread() != Thread.currentThread()) {
            
            final Context vContext = pContext;
            new Handler(pContext.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    startActivity(vContext);
                }
            });
            
        } else {
            
            // Started with no extras and no flags, from an activity it joins that activity's task.
            pContext.startActivity(new Intent(pContext, NetworkDownActivity.class));
        }
    }
}
