/*
 * Holds the app-wide state: the bitmap cache, the session with its SessionHandler, and the Google
 * Analytics tracker, all created in onCreate. From API 14 on, lifecycle callbacks feed
 * onActivityStart and onActivityStop, which count started activities. When the count rises from
 * zero, the app may be restarted through SplashActivity if it stayed in the background for over 30
 * minutes. When the count drops to zero, that background time is stored in the "activity"
 * preferences. A second counter for other activities shares the session pulse, which runs while
 * either count is above zero. Static helpers find the application from any Context and return null
 * or false when it is not an AbstractApplication.
 */
package de.evlator.klack.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import de.evlator.graphics.BitmapCache;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.klack.model.session.SessionHandler;
import de.evlator.klack.ui.GenericWebViewClient;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import evlator.klack.base.R;

public abstract class AbstractApplication
    extends Application
{
    /**
     * Runs when the class loads, before onCreate, so the warn log level and the disabled debug
     * flag apply from the first log call.
     */
    static
    {
        Log.LOGLEVEL_MINIMUM = android.util.Log.WARN;
        DebugFlags.setDebug(false);
    }

    private GoogleAnalyticsTracker aGoogleAnalyticsTracker;

    private String aGoogleAnalyticsPageViewPrefix;

    /**
     * Number of started activities reported through onActivityStart/onActivityStop; only the
     * transitions 0→1 and 1→0 trigger work.
     */
    private int aActivityCount;

    /**
     * Separate started-count maintained by onOtherActivityStart/onOtherActivityStop; together with
     * aActivityCount it decides whether the session pulse runs.
     */
    private int aOtherActivityCount;

    /**
     * Set on a normal 0→1 start; consumed by the first AnalyticsActivity that starts, so
     * onSessionStart fires once per session.
     */
    private boolean aPendingActivityStart;

    /**
     * Set when the last activity stops; consumed by the stopping activity if it is an
     * AnalyticsActivity, so onSessionStop fires once.
     */
    private boolean aPendingActivityStop;

    /**
     * Last tracked full path and its hint; a call repeating both is skipped by trackPageView.
     */
    private String aGoogleAnalyticsLastPageView;

    private String aGoogleAnalyticsLastPageViewHint;

    private SessionHandler aSessionHandler;

    private AbstractSession aSession;

    private BitmapCache aBitmapCache;

    /**
     * Most recently started activity, set to null once no started activity remains.
     */
    private Activity aActivity;

    /** Holds information for the activity stack. */
    static final String PREFERENCES = "activity";

    /** The time, activities went down. */
    static final String PROP_DOWN_AT = "downAt";

    static final String PROP_SPLASH_FIRED = "splashFired";

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate()
    {
        super.onCreate();

        // clear the time, activities went down
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // A fresh process forgets any earlier down time, so restart cannot fire on the first start
        // after the process was recreated.
        prefs.edit().remove(PROP_DOWN_AT).commit();

        // prepare image cache
        aBitmapCache = new BitmapCache(getResources(), getMainLooper());

        // create the session
        aSession = createSessionImpl(this);
        // The session is created first because both the handler and GenericWebViewClient are given
        // the same instance.
        aSessionHandler = new SessionHandler(this, aSession);

        // set session to GenericWebViewClient
        GenericWebViewClient.getInstance().setSession(aSession);

        // start Google Analytics session
        // Google Analytics <<
        final String googleAnalyticsAccount = getString(R.string.analytics_google_analytics_account);
        // Analytics only starts when the account string resource is non-empty; otherwise
        // aGoogleAnalyticsTracker stays null and trackPageView only records the last path.
        if ((googleAnalyticsAccount != null) && (googleAnalyticsAccount.length() > 0))
        {
            // start the session
            aGoogleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
            aGoogleAnalyticsTracker.setAnonymizeIp(true);
            aGoogleAnalyticsTracker.setDebug(false);
            aGoogleAnalyticsTracker.setUseServerTime(true);

            if (DebugFlags.ANALYTICS_REGISTRATION)
            {
                Log.d(this, ".onCreate(...) - Starting Google Analytics session ("
                    + googleAnalyticsAccount
                    + ")");
            }

            aGoogleAnalyticsTracker.startNewSession(googleAnalyticsAccount,
                60,
                this);
        }
        else
            if (DebugFlags.ANALYTICS_REGISTRATION)
            {
                Log.d(this,
                    ".onCreate(...) - No Google Analytics session has been started (no account set)");
            }

        String pageViewPrefix = getString(R.string.analytics_page_view_prefix);
        // Normalizes the prefix to a leading slash and no trailing slash, e.g. "app/" becomes
        // "/app/" and then "/app". A lone "/" becomes an empty prefix that adds nothing.
        if ((pageViewPrefix != null) && (pageViewPrefix.length() > 0))
        {
            if (pageViewPrefix.charAt(0) != '/')
            {
                pageViewPrefix = '/'
                    + pageViewPrefix;
            }
            if (pageViewPrefix.endsWith("/"))
            {
                pageViewPrefix = pageViewPrefix.substring(0, pageViewPrefix.length() - 1);
            }
            aGoogleAnalyticsPageViewPrefix = pageViewPrefix;
        }
        else
        {
            aGoogleAnalyticsPageViewPrefix = null;
        }
        // Google Analytics >>

        // clear brodcast cache
        BroadcastFactoryNG.getInstance(this).clearCache();

        // The callbacks are only registered from API 14 on; below that this method never calls
        // onActivityStart or onActivityStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // register a global callable to handle the screen settings for fullscreen
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
            {

                /* (non-Javadoc)
                 * @see android.app.Application.ActivityLifecycleCallbacks#onActivitySaveInstanceState(android.app.Activity, android.os.Bundle)
                 */
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState)
                {
                    // NOP
                }

                /* (non-Javadoc)
                 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityResumed(android.app.Activity)
                 */
                @Override
                public void onActivityResumed(Activity activity)
                {
                    // NOP
                }

                /* (non-Javadoc)
                 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityPaused(android.app.Activity)
                 */
                @Override
                public void onActivityPaused(Activity activity)
                {
                    // NOP
                }

                /* (non-Javadoc)
                 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityDestroyed(android.app.Activity)
                 */
                @Override
                public void onActivityDestroyed(Activity activity)
                {
                    // NOP
                }

                /* (non-Javadoc)
                 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityCreated(android.app.Activity, android.os.Bundle)
                 */
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        // set full screen
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }

                /* (non-Javadoc)
                 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityStarted(android.app.Activity)
                 */
                @Override
                public void onActivityStarted(Activity activity)
                {
                    // Every started activity of the app is counted here, not only subclasses of
                    // AbstractActivity.
                    onActivityStart(activity);
                }

                /* (non-Javadoc)
                 * @see android.app.Application.ActivityLifecycleCallbacks#onActivityStopped(android.app.Activity)
                 */
                @Override
                public void onActivityStopped(Activity activity)
                {
                    onActivityStop(activity);
                }
            });
        }
    }

    /**
     * Called once in onCreate; the returned session is shared by the handler, GenericWebViewClient
     * and getSession.
     */
    abstract AbstractSession createSessionImpl(Context context);

    /**
     * restarts the app if neccessary
     *
     * @return <code>true</code> if a restart was triggered
     */
    boolean restart(final Activity activity)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        final long downAt = prefs.getLong(PROP_DOWN_AT, -1);
        // Restarts only when a down time was stored and is more than 30 minutes old. For example,
        // with elapsedRealtime 5,000,000 ms and downAt 3,000,000: 5,000,000 − 1,800,000 =
        // 3,200,000 > 3,000,000, so it restarts. elapsedRealtime counts from boot, so a stored
        // value stays comparable while the process lives.
        if ((downAt != -1)
            && (SystemClock.elapsedRealtime() - 30 * 60 * 1000 > downAt))
        {
            // only restart if the Activity was down for more than 30 minutes
            Intent intent = activity.getIntent();
            // An intent marked "_startedByAlarm" is relaunched itself, without the marker, and the
            // down time is cleared. Any other intent is replaced by a SplashActivity intent.
            if (intent.getBooleanExtra("_startedByAlarm", false))
            {
                // restart triggered by alarm
                intent.removeExtra("_startedByAlarm");
                prefs.edit().remove(PROP_DOWN_AT).commit();
            }
            else
            {
                intent = SplashActivity.createIntent(this, false);
                if (intent == null)
                {
                    // When no splash intent can be built, true is returned without starting or
                    // finishing anything. onActivityStart then does not set the pending session
                    // start.
                    return true;
                }
            }

            // we should be idle and switch to to Splash/Home screen
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            activity.finish();

            // clear brodcast cache
            BroadcastFactoryNG.getInstance(this).clearCache();

            return true;
        }
        return false;
    }

    /**
     * tracks a page view
     *
     * @param path
     * @param hint
     */
    synchronized void trackPageView(final String path, final String hint)
    {
        // Google Analytics <<
        if ((path != null) && (path.length() > 0))
        {
            // Example: prefix "/app" and path "home" give "/home" and then "/app/home".
            String fullName = path;
            if (fullName.charAt(0) != '/')
            {
                fullName = '/'
                    + fullName;
            }
            if (aGoogleAnalyticsPageViewPrefix != null)
            {
                fullName = aGoogleAnalyticsPageViewPrefix
                    + fullName;
            }

            // avoid multiple calls for the same tracking path + hint
            if (fullName.equals(aGoogleAnalyticsLastPageView)
                && (((aGoogleAnalyticsLastPageViewHint != null) && aGoogleAnalyticsLastPageViewHint.equals(hint)) || ((aGoogleAnalyticsLastPageViewHint == null) && (hint == null))))
            {
                if (DebugFlags.ANALYTICS_TRACKING)
                {
                    Log.w(this, ".trackPageView("
                        + fullName
                        + ", "
                        + hint
                        + ") [DUPLICATE]");
                }
            }
            else
            {
                aGoogleAnalyticsLastPageView = fullName;
                aGoogleAnalyticsLastPageViewHint = hint;

                if (aGoogleAnalyticsTracker != null)
                {
                    aGoogleAnalyticsTracker.trackPageView(fullName);
                }

                if (DebugFlags.ANALYTICS_TRACKING)
                {
                    Log.d(this, ".trackPageView(" + fullName + ", " + hint + ")");
                }
            }
        }
        else
            if (DebugFlags.ANALYTICS_TRACKING)
            {
                if (path == null)
                {
                    Log.w(this, ".trackPageView(null, " + hint + ")");
                }
                else
                {
                    Log.w(this, ".trackPageView(<empty>, " + hint + ")");
                }
            }
        // Google Analytics >>
    }

    /**
     * @return the aActivityCount
     */
    int getActivityCount()
    {
        return aActivityCount;
    }

    /**
     * @return the aOtherActivityCount
     */
    int getOtherActivityCount()
    {
        return aOtherActivityCount;
    }

    /**
     * @hide
     */
    void onActivityStart(final Activity activity)
    {
        // Post-increment: the block runs only for the first started activity, when the count goes
        // from 0 to 1.
        if ((aActivityCount++) == 0)
        {
            // When restart relaunches the app, the pending start and stop flags are left
            // unchanged.
            if (!restart(activity))
            {
                // normal start
                aPendingActivityStart = true;
                aPendingActivityStop = false;
            }
            // The pulse is started here only if no other activity already started it through
            // onOtherActivityStart.
            if (aOtherActivityCount == 0)
            {
                aSessionHandler.enableSessionPulse();
            }
        }
        // Google Analytics <<
        if (aPendingActivityStart && (activity instanceof AnalyticsActivity))
        {
            // only process once
            aPendingActivityStart = false;
            ((AnalyticsActivity) activity).onSessionStart();
        }
        // Google Analytics >>

        aActivity = activity;
    }

    /**
     * @hide
     */
    void onActivityStop(final Activity activity)
    {
        // An unbalanced stop only logs a warning; the count never goes below zero.
        if (aActivityCount == 0)
        {
            if (DebugFlags.ANALYTICS_TRACKING)
            {
                Log.w(this, ".onActivityStop() - activity count was zero already!");
            }
        }
        else
            if ((--aActivityCount) == 0)
            {
                // last activity has gone
                if (DebugFlags.ANALYTICS_TRACKING)
                {
                    Log.d(this, ".onActivityStop() - last activity seen");
                }

                if (aOtherActivityCount == 0)
                {
                    aSessionHandler.disableSessionPulse();
                }

                aPendingActivityStart = false;
                aPendingActivityStop = true;
                // Clearing the last page view lets the first page of the next session be tracked
                // even if it repeats the last one.
                aGoogleAnalyticsLastPageView = null;

                aActivity = null;

                // set (application down) time
                getSharedPreferences(AbstractApplication.PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(AbstractApplication.PROP_DOWN_AT, SystemClock.elapsedRealtime())
                    .commit();
            }

        // Google Analytics <<
        if (aPendingActivityStop && (activity instanceof AnalyticsActivity))
        {
            // only process once
            aPendingActivityStop = false;
            ((AnalyticsActivity) activity).onSessionStop();
        }
        // Google Analytics >>
    }

    /**
     * Mirrors onActivityStart for the separate counter; the pulse is started only when neither
     * count was above zero.
     */
    void onOtherActivityStart()
    {
        if ((aOtherActivityCount++) == 0)
        {
            if (aActivityCount == 0)
            {
                aSessionHandler.enableSessionPulse();
            }
        }
    }

    void onOtherActivityStop()
    {
        // Like onActivityStop, an unbalanced call only logs; the pulse stops only when both counts
        // have reached zero.
        if (aOtherActivityCount == 0)
        {
            if (DebugFlags.ANALYTICS_TRACKING)
            {
                Log.w(this, ".onOtherActivityStop() - other activity count was zero already!");
            }
        }
        else
            if ((--aOtherActivityCount) == 0)
            {
                // last activity has gone
                if (DebugFlags.ANALYTICS_TRACKING)
                {
                    Log.d(this, ".onOtherActivityStop() - last other activity seen");
                }

                if (aActivityCount == 0)
                {
                    aSessionHandler.disableSessionPulse();
                }
            }
    }

    public Activity getActivity()
    {
        return aActivity;
    }

    /**
     * @return Session
     */
    public AbstractSession getSession()
    {
        return aSession;
    }

    public static AbstractSession getSession(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        if (appContext instanceof AbstractApplication)
        {
            return ((AbstractApplication) appContext).getSession();
        }
        // else
        return null;
    }

    public SessionHandler getSessionHandler()
    {
        return aSessionHandler;
    }

    public static SessionHandler getSessionHandler(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        if (appContext instanceof AbstractApplication)
        {
            return ((AbstractApplication) appContext).getSessionHandler();
        }
        // else
        return null;
    }

    public BitmapCache getBitmapCache()
    {
        return aBitmapCache;
    }

    public static BitmapCache getBitmapCache(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        if (appContext instanceof AbstractApplication)
        {
            return ((AbstractApplication) appContext).getBitmapCache();
        }
        // else
        return null;
    }

    /**
     * Recursively copies every file under srcDir into the same relative path under dstDir. If
     * listFiles returns null, nothing is copied.
     */
    private static void dumpData(final File srcDir, final File dstDir)
        throws IOException
    {
        // save application data
        final File[] files = srcDir.listFiles();

        if (files != null)
        {
            for (final File src : files)
            {
                if (src.isDirectory())
                {
                    dumpData(src, new File(dstDir, src.getName()));
                }
                else
                {
                    // create target dir
                    if (!dstDir.exists()
                        && !dstDir.mkdirs())
                    {
                        throw new IOException("failed to create target dir "
                            + dstDir);
                    }

                    // copy from srcDir to target
                    final FileInputStream istream = new FileInputStream(src);
                    final FileOutputStream ostream = new FileOutputStream(new File(dstDir,
                        src.getName()));

                    final FileChannel sourceChannel = istream.getChannel();
                    final FileChannel targetChannel = ostream.getChannel();

                    // Copies the whole source, from position 0 to its size, into the target
                    // channel.
                    targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

                    sourceChannel.close();
                    targetChannel.close();
                    istream.close();
                    ostream.close();
                }
            }
        }
    }

    /**
     * Application version name/string, { @code null } if something got wrong. Never empty.
     */
    private String aAppVersion;

    /**
     * Set to { @code true }, even if { @link #aAppVersion } was { @code null }.
     */
    private boolean aAppVersionLookedUp;

    /**
     * The lookup runs at most once: the flag is checked again inside the lock, and it is set even
     * when the lookup throws, so a failed lookup keeps returning null without retrying.
     */
    public String getAppVersion()
    {
        if (!aAppVersionLookedUp)
        {
            // lookup
            synchronized (this)
            {
                if (!aAppVersionLookedUp)
                {
                    try
                    {
                        // extract
                        final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        aAppVersion = Helper.selectNotEmpty(pInfo.versionName);
                    }
                    catch (final Throwable e)
                    {
                        Log.e(this, e);
                    }
                    aAppVersionLookedUp = true;
                }
            }
        }
        return aAppVersion;
    }

    /**
     * Returns null when the context's application is not an AbstractApplication, as the other
     * static getters do; isTabletApp returns false in that case.
     */
    public static String getAppVersion(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        if (appContext instanceof AbstractApplication)
        {
            return ((AbstractApplication) appContext).getAppVersion();
        }
        // else
        return null;
    }

    /**
     * @return <code>true</code> if this is the tablet version
     */
    public abstract boolean isTabletApp();

    /**
     * Checks if a tablet app is used
     */
    public static boolean isTabletApp(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        if (appContext instanceof AbstractApplication)
        {
            return ((AbstractApplication) appContext).isTabletApp();
        }
        // else
        return false;
    }
}
