/*
 * Runs touch-driven drag and drop between views of the same Context. Each adapter registers its
 * view in a static per-Context weak map. startDrag on the source adapter installs a
 * DragTouchBridge as the view's touch delegate, which the touch listener feeds with events, and
 * adds a DrawableView overlay to a root group to draw the dragged image. bridgeTouchEvent then
 * hit-tests the registered adapters and sends enter, location, exit, drop and end events to their
 * onDragEvent. On up or cancel it restores the saved delegate and removes the overlay. All drag
 * state lives in the source adapter, so startDrag must come before the touches it handles.
 */
package de.evlator.ui.dnd;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.ui.DrawableView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class DragAdapter {

    /**
     * These are the drawable states for an accepting target and for a refusing one.
     * EMPTY_STATE_SET is the same array as DISABLED_STATE_SET.
     */
    public static final int[] ENABLED_STATE_SET = new int[] {8};
    public static final int[] DISABLED_STATE_SET = new int[0];
    public static final int[] EMPTY_STATE_SET = DISABLED_STATE_SET;

    /**
     * These are the bounds given to the bridge's TouchDelegate. They are never tested, because
     * onTouchEvent is overridden.
     */
    private static Rect EMPTY_RECT = new Rect();

    /**
     * Weak keys let a Context's entries and a view's entry disappear once the key is collected.
     * The adapters are held weakly too, as each one holds its view.
     */
    private static Map<Context, Map<View, WeakReference<DragAdapter>>> aAllDragAdapters = new WeakHashMap<>();

    /**
     * This is the adapter's Context entry in aAllDragAdapters. Every adapter of that Context
     * shares it, and it is searched for drop targets.
     */
    private Map<View, WeakReference<DragAdapter>> aDragAdapters;
    private View aView;

    // dnd parameters
    private HashSet<DragAdapter> aIgnoreAdapters = new HashSet<>();
    /**
     * The image drawn in the overlay during a drag. Its state switches between enabled and
     * disabled as targets accept or refuse.
     */
    private Drawable aDragDrawable;
    /**
     * This offset is added to the touch point when placing the image's top-left corner.
     */
    private int aDragDrawableOffsetX;
    private int aDragDrawableOffsetY;
    /**
     * Scratch rect and points are reused by the geometry methods, and any of those calls may
     * overwrite them.
     */
    private Rect aRect = new Rect();
    private Point aPoint1 = new Point();
    private Point aPoint2 = new Point();
    private ViewGroup aRoot;
    private DrawableView aDragView;
    private DragData aDragData;
    /**
     * Holds the source adapter if it accepted ACTION_DRAG_STARTED, otherwise null. A non-null
     * source receives ACTION_DRAG_ENDED at the finish.
     */
    private DragAdapter aTargetStart;
    private DragAdapter aTargetCurrent;
    /**
     * True while the current target refuses. Refusing targets also go into aIgnoreAdapters and are
     * skipped until the drag ends.
     */
    private boolean aTargetIgnore;
    /**
     * The return value of the target's ACTION_DROP handler, reported as result in
     * ACTION_DRAG_ENDED.
     */
    private boolean aTargetDrop;
    /**
     * The delegate the view had before startDrag, put back on up or cancel.
     */
    private TouchDelegate aSavedTouchDelegate;

    public DragAdapter(View view) {
        this(view, null);
    }

    public DragAdapter(View view, ViewGroup root) {

        // All adapters of one Context share one map, and a second adapter for the same view
        // replaces the first one's entry.
        aDragAdapters = aAllDragAdapters.get(view.getContext());

        if (aDragAdapters == null) {
            aAllDragAdapters.put(view.getContext(),
                    aDragAdapters = new WeakHashMap<View, WeakReference<DragAdapter>>());
        }

        aDragAdapters.put(view, new WeakReference<DragAdapter>(this));

        // List views never hand touches to their touch delegate, so the drag's bridge is asked here first.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false unless a drag bridge is installed, so the view's normal touch
                // handling goes on between drags.
                return v.getTouchDelegate() instanceof DragTouchBridge && v.getTouchDelegate().onTouchEvent(event);
            }
        });

        aView = view;
        aRoot = root;

    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the view when the adapter is collected.
        destroy();
        super.finalize();
    }

    public void destroy() {
        if (aView != null) {
            final WeakReference<DragAdapter> registered = aDragAdapters.get(aView);
            // The entry is removed only if it still points to this adapter, so a newer adapter for
            // the same view keeps its registration.
            if (registered != null && registered.get() == this) {
                aDragAdapters.remove(aView);
            }
            aView = null;
        }
    }

    /**
     * Handles one touch event of a running drag, with coordinates in the source view. It returns
     * true for down, move, up and cancel, and false for other actions.
     */
    private boolean bridgeTouchEvent(MotionEvent event) {
        boolean consumed = false;

        // set drawable bounds to initial root-view position
        setDragDrawableBounds(aView, (int) event.getX(), (int) event.getY());

        // The mask drops the pointer index, so multi-touch actions are compared by kind.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            // falls through
        case MotionEvent.ACTION_MOVE: {

            // find entered target adapter

            DragAdapter target = findTargetAdapter(event);

            // leave previous - if necessary

            if (aTargetCurrent != null && (target != aTargetCurrent || !aTargetCurrent.contains(aView, event))) {
                // A target is left when the hit test picks another adapter or the pointer has left
                // its area. A target that is already ignored gets no exit event.
                if (!aTargetIgnore) {
                    DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData);
                    // A false return from the exit handler marks that target as ignored for the
                    // rest of the drag.
                    aTargetIgnore = !aTargetCurrent.onDragEvent(dragEvent);
                    setDragDrawableState(dragEvent.newState);
                    dragEvent.recycle();

                    if (aTargetIgnore) {
                        aIgnoreAdapters.add(aTargetCurrent);
                    }
                }

                aTargetCurrent = null;

                setDragDrawableState(DISABLED_STATE_SET);
            }

            // enter new target - if necessary

            if (aTargetCurrent == null && (aTargetCurrent = target) != null) {
                // check if adapter should be ignored; if not, let adapter decide if this is a valid
                // source and re-check

                if (!(aTargetIgnore = aIgnoreAdapters.contains(aTargetCurrent))) {
                    // Entering runs three checks in order: the ignore set, accepts() and the
                    // ENTERED handler. Failing any of them ignores the target and shows the
                    // disabled state.
                    if (!(aTargetIgnore = !aTargetCurrent.accepts(aDragData))) {
                        DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_ENTERED, aDragData);
                        aTargetIgnore = !aTargetCurrent.onDragEvent(dragEvent);
                        setDragDrawableState(dragEvent.newState);
                        dragEvent.recycle();
                    }

                    if (aTargetIgnore) {
                        aIgnoreAdapters.add(aTargetCurrent);
                    }
                }

                if (aTargetIgnore) {
                    setDragDrawableState(DISABLED_STATE_SET);
                } else {
                    setDragDrawableState(ENABLED_STATE_SET);
                }
            }

            // send move event - if necessary

            if (!aTargetIgnore && aTargetCurrent != null) {
                // Location events carry coordinates in the target view's frame, as computed by
                // putLocation.
                DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, aDragData);
                putLocation(dragEvent, aTargetCurrent.aView, event);

                // A target that returns false for a location event is ignored from then on and is
                // sent ACTION_DRAG_EXITED at once.
                if (!aTargetCurrent.onDragEvent(dragEvent)) {
                    consumed = true;
                }

                aTargetIgnore = consumed;

                setDragDrawableState(dragEvent.newState);
                dragEvent.recycle();

                if (aTargetIgnore) {
                    aIgnoreAdapters.add(aTargetCurrent);

                    dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData);
                    aTargetCurrent.onDragEvent(dragEvent);
                    setDragDrawableState(dragEvent.newState);
                    dragEvent.recycle();

                    setDragDrawableState(DISABLED_STATE_SET);
                }
            }

            // Down and move are always consumed, whatever the target did.
            consumed = true;
            break;
        }

        case MotionEvent.ACTION_UP: {

            // A drop is sent only to a current target that has not refused, and its result is kept
            // for the end events.
            if (aTargetCurrent != null && !aTargetIgnore) {
                DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DROP, aDragData);
                putLocation(dragEvent, aTargetCurrent.aView, event);
                aTargetDrop = aTargetCurrent.onDragEvent(dragEvent);
                dragEvent.recycle();
            }

            // fall through
        }

        case MotionEvent.ACTION_CANCEL: {

            // The end event goes to the current target and then to the source. The target is
            // skipped when it is the source that accepted the start, so a drag from A dropped on A
            // sends A only one ACTION_DRAG_ENDED.
            if (aTargetCurrent != null && !aTargetIgnore && aTargetCurrent != aTargetStart) {
                DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData);
                dragEvent.result = aTargetDrop;
                aTargetCurrent.onDragEvent(dragEvent);
                dragEvent.recycle();
            }

            if (aTargetStart != null) {
                DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData);
                dragEvent.result = aTargetDrop;
                aTargetStart.onDragEvent(dragEvent);
                dragEvent.recycle();
            }

            // Restoring the prior delegate means later touches no longer reach this bridge, and
            // the touch listener returns false again.
            aView.setTouchDelegate(aSavedTouchDelegate);
            aSavedTouchDelegate = null;

            aIgnoreAdapters.clear();

            // The overlay is detached from whatever parent it was added to.
            if (aDragView != null) {
                ((ViewGroup) aDragView.getParent()).removeView(aDragView);
                aDragView = null;
            }

            aTargetCurrent = null;
            aTargetStart = null;

            consumed = true;
            break;
        }

        }

        return consumed;
    }

    /**
     * Converts the touch point from the source view into the target view's content coordinates.
     * Example: a source at global (100,200), a target at (40,50), a touch at (10,20) and no scroll
     * give (70,170). If either view is not visible, x and y are left unchanged.
     */
    private void putLocation(DragEvent dragEvent, View target, MotionEvent event) {
        if (aView != target) {
            if (aView.getGlobalVisibleRect(aRect, aPoint1) &&
                    target.getGlobalVisibleRect(aRect, aPoint2)) {
                dragEvent.x = (int) event.getX() + (aPoint1.x - aPoint2.x) + target.getScrollX();
                dragEvent.y = (int) event.getY() + (aPoint1.y - aPoint2.y) + target.getScrollY();
            }
        } else {
            dragEvent.x = (int) event.getX() + target.getScrollX();
            dragEvent.y = (int) event.getY() + target.getScrollY();
        }
    }

    /**
     * These overloads set the image offset to zero and take the touch point either from a
     * MotionEvent or as x and y in the coordinates of view.
     */
    public final void startDrag(DragData data, View view, MotionEvent event, Drawable drawable) {
        startDrag(data, view, event, drawable, 0, 0);
    }

    public final void startDrag(DragData data, View view, int x, int y, Drawable drawable) {
        startDrag(data, view, x, y, drawable, 0, 0);
    }

    public final void startDrag(DragData data,
                                View view,
                                MotionEvent event,
                                Drawable drawable,
                                int dragOffsetX,
                                int dragOffsetY) {
        startDrag(data, view, (int) event.getX(), (int) event.getY(), drawable, dragOffsetX, dragOffsetY);

    }

    /**
     * The view, x and y arguments only place the image, while later touches are read in this
     * adapter's view. A non-null drawable is needed when a root group is found, because its
     * intrinsic size is read.
     */
    public final void startDrag(DragData data,
                                View view,
                                int x,
                                int y,
                                Drawable drawable,
                                int dragOffsetX,
                                int dragOffsetY) {
        // obtain touch-bridge as touch-delegate
        aSavedTouchDelegate = aView.getTouchDelegate();
        // From here on, touches on the view reach bridgeTouchEvent through the listener set in the
        // constructor.
        aView.setTouchDelegate(new DragTouchBridge(this));

        // Asks the parent groups not to intercept the gesture, for example a scrolling container
        // taking over the moves.
        if (aView instanceof ViewGroup) {
            ((ViewGroup) aView).requestDisallowInterceptTouchEvent(true);
        }

        aDragData = data;

        // Without a root from the constructor, a ViewGroup is looked up from the window's root
        // view. If none is found, no overlay is added.
        ViewGroup root = aRoot;
        if (root == null) {
            root = ViewUtil.findViewByClass(aView.getRootView(), ViewGroup.class);
        }
        if (root != null) {
            // add drag-drawable-view as last child to drag-group-view

            aDragView = new DrawableView(aView.getContext());
            aDragDrawableOffsetX = dragOffsetX;
            aDragDrawableOffsetY = dragOffsetY;
            aDragDrawable = drawable;
            aDragView.setDrawable(aDragDrawable);
            // The overlay fills the root and is added last, so it draws above the root's other
            // children.
            root.addView(aDragView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // set intrinsic bounds
            aDragDrawable.setBounds(0, 0, aDragDrawable.getIntrinsicWidth(),
                    aDragDrawable.getIntrinsicHeight());

            // set bounds to root
            setDragDrawableBounds(view, x, y);
        }

        aTargetDrop = false;

        // notify start

        DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, data);
        // The source's own handler decides whether it takes part. Only if it does is it recorded
        // as the start, shown in the enabled state and sent ACTION_DRAG_ENDED later.
        if (onDragEvent(dragEvent)) {
            aTargetStart = this;
            setDragDrawableState(ENABLED_STATE_SET);
        }
        dragEvent.recycle();

    }

    /**
     * A null state keeps the current one.
     */
    private void setDragDrawableState(int[] state) {
        if (state != null && aDragDrawable != null) {
            aDragDrawable.setState(state);
        }
    }

    /**
     * Places the image by scrolling the overlay: the touch point's global position minus the
     * overlay's global origin, plus the offset, becomes the image's top-left corner. Example: a
     * view at global (100,200), a touch at (10,20), an overlay at (0,50) and a zero offset give
     * (110,170), so the call is scrollTo(-110,-170).
     */
    private void setDragDrawableBounds(View view, int x, int y) {
        if (aDragDrawable != null) {
            if (view.getGlobalVisibleRect(aRect, aPoint1)) {
                // global location of touch-point

                if (aDragView.getGlobalVisibleRect(aRect, aPoint2)) {
                    // The overlay's own scroll is added back so that the previous scrollTo does
                    // not shift its origin.
                    aPoint2.x += aDragView.getScrollX();
                    aPoint2.y += aDragView.getScrollY();
                } else {
                    // If the overlay is not visible, its parent's origin is used instead. If that
                    // is hidden too, the image stays where it is.
                    View parent = (View) aDragView.getParent();
                    if (!parent.getGlobalVisibleRect(aRect, aPoint2)) {
                        return;
                    }
                }

                aPoint1.x += x - aPoint2.x + aDragDrawableOffsetX;
                aPoint1.y += y - aPoint2.y + aDragDrawableOffsetY;

                aDragView.scrollTo(-aPoint1.x, -aPoint1.y);
            }
        }
    }

    /**
     * Hit-tests every registered adapter of this Context, this one included, against the touch
     * point. It returns an adapter only when exactly one is hit; no hit or several overlapping
     * hits give null.
     */
    private DragAdapter findTargetAdapter(MotionEvent event) {
        ArrayList<DragAdapter> candidates = null;

        for (WeakReference<DragAdapter> registered : aDragAdapters.values()) {
            final DragAdapter candidate = registered.get();
            if (candidate != null && candidate.contains(aView, event)) {
                if (candidates == null) {
                    candidates = new ArrayList<DragAdapter>();
                }
                candidates.add(candidate);
            }
        }

        if (candidates != null) {
            switch (candidates.size()) {
            case 1:
                return candidates.get(0);

            default:
                if (!candidates.isEmpty()) {
                    // several overlapping candidates; none is chosen
                    Log.d(this, "bla");
                }
            }
        }

        return null;
    }

    /**
     * Tests whether the touch, given in root's local coordinates, lies in this adapter's visible
     * area. A view that is not shown never contains it.
     */
    private boolean contains(View root, MotionEvent event) {
        boolean result = false;

        if (aView.isShown()) {
            if (aView == root) {
                if (root.getLocalVisibleRect(aRect)) {
                    if (aRect.contains((int) event.getX(), (int) event.getY())) {
                        result = true;
                    }
                }
            } else {
                if (aView.getGlobalVisibleRect(aRect, aPoint1)) {
                    if (root.getGlobalVisibleRect(new Rect(), aPoint2)) {
                        // Moves the visible rect so its corner sits at this view's global origin
                        // minus root's, which puts it in root's coordinates.
                        aRect.offsetTo(aPoint1.x - aPoint2.x, aPoint1.y - aPoint2.y);
                        if (aRect.contains((int) event.getX(), (int) event.getY())) {
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * What the return value means depends on the action. False on STARTED, ENTERED, LOCATION or
     * EXITED leaves this adapter out of the drag, and on DROP it becomes the result of
     * ACTION_DRAG_ENDED. A handler may set newState to change the image's state.
     */
    public abstract boolean onDragEvent(DragEvent dragEvent);

    /**
     * Asked before ACTION_DRAG_ENTERED. False ignores this adapter as a target for the rest of the
     * drag.
     */
    public abstract boolean accepts(DragData dragData);

    /**
     * While installed as the view's delegate, routes touch events to its adapter's
     * bridgeTouchEvent.
     */
    private static class DragTouchBridge extends TouchDelegate {

        private DragAdapter aAdapter;

        public DragTouchBridge(DragAdapter adapter) {
            super(EMPTY_RECT, adapter.aView);
            aAdapter = adapter;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return aAdapter.bridgeTouchEvent(event);
        }

    }

}
