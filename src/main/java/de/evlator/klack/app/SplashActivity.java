/*
 * Shows a startup screen while the session starts, then may show an interstitial ad, then opens
 * the main screen. Progress is kept as bit flags in aDone, which done() extends and then checks
 * against two masks. When the session, the minimum display time, the images and a loaded ad are
 * all in, the ad is shown. When the ad is instead finished or skipped, finish() launches the main
 * action. onRefresh starts the session through the SessionHandler, whose listener callbacks drive
 * the flags; a failure clears every flag and opens an error screen. createIntent limits how often
 * other screens can open this one.
 */
package de.evlator.klack.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdActivity;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpExtras;
import com.google.ads.doubleclick.DfpInterstitialAd;

import de.evlator.klack.model.Channel;
import de.evlator.klack.model.Genre;
import de.evlator.klack.model.session.SessionHandler;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Map;

import evlator.klack.base.R;

public class SplashActivity extends AbstractActivity implements SessionHandler.AppStartListener {

    // flags for the done state.
    private static final int DONE_SESSION                 = 0x01;
    private static final int DONE_MINTIME                 = 0x02;
    private static final int DONE_INTERSTITIAL_PREPARED   = 0x04;
    private static final int DONE_INTERSTITIAL_FINISHED   = 0x08;
    private static final int DONE_IMAGES                  = 0x10;

    // flags for the go state.
    private static final int GO_INTERSTITIAL              = DONE_SESSION | DONE_MINTIME | DONE_INTERSTITIAL_PREPARED | DONE_IMAGES;
    /**
     * GO_INTERSTITIAL (23) and this mask (27) differ only in the ad bit: a loaded ad (4) leads to
     * showing it, while a finished or skipped ad (8) leads to finishing.
     */
    private static final int GO_FINISH                    = DONE_SESSION | DONE_MINTIME | DONE_INTERSTITIAL_FINISHED | DONE_IMAGES;
    private static final int GO_IMAGES                    = DONE_SESSION;

    /**
     * Covers all five bits (31) and is used to clear the whole state on failure.
     */
    private static final int DONE_ALL                     = DONE_SESSION | DONE_MINTIME | DONE_INTERSTITIAL_PREPARED | DONE_INTERSTITIAL_FINISHED | DONE_IMAGES;

    private static final int REQUEST_CODE_FIRST           = 0;
    /**
     * startActivityForResult swaps this code in for AdActivity launches. The ad screen's return is
     * reported by the ad listener's onDismissScreen.
     */
    private static final int REQUEST_CODE_AD_ACTIVITY     = REQUEST_CODE_FIRST + 1;
    static final int REQUEST_CODE_LAST                    = REQUEST_CODE_AD_ACTIVITY;

    /**
     * Bit set of the DONE_ flags reached so far; onRefresh and onAppStartFailure clear bits
     * directly, and bits are otherwise only added through done().
     */
    private int aDone;
    private DfpInterstitialAd aInterstitial;
    /**
     * Created only when the intent lacks the resume extra; while it is null no minimum display
     * time is enforced.
     */
    private Handler aHandler;
    /**
     * Set after every startActivity call and reset on start and resume, so onRefresh does not
     * restart the session while another screen is being opened.
     */
    private boolean aIntentFired;
    /**
     * True between the appStart call and its success or failure callback, which keeps onRefresh
     * from starting a second appStart.
     */
    private boolean aAppStartRunning;
    private TextView aSplashText;
    /**
     * Non-null once image preloading has started, so repeated done() calls launch only one task;
     * cleared on failure so a retry preloads again.
     */
    private AsyncTask aImageTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(this, ".onCreate(...)");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        final View v = findViewById(R.id.splash_status_text);
        if (v instanceof TextView) {
            aSplashText = (TextView) v;
        }

        if (!getIntent().getBooleanExtra("resume", false)) {
            aHandler = new Handler(getMainLooper());
        }

        // it's important, to remove this flag, when the splash activity was fired..
        getSharedPreferences(AbstractApplication.PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(AbstractApplication.PROP_SPLASH_FIRED)
            .commit();
    }

