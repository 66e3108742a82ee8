/*
 * Tracks whether any network is connected and whether Wifi is, caching both answers in static
 * fields guarded by the class lock. A query re-reads ConnectivityManager when no test has run yet,
 * when asked to, or by default whenever tracking is off; while tracking is on, onReceive keeps the
 * cached values current. Tracking enables this class as a broadcast receiver through
 * PackageManager when the first listener of either kind is added, and disables it once both
 * listener lists are empty. onReceive compares each broadcast with the cached state and notifies
 * listeners only on transitions.
 */
package de.evlator.net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import de.evlator.util.Log;

import java.util.LinkedList;

/*hide*/
public class NetworkStatusTracker
    extends BroadcastReceiver
{

    /**
     * Cached answers, meaningful only after the matching tested flag is set.
     */
    private static boolean hasNetwork;
    private static boolean hasNetworkWifi;

    private static boolean isNetworkTested;
    private static boolean isNetworkWifiTested;
    /**
     * True while the receiver component is enabled; the one-argument queries pass !isTracking as
     * refresh.
     */
    private static boolean isTracking;

    /**
     * LinkedList allows the same listener twice, so adding it twice stores two entries, and each
     * remove drops only one of them.
     */
    private static LinkedList<INetworkListener> listenersNetwork = new LinkedList<INetworkListener>();
    private static LinkedList<INetworkWifiListener> listenersNetworkWifi = new LinkedList<INetworkWifiListener>();

    public static synchronized boolean isNetworkDown(final Context ctx)
    {
        return !isNetworkUp(ctx);
    }

    public static synchronized boolean isNetworkDown(final Context ctx, final boolean refresh)
    {
        return !isNetworkUp(ctx, refresh);
    }

    public static synchronized boolean isNetworkUp(final Context ctx)
    {
        // Without tracking, every call re-queries; with tracking, the value that onReceive
        // maintains is returned.
        return isNetworkUp(ctx, !isTracking);
    }

    public static synchronized boolean isNetworkUp(final Context ctx, final boolean refresh)
    {
        if (!isNetworkTested  ||  refresh)
        {
            final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                final NetworkInfo info = cm.getActiveNetworkInfo();
                // Only these four transport types count, so a connected active network of any
                // other type gives false.
                hasNetwork = info != null  &&  info.isConnected()  &&  (info.getType() == ConnectivityManager.TYPE_WIFI  ||  info.getType() == ConnectivityManager.TYPE_MOBILE  ||  info.getType() == ConnectivityManager.TYPE_BLUETOOTH  ||  info.getType() == ConnectivityManager.TYPE_ETHERNET);
            }
            else
            {
                hasNetwork = false;
            }
            // Set even when no ConnectivityManager is available, so false is cached until the next
            // refresh.
            isNetworkTested = true;
        }

        return hasNetwork;
    }

    public static synchronized boolean isNetworkWifiUp(final Context ctx)
    {
        return isNetworkWifiUp(ctx, !isTracking);
    }

    public static synchronized boolean isNetworkWifiUp(final Context ctx, final boolean refresh)
    {
        if (!isNetworkWifiTested  ||  refresh)
        {
            final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                final NetworkInfo info = cm.getActiveNetworkInfo();
                // True only when the active network itself is a connected Wifi network.
                hasNetworkWifi = info != null  &&  info.isConnected()  &&  info.getType() == ConnectivityManager.TYPE_WIFI;
            }
            else
            {
                hasNetworkWifi = false;
            }
            isNetworkWifiTested = true;
        }

        return hasNetworkWifi;
    }

    public static synchronized boolean isNetworkUpWithoutWifi(final Context ctx)
    {
        return isNetworkUpWithoutWifi(ctx, !isTracking);
    }

    public static synchronized boolean isNetworkUpWithoutWifi(final Context ctx, final boolean refresh)
    {
        // Example: with mobile data connected and Wifi off, the first call gives true and the
        // second false, so the result is true.
        return isNetworkUp(ctx, refresh)  &&  !isNetworkWifiUp(ctx, refresh);
    }

    public static synchronized void addListener(final Context ctx, final INetworkListener listener)
    {
        // Tracking starts before the listener is added; the isTracking check makes this a no-op
        // when Wifi listeners have already started it.
        if (listenersNetwork.isEmpty()) startTracking(ctx);
        listenersNetwork.add(listener);
    }

    public static synchronized void removeListener(final Context ctx, final INetworkListener listener)
    {
        listenersNetwork.remove(listener);
        // Tracking stops only when both lists are empty, because one receiver serves both kinds of
        // listener.
        if (listenersNetwork.isEmpty()  &&  listenersNetworkWifi.isEmpty()) stopTracking(ctx);
    }

    private static synchronized void fireNetworkUp()
    {
        if (!listenersNetwork.isEmpty())
        {
            // Copying to an array lets a listener add or remove listeners during the loop;
            // callbacks run while the class lock is held.
            final INetworkListener[] listeners = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
            Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkUp() [" + listeners.length + " listeners]");
            for (final INetworkListener listener : listeners) listener.onNetworkUp();
        }
    }

    private static synchronized void fireNetworkDown()
    {
        if (!listenersNetwork.isEmpty())
        {
            final INetworkListener[] listeners = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
            Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkDown() [" + listeners.length + " listeners]");
            for (final INetworkListener listener : listeners) listener.onNetworkDown();
        }
    }

    public static synchronized void addListener(final Context ctx, final INetworkWifiListener listener)
    {
        if (listenersNetworkWifi.isEmpty()) startTracking(ctx);
        listenersNetworkWifi.add(listener);
    }

    public static synchronized void removeListener(final Context ctx, final INetworkWifiListener listener)
    {
        listenersNetworkWifi.remove(listener);
        if (listenersNetworkWifi.isEmpty()  &&  listenersNetwork.isEmpty()) stopTracking(ctx);
    }

    private static synchronized void fireNetworkWifiUp()
    {
        if (!listenersNetworkWifi.isEmpty())
        {
            final INetworkWifiListener[] listeners = listenersNetworkWifi.toArray(new INetworkWifiListener[listenersNetworkWifi.size()]);
            Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkWifiUp() [" + listeners.length + " listeners]");
            for (final INetworkWifiListener listener : listeners) listener.onNetworkWifiUp();
        }
    }

    private static synchronized void fireNetworkWifiDown()
    {
        if (!listenersNetworkWifi.isEmpty())
        {
            final INetworkWifiListener[] listeners = listenersNetworkWifi.toArray(new INetworkWifiListener[listenersNetworkWifi.size()]);
            Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkWifiDown() [" + listeners.length + " listeners]");
            for (final INetworkWifiListener listener : listeners) listener.onNetworkWifiDown();
        }
    }

    @Override
    public /*hide*/void onReceive(final Context context, final Intent intent)
    {
        // Uses the same lock as the static synchronized methods, so comparing and updating the
        // cached state and firing events happen as one step.
        synchronized (NetworkStatusTracker.class)
        {
            final String action = intent.getAction();
            NetworkInfo info = null;

            // For any other action, info stays null and the branch below checks connectivity
            // directly.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // get the Wifi information from the broadcasted intent
                info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // get the network information from the broadcasted intent
                info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            }

            // start in idle state
            boolean fireNetworkUp = false;
            boolean fireNetworkDown = false;
            boolean fireNetworkWifiUp = false;
            boolean fireNetworkWifiDown = false;

            if (info != null)
            {
                if (info.isConnected())
                {
                    // network up
                    fireNetworkUp = !hasNetwork;
                    // Example: with nothing cached as up, a connected Wifi event fires both
                    // network up and Wifi up, then caches both as true.
                    fireNetworkWifiUp = !hasNetworkWifi  &&  info.getType() == ConnectivityManager.TYPE_WIFI;

                    hasNetwork = true;
                    hasNetworkWifi = hasNetworkWifi  ||  fireNetworkWifiUp;
                }
                else
                {
                    // network down
                    if (hasNetworkWifi)
                    {
                        // inform about loss of Wifi connectivity if it was present before
                        fireNetworkWifiDown = info.getType() == ConnectivityManager.TYPE_WIFI;
                        // Cleared only by a Wifi-type disconnected event, which also fires Wifi
                        // down.
                        hasNetworkWifi = !fireNetworkWifiDown;
                    }

                    // Re-queries the real state because losing one transport may leave another
                    // active: a Wifi disconnect while mobile is still up fires only Wifi down, and
                    // the query refreshes hasNetwork too.
                    if (hasNetwork  ||  fireNetworkWifiDown)
                    {
                        // inform about loss of network connectivity if it was present before
                        fireNetworkDown = !isNetworkUp(context, true);
                    }
                }
            }
            else
            {
                // if there is no network info, check the connectivity directly

                final boolean lastNetwork = hasNetwork;
                // These are snapshots taken before the refreshing queries below overwrite the
                // cached fields.
                final boolean lastNetworkWifi = hasNetworkWifi;

                if (isNetworkUp(context, true))
                {
                    // network up
                    fireNetworkUp = !lastNetwork;
                }
                else if (lastNetwork)
                {
                    // network down
                    fireNetworkDown = true;
                }

                // If the whole network is gone, Wifi is gone too, so its cache is cleared without
                // another query.
                if (fireNetworkDown)
                {
                    if (lastNetworkWifi) fireNetworkWifiDown = true;
                    hasNetworkWifi = false;
                }
                else
                {
                    // The refresh also updates hasNetworkWifi, so the cache matches what was just
                    // fired.
                    if (isNetworkWifiUp(context, true))
                    {
                        // Wifi up
                        fireNetworkWifiUp = !lastNetworkWifi;
                    }
                    else if (lastNetworkWifi)
                    {
                        // Wifi down
                        fireNetworkWifiDown = true;
                    }
                }
            }

            // Up and down are exclusive for each kind, and network events are sent before Wifi
            // events.
            if (fireNetworkUp)
            {
                fireNetworkUp();
            }
            else if (fireNetworkDown)
            {
                fireNetworkDown();
            }

            if (fireNetworkWifiUp)
            {
                fireNetworkWifiUp();
            }
            else if (fireNetworkWifiDown)
            {
                fireNetworkWifiDown();
            }
        }
    }

    private static synchronized void startTracking(final Context ctx)
    {
        if (!isTracking)
        {
            final ComponentName receiver = new ComponentName(ctx, NetworkStatusTracker.class);
            final PackageManager pm = ctx.getPackageManager();
            // DONT_KILL_APP keeps the app process running while the component state changes.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            // Clearing the tested flags makes the first query after tracking starts re-read
            // ConnectivityManager, since values cached before the receiver was enabled may be out
            // of date.
            isNetworkTested = isNetworkWifiTested = false;
            isTracking = true;
        }
    }

    private static synchronized void stopTracking(final Context ctx)
    {
        if (isTracking)
        {
            final ComponentName receiver = new ComponentName(ctx, NetworkStatusTracker.class);
            final PackageManager pm = ctx.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // The cached values and tested flags are left unchanged; once tracking is off, default
            // queries refresh on every call anyway.
            isTracking = false;
        }
    }

}
