/*
 * Keeps the watch list of remembered broadcasts in a private preferences file. The file holds the
 * item list as JSON, an alarm switch, and a reminder setting per item stored under the item id as
 * its key. getWatchListPreferences converts or resets the file layout before any read.
 * loadWatchItems fills the session's sorted item array and registers an observer, so each
 * notifyChanged from setWatchItem runs refreshWatchItems(session). Each refresh drops items that
 * are over or whose reminder time has passed, rewrites the file, cancels and re-arms one
 * AlarmManager alarm for the earliest reminder time, and starts or stops WatchItemService; both
 * refresh overloads serialize on the class lock.
 */
package de.evlator.klack.model.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.app.AlarmReceiver;
import de.evlator.klack.app.WatchItemService;
import de.evlator.klack.model.AbstractItemUpdate;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ModificationResult;
import de.evlator.klack.model.RememberType;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.LongSparseArray;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; the static alarmRegistered flag and the class lock are shared by all
 * callers in the process.
 */
public class WatchItemManager {

    private static final String WATCHLIST_PREFERENCES = "watchlist";
    private static final String WATCHLIST_VERSION = "version";
    private static final String WATCHLIST_ITEMS = "items";
    private static final String WATCHLIST_ALARM_ENABLED = "alarmsEnabled";
    /**
     * A file without a version key reads as 1 and is converted; any version other than 1 or this
     * one is wiped.
     */
    private static final int WATCHLIST_VERSION_CURRENT = 2;

    /**
     * Held per process; the pending alarm is cancelled on every refresh regardless of this flag.
     */
    private static boolean alarmRegistered = false;

    /**
     * Every array this class assigns to session.aUserWatchItemsNG is sorted with this comparator,
     * except after a removal, which copies around the removed slot and so keeps the existing
     * order.
     */
    private static Comparator<WatchItemNG> COMPARATOR = new Comparator<WatchItemNG>() {
        @Override
        public int compare(WatchItemNG lhs, WatchItemNG rhs) {
            return lhs.compareTo(rhs);
        }
    };