    @Override
    protected void onStart() {
        aIntentFired = false;
        super.onStart();
    }

    @Override
    protected void onResume() {
        aIntentFired = false;
        super.onResume();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        // call this only when no interstitial is started... and no start listener is active.
        if (!aIntentFired && !aAppStartRunning) {
            // let the splash be shown at least for 750ms.
            aDone &= ~DONE_SESSION;
            // Clearing DONE_MINTIME and posting a new timer makes each accepted refresh wait
            // another 750 ms; without a handler the minimum time counts as met at once.
            if (aHandler != null) {
                aDone &= ~DONE_MINTIME;
                aHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        done(DONE_MINTIME);
                    }
                }, 750);
            }
            else {
                aDone |= DONE_MINTIME;
            }
            // this could call all listeners in this implementation.
            aAppStartRunning = true;
            // The flag is raised before appStart because the listener may be called back
            // synchronously; raising it afterwards would overwrite the reset made in the callback
            // and block every later refresh.
            getSessionHandler().appStart(getIntent().getBooleanExtra("resume", false), this);
        }
    }

    @Override
    protected void onPause() {
        if (aHandler != null) {
            // Dropping pending callbacks cancels the minimum-time timer; a later onRefresh that
            // passes its guard posts a new one.
            aHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (aHandler != null) {
            aHandler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    @Override
    public void finish() {
        if (aHandler != null) {
            aHandler.removeCallbacksAndMessages(null);
        }

        // Only a completed startup opens the main screen; finishing earlier just closes this one.
        // Example: aDone 19 (session, time and images, ad not finished) fails the mask 27, so only
        // the log line is written.
        if ((aDone & GO_FINISH) == GO_FINISH) {
            // Open the launcher activity, but only when the
            // resume flag was not set to true while calling the
            // activity.
            if (!getIntent().getBooleanExtra("resume", false)) {
                try {
                    final Intent intent = new Intent("evlator.klack.action.MAIN");
                    // be sure, that the right app is started.
                    intent.setPackage(getPackageName());
                    startActivity(intent);
               }
                catch (ActivityNotFoundException e) {
                    Log.e(this, e);
                }
            }
        }
        else {
            Log.d(this, ".finish() - ditch any start since unexpected");
        }

        super.finish();
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        // we just know about the AdActivity...
        // so... in this case we have to do a special process.
        final ComponentName component = intent.getComponent();

        // Every AdActivity launch gets REQUEST_CODE_AD_ACTIVITY whatever code the ad library
        // passed; all other launches keep their own code.
        if (component != null && AdActivity.class.getName().equals(component.getClassName())) {
            super.startActivityForResult(intent, REQUEST_CODE_AD_ACTIVITY, options);
        }
        else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startActivity(final Intent intent) {
        super.startActivity(intent);
        // remember, that we fired the intent.
        // we do not want any refresh while starting the splash.
        aIntentFired = true;
    }

    /**
     * <code>onAppStart</code>.
     * 
     * @see de.evlator.klack.model.session.SessionHandler.AppStartListener#onAppStartSuccess(String)
     */
    @Override
    public void onAppStartSuccess(final String notPrintedMsg) {
        // The session bit is recorded before the ad is requested, so when no ad unit is configured
        // the done(DONE_INTERSTITIAL_FINISHED) from triggerInterstitial already finds it set and
        // can finish in the same call.
        aAppStartRunning = false;
        if (aSplashText != null) {
            aSplashText.setText("Vorbereitung");
        }

        // trigger done with the current status.
        done(DONE_SESSION);
        // publish the interstitial (only if possible or necessary).
        triggerInterstitial();
    }

    /**
     * <code>onAppStart</code>.
     * 
     * @see de.evlator.klack.model.session.SessionHandler.AppStartListener#onAppStartFailure(String)
     */
    @Override
    public void onAppStartFailure(final String notPrintedMsg) {
        aAppStartRunning = false;

        // Removing the timer keeps a pending DONE_MINTIME from being set again after the flags are
        // cleared below.
        if (aHandler != null) {
            aHandler.removeCallbacksAndMessages(null);
        }

        // stop the loading process.
        if (aInterstitial != null) {
            aInterstitial.stopLoading();
            aInterstitial = null;
        }

        // reset the done flags.
        aDone &= ~DONE_ALL;
        // Clearing the task reference lets the next successful start preload the images again.
        aImageTask = null;

        // Picks one of the two failure screens based on current connectivity.
        if (!isNetworkUp()) {
            // open the network down screen.
            NetworkDownActivity.startActivity(this);
        }
        else {
            ErrorActivity.startActivity(this, "Es ist ein Fehler bei der Synchronisation aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.");
        }
    }

    /**
     * <code>onAppStart</code>.
     * 
     * @see de.evlator.klack.model.session.SessionHandler.AppStartListener#onAppStartUpdate(String)
     */
    @Override
    public void onAppStartUpdate(final String msg) {
        if (aSplashText != null) {
            aSplashText.setText(msg);
        }
    }

    private void triggerInterstitial() {
        // just if there is an ad unit specified, the ad should be fired.
        final String adUnitId = getSession().getInterstitialAdUnitId();
        // A missing or empty ad unit, or the ads_hide_interstitial resource set to true, skips the
        // ad by marking it finished at once.
        if (adUnitId == null || adUnitId.length() == 0 || getResources().getBoolean(R.bool.ads_hide_interstitial)) {
            done(DONE_INTERSTITIAL_FINISHED);
        }
        else {
            aInterstitial = new DfpInterstitialAd(this, adUnitId, true);

            final AdListener adListener = new AdListener() {
                @Override
                public void onDismissScreen(final Ad ad) {
                    // Closing the ad sets the last missing bit of GO_FINISH, so done() then calls
                    // finish(), which opens the main screen.
                    Log.d(SplashActivity.this, "AdListener.onDismissScreen(...)");
                    ((AbstractApplication) getApplication()).onOtherActivityStop();

                    // startActivity(LAUNCH_INTENT); is triggered by "finish()";
                    done(DONE_INTERSTITIAL_FINISHED);
                }

                @Override
                public void onFailedToReceiveAd(final Ad ad, final AdRequest.ErrorCode errorCode) {
                    Log.d(SplashActivity.this, "AdListener.onFailedToReceiveAd(...)");
                    // A failed load also marks the ad as finished, so startup goes on without it.
                    done(DONE_INTERSTITIAL_FINISHED);
                }

                @Override
                public void onLeaveApplication(final Ad ad) {
                    Log.d(SplashActivity.this, "AdListener.onLeaveApplication(...)");
                }

                @Override
                public void onPresentScreen(final Ad ad) {
                    Log.d(SplashActivity.this, "AdListener.onPresentScreen(...)");
                    ((AbstractApplication) getApplication()).onOtherActivityStart();
                }

                @Override
                public void onReceiveAd(final Ad ad) {
                    Log.d(SplashActivity.this, "AdListener.onReceiveAd(...)");
                    // A loaded ad is not shown yet; done() shows it only once every other
                    // GO_INTERSTITIAL bit is set as well.
                    done(DONE_INTERSTITIAL_PREPARED);
                }
            };
            aInterstitial.setAdListener(adListener);

            final AdRequest adRequest = new AdRequest();
            final Map<String, String> adExtras = getSession().getInterstitialAdExtras();
            // Targeting extras, including the app and SDK versions, are attached only when the
            // session supplies at least one entry; otherwise the request is sent without network
            // extras.
            if (adExtras != null && !adExtras.isEmpty()) {
                final DfpExtras extras = new DfpExtras();
                for (final Map.Entry<String, String> entry : adExtras.entrySet()) {
                    extras.addExtra(entry.getKey(), entry.getValue());
                }

                // optional APP-Version
                final String vapp = AbstractApplication.getAppVersion(this);
                if (vapp != null) {
                    extras.addExtra("vapp", vapp);
                }

                // optional SDK-Version
                final String vsdk = Helper.selectNotEmpty("6.4.1");
                // Each version value is added only when it is non-null.
                if (vsdk != null) {
                    extras.addExtra("vsdk", vsdk);
                }

                // set the extra parameters
                adRequest.setNetworkExtras(extras);
            }

            aInterstitial.loadAd(adRequest);
        }
    }

    /**
     * Synchronized because the timer, the session and ad callbacks and the image task all call it.
     * Example: session (1), time (2) and images (16) give 19; a received ad adds 4 for 23,
     * matching GO_INTERSTITIAL, so the ad is shown and the method returns; dismissing it adds 8
     * for 31, which matches GO_FINISH.
     */
    private synchronized void done(final int flags) {
        Log.d(SplashActivity.this, "done(" + flags + ") " + aDone + " -> " + (aDone | flags));
        aDone |= flags;

        if ((aDone & GO_INTERSTITIAL) == GO_INTERSTITIAL) {
            // If the loaded ad is no longer ready, it counts as finished and the same call falls
            // through to the finish check.
            if (aInterstitial.isReady()) {
                if (aSplashText != null) {
                    aSplashText.setText("Zeige Werbung");
                }
                aInterstitial.show();
                return;
            }
            else {
                aDone |= DONE_INTERSTITIAL_FINISHED;
            }
        }

        if ((aDone & GO_FINISH) == GO_FINISH) {
            if (aSplashText != null) {
                aSplashText.setText("Starte Applikation");
            }
            finish();
        }
        else if ((aDone & DONE_SESSION) == DONE_SESSION) {
            // Preloading waits for the session because it reads channels and genres from it; the
            // DONE_IMAGES check keeps a completed preload from starting again.
            if ((aDone & DONE_IMAGES) == 0) {
                if (getResources().getBoolean(R.bool.splashPreloadImages)) {
                    // preload images...
                    if (aImageTask == null) {
                        // Loads the drawable of every channel and genre off the main thread, then
                        // reports DONE_IMAGES on the UI thread.
                        aImageTask = new AsyncTask<Object, Void, Object>() {
                            @Override
                            protected Object doInBackground(final Object... params) {
                                final Channel[] channels = getSession().getChannels();
                                for (int i = 0, ii = channels.length; i < ii; ++i) {
                                    channels[i].getLoadedDrawable(SplashActivity.this);
                                }

                                final Genre[] genres = getSession().getGenres();
                                for (int i = 0, ii = genres.length; i < ii; ++i) {
                                    genres[i].getLoadedDrawable(SplashActivity.this);
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(final Object result) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        done(DONE_IMAGES);
                                    }
                                });
                            }
                        };

                        aImageTask.execute();
                    }
                }
                else {
                    // With preloading turned off by resource, the image step counts as done at
                    // once; this re-enters the method and can reach the finish check.
                    done(DONE_IMAGES);
                }
            }
        }
    }

    /**
     * Returns null when called from a SplashActivity itself, or when the last launch stored in
     * preferences is less than 500 ms old by elapsedRealtime; otherwise it stores the current time
     * and builds an explicit intent. Example: stored 10000 and now 10300 give a difference of 300,
     * so null; at 10600 a new intent is returned. onCreate removes the stored time, so the next
     * call made after the splash has appeared is not throttled.
     */
    static Intent createIntent(final Context context ,final boolean resume) {
        final Intent intent;
        if (!(context instanceof SplashActivity)) {
            /*
             * set the splash start time to prevent that the splash is fired multiple times. */
            final SharedPreferences prefs = context.getSharedPreferences(AbstractApplication.PREFERENCES, Context.MODE_PRIVATE);
            final long now = SystemClock.elapsedRealtime();
            if (now - prefs.getLong(AbstractApplication.PROP_SPLASH_FIRED, 0) >= 500) {
                prefs.edit().putLong(AbstractApplication.PROP_SPLASH_FIRED, now).commit();
                intent = new Intent(context, SplashActivity.class);
                intent.setPackage(context.getPackageName());
                // marks that the splash just calls the alternative intent.
                if (resume) {
                    // The resume extra makes the splash skip the minimum display time and, in
                    // finish(), skip launching the main screen.
                    intent.putExtra("resume", true);
                }
            }
            else {
                intent = null;
            }
        }
        else {
            intent = null;
        }
        return intent;
    }
}
