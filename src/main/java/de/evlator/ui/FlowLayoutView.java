/*
 * Adapter-backed view that places one item view per adapter position inside a single FlowLayout
 * container and maps touches to those items. Adapter changes only set a dirty flag and request
 * layout; onRefresh, called from onMeasure, getSelectedView and setSelection, then brings the
 * container's children in line with the adapter. onInterceptTouchEvent records where the tracked
 * pointer is, and click, long-click and press handling turn that point into a child index through
 * pointToPosition.
 */
package de.evlator.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;

public class FlowLayoutView<T extends Adapter> extends AdapterView<T> {

    private T mAdapter;
    
    private DataSetObserver mObserver;

    private FlowLayout mContainer;
    
    /**
     * Set when the adapter or its data changes; cleared by onRefresh when children are rebuilt.
     */
    private boolean aDirty;
    
    /**
     * Last position of the tracked pointer in this view's coordinates; kept after the pointer goes
     * up, so click handling that runs afterwards can still use it.
     */
    private PointF mTouchPoint = new PointF();
    
    private boolean mTouchPointAvailable;
    
    private int mTouchPointId;
    
    public FlowLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContainer = new FlowLayout(getContext(), attrs);
        // The container is built from this view's own attribute set, so its padding is zeroed;
        // this view applies its padding itself in onMeasure and onLayout.
        mContainer.setPadding(0, 0, 0, 0);
        addViewInLayout(mContainer, -1, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // Needed so touch handling reaches performClick and performLongClick.
        setClickable(true);
        setLongClickable(true);
    }

    public FlowLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayoutView(Context context) {
        this(context, null);
    }

    @Override
    public int getCount() {
        return (mAdapter != null) ? mAdapter.getCount() : 0;
    }

    @Override
    public T getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        // Rebuilds first so the search sees children matching the adapter; returns the first
        // selected child, or null.
        onRefresh();
        
        for (int i = 0, l = mContainer.getChildCount(); i < l; i++) {
            View aView = mContainer.getChildAt(i);
            if (aView.isSelected()) {
                return aView;
            }
        }

