/*
 * Shows one child view per adapter item, built with the adapter's getDropDownView and stacked top
 * to bottom with optional spacing, and lets the user drag and fling the stack vertically.
 * Replacing the adapter or a data change only sets a dirty flag and requests layout; the next
 * onMeasure calls doRefresh to rebuild the children, measures them, and onLayout then stacks them.
 * The selected position is kept as a plain index and shown through setSelected on the child at
 * that index. Touch handling shares a Scroller, a last-Y value and a scrolling flag between
 * onInterceptTouchEvent, onTouchEvent and computeScroll.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import de.evlator.ui.AdapterView;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.ViewUtil;

public class DropDownView<T extends SpinnerAdapter> extends AdapterView<T> {
    /**
     * Pixel gap from android:verticalSpacing, put between adjacent children but not after the
     * last; measuring and layout must use it the same way.
     */
    private int aVerticalSpacing = 0;
    private T aAdapter;
    /**
     * -1 means nothing is selected; the index is used both as adapter position and as child index,
     * since doRefresh keeps one child per item in adapter order.
     */
    private int aSelection = -1;

    /**
     * Created on the first non-null adapter and reused for every later adapter.
     */
    private DataSetObserver aObserver;

    /**
     * Set by setAdapter and by the observer, and cleared by doRefresh, so children are only
     * rebuilt during a measure pass.
     */
    private boolean aDirty;
    
    public DropDownView(Context pContext) {
        this(pContext, null);
    }

    public DropDownView(Context pContext, AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    public DropDownView(Context pContext, AttributeSet pAttrs, int pStyle) {
        super(pContext, pAttrs, pStyle);

        if(null != pAttrs) {
            final int[] lAttrs = {android.R.attr.verticalSpacing};

            // Only one attribute is asked for, so its value sits at index 0 of the typed array.
            final TypedArray lArray = getContext().obtainStyledAttributes(pAttrs, lAttrs, pStyle, 0);

            aVerticalSpacing = lArray.getDimensionPixelSize(0, 0);

            lArray.recycle();
        }

        // Lets children draw into the padding area while the content is scrolled.
        setClipToPadding(false);
        
        aScroller = new Scroller(getContext());
        // Vertical movement must exceed this distance before a gesture turns into a scroll.
        aTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setScrollContainer(true);
    }

    // order: measure -> layout -> draw
    @Override protected void onMeasure(final int pSpecWidth, final int pSpecHeight) {
        // With an unspecified width the view measures as its minimum and skips doRefresh, so its
        // children are not rebuilt on this pass.
        if(View.MeasureSpec.getMode(pSpecWidth) == View.MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
            return;
        }

        // Rebuilds the children first so the loops below see one child per adapter item.
        doRefresh();

        // Children get the available width minus horizontal padding, in the parent's mode.
        int lChildWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(pSpecWidth) - getPaddingLeft() - getPaddingRight()), View.MeasureSpec.getMode(pSpecWidth));
        final int lChildHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int lWidth = 0;
        int lHeight = getPaddingTop() + getPaddingBottom();
        
        final int lCount = getChildCount();

        // With an AT_MOST width, a first pass finds the widest child and every child is then
        // measured at exactly that width, so all rows share one width; e.g. widths 80, 120 and 100
        // under a 300 limit all become 120.
        if(View.MeasureSpec.getMode(pSpecWidth) == View.MeasureSpec.AT_MOST) {
            for(int i = 0; i < lCount; i++) {
                final View lView = getChildAt(i);

                lView.measure(lChildWidthMeasureSpec, lChildHeightMeasureSpec);
                lWidth = Math.max(lWidth, lView.getMeasuredWidth());
            }

            lChildWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(lWidth, View.MeasureSpec.EXACTLY);
        } else {
            lWidth = View.MeasureSpec.getSize(lChildWidthMeasureSpec);
        }

        for(int i = 0; i < lCount; i++) {
            final View lView = getChildAt(i);

            lView.measure(lChildWidthMeasureSpec, lChildHeightMeasureSpec);

            final int lViewHeight = lView.getMeasuredHeight();

            // Spacing is added only between children: three 40px children with 8px spacing and no
            // padding give 136.
            lHeight += lViewHeight + (i + 1 < lCount ? aVerticalSpacing : 0);
        }

        // Content taller than the allowed height is cut down here; the extra part is reached by
        // scrolling, since the scroll range is taken from the children's real bottoms.
        if(View.MeasureSpec.getMode(pSpecHeight) == View.MeasureSpec.AT_MOST) {
            lHeight = Math.min(lHeight, View.MeasureSpec.getSize(pSpecHeight));
        } else if(View.MeasureSpec.getMode(pSpecHeight) == View.MeasureSpec.EXACTLY) {
            lHeight = View.MeasureSpec.getSize(pSpecHeight);
        }

        lWidth += getPaddingLeft() + getPaddingRight();
        
        if(View.MeasureSpec.getMode(pSpecWidth) == View.MeasureSpec.AT_MOST) {
            lWidth = Math.min(lWidth, View.MeasureSpec.getSize(pSpecWidth));
        }

        setMeasuredDimension(lWidth, lHeight);
    }

    @Override protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom) {
        super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);

        // Children are repositioned on every layout pass, so adapter changes apply even when this
        // view's bounds stay the same.
        {
            final int lCount = getChildCount();
            final int lLeft = getPaddingLeft();
            // pRight - pLeft is this view's width, so children span from the left padding to the
            // width minus the right padding.
            final int lRight = pRight - (getPaddingRight() + pLeft);
            int lTop = getPaddingTop();

            for(int i = 0; i < lCount; i++) {
                final View lChild = getChildAt(i);

                lChild.layout(lLeft, lTop, lRight, lTop + lChild.getMeasuredHeight());

                // Same spacing rule as onMeasure, so the last child's bottom matches the measured
                // content height.
                lTop += lChild.getMeasuredHeight() + aVerticalSpacing;
            }
        }
    }

    // AdapterView
    @Override public T getAdapter() {
        return aAdapter;
    }

    /**
     * Setting the same adapter again does nothing; otherwise the observer moves from the old
     * adapter to the new one and a rebuild is scheduled.
     */
    @Override public void setAdapter(final T pAdapter) {
        if(aAdapter != pAdapter) {
            if(null != aAdapter) {
                aAdapter.unregisterDataSetObserver(aObserver);
            }

            aAdapter = pAdapter;

            if(null != aAdapter) {
                if(null == aObserver) {
                    aObserver = new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            // Only marks the children stale; the rebuild happens in the measure
                            // pass that requestLayout triggers.
                            aDirty = true;

                            requestLayout();
                        }
                    };
                }

                aAdapter.registerDataSetObserver(aObserver);
            }

            aDirty = true;

            requestLayout();
        }
    }

    @Override public View getSelectedView() {
        // Returns null when the index has no child, e.g. after setSelection but before the next
        // rebuild.
        return (aSelection >= 0) && (aSelection < getChildCount()) ? getChildAt(aSelection) : null;
    }

    @Override public int getSelectedItemPosition() {
        return aSelection;
    }

    @Override public long getSelectedItemId() {
        final long lResult;

        // Long.MIN_VALUE stands for no id whenever the selection is outside the adapter's items or
        // there is no adapter.
        if(aSelection >= 0 && aSelection < getCount()) {
            final T lAdapter = getAdapter();

            if(null != lAdapter && aSelection < lAdapter.getCount()) {
                lResult = lAdapter.getItemId(aSelection);
            } else {
                lResult = Long.MIN_VALUE;
            }
        } else {
            lResult = Long.MIN_VALUE;
        }

        return lResult;
    }

    @Override public int getCount() {
        final T lAdapter = getAdapter();

        return null != lAdapter ? lAdapter.getCount() : 0;
    }

    /**
     * The position is stored without checking it against the adapter; if no child exists yet,
     * doRefresh applies the selected state when it builds that child.
     */
    @Override public void setSelection(final int pPosition) {
        if(aSelection != pPosition) {
            if(aSelection >= 0 && aSelection < getChildCount()) {
                getChildAt(aSelection).setSelected(false);
            }

            aSelection = pPosition;

            if(pPosition >= 0 && pPosition < getChildCount()) {
                getChildAt(pPosition).setSelected(true);
            }
        }
    }

    /**
     * Walks the adapter positions and offers the child at the same index as the convert view, so
     * an unchanged list keeps its views.
     */
    private void doRefresh() {
        if(aDirty) {
            aDirty = false;

            final T lAdapter = getAdapter();

            if(null != lAdapter) {
                final int lCount = lAdapter.getCount();
                int lChildCount = getChildCount();
                int i = 0;
                View lView = null;
                final boolean lIsList = lAdapter instanceof ListAdapter;

                for(; i < lCount; i++) {
                    final int lType = lAdapter.getItemViewType(i);

                    if(i < lChildCount) {
                        lView = getChildAt(i);
        
                        // When the stored type differs, the adapter gets no convert view and the
                        // new view is inserted in front of the old child, which moves one index
                        // down, so the child count grows by one. E.g. children [A, B], both type
                        // 0, and items of types 1 and 0: a new X goes to 0 giving [X, A, B], A is
                        // reused for position 1, and the final trim removes B.
                        if(((LayoutParams)lView.getLayoutParams()).type != lType) {
                            lView = null;
                            lChildCount++;
                        }
                    }
        
                    final View lView2 = lAdapter.getDropDownView(i, lView, this);
        
                    // If the adapter returned a view other than the convert view, that new view
                    // takes the old one's index.
                    if(lView2 != lView) {
                        if(null != lView) {
                            removeViewsInLayout(i, 1);
                        }
        
                        // Only newly inserted views get the listener; reused views keep the one
                        // they already have.
                        lView2.setOnClickListener(mOnClickListener);
        
                        // The item's view type is stored in the layout params for the reuse check
                        // on the next rebuild.
                        addViewInLayout(lView2, i, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, lType));
                    }
        
                    lView2.setSelected(i == aSelection);
        
                    // Enabled state is taken only from a ListAdapter; disabled items are dimmed to
                    // a quarter of full opacity.
                    if(lIsList) {
                        if(((ListAdapter)lAdapter).isEnabled(i)) {
                            lView2.setEnabled(true);
                            ViewUtil.setAlpha(lView2, 1);
                        } else {
                            lView2.setEnabled(false);
                            ViewUtil.setAlpha(lView2, .25f);
                        }
                    }
        
                    // Reset so a later position with no existing child is not handed the previous
                    // item's view.
                    lView = null;
                }
        
                // Removes children left over when the adapter now has fewer items.
                if(i < lChildCount) {
                    removeViewsInLayout(i, lChildCount - i);
                }
    
                requestLayout();
                invalidate();
            } else if(getChildCount() > 0) {
                removeAllViewsInLayout();
                requestLayout();
            }
        }
    }

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override public void onClick(final View pView) {
            // The child index is used as the adapter position because children are kept in adapter
            // order.
            final int lIndex = indexOfChild(pView);

            performItemClick(pView, lIndex, getItemIdAtPosition(lIndex));
        }
    };

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The adapter view type for the child; constructors that take no type leave it 0.
         */
        int type;

        public LayoutParams(final int pWidth, final int pHeight, final int pType) {
            super(pWidth, pHeight);

            type = pType;
        }

        public LayoutParams(final Context pContext, final AttributeSet pAttrs) {
            super(pContext, pAttrs);
        }

        public LayoutParams(final ViewGroup.LayoutParams pLayoutParams) {
            super(pLayoutParams);
        }

        public LayoutParams(final int pWidth, final int pHeight) {
            super(pWidth, pHeight);
        }
    }

    /* scrolling */

    private Scroller aScroller;
    /**
     * Y of the last touch that was used, updated on each scroll step so a move applies only the
     * change since then.
     */
    private float aLastPosY;
    private int aTouchSlop;
    /**
     * True from the moment a drag or fling-stop takes over the gesture until it ends.
     */
    private boolean aScrolling;

    private VelocityTracker aVelocityTracker;

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent pEvent) {
        boolean lResult = false;

        switch(pEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Remembers the down position so ACTION_MOVE can measure movement against the touch
            // slop.
            aLastPosY = pEvent.getY();
            
            // A touch during a fling stops the fling and claims the gesture, so the tap does not
            // reach a child.
            if(!aScroller.isFinished()) {
                aScroller.forceFinished(true);

                requestDisallowInterceptTouchEvent(true);
                aScrolling = true;
            }

            lResult = aScrolling;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if(aScrolling) {
                requestDisallowInterceptTouchEvent(false);

                aScrolling = false;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if(!aScrolling) {
                final float lDeltaY = GraphicUtils.distanceY(pEvent, aLastPosY);

                if(lDeltaY > aTouchSlop) {
                    aLastPosY = pEvent.getY();

                    // Once past the touch slop, parents may no longer intercept, and returning
                    // true moves the rest of the gesture to onTouchEvent.
                    requestDisallowInterceptTouchEvent(true);

                    aScrolling = true;
                }
            }

            lResult = aScrolling;
            break;
        }

        return lResult;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent pEvent) {
        if(aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }
        aVelocityTracker.addMovement(pEvent);

        switch(pEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            if(!aScroller.isFinished()) {
                aScroller.forceFinished(true);

                requestDisallowInterceptTouchEvent(true);
                aScrolling = true;
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if(aScrolling) {
                requestDisallowInterceptTouchEvent(false);

                aScrolling = false;
            }

            // Velocity in pixels per second.
            aVelocityTracker.computeCurrentVelocity(1000);
            // Gives no velocity when the content fits inside the view, so there is nothing to
            // fling.
            int yVelocity = computeVerticalScrollRange() - getHeight() > 0 ? (int)aVelocityTracker.getYVelocity() : 0;
            // The velocity is negated because a downward finger movement scrolls back toward the
            // top; the fling stays between 0 and the content height minus the view height.
            aScroller.fling(0, getScrollY(), 0, -yVelocity, 0, 0, 0,  computeVerticalScrollRange() - getHeight());
            invalidate();

            if(aVelocityTracker != null) {
                aVelocityTracker.recycle();
                aVelocityTracker = null;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if(!aScrolling) {
                final float lDeltaY = GraphicUtils.distanceY(pEvent, aLastPosY);

                if(lDeltaY > aTouchSlop) {
                    aLastPosY = pEvent.getY();

                    requestDisallowInterceptTouchEvent(true);
                    aScrolling = true;
                }
                // Below the touch slop nothing scrolls yet.
                break;
            }

            // Applies the finger's movement since the last event: scrollY 50, last Y 300 and
            // current Y 280 give 70.
            int newY = Math.round(getScrollY() + aLastPosY - pEvent.getY());

            // Scroll position is kept between 0 and the content height minus the view height.
            scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), newY)));

            aLastPosY = pEvent.getY();
            break;
        }

        // Every event is consumed so the view keeps getting the whole gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // While a fling runs, its current position is applied, clamped like a drag.
        if(aScroller.computeScrollOffset()) {
            final int lScrollY = aScroller.getCurrY();
            final int lRange = Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), lScrollY));
            scrollTo(0, lRange);
        } else if(!aScrolling && getWidth() > 0 && getHeight() > 0) {
            final int lScrollY = getScrollY();
            final int lRange = Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), lScrollY));
            scrollTo(0, lRange);
        }
    }

   /**
    * Compute the vertical range that the vertical scrollbar represents.
    * The range is expressed in arbitrary units that must be the same as the
    * units used by {@link #computeVerticalScrollExtent()} and
    * {@link #computeVerticalScrollOffset()}.
    *
    * @return the total vertical range represented by the vertical scrollbar
    */
    @Override
    protected int computeVerticalScrollRange() {
        int lRange;

        // The range is the last child's bottom plus bottom padding, so it takes in top padding and
        // spacing; with no children it is 0.
        if(getChildCount() > 0) {
            final View lView = getChildAt(getChildCount() - 1);
            lRange = lView.getBottom() + getPaddingBottom();
        } else {
            lRange = 0;
        }
        return lRange;
    }
}
