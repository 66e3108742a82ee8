/*
 * Carries one drag notification from DragAdapter to a handler and reuses instances through a
 * static pool. obtain takes an event from a singly linked free list guarded by aPoolSync, or makes
 * a new one. recycle pushes the event back while fewer than MAX_POOL_SIZE are pooled, so a caller
 * must not use an event after recycling it. Handlers read action, data, x and y, and may write
 * newState.
 */
package de.evlator.ui.dnd;

import android.util.SparseArray;

public final class DragEvent {

    public static final int ACTION_DRAG_STARTED = 1;
    public static final int ACTION_DRAG_ENTERED = 2;
    public static final int ACTION_DRAG_LOCATION = 3;
    public static final int ACTION_DRAG_EXITED = 4;
    public static final int ACTION_DROP = 5;
    public static final int ACTION_DRAG_ENDED = 6;

    public int action;

    public DragData data;

    public int x;
    public int y;

    public boolean result;

    /**
     * The state set applied to the drag image after the handler returns. Null leaves the image's
     * state unchanged.
     */
    public int[] newState;

    private static DragEvent aPool;
    private static int aPoolSize;
    private static int MAX_POOL_SIZE = 10;
    private static Object aPoolSync = new Object();
    /**
     * Links to the next pooled event. It is non-null only while the event sits in the pool in
     * front of another one.
     */
    private DragEvent aNext;

    DragEvent() {
    }

    static DragEvent obtain(int action, DragData data) {
        DragEvent ev;

        synchronized (aPoolSync) {
            if (aPool != null) {
                ev = aPool;
                aPool = aPool.aNext;
                ev.aNext = null;
                --aPoolSize;
            } else {
                ev = new DragEvent();
            }
        }

        // Only action and data are reset here. x, y, result and newState keep what a pooled event
        // last held until the caller sets them.
        ev.action = action;
        ev.data = data;

        return ev;
    }

    void recycle() {
        // An event with a set link is already in the pool, so recycling it again throws.
        if (aNext != null) {
            throw new RuntimeException("recycled twice");
        }

        synchronized (aPoolSync) {
            // When the pool is full, the event is dropped and left to the garbage collector.
            if (aPoolSize < MAX_POOL_SIZE) {
                aNext = aPool;
                aPool = this;
                ++aPoolSize;
            }
        }
    }

    private static final SparseArray<String> ACTION_SYMBOLIC_NAMES = new SparseArray<String>();
    static {
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_STARTED, "ACTION_DRAG_STARTED");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_LOCATION, "ACTION_DRAG_LOCATION");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_EXITED, "ACTION_DRAG_EXITED");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DROP, "ACTION_DROP");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENDED, "ACTION_DRAG_ENDED");
    }

    static String actionToString(int actionElement) {
        String action;
        switch (actionElement) {
        default:
            // Codes without a name print as their number, so 9 gives "9".
            action = ACTION_SYMBOLIC_NAMES.get(actionElement);
            if (action == null) {
                action = Integer.toString(actionElement);
            }
            break;
        }
        return action;
    }

    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder();
        msg.append("DragEvent { action=").append(actionToString(action));
        // Coordinates are printed only for STARTED, LOCATION and DROP, and result only for
        // ACTION_DRAG_ENDED.
        if (action == ACTION_DRAG_STARTED || action == ACTION_DRAG_LOCATION ||
                action == ACTION_DROP) {
            msg.append(", x=").append(x);
            msg.append(", y=").append(y);
        }
        if (action == ACTION_DRAG_ENDED) {
            msg.append(", result=").append(result);
        }
        msg.append(" }");
        return msg.toString();
    }

}