        return null;
    }

    @Override
    public void setAdapter(T adapter) {
        // Setting the same adapter again does nothing; otherwise the single observer, created
        // once, moves from the old adapter to the new one.
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }

            mAdapter = adapter;

            if (mAdapter != null) {
                if (mObserver == null) {
                    mObserver = new DataSetObserver() {

                        @Override
                        public void onChanged() {
                            aDirty = true;
                            requestLayout();
                        }
                    };
                }

                mAdapter.registerDataSetObserver(mObserver);
            }

            aDirty = true;
            requestLayout();
        }
    }

    @Override
    public void setSelection(int position) {
        // A position outside the child range deselects every child.
        onRefresh();
        
        for (int i = 0, l = mContainer.getChildCount(); i < l; i++) {
            View aView = mContainer.getChildAt(i);
            if (aView.isSelected()) {
                if (i != position) {
                    aView.setSelected(false);
                }
            } else if (i == position) {
                aView.setSelected(true);
            }
        }
    }

    /**
     * Reuses the child at each index as the convert view and swaps it only when the adapter
     * returns a different view; a FlowAdapter is asked through getFlowView. Children past the
     * adapter count are removed, e.g. five children and a count of three drop indices 3 and 4.
     */
    private void onRefresh() {
        if (aDirty) {
            aDirty = false;
            
            T aAdapter = mAdapter;
            boolean aIsFlowAdapter = aAdapter instanceof FlowAdapter;
            if (aAdapter != null) {
                int aItem = 0;
                int aCount = aAdapter.getCount();
                int aChildCount = mContainer.getChildCount();
                View aOld = null;
                boolean aEnabled;
                View aNew;

                aEnabled = getOnItemLongClickListener() != null;
                aEnabled = getOnItemClickListener() != null;
                
                for (; aItem < aCount; aItem++) {
                    if (aItem < aChildCount) {
                        aOld = mContainer.getChildAt(aItem);
                    }

                    if (aIsFlowAdapter) {
                        aNew = ((FlowAdapter) aAdapter).getFlowView(aItem, aOld, this);
                    } else {
                        aNew = aAdapter.getView(aItem, aOld, this);
                    }

                    if (aNew != aOld) {
                        if (aOld != null) {
                            mContainer.removeViewAt(aItem);
                        }
                        mContainer.addView(aNew, aItem);
                    }
                    // Reset so indexes past the old child count get null, not the previous child,
                    // as convert view.
                    aOld = null;
                }
                
                if (aItem < aChildCount) {
                    mContainer.removeViewsInLayout(aItem, aChildCount - aItem);
                }
            } else if (mContainer.getChildCount() > 0) {
                mContainer.removeAllViews();
            }

            mContainer.forceLayout();
            mContainer.requestLayout();
            mContainer.invalidate();
            forceLayout();
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onRefresh();

        // Take the padding off the specs passed to the container
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
          // E.g. an exact width of 300 with 10 pixels of padding on each side gives the container
          // an exact 280; the measured size adds the padding back.
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                  MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(),
                  MeasureSpec.getMode(widthMeasureSpec));
        }
        
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                  MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(),
                  MeasureSpec.getMode(heightMeasureSpec));
        }

        mContainer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mContainer.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                mContainer.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Place the container inside the padding
        mContainer.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(),
                b - t - getPaddingBottom());
    }
    
    public int pointToPosition(int x, int y) {
        return pointToPosition((float) x, (float) y);
    }

    /**
     * Tests each child's bounds grown by half the spacing on every side, the odd pixel going right
     * and bottom, e.g. spacing 5 adds 2 left and 3 right. Left and top edges are inclusive, right
     * and bottom exclusive; returns the first hit or -1.
     */
    public int pointToPosition(float x, float y) {
        float l = x - mContainer.getLeft();
        float t = y - mContainer.getTop();
        float ll, tt, rr, bb;
        int hs = mContainer.mHorizontalSpacing / 2;
        int hsr = mContainer.mHorizontalSpacing - hs;
        int vs = mContainer.mVerticalSpacing / 2;
        int vsr = mContainer.mVerticalSpacing - vs;
        int i = 0, position = -1;
        View aChild;

        for (int l2 = mContainer.getChildCount(); i < l2; i++) {
            aChild = mContainer.getChildAt(i);
            ll = aChild.getLeft() - hs;
            tt = aChild.getTop() - vs;
            rr = aChild.getRight() + hsr;
            bb = aChild.getBottom() + vsr;
            if (ll <= l && tt <= t && rr > l && bb > t) {
                position = i;
                break;
            }
        }
        
        return position;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent aEvent) {
        // A new pointer is tracked only on ACTION_DOWN and only when none is tracked yet.
        if (!mTouchPointAvailable) {
            if (aEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouchPointId = aEvent.getPointerId(aEvent.getActionIndex());
                mTouchPointAvailable = true;
            }
        }

        if (mTouchPointAvailable) {
            // Events from other pointers are ignored; up, cancel or pointer-up of the tracked one
            // ends tracking but leaves mTouchPoint at its last position.
            if (mTouchPointId == aEvent.getPointerId(aEvent.getActionIndex())) {
                switch (aEvent.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                        mTouchPointAvailable = false;
                        break;
                }
                
                if (mTouchPointAvailable) {
                    mTouchPoint.set(aEvent.getX(), aEvent.getY());
                }
            }
        }
        
        return super.onInterceptTouchEvent(aEvent);
    }

    public boolean hasTouchPoint() {
        return mTouchPointAvailable;
    }
    
    public PointF getTouchPoint() {
        // Returns a copy, so callers cannot move the stored point.
        return mTouchPointAvailable ? new PointF(mTouchPoint.x, mTouchPoint.y) : null;
    }

    @Override
    public boolean performLongClick() {
        if (getOnItemLongClickListener() != null) {
            // Uses mTouchPoint directly, which may be the last point of a pointer already up. If
            // no item is hit or the listener returns false, default long-click handling runs.
            int aPosition = pointToPosition(mTouchPoint.x, mTouchPoint.y);
            if (aPosition != -1) {
                View view = mContainer.getChildAt(aPosition);
                
                if (getOnItemLongClickListener().onItemLongClick(this, view, aPosition, getItemIdAtPosition(aPosition))) {
                    return true;
                }
            }
        }
        
        return super.performLongClick();
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Don't dispatch setPressed to our children; setPressed presses only the touched child.
    }
    
    @Override
    public void setPressed(boolean aPressed) {
        // Pressing marks only the child under the touch point; releasing clears every child.
        if (aPressed) {
            int aPosition = pointToPosition(mTouchPoint.x, mTouchPoint.y);
            if (aPosition != -1) {
                mContainer.getChildAt(aPosition).setPressed(true);
            }
        } else {
            for (int i = 0, l = mContainer.getChildCount(); i < l; i++) {
                mContainer.getChildAt(i).setPressed(false);
            }
        }
        
        super.setPressed(aPressed);
    }

    @Override
    public boolean performClick() {
        boolean click = false;

        // With an item listener the click counts as handled even when no item is hit, in which
        // case no listener is called.
        if (getOnItemClickListener() != null) {
            int aPosition = pointToPosition(mTouchPoint.x, mTouchPoint.y);
            
            if (aPosition != -1) {
                View view = mContainer.getChildAt(aPosition);
                
                getOnItemClickListener().onItemClick(this, view, aPosition, getItemIdAtPosition(aPosition));
            }
            
            click = true;
        } else {
            click = super.performClick();
        }

        return click;
    }
}