    /**
     * Each caller therefore gets a file in the current layout. A first access on an empty file
     * goes through convertV1, which finds no legacy data and only writes the version and the alarm
     * flag. An unknown version such as 3 loses all items and the alarm switch.
     */
    public static SharedPreferences getWatchListPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(WATCHLIST_PREFERENCES, Context.MODE_PRIVATE);
        switch (preferences.getInt(WATCHLIST_VERSION, 1)) {
            case 1 : {
                convertV1(context, preferences);
                break;
            }

            case WATCHLIST_VERSION_CURRENT : {
                break;
            }

            default : {
                preferences.edit().clear().putInt(WATCHLIST_VERSION, WATCHLIST_VERSION_CURRENT).commit();
                break;
            }
        }
        return preferences;
    }

    private static void convertV1(Context context, SharedPreferences preferences) {
        // The cleared editor only takes effect at commit, so the later reads of the alarm flag and
        // of "global" still see the old contents.
        SharedPreferences.Editor editor = preferences.edit().clear();
        LongSparseArray<WatchItemNG> items = null;
        boolean alarm = preferences.getBoolean(WATCHLIST_ALARM_ENABLED, false);

        try {
            JSONObject global = new JSONObject(preferences.getString("global", "{}"));
            HashMap<String, SharedPreferences> users = null;

            JSONArray registered = global.optJSONArray("registered");
            if ((registered != null) && (registered.length() > 0)) {
                for (int i = 0, j = registered.length(); i < j; i++) {
                    String user = registered.optString(i);
                    if (user != null) {
                        // The lower-cased copy is only used for the emptiness test; the map key
                        // and the per-user file name keep the trimmed original case.
                        if ((user = user.trim()).toLowerCase(Locale.GERMAN).length() > 0) {
                            // A name listed twice opens its file only once.
                            if ((users != null) && users.containsKey(user)) continue;
                            if (users == null) {
                                users = new HashMap<String, SharedPreferences>();
                            }
                            users.put(user, context.getSharedPreferences("user_".concat(user), Context.MODE_PRIVATE));
                        }
                    }
                }
            }
            if (users != null) {
                registered = global.optJSONArray("items");
                if ((registered != null) && (registered.length() > 0)) {
                    for (int i = 0, j = registered.length(); i < j; i++) {
                        JSONObject object = registered.optJSONObject(i);
                        if (object != null) {
                            WatchItemNG w = WatchItemNG.fromObjectNoThrow(object, true);
                            if (w != null) {
                                // An item is kept if any user's file remembers it. When several
                                // users remember it, the minutes of the last user in HashMap
                                // iteration order are written under the item id.
                                for (Map.Entry<String, SharedPreferences> entry : users.entrySet()) {
                                    RememberType remember = w.getRememberType(entry.getValue());
                                    if (remember.remember()) {
                                        if (items == null) {
                                            items = new LongSparseArray<WatchItemNG>();
                                        }
                                        // Keyed by id, so a duplicate id in the legacy list ends
                                        // up as a single item.
                                        items.put(w.getId(), w);
                                        editor.putInt(Long.toString(w.getId()), remember.minutes());
                                    }
                                }
                            }
                        }
                    }
                }
                // Per-user files are emptied once their settings are merged, even when no item was
                // kept.
                for (SharedPreferences sp : users.values()) {
                    sp.edit().clear().commit();
                }
                users.clear();
            }
        } catch (JSONException e) {
            Log.e(WatchItemManager.class, e);
        }
        if ((items != null) && (items.size() > 0)) {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0, j = items.size(); i < j; i++) {
                    array.put(items.valueAt(i).toJSONObject());
                }
                editor.putString(WATCHLIST_ITEMS, array.toString());
            } catch (JSONException e) {
                Log.e(WatchItemManager.class, e);
            }
        }
        // The alarm flag read before the clear is written back along with the new version.
        editor.putInt(WATCHLIST_VERSION, WATCHLIST_VERSION_CURRENT).putBoolean(WATCHLIST_ALARM_ENABLED, alarm).commit();
    }

    /**
     * Used when no session may exist: items then come from the stored JSON instead of memory. With
     * a live session it delegates to the session overload, and a null context does nothing.
     */
    public static void refreshWatchItems(Context context) {
        if (context != null) {
            AbstractSession session = AbstractApplication.getSession(context);
            if (session == null) {
                // Shares the class lock with the session overload, so the read, rewrite and commit
                // of the file and the alarm replacement never interleave.
                synchronized (WatchItemManager.class) {
                    SharedPreferences preferences = WatchItemManager.getWatchListPreferences(context);

                    LongSparseArray<WatchItemNG> items = null;
                    LongSparseArray<WatchItemNG> alarms = null;
                    // -1 marks "no reminder time chosen yet"; alarms stays null until the first
                    // alertable item is found.
                    int alarm = -1;

                    // Current time in seconds, mapped into the time base of the item start and end
                    // times. It is mapped back before the alarm is set.
                    int now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000l));

                    try {
                        JSONArray array = new JSONArray(preferences.getString(WATCHLIST_ITEMS, "[]"));
                        if ((array != null) && (array.length() > 0)) {
                            for (int j = 0, len = array.length(); j < len; j++) {
                                JSONObject object = array.optJSONObject(j);
                                if (object != null) {
                                    WatchItemNG w = WatchItemNG.fromObjectNoThrow(object);
                                    if (w != null) {
                                        // A future item is kept only if remembered; with an alert
                                        // it is also dropped once its reminder time has passed.
                                        // Example: start 10000, 15 minutes gives t = 10000 - 900 =
                                        // 9100; at now = 9500 the item is neither kept nor
                                        // alarmed.
                                        if (w.getStartTime() > now) {
                                            RememberType r = w.getRememberType(preferences);
                                            if (r.remember()) {
                                                if (r.alert()) {
                                                    int t = w.getStartTime() - (r.minutes() * 60);
                                                    if (t > now) {
                                                        // only the items with the earliest alarm time are kept for the alarm
                                                        if ((alarm >= t) || (alarms == null)) {
                                                            // Reminder times 500, 300, 300, 400 in turn give:
                                                            // {A} at 500; 300 is smaller, so the set is cleared
                                                            // to {B}; an equal 300 adds C to give {B,C}; 400 is
                                                            // later and is skipped. All four items are still
                                                            // kept.
                                                            if ((alarm != t) && (alarms != null)) {
                                                                alarms.clear();
                                                            }
                                                            alarm = t;
                                                            if (alarms == null) {
                                                                alarms = new LongSparseArray<WatchItemNG>();
                                                            }
                                                            alarms.put(w.getId(), w);
                                                        }
                                                        if (items == null) {
                                                            items = new LongSparseArray<WatchItemNG>();
                                                        }
                                                        items.put(w.getId(), w);
                                                    }
                                                } else {
                                                    if (items == null) {
                                                        items = new LongSparseArray<WatchItemNG>();
                                                    }
                                                    items.put(w.getId(), w);
                                                }
                                            }
                                        } else if (w.getEndTime() > now) {
                                            RememberType r = w.getRememberType(preferences);
                                            if (r.remember()) {
                                                if (items == null) {
                                                    items = new LongSparseArray<WatchItemNG>();
                                                }
                                                items.put(w.getId(), w);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(WatchItemManager.class, e);
                    }
                    // Keys are copied before editing. Numeric keys are per-item settings and are
                    // removed unless their item was kept. Keys such as version, items and
                    // alarmsEnabled fail to parse and are left alone.
                    SharedPreferences.Editor editor = preferences.edit();
                    String[] keys;
                    for (int j = 0, len = (keys = preferences.getAll().keySet().toArray(new String[0])).length; j < len; j++) {
                        String key = keys[j];
                        try {
                            long id = Long.valueOf(key);
                            if ((items != null) && (items.indexOfKey(id) >= 0)) continue;
                            editor.remove(key);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                    }
                    // If serialization fails, the stored list is removed while the kept items'
                    // settings stay in the file.
                    if ((items != null) && (items.size() > 0)) {
                        try {
                            JSONArray array = new JSONArray();
                            for (int j = 0, len = items.size(); j < len; j++) {
                                array.put(items.valueAt(j).toJSONObject());
                            }
                            editor.putString(WATCHLIST_ITEMS, array.toString());
                        } catch (JSONException e) {
                            Log.e(WatchItemManager.class, e);
                            editor.remove(WATCHLIST_ITEMS);
                        }
                    } else {
                        editor.remove(WATCHLIST_ITEMS);
                    }
                    // Committed synchronously, before the alarm is replaced.
                    editor.commit();

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent cancelIntent = new Intent(context, AlarmReceiver.class);
                    // This Intent carries no extras, yet it still matches the registered one,
                    // because extras do not count when PendingIntents are matched; request
                    // code 0 and the receiver class must stay the same as in the set call
                    // below. The cancel runs on every refresh, since an earlier process may
                    // have set the alarm.
                    PendingIntent cancelPending = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (cancelPending != null) {
                        alarmManager.cancel(cancelPending);
                    }
                    // Reset before trying to arm, so a failure below leaves the flag false and the
                    // service is stopped.
                    alarmRegistered = false;
                    // An alarm is armed only when an alertable future item exists and the user has
                    // switched alarms on.
                    if ((alarm > now) && (alarms != null) && (alarms.size() > 0) && preferences.getBoolean(WATCHLIST_ALARM_ENABLED, false)) {
                        try {
                            Intent i = new Intent(context, AlarmReceiver.class);
                            String[] j = new String[alarms.size()];
                            for (int k = 0, len = alarms.size(); k < len; k++) {
                                // Every item sharing the earliest reminder time is passed as a
                                // JSON string, so one alarm delivers them all.
                                j[k] = alarms.valueAt(k).toJSONObject().toString();
                            }
                            i.putExtra("items", j);
                            PendingIntent p = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Maps back to local seconds; the long literal makes the conversion to
                            // milliseconds a long multiplication. RTC_WAKEUP fires the alarm even
                            // while the device sleeps.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(alarm) * 1000l, p);
                            alarmRegistered = true;
                        } catch (JSONException e) {
                            Log.e(WatchItemManager.class, e);
                        }
                    }
                    // The service runs only while an alarm is pending.
                    if (alarmRegistered) {
                        context.startService(new Intent(context, WatchItemService.class));
                    } else {
                        context.stopService(new Intent(context, WatchItemService.class));
                    }
                }
            } else {
                WatchItemManager.refreshWatchItems(session);
            }
        }
    }

    /**
     * Same selection as the context overload, but it reads from session.aUserWatchItemsNG, which
     * must be non-null, and writes the kept items back to it in sorted order. The observer
     * registered in loadWatchItems calls this after every change.
     */
    public static void refreshWatchItems(final AbstractSession session) {
        synchronized (WatchItemManager.class) {
            SharedPreferences preferences = WatchItemManager.getWatchListPreferences(session.aContext);

            LongSparseArray<WatchItemNG> items = null;
            LongSparseArray<WatchItemNG> alarms = null;
            int alarm = -1;

            WatchItemNG[] list = session.aUserWatchItemsNG;

            int now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000l));

            // Rules per item: future and remembered, with a reminder time still ahead if alerting;
            // or running and remembered. Everything else is dropped from the session and the file.
            for (int i = 0; i < list.length; i++) {
                WatchItemNG w = list[i];
                if (w.getStartTime() > now) {
                    RememberType r = w.getRememberType(preferences);
                    if (r.remember()) {
                        if (r.alert()) {
                            int t = w.getStartTime() - (r.minutes() * 60);
                            if (t > now) {
                                // only the items with the earliest alarm time are kept for the alarm
                                if ((alarm >= t) || (alarms == null)) {
                                    if ((alarm != t) && (alarms != null)) {
                                        alarms.clear();
                                    }
                                    alarm = t;
                                    if (alarms == null) {
                                        alarms = new LongSparseArray<WatchItemNG>();
                                    }
                                    alarms.put(w.getId(), w);
                                }
                                if (items == null) {
                                    items = new LongSparseArray<WatchItemNG>();
                                }
                                items.put(w.getId(), w);
                            }
                        } else {
                            if (items == null) {
                                items = new LongSparseArray<WatchItemNG>();
                            }
                            items.put(w.getId(), w);
                        }
                    }
                } else if (w.getEndTime() > now) {
                    RememberType r = w.getRememberType(preferences);
                    if (r.remember()) {
                        if (items == null) {
                            items = new LongSparseArray<WatchItemNG>();
                        }
                        items.put(w.getId(), w);
                    }
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            String[] keys;
            // Removes per-item settings of dropped items; non-numeric keys fail to parse and stay.
            for (int j = 0, t = (keys = preferences.getAll().keySet().toArray(new String[0])).length; j < t; j++) {
                try {
                    long id = Long.valueOf(keys[j]);
                    if ((items != null) && (items.indexOfKey(id) >= 0)) continue;
                    editor.remove(keys[j]);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            // Stays EMPTY when nothing is kept or serialization fails, so the session never holds
            // a partly filled array.
            WatchItemNG[] l = WatchItemNG.EMPTY;
            if ((items != null) && (items.size() > 0)) {
                try {
                    JSONArray array = new JSONArray();
                    // Fills the session array and the JSON array in one pass.
                    for (int j = 0, len = (l = new WatchItemNG[items.size()]).length; j < len; j++) {
                        array.put((l[j] = items.valueAt(j)).toJSONObject());
                    }
                    editor.putString(WATCHLIST_ITEMS, array.toString());
                } catch (JSONException e) {
                    Log.e(WatchItemManager.class, e);
                    editor.remove(WATCHLIST_ITEMS);
                    l = WatchItemNG.EMPTY;
                }
            } else {
                editor.remove(WATCHLIST_ITEMS);
            }
            Arrays.sort(l, COMPARATOR);
            // The session list is replaced without calling notifyChanged; the observer calls this
            // method, so notifying here would re-enter it.
            session.aUserWatchItemsNG = l;
            editor.commit();

            AlarmManager alarmManager = (AlarmManager) session.aContext.getSystemService(Context.ALARM_SERVICE);
            Intent cancelIntent = new Intent(session.aContext, AlarmReceiver.class);
            // Extras are ignored when PendingIntents are matched, so this cancels any alarm set
            // with request code 0, including one from an earlier process.
            PendingIntent cancelPending = PendingIntent.getBroadcast(session.aContext, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (cancelPending != null) {
                alarmManager.cancel(cancelPending);
            }
            alarmRegistered = false;
            if ((alarm > now) && (alarms != null) && (alarms.size() > 0) && preferences.getBoolean(WATCHLIST_ALARM_ENABLED, false)) {
                try {
                    Intent i = new Intent(session.aContext, AlarmReceiver.class);
                    String[] j = new String[alarms.size()];
                    for (int k = 0, len = alarms.size(); k < len; k++) {
                        j[k] = alarms.valueAt(k).toJSONObject().toString();
                    }
                    i.putExtra("items", j);
                    PendingIntent p = PendingIntent.getBroadcast(session.aContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(alarm) * 1000l, p);
                    alarmRegistered = true;
                } catch (JSONException e) {
                    Log.e(WatchItemManager.class, e);
                }
            }
            if (alarmRegistered) {
                session.aContext.startService(new Intent(session.aContext, WatchItemService.class));
            } else {
                session.aContext.stopService(new Intent(session.aContext, WatchItemService.class));
            }
        }
    }

    /**
     * Defaults to false when the flag was never stored.
     */
    public static boolean isAlarmEnabled(Context context) {
        SharedPreferences preferences = WatchItemManager.getWatchListPreferences(context);
        return (preferences != null) ? preferences.getBoolean(WATCHLIST_ALARM_ENABLED, false) : false;
    }

    /**
     * Only stores the flag; the pending alarm is set or cancelled on the next refresh.
     */
    public static void setAlarmEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = WatchItemManager.getWatchListPreferences(context);
        if (preferences != null) {
            preferences.edit().putBoolean(WATCHLIST_ALARM_ENABLED, enabled).commit();
        }
    }

    /**
     * Call once per session: each call adds another observer, so a second call would refresh twice
     * per change. The final refresh prunes stale items and arms the alarm.
     */
    static void loadWatchItems(final AbstractSession session) {
        SharedPreferences preferences = WatchItemManager.getWatchListPreferences(session.aContext);
        try {
            JSONArray array = new JSONArray(preferences.getString(WATCHLIST_ITEMS, "[]"));
            if (array.length() > 0) {
                WatchItemNG[] items = new WatchItemNG[array.length()];
                int n = 0;
                for (int j = 0; j < items.length; j++) {
                    // A bad entry is skipped; the remaining entries are kept.
                    JSONObject object = array.optJSONObject(j);
                    // A bad entry is skipped, and the remaining entries are kept.
                    WatchItemNG w = (object != null) ? WatchItemNG.fromObjectNoThrow(object) : null;
                    if (w != null) {
                        items[n++] = w;
                    }
                }
                // Trims the unused tail left by skipped entries before sorting.
                if (n < items.length) {
                    items = Arrays.copyOf(items, n);
                }
                Arrays.sort(items, COMPARATOR);
                session.aUserWatchItemsNG = items;
            } else {
                session.aUserWatchItemsNG = WatchItemNG.EMPTY;
            }
        } catch (JSONException e) {
            Log.e(WatchItemManager.class, e);
            session.aUserWatchItemsNG = WatchItemNG.EMPTY;
        }
        session.aUserWatchItemsObservable.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                WatchItemManager.refreshWatchItems(session);
            }
        });
        WatchItemManager.refreshWatchItems(session);
    }

    /**
     * Without channel data this can only change or remove an existing item. An unknown id returns
     * Removed when the request is to forget it, and Failure otherwise.
     */
    public static ModificationResult setWatchItem(AbstractSession session, final long id, RememberType rememberType) {
        ModificationResult result = ModificationResult.Failure;
        WatchItemNG item = WatchItemNG.findItem(id, session.aUserWatchItemsNG);
        if (item == null) {
            if (!rememberType.remember()) {
                result = ModificationResult.Removed;
            }
        } else {
            // Reads the persisted setting, so a repeat request with the same type returns Nothing
            // without notifying.
            RememberType r = item.getRememberType(session.aContext);
            if (r == rememberType) {
                result = ModificationResult.Nothing;
            } else if (!rememberType.remember()) {
                int i = WatchItemNG.findItemPosition(id, session.aUserWatchItemsNG);
                // Removal copies around index i. For example, with length 3 and i = 1, l[0] gets
                // the old [0] and l[1] gets the old [2]. The refresh triggered below then deletes
                // the removed item's setting.
                WatchItemNG[] l = new WatchItemNG[session.aUserWatchItemsNG.length - 1];
                System.arraycopy(session.aUserWatchItemsNG, 0, l, 0, i);
                System.arraycopy(session.aUserWatchItemsNG, i + 1, l, i, session.aUserWatchItemsNG.length - i - 1);
                session.aUserWatchItemsNG = l;
                session.aUserWatchItemsObservable.notifyChanged();
                result = ModificationResult.Removed;
            } else if (item.setRememberType(session.aContext, rememberType)) {
                session.aUserWatchItemsObservable.notifyChanged();
                result = ModificationResult.Changed;
            }
        }
        return result;
    }

    /**
     * Like the two-argument overload, but it can also add a new item, which needs a known channel
     * for its name; an unknown channel gives Failure.
     */
    public static ModificationResult setWatchItem(AbstractSession session, final long id, short channelId, int startTime, int durationInMinutes, String title, RememberType rememberType) {
        ModificationResult result = ModificationResult.Failure;
        WatchItemNG item = WatchItemNG.findItem(id, session.aUserWatchItemsNG);
        if (item == null) {
            if (rememberType.remember()) {
                Channel channel = session.getChannelById(channelId);
                if (channel != null) {
                    WatchItemNG w = new WatchItemNG(id, startTime, durationInMinutes, title, channelId, channel.getName());
                    // The item is added only after its setting is stored, so the refresh triggered
                    // by notifyChanged keeps it.
                    if (w.setRememberType(session.aContext, rememberType)) {
                        // The new item goes into the last slot, and the array is then re-sorted.
                        WatchItemNG[] l = Helper.resize(session.aUserWatchItemsNG, session.aUserWatchItemsNG.length + 1);
                        l[l.length - 1] = w;
                        Arrays.sort(l, COMPARATOR);
                        session.aUserWatchItemsNG = l;
                        session.aUserWatchItemsObservable.notifyChanged();
                        result = ModificationResult.Added;
                    }
                }
            } else {
                // Unlike the two-argument overload, which reports Removed here, this returns
                // Nothing.
                result = ModificationResult.Nothing;
            }
        } else {
            RememberType r = item.getRememberType(session.aContext);
            if (r == rememberType) {
                result = ModificationResult.Nothing;
            } else if (!rememberType.remember()) {
                int i = WatchItemNG.findItemPosition(id, session.aUserWatchItemsNG);
                WatchItemNG[] l = new WatchItemNG[session.aUserWatchItemsNG.length - 1];
                System.arraycopy(session.aUserWatchItemsNG, 0, l, 0, i);
                System.arraycopy(session.aUserWatchItemsNG, i + 1, l, i, session.aUserWatchItemsNG.length - i - 1);
                session.aUserWatchItemsNG = l;
                session.aUserWatchItemsObservable.notifyChanged();
                result = ModificationResult.Removed;
            } else if (item.setRememberType(session.aContext, rememberType)) {
                session.aUserWatchItemsObservable.notifyChanged();
                result = ModificationResult.Changed;
            }
        }
        return result;
    }

    /**
     * Replaces the session list with the caller's list, which is re-sorted in place. It returns
     * UPDATE if the lengths differ, an existing item changed, or a new item appears, SAME
     * otherwise, and FAILED for null. Session items missing from the list are dropped. Observers
     * are not notified.
     */
    static AbstractItemUpdate updateWatchItems(AbstractSession session, WatchItemNG[] list) {
        AbstractItemUpdate result;
        if (list != null) {
            WatchItemNG[] items = session.aUserWatchItemsNG;
            result = (list.length != items.length) ? AbstractItemUpdate.UPDATE : AbstractItemUpdate.SAME;
            for (int i = 0; i < list.length; i++) {
                WatchItemNG w = WatchItemNG.findItem(list[i].getId(), items);
                if (w != null) {
                    if (w.update(list[i]) == AbstractItemUpdate.UPDATE) {
                        result = AbstractItemUpdate.UPDATE;
                    }
                    // The existing instance replaces the incoming one in the list, so objects
                    // already held through the session stay current after update.
                    w = list[i] = w;
                } else {
                    result = AbstractItemUpdate.UPDATE;
                    w = list[i];
                }
                // Items without a stored setting are remembered without notification, so the next
                // refresh keeps them instead of pruning them.
                if (!WatchItemNG.getRememberType(session.aContext, w.getId()).remember()) {
                    WatchItemNG.setRememberType(session.aContext, w.getId(), RememberType.RememberWithoutNotificaton);
                }
            }
            Arrays.sort(list, COMPARATOR);
            session.aUserWatchItemsNG = list;
        } else {
            result = AbstractItemUpdate.FAILED;
        }
        return result;
    }
}
