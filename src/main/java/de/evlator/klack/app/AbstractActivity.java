/*
 * Base activity that, on every start and resume, sends the user to SplashActivity when the session
 * handler reports that a sync is required, and to NetworkDownActivity when there is no network.
 * Otherwise resuming ends in onRefresh, which subclasses override to fill their views. The session
 * and its handler are always read from the AbstractApplication instance, so there is a single
 * shared session. doRefresh lets code on any thread ask for that same refresh on the UI thread.
 * Every activity launched through startActivityForResult gets FLAG_ACTIVITY_NO_ANIMATION, and each
 * window is kept in a 24- or 32-bit pixel format.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.io.FileManager;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.klack.model.session.SessionHandler;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.net.http.HttpClient;
import de.evlator.util.Log;

/**
 * base class for all activities
 */
public abstract class AbstractActivity extends AnalyticsActivity
{
    static final int REQUEST_CODE_LAST = 0;

    /**
     * FileManager is prepared right after super.onCreate, so subclasses can use it from their own
     * onCreate; full screen is applied only from KitKat on.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // prepare FileManager
        FileManager.prepareInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // set full screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so HttpClient is prepared again each time an activity becomes
        // visible.
        HttpClient.prepare(this);

        // SplashActivity is excluded so that it does not relaunch itself while it performs the
        // sync.
        final SessionHandler sessionHandler = getSessionHandler();
        // prepare session
        // wenn Session nicht vorbereitet - also erst mal anlegen
        if (sessionHandler.isSyncIsRequired()
            && !(this instanceof SplashActivity))
        {
            // hier keine Intent-Flags setzen
            final Intent splash = SplashActivity.createIntent(this, true);
            if (splash != null)
            {
                startActivity(splash);
            }
        }

        // gleich den Status überprüfen
        if (!isNetworkUp())
        {
            Log.d(this, ".onStart() - NetworkDownActivity request");
            NetworkDownActivity.startActivity(this);
        }
    }

    /**
     * @return the session
     */
    protected AbstractSession getSession()
    {
        return ((AbstractApplication) getApplication()).getSession();
    }

    protected SessionHandler getSessionHandler()
    {
        return ((AbstractApplication) getApplication()).getSessionHandler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A missing network takes precedence; onActivityResume, and with it onRefresh, only runs
        // when the network is up and no sync is pending.
        if (!isNetworkUp())
        {
            Log.d(this, ".onResume() - NetworkDownActivity request");
            NetworkDownActivity.startActivity(this);
        }
        else
            if (!(this instanceof SplashActivity) && getSessionHandler().isSyncIsRequired())
            {
                // hier keine Intent-Flags setzen
                final Intent splash = SplashActivity.createIntent(this, true);
                if (splash != null)
                {
                    startActivity(splash);
                }
            }
            else
            {
                onActivityResume();
            }
    }

    /**
     * AbstractApplication calls this once per app session, on the first started AnalyticsActivity,
     * so the broadcast update happens once per session and not once per activity.
     */
    @Override
    protected void onSessionStart()
    {
        super.onSessionStart();
        BroadcastFactoryNG.update();
    }

    protected void onActivityResume()
    {
        // re-inject the data into UI views
        onRefresh();
    }

    protected boolean isNetworkUp()
    {
        return NetworkStatusTracker.isNetworkUp(this);
    }

    @Override
    public void startActivityForResult(final Intent intent,
        final int requestCode,
        final Bundle options)
    {
        // Mutates the caller's intent, so the flag stays on it if the same Intent object is
        // reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(final Intent intent,
        final int requestCode)
    {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * A single reusable instance, so doRefresh does not allocate a new Runnable on each call.
     */
    private final Runnable aRefreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            onRefresh();
        }
    };

    /**
     * Triggers refresh, e.g. after new data came in.
     */
    public final void doRefresh()
    {
        // runOnUiThread runs onRefresh immediately when called on the UI thread and posts it
        // otherwise, so background code may call this.
        runOnUiThread(aRefreshRunnable);
    }

    /**
     * Called to refresh data in Ui components
     */
    protected void onRefresh()
    {
        // NOP
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        final Window window = getWindow();
        if (window != null)
        {
            final WindowManager.LayoutParams params = window.getAttributes();
            if (params != null)
            {
                // RGBA_8888, RGBX_8888 and RGB_888 are kept as they are; any other format, for
                // example RGB_565, is replaced by RGBA_8888.
                switch (params.format)
                {
                    case PixelFormat.RGBA_8888:
                    case PixelFormat.RGBX_8888:
                    case PixelFormat.RGB_888:
                        // fine
                        break;
                    default:
                    {
                        // set default
                        window.setFormat(PixelFormat.RGBA_8888);
                    }
                    break;
                }
            }
        }
    }
}
