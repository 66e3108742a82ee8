/*
 * A single-child container that turns drags and flings into scrolling and repeats every scroll on
 * up to three other instances of itself, found by resource id in the same view tree. Touch events
 * run through onTouch, which moves from pressed to dragging once the finger passes the slop along
 * an axis that can scroll. Drag deltas go to buddyScrollBy, and on release the velocity starts the
 * inner Flinger, which steps an OverScroller frame by frame and pushes each position to the whole
 * group via buddyScrollTo. Position and range are merged across this view and its buddies, so all
 * of them share one scroll range. The view also shows or hides itself by screen orientation.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

import evlator.klack.base.R;

/**
 *
 * Basic ViewGroup implementation that handles all touch events (including gestures)
 * and scrolls the layouts referenced as scroll buddies along with itself.
 *
 */
public class ScrollBuddyLayout
	extends ViewGroup
	implements IViewOrientationVisibility
{
	/**
	 * These mirror the measured-state bit layout of View: the top 8 bits carry state flags and the
	 * low 24 bits carry the size.
	 */
	public static final int MEASURED_STATE_MASK = 0xff000000;
	public static final int MEASURED_SIZE_MASK = 0x00ffffff;
	public static final int MEASURED_STATE_TOO_SMALL = 0x01000000;
	public static final int MEASURED_HEIGHT_STATE_SHIFT = 16;
	/**
	 * A one-entry array, so index 0 of the resulting TypedArray is fillViewport.
	 */
	private static final int[] STYLEABLE_FILL_VIEWPORT = new int[] { android.R.attr.fillViewport };
    private boolean mFillViewport;
	/**
	 * 0 means no touch, 1 means pressed but not yet past the slop, and 2 means dragging; onTouch
	 * returns true only at 2.
	 */
	private int aTouchLevel;
	/**
	 * While true, a move cannot promote level 1 to 2; each move clears it, so it affects only a
	 * single move.
	 */
	private boolean aTouchScrollDrop;
	private boolean aNoTouch;
	/**
	 * Stays null until doScrollBuddyLookup runs; slots for unset or unresolved ids stay null.
	 */
	private ScrollBuddyLayout[] aScrollBuddyViews;
	/**
	 * Buddy ids from XML, where -1 marks an unset slot.
	 */
	private final int[] aScrollBuddyIds = new int[3];

	public ScrollBuddyLayout(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		setScrollContainer(true);

        // Read with pDefStyle, so a theme's scrollViewStyle can supply fillViewport.
        final TypedArray a = pContext.obtainStyledAttributes(pAttrs, STYLEABLE_FILL_VIEWPORT, pDefStyle, 0);
        setFillViewport(a.getBoolean(0, false));
        a.recycle();

		if (pAttrs != null) {
			final TypedArray a2 = getContext().obtainStyledAttributes(pAttrs, R.styleable.ScrollBuddyView);
			// A missing attribute yields -1, which doScrollBuddyLookup skips.
			aScrollBuddyIds[0] = a2.getResourceId( R.styleable.ScrollBuddyView_scrollBuddy0, -1 );
			aScrollBuddyIds[1] = a2.getResourceId( R.styleable.ScrollBuddyView_scrollBuddy1, -1 );
			aScrollBuddyIds[2] = a2.getResourceId( R.styleable.ScrollBuddyView_scrollBuddy2, -1 );
			a2.recycle();
		}
		final ViewConfiguration vConfig = ViewConfiguration.get( getContext() );
		aNormalTouchSlop = vConfig.getScaledTouchSlop();
		aPagingTouchSlop = vConfig.getScaledPagingTouchSlop();
		// Starts at the normal slop; setUsePagingTouchSlop switches between the two values.
		aTouchSlop = aNormalTouchSlop;
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle);
	}

	public ScrollBuddyLayout(final Context pContext) {
		this(pContext, null);
	}

	public ScrollBuddyLayout(final Context pContext, final AttributeSet pAttrs) {
		this(pContext, pAttrs, android.R.attr.scrollViewStyle);
	}

	public boolean isNoTouchEnabled() {
		return aNoTouch;
	}

	public void setNoTouchEnabled(final boolean pFlag) {
		aNoTouch = pFlag;
	}

	/**
	 * Only changes the threshold used by later ACTION_MOVE checks; a drag that has already started
	 * is unaffected.
	 */
	protected void setUsePagingTouchSlop(final boolean pFlag) {
		aTouchSlop = pFlag ? aPagingTouchSlop : aNormalTouchSlop;
	}

	@Override
	public void addView(final View pChild) {
		// Only one child is allowed because the scroll range is computed from child 0 alone.
		if (getChildCount() > 0)
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		super.addView(pChild);
	}

	@Override
	public void addView(final View pChild, final int pIndex) {
		if (getChildCount() > 0)
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		super.addView(pChild, pIndex);
	}

	@Override
	public void addView(final View pChild, final LayoutParams pParams) {
		if (getChildCount() > 0)
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		super.addView(pChild, pParams);
	}

	@Override
	public void addView(final View pChild, final int pWidth, final int pHeight) {
		if (getChildCount() > 0)
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		super.addView(pChild, pWidth, pHeight);
	}

	@Override
	public void addView(final View pChild, final int pIndex, final LayoutParams pParams) {
		if (getChildCount() > 0)
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		super.addView(pChild, pIndex, pParams);
	}

	public void setFillViewport(final boolean fillViewport) {
		if (fillViewport != mFillViewport) {
			mFillViewport = fillViewport;
			requestLayout();
		}
	}

	/**
	 * Resolves ids from the root view once; because the array stays cached, an id that cannot be
	 * found at the first call stays unresolved for the life of this view.
	 */
	private void doScrollBuddyLookup() {
		if (aScrollBuddyViews != null) return;

		aScrollBuddyViews = new ScrollBuddyLayout[ aScrollBuddyIds.length ];
		final View vRoot = getRootView();
		for (int vNo = 0; vNo < aScrollBuddyIds.length; vNo++) {
			if (aScrollBuddyIds[vNo] == -1) continue;
			final View vChild = vRoot.findViewById( aScrollBuddyIds[vNo] );
			if (vChild == null) continue;
			if (vChild instanceof ScrollBuddyLayout)
				aScrollBuddyViews[vNo] = (ScrollBuddyLayout) vChild;
			else {
				Log.e(this, "scrollbuddy" + vNo + " is not instanceof " + getClass().getSimpleName());
				// A view of the wrong type is dropped and its id is marked unset.
				aScrollBuddyIds[vNo] = -1;
			}
		}
	}

    // ----- LOCAL ----------------------

    protected int getScrollMaxX() {
    	// The range is the child's extent minus this view's extent, floored at 0; for example, a
    	// 300px view with an 800px child gives 500, and a 200px child gives 0.
    	int vMax = -Math.max( getWidth(), getMeasuredWidth() );
		if (getChildCount() > 0) {
			final View vChild = getChildAt( 0 );
			if (vChild.getWidth() > 0) vMax += vChild.getWidth();
			else {
				// If the child has neither a laid-out nor a measured width, it is measured
				// unconstrained to get its natural size.
				if (vChild.getMeasuredWidth() <= 0) vChild.measure( MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED );
				vMax += vChild.getMeasuredWidth();
			}
		}
		return Math.max( 0, vMax );
    }

    /**
     * Vertical counterpart of getScrollMaxX, using the same laid-out, measured, then unconstrained
     * fallback.
     */
    protected int getScrollMaxY() {
    	int vMax = -Math.max( getHeight(), getMeasuredHeight() );
		if (getChildCount() > 0) {
			final View vChild = getChildAt( 0 );
			if (vChild.getHeight() > 0) vMax += vChild.getHeight();
			else {
				if (vChild.getMeasuredHeight() <= 0) vChild.measure( MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED );
				vMax += vChild.getMeasuredHeight();
			}
		}
		return Math.max( 0, vMax );
    }

    /**
     * When both values are non-negative the larger one wins; otherwise the smaller one wins, so an
     * overscroll past the start takes priority. For example, own 40 and buddy 70 give 70, while
     * own 40 and buddy -10 give -10.
     */
    protected int getBuddyScrollX() {
		doScrollBuddyLookup();
        int bX = getScrollX();
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			final int oX = vSb.getScrollX();
			bX = (oX >= 0 && bX >= 0) ? Math.max( bX, oX ) : Math.min( bX, oX );
		}
		return bX;
    }

    protected int getBuddyScrollY() {
		doScrollBuddyLookup();
        int bY = getScrollY();
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			final int oY = vSb.getScrollY();
			bY = (oY >= 0 && bY >= 0) ? Math.max( bY, oY ) : Math.min( bY, oY );
		}
		return bY;
    }

    /**
     * The largest range in the group becomes the shared range, so the longest content sets the
     * limit for all.
     */
    protected int getBuddyScrollMaxX() {
		doScrollBuddyLookup();
		int mX = getScrollMaxX();
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			mX = Math.max( mX, vSb.getScrollMaxX() );
		}
		return mX;
    }

    protected int getBuddyScrollMaxY() {
		doScrollBuddyLookup();
		int mY = getScrollMaxY();
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			mY = Math.max( mY, vSb.getScrollMaxY() );
		}
		return mY;
    }

    /**
     * Delta Scrolling.
     * @param pDX delta X
     * @param pDY delta Y
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void buddyScrollBy(final int pDX, final int pDY) {
		doScrollBuddyLookup();
		// Every view gets the same deltas from the same merged start and range, so all land on the
		// same position. The overscroll allowance is 100dp, only on an axis with range; at density
		// 2 that is 200px. overScrollBy reports back through onOverScrolled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			final int bX = getBuddyScrollX();
			final int bY = getBuddyScrollY();
			final int bX2 = getBuddyScrollMaxX();
			final int bY2 = getBuddyScrollMaxY();
			final float sDensity = getResources().getDisplayMetrics().density;
			final int tSX = (int) (100.0f*sDensity);
			overScrollBy( pDX, pDY, bX, bY, bX2, bY2
					,  bX2 > 0 ? tSX : 0, bY2 > 0 ? tSX : 0, true );
			for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
				if ( vSb == null ) continue;
				vSb.overScrollBy( pDX, pDY, bX, bY, bX2, bY2
					,  bX2 > 0 ? tSX : 0, bY2 > 0 ? tSX : 0, true );
			}
		} else {
			// Each view scrolls from its own position, and the scrollTo override clamps the result
			// on these versions.
			scrollBy( pDX, pDY );
			for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
				if ( vSb == null ) continue;
				vSb.scrollBy( pDX, pDY );
			}
		}
    }

    /**
     * Absolute Scrolling.
     * @param pX x
     * @param pY y
     */
    @Override
	public void scrollTo(int pX, int pY) {
    	// Clamping happens only before Gingerbread; newer versions keep overscrolled values until
    	// computeScroll or springBack pulls them back.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
    		pX = Math.max( Math.min( getScrollMaxX(), pX ), 0 );
    		pY = Math.max( Math.min( getScrollMaxY(), pY ), 0 );
    	}
    	super.scrollTo( pX, pY );
    }

    /**
     * Absolute Scrolling.
     * @param pX x
     * @param pY y
     */
    public void buddyScrollTo(final int pX, final int pY) {
		doScrollBuddyLookup();
		// Buddies receive plain scrollTo, not buddyScrollTo, so the call does not spread further.
		scrollTo( pX, pY );
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			vSb.scrollTo( pX, pY );
		}
    }

    /**
     * Absolute jump Scrolling.
     * @param pX x
     * @param pY y
     */
    public void buddyJumpScrollTo(final int pX, final int pY) {
    	// Animates from the merged current position; only this view's Flinger runs, and its frames
    	// move the buddies.
    	aFlinger.jumpScrollTo( pX, pY );
    }

    // ----- LAYOUT ----------------------

	@Override
	protected void onLayout(final boolean pChanged, final int pL, final int pT, final int pR, final int pB) {
	}

	/**
	 * When nothing in the group is touched or flinging, the position is clamped into 0 to max,
	 * which removes any leftover overscroll.
	 */
	@Override
	public void computeScroll() {
		// Skipped until the view has a size, because the range depends on the laid-out width and
		// height.
		if ( getWidth() <= 0 || getHeight() <= 0 ) return;
		// reset during non scrolling moments
		if (!isScrolling()) {
			scrollTo(
				Math.max( 0, Math.min( getScrollMaxX(), getScrollX() )),
				Math.max( 0, Math.min( getScrollMaxY(), getScrollY() ))
				);
		}
	}

    // ----- TOUCH ----------------------

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent pEvent) {
		if (aNoTouch) return false;
		// Once dragging, the stream is intercepted so child views stop receiving the gesture.
		return onTouch(pEvent) ? true : super.onInterceptTouchEvent(pEvent);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pEvent) {
		if (aNoTouch) return false;
		if (onTouch(pEvent)) return true;
		super.onTouchEvent(pEvent);
		// Always consumes, so later move and up events keep arriving even when the touch is not
		// yet a drag.
		return true;
	}

	/**
	 * Recycled and nulled on up or cancel; onTouch obtains a new one on the next event.
	 */
	VelocityTracker aVelocityTracker = VelocityTracker.obtain();
	private Flinger aFlinger = new Flinger();
	private PointF aTouchPoint = new PointF();
	private PointF aTouchPointNew = new PointF();
	private ClearPressed aClearPressed = new ClearPressed();
	private int aNormalTouchSlop;
	private int aPagingTouchSlop;
	private int aTouchSlop;

	/**
	 * Posted on down; it clears the pressed state after the long-press timeout and is removed when
	 * a drag starts or the touch ends.
	 */
	private class ClearPressed
		implements Runnable
	{
		@Override
		public void run() {
			clearPressed();
		}
	}

	private boolean onTouch(final MotionEvent pEvent) {
		if (aVelocityTracker == null) aVelocityTracker = VelocityTracker.obtain();
		aVelocityTracker.addMovement( pEvent );
		switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A new touch stops any running fling in the group, so touching the screen halts
				// the content.
				stopScroll();
				aTouchPoint.set( pEvent.getX(), pEvent.getY() );
				aTouchLevel = 1;

				onPressedAt( aTouchPoint );
				postDelayed( aClearPressed, ViewConfiguration.getLongPressTimeout() );
				break;

			case MotionEvent.ACTION_MOVE:
				if ( !aTouchScrollDrop && aTouchLevel == 1 ) {
					final int bX = getBuddyScrollMaxX();
					final int bY = getBuddyScrollMaxY();
					// Distance counts only along axes that can scroll: Euclidean when both can,
					// horizontal or vertical alone otherwise. With no range at all the level stays
					// 1, so taps still work.
					if (bX > 0 && bY > 0) {
						if (GraphicUtils.distance( aTouchPoint, pEvent ) >= aTouchSlop ) {
							aTouchLevel = 2;
							removeCallbacks( aClearPressed );
							clearPressed();
						}
					} else if (bX > 0) {
						if (GraphicUtils.distanceX( aTouchPoint, pEvent ) >= aTouchSlop ) {
							aTouchLevel = 2;
							removeCallbacks( aClearPressed );
							clearPressed();
						}
					} else if (bY > 0) {
						if (GraphicUtils.distanceY( aTouchPoint, pEvent ) >= aTouchSlop ) {
							aTouchLevel = 2;
							removeCallbacks( aClearPressed );
							clearPressed();
						}
					}

				}
				aTouchScrollDrop = false;
				if ( aTouchLevel == 2 ) {
					// The finger delta is negated; a finger moving 30px right scrolls by -30. The
					// touch point is then reset, so each move applies only its increment.
					buddyScrollBy(
						(int) -(pEvent.getX() - aTouchPoint.x),
						(int) -(pEvent.getY() - aTouchPoint.y)
					);
					aTouchPoint.set( pEvent.getX(), pEvent.getY() );
				}
				break;

			case MotionEvent.ACTION_UP:
				if (aTouchLevel == 2) {
					final ViewConfiguration vConfig = ViewConfiguration.get(getContext());
					// The units value is 500 times density milliseconds, so at density 2 it is
					// 1000, giving pixels per second, capped at the maximum fling velocity.
					aVelocityTracker.computeCurrentVelocity(
						(int) (500.0f*getResources().getDisplayMetrics().density),
						vConfig.getScaledMaximumFlingVelocity()
						);
					float vX = aVelocityTracker.getXVelocity();
					float vY = aVelocityTracker.getYVelocity();
					// A slow release becomes zero velocity, but the fling still starts, so the
					// Flinger ends at once and springs back from any overscroll.
					if (Math.abs( vX ) + Math.abs( vY ) < vConfig.getScaledMinimumFlingVelocity() ) {
						vX = vY = 0;
					}
					aFlinger.fling( Math.round(-vX), Math.round(-vY) );
				}
				else if (aTouchLevel == 1) {
					// A click needs the up to be within the slop of the down point and within the
					// long-press timeout of the down time.
					if (GraphicUtils.spacing( aTouchPoint.x, aTouchPoint.y, pEvent.getX(), pEvent.getY() ) <= aTouchSlop
						&& pEvent.getEventTime () - pEvent.getDownTime () <= ViewConfiguration.getLongPressTimeout()
						) {
						onClickAt( aTouchPoint );
					}
					aTouchPointNew.set( aTouchPoint );
				}

			// falls through: up and cancel both reset the touch state
			case MotionEvent.ACTION_CANCEL:
				if (aVelocityTracker != null) {
					aVelocityTracker.recycle();
					aVelocityTracker = null;
				}
				removeCallbacks( aClearPressed );
				clearPressed();

				aTouchLevel = 0;
				break;
		}
		return aTouchLevel >= 2;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Scrollbars see the shared group range plus this view's own size as the full content
		// extent.
		return getBuddyScrollMaxX() + getWidth();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return getBuddyScrollMaxY() + getHeight();
	}

	/**
	 * Subclass hook; this class does nothing here.
	 */
	protected void onPressedAt(final PointF pPointF) {
	}

	protected void onClickAt(final PointF pPointF) {
	}

	protected void clearPressed() {
	}

	@Override
	protected void onOverScrolled(final int pScrollX, final int pScrollY, final boolean pClampedX, final boolean pClampedY ) {
		// Applying the position through scrollTo keeps overscroll on Gingerbread and newer,
		// because the override clamps only on older versions.
		scrollTo( pScrollX, pScrollY );
	}

	protected void stopScroll() {
		aFlinger.stop();
		doScrollBuddyLookup();
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			vSb.aFlinger.stop();
		}
	}

	/**
	 * Checks the whole group, so computeScroll does not clamp one view while a buddy is still
	 * being dragged or flung.
	 */
	protected boolean isScrolling() {
		if ( aTouchLevel != 0 || aFlinger.isRunning() ) return true;
		doScrollBuddyLookup();
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			if ( vSb.aTouchLevel != 0 || vSb.aFlinger.isRunning() ) return true;
		}
		return false;
	}

	protected boolean isDragging() {
		if ( aTouchLevel == 2 ) return true;
		return false;
	}

	/**
	 * True only when no view in the group is touched and at least one Flinger is still running.
	 */
	protected boolean isFlinging() {
		if ( aTouchLevel != 0 ) return false;
		if ( aFlinger.isRunning() ) return true;
		boolean vIsFling = false;
		doScrollBuddyLookup();
		for (final ScrollBuddyLayout vSb : aScrollBuddyViews) {
			if ( vSb == null ) continue;
			if ( vSb.aTouchLevel != 0 ) return false;
			if ( vSb.aFlinger.isRunning() ) vIsFling = true;
		}
		return vIsFling;
	}

	/**
	 * Each posted run steps the OverScroller and moves the group; when the scroller ends,
	 * springBack animates back if the position is outside the range.
	 */
	private class Flinger
		implements Runnable
	{
		private OverScroller scroller;

		public Flinger() {
			scroller = new OverScroller( getContext() );
		}

		public void fling(final int pVX, final int pVY) {
			final int bX2 = getBuddyScrollMaxX();
			final int bY2 = getBuddyScrollMaxY();
			final float sDensity = getResources().getDisplayMetrics().density;
			final int tSX = (int) (100.0f*sDensity);
			final int bX = getBuddyScrollX();
			final int bY = getBuddyScrollY();
			// The bounds are 0 to the shared max, with 100dp overscroll on axes that have range.
			scroller.fling( bX, bY, pVX, pVY, 0, bX2, 0, bY2
					, bX2>0 ? tSX : 0, bY2>0  ? tSX : 0 );
			post(this);
		}

		public void springBack() {
			final int bX = getBuddyScrollX();
			final int bY = getBuddyScrollY();
			final int bX2 = getBuddyScrollMaxX();
			final int bY2 = getBuddyScrollMaxY();
		    // A new frame is posted only if the scroller reports that a return animation is
		    // needed.
		    if ( scroller.springBack( bX, bY, 0, bX2, 0, bY2 ) ) {
		    	post(this);
		    }
		}

		public void stop() {
			scroller.forceFinished( true );
			// Also drops a pending frame, so a posted run cannot move the views after stop.
			removeCallbacks( this );
		}

		public boolean isRunning() {
			return !scroller.isFinished();
		}

		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				buddyScrollTo( scroller.getCurrX(), scroller.getCurrY() );
				post(this);
			} else {
				springBack();
			}
		}

		public void jumpScrollTo(final int pX, final int pY) {
			final int bX = getBuddyScrollX();
			final int bY = getBuddyScrollY();
			// A jump to the current position does nothing and posts no frame.
			if (bX == pX && bY == pY) return;

			scroller.startScroll( bX, bY, pX - bX, pY - bY );
			post(this);
		}

	}

	// --- IVIEWORIENTATIONVISIBILITY ---

	// 0: always visible, otherwise the Configuration orientation the view is visible in
    private int aOrientationVisibility = 0;
	/**
	 * When true, the view stays hidden even in its matching orientation.
	 */
	private boolean aOrientationVisibilityHidden;

	public void setOrientationVisibilityHidden(final boolean pOrientationVisibilityHidden) {
		if (aOrientationVisibilityHidden == pOrientationVisibilityHidden) return;
		aOrientationVisibilityHidden = pOrientationVisibilityHidden;
		refreshOrientationVisibility( getResources().getConfiguration().orientation );
	}

	@Override
	protected void onConfigurationChanged(final Configuration pNewConfig) {
		super.onConfigurationChanged( pNewConfig );
		refreshOrientationVisibility( pNewConfig.orientation );
	}

    @Override
    public int getOrientationVisibility() {
    	return aOrientationVisibility;
    }

    @Override
    public void setOrientationVisibility(final int pOrientationVisibility) {
    	if (aOrientationVisibility == pOrientationVisibility) return;
		// Only 0, landscape and portrait are accepted; any other value returns without changing
		// the field or the visibility.
		if ( pOrientationVisibility == 0 ) {
			setVisibility( View.VISIBLE );
		} else if ( pOrientationVisibility == Configuration.ORIENTATION_LANDSCAPE
			|| pOrientationVisibility == Configuration.ORIENTATION_PORTRAIT ) {
			if ( getResources().getConfiguration().orientation == pOrientationVisibility && !aOrientationVisibilityHidden )
				setVisibility( View.VISIBLE );
			else
				setVisibility( View.GONE );
		} else
			return;

		aOrientationVisibility = pOrientationVisibility;
    }

    private void refreshOrientationVisibility(final int pOrientation) {
		// A setting of 0 leaves visibility alone, so external setVisibility calls are not
		// overridden.
		if ( aOrientationVisibility == 0 ) return;
		if ( aOrientationVisibility == pOrientation && !aOrientationVisibilityHidden )
			setVisibility( View.VISIBLE );
		else
			setVisibility( View.GONE );
    }

}
