/*
 * Lays out navigation items in a single horizontal row whose child 0 is a More button. During
 * measuring, items that overflow the width are moved in order into the container of a
 * NavigationMoreBar, found in the root view by the "more" resource id, and are moved back once
 * they would fit again. The More button slides that more view in and out. Item order can be
 * restored from the "navigation" preferences, where it is stored as content descriptions, bar
 * items first and then the container's. A view named by the "shadow" id follows the bar's
 * visibility.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.evlator.klack.app.AbstractKlackActivity;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.JSONUtils;

import evlator.klack.base.R;

public class NavigationBar extends ViewGroup 
{

	// Controls
	private View aButtonMore;
	/**
	 * Cached NavigationMoreBar resolved from the more view by getMoreBar; its container holds the
	 * overflow items.
	 */
	private NavigationMoreBar aViewMoreBar;
	/**
	 * Cached result of getMoreView; stays null until it is first resolved.
	 */
	private View aViewMoreView;

	// XML Attribute
	private int aViewMoreId = -1;
	/**
	 * Resource ids of views looked up in the root view; -1 means no id was given or an earlier
	 * lookup failed, and either way stops further lookups.
	 */
	private int aViewShadowId = -1;
	/**
	 * onLayout reads only the horizontal part: FILL_HORIZONTAL spreads the items,
	 * CENTER_HORIZONTAL centres them, and any other value packs them from the left.
	 */
	private int aGravity = 0;

	public NavigationBar(Context pContext) {
		this(pContext, null);
	}

	public NavigationBar(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public NavigationBar(Context pContext, AttributeSet pAttrs, int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
		if (pAttrs != null) {
			// A null namespace reads plain, unprefixed more and shadow attributes from the layout
			// XML, giving -1 when an attribute is absent.
			this.aViewMoreId = pAttrs.getAttributeResourceValue(null, "more", -1);
			this.aViewShadowId = pAttrs.getAttributeResourceValue(null, "shadow", -1);
			// With a single-entry array, index 0 holds the gravity value; the TypedArray is
			// recycled right after the read.
			final TypedArray aAttributes = this.getContext().obtainStyledAttributes(pAttrs, new int[]
					{android.R.attr.gravity});
			this.aGravity = aAttributes.getInteger(0, 0);
			aAttributes.recycle();
		}
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle);
	}

	@Override protected void onFinishInflate()
	{
		super.onFinishInflate();
		// First child of the NavigationBar is always "More"
		this.aButtonMore = this.getChildAt(0);
		this.aButtonMore.setVisibility(View.GONE);
		this.aButtonMore.setOnClickListener(new OnClickListener()
		{
			public void onClick(View pView) {
				NavigationBar.this.toggleMoreView();
			}
		});
	}

	@Override
	protected boolean addViewInLayout(View pChild, int pIndex, LayoutParams pParams)
	{
		// Keeps index 0 for the More button: once it is known, inserting any other view at index 0
		// through addViewInLayout throws, while appending (index -1) and other indexes go through.
		if ((pIndex == 0) && (this.aButtonMore != null) && (pChild != this.aButtonMore)) {
			throw new IllegalArgumentException("wrong index");
		}
		return super.addViewInLayout(pChild, pIndex, pParams);
	}

	@Override
	protected boolean addViewInLayout(View pChild, int pIndex, LayoutParams pParams, boolean pPreventRequestLayout)
	{
		// Same guard for the overload that can skip the layout request.
		if ((pIndex == 0) && (this.aButtonMore != null) && (pChild != this.aButtonMore)) {
			throw new IllegalArgumentException("wrong index");
		}
		return super.addViewInLayout(pChild, pIndex, pParams, pPreventRequestLayout);
	}

	/**
	 * Returns the view of the MoreBar
	 * 
	 * @return MoreBar or NULL
	 */
	public View getMoreView()
	{
		// Resolved lazily from the root view, so the more view can sit outside this bar. A failed
		// lookup sets the id to -1, and later calls then return null without searching.
		if ((this.aViewMoreView == null) && (this.aViewMoreId != -1))
		{
			this.aViewMoreView = this.getRootView().findViewById(this.aViewMoreId);
			// clear reference, if view was not found
			if (this.aViewMoreView == null) this.aViewMoreId = -1;
		}
		return this.aViewMoreView;
	}

	public View getShadow()
	{
		// Unlike the more view, the shadow is not cached; it is searched on every call while its
		// id is valid.
		View aViewShadow = null;
		if (this.aViewShadowId != -1) {
			aViewShadow = this.getRootView().findViewById(this.aViewShadowId);
			// clear reference, if view was not found
			if (aViewShadow == null) this.aViewShadowId = -1;
		}
		return aViewShadow;
	}

	private NavigationMoreBar getMoreBar()
	{
		if ((this.aViewMoreBar == null) && (this.aViewMoreId != -1)) {
			View aView = this.getMoreView();
			// The more view may itself be the NavigationMoreBar or may hold one further down;
			// ViewUtil.findViewByClass is asked for the latter case.
			if (!(aView instanceof NavigationMoreBar)) {
				aView = ViewUtil.findViewByClass(aView, NavigationMoreBar.class);
			}
			// If none is found, the else branch below resets the id, so getMoreBarContainer
			// returns null from then on.
			if (aView instanceof NavigationMoreBar) {
				this.aViewMoreBar = (NavigationMoreBar)aView;
			} else {
				// clear references if invalid
				this.aViewMoreId = -1;
				this.aViewMoreView = null;
			}
		}
		return this.aViewMoreBar;
	}

	public ViewGroup getMoreBarContainer()
	{
		final NavigationMoreBar aViewMoreBar = this.getMoreBar();
		return (aViewMoreBar != null ? aViewMoreBar.getContainer() : null);
	}

	/**
	 * Zeigt das More-View an.
	 */
	public void showMoreView()
	{
		final View aView = this.getMoreView();
		// Acts only when the view is GONE, so a call while it is already shown, or with no more
		// view, does nothing.
		if ((aView != null) && (aView.getVisibility() == View.GONE))
			this.toggleMoreView();
	}

	/**
	 * Versteckt das More-View.
	 */
	public void hideMoreView() {
		this.hideMoreView(true);
	}

	/**
	 * Versteckt das More-View.
	 * @param pAnimate True, wenn die View animiert werden soll
	 */
	public void hideMoreView(boolean pAnimate)
	{
		final View aView = this.getMoreView();
		// Acts on any visibility other than GONE.
		if ((aView != null) && (aView.getVisibility() != View.GONE))
			this.toggleMoreView(pAnimate);
	}

	/**
	 * Wechselt die Anzeige des More-Views.
	 */
	public void toggleMoreView() {
		this.toggleMoreView(true);
	}

	/**
	 * Wechselt die Anzeige des More-Views.
	 * @param pAnimate True, wenn die View animiert werden soll
	 */
	public void toggleMoreView(boolean pAnimate)
	{
		// Needs a resolvable more view and an inflated More button, because the result of
		// getMoreView is used directly and it is null when no more id is set.
		final View aView = this.getMoreView();
		if (aView.getVisibility() == View.VISIBLE)
		{
			this.aButtonMore.setSelected(false);
			if (pAnimate) {
				// Slides the view down by its own height over 250 ms. GONE is set only in
				// onAnimationEnd, so the view keeps drawing while it moves, and clearAnimation
				// then drops the finished animation.
				final TranslateAnimation aAnimation = new TranslateAnimation(0, 0, 0, aView.getHeight());
				aAnimation.setDuration(250);
				aAnimation.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation pAnimation) {
						aView.setVisibility(View.GONE);
						aView.clearAnimation();
					}

				});
				aView.startAnimation(aAnimation);
			}
			else {
				aView.setVisibility(View.GONE);
			}
		}
		else
		{
			this.aButtonMore.setSelected(true);
			aView.setVisibility(View.VISIBLE);
			// A view that was never measured reports 0, which would make the slide-in start at
			// offset 0. It is therefore measured at the bar's exact width and at most the parent's
			// height minus the bar's height; the parent must be a View.
			if (aView.getMeasuredHeight() == 0) {
				aView.measure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(((View)this.getParent()).getHeight() - this.getHeight(), MeasureSpec.AT_MOST));
			}
			if (pAnimate) {
				// Slides the view up from one measured height below its laid-out position.
				final TranslateAnimation aAnimation = new TranslateAnimation(0, 0, aView.getMeasuredHeight(), 0);
				aAnimation.setDuration(250);
				aAnimation.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation pAnimation) {
						aView.clearAnimation();
					}
				});
				aView.startAnimation(aAnimation);
			}
			if (this.getContext() instanceof AbstractKlackActivity) {
				((AbstractKlackActivity)this.getContext()).hideFloating();
			}
		}
	}

	private boolean hasAllChildren()
	{
		final ViewGroup aContainer = this.getMoreBarContainer();
		// True when there is no container or the container is empty, meaning every item sits in
		// the bar.
		return (aContainer == null) || (aContainer.getChildCount() == 0);
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
	{
		int aWidthAvailable, aWidthUsed, aHeightUsed;
		// The More button is made visible before measureChildren, which skips GONE children, so
		// that its size is known for the overflow pass.
		this.aButtonMore.setVisibility(View.VISIBLE);
		this.measureChildren(pWidthMeasureSpec, pHeightMeasureSpec);
		aWidthAvailable = MeasureSpec.getSize(pWidthMeasureSpec);
		aWidthUsed = 0;
		aHeightUsed = 0;
		boolean bDirtyLayout = false;
		boolean bFirstRoll = true;
		// The loop runs at most twice. bDirtyLayout can only be set while bFirstRoll is true, so
		// the second pass re-checks the bar after items were pulled back and may push some out
		// again, but never pulls them back twice.
		while (bDirtyLayout || bFirstRoll)
		{
			bDirtyLayout = false;
			aWidthUsed = 0;
			aHeightUsed = 0;
			// Starts at index 1: this pass adds up the visible items without the More button.
			for (int aCounter = 1, aMax = this.getChildCount(); aCounter < aMax; aCounter++) {
				final View aChildView = this.getChildAt(aCounter);
				if (aChildView.getVisibility() != View.GONE) {
					aWidthUsed += aChildView.getMeasuredWidth();
					aHeightUsed = Math.max(aHeightUsed, aChildView.getMeasuredHeight());
				}
			}
			// Fits the bar with children?
			if (aWidthUsed > aWidthAvailable)
			{
				// The overflow pass starts from the More button's size and keeps items while they
				// fit. Example: width 300, More button 40 and items of 100 give 140, then 240,
				// then 340, which exceeds 300, so the third item and every item after it move out.
				aWidthUsed = this.aButtonMore.getMeasuredWidth();
				aHeightUsed = this.aButtonMore.getMeasuredHeight();
				for (int aCounter = 1, aMax = this.getChildCount(); aCounter < aMax; aCounter++)
				{
					View aChildView = this.getChildAt(aCounter); 
					if (aChildView.getVisibility() != View.GONE) {
						final int aChildWidth = aChildView.getMeasuredWidth();
						if ((aWidthUsed + aChildWidth) > aWidthAvailable) {
							// Doesn't fit any more: place it and the rest in the more
							// container
							final ViewGroup aContainer = this.getMoreBarContainer();
							// Moving children from the last one down to the first that no longer
							// fits, each inserted at container index 0, keeps bar order and puts
							// them ahead of items already in the container. A container must exist
							// at this point.
							for (int aIndex = this.getChildCount() - 1; aIndex >= aCounter; aIndex--) {
								aChildView = this.getChildAt(aIndex);
								this.removeViewAt(aIndex);
								aContainer.addView(aChildView, 0);
							}
							break;
						}
						else {
							aWidthUsed += aChildWidth;
							aHeightUsed = Math.max(aHeightUsed, aChildView.getMeasuredHeight());
						}
					}
				}
			}
			else if (bFirstRoll && !this.hasAllChildren())
			{
				// Retrieve all children from the more container when children
				// doesn't fill the bar.
				final ViewGroup aContainer = this.getMoreBarContainer();
				// Done only on the first pass: when the bar has room, every container item is
				// appended back and remeasured, and the loop checks again so the overflow branch
				// can move out whatever still does not fit.
				while (aContainer.getChildCount() > 0) {
					final View aChildView = aContainer.getChildAt(0);
					aContainer.removeViewAt(0);
					this.addView(aChildView);
				}
				this.measureChildren(pWidthMeasureSpec, pHeightMeasureSpec);
				bDirtyLayout = true;
			}
			bFirstRoll = false;
		}
		if (this.getBackground() != null) {
			// A background raises the height to at least its minimum height.
			aHeightUsed = Math.max(aHeightUsed, this.getBackground().getMinimumHeight());
		}
		if (MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.EXACTLY) {
			aWidthAvailable = MeasureSpec.getSize(pWidthMeasureSpec);
		}
		// The width is the spec's size whatever its mode. The height is the tallest visible item,
		// and counts the More button only when this call ended in overflow.
		this.setMeasuredDimension(aWidthAvailable, aHeightUsed);
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom)
	{
		int aWidth = 0, aChildWidth = 0, aChildHeight = 0, aChildTop = 0,
				aCount = 0, aMaxWidth = 0, aFirstItem = -1, aLastItem = -1;
		View aChildView;
		// With items in the container, the More button is shown and counted, and aLastItem 0 marks
		// it as the last item for fill mode; otherwise the button is hidden and aLastItem tracks
		// the last visible item.
		if (!this.hasAllChildren())
		{
			aLastItem = 0;
			this.aButtonMore.setVisibility(View.VISIBLE);
			// Determine width of visible views
			aWidth += this.aButtonMore.getMeasuredWidth();
			aCount++;
		}
		else {
			this.aButtonMore.setVisibility(View.GONE);
		}
		for (int i = 1, j = this.getChildCount(); i < j; i++) {
			aChildView = this.getChildAt(i);
			if (aChildView.getVisibility() != View.GONE) {
				// Determine width of visible views
				aWidth += aChildView.getMeasuredWidth();
				// Count number of visible children
				aCount++;
				if (aFirstItem == -1) aFirstItem = i;
				// Once aLastItem is 0 it stays 0, which keeps the More button as the rightmost
				// item.
				if (aLastItem != 0) {
					aLastItem = i;
				}
			}
		}
		for (int i = aFirstItem + 1, j = (aLastItem == 0 ? this.getChildCount() : aLastItem); i < j; i++) {
			aChildView = this.getChildAt(i);
			if (aChildView.getVisibility() != View.GONE) {
				aMaxWidth = Math.max(aChildView.getMeasuredWidth(), aMaxWidth);
			}
		}

		// The free width is split evenly between the gaps: a bar 400 wide with items summing 250
		// across 4 items gives (400-250)/3 = 50. Fill mode expects at least one visible item,
		// because without one the first and last indexes stay -1.
		if ((this.aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
			// Spread children equal on the whole bar width
			final int aSpacing = (aCount > 1 ? (pRight - pLeft - aWidth) / (aCount - 1) : 0);
			// place the remaining views, keeping full size
			// the last on the right
			aChildView = this.getChildAt(aLastItem);
			// The last item, which is the More button when shown, is right-aligned and the first
			// item is placed at x 0; each is centred vertically.
			aChildWidth = aChildView.getMeasuredWidth();
			aChildHeight = aChildView.getMeasuredHeight();
			aChildTop = (pBottom - pTop - aChildHeight) / 2;
			aChildView.layout(pRight - pLeft - aChildWidth,
					aChildTop,
					pRight - pLeft,
					aChildTop + aChildHeight);
			// the first on the left
			aChildView = this.getChildAt(aFirstItem);
			aChildWidth = aChildView.getMeasuredWidth();
			aChildHeight = aChildView.getMeasuredHeight();
			aChildTop = (pBottom - pTop - aChildHeight) / 2;
			aChildView.layout(0,
					aChildTop,
					aChildWidth,
					aChildTop + aChildHeight);
			// Middle items start after the first item's width plus one gap.
			aWidth = aChildWidth + aSpacing;
			// place views with full size and spacing
			for (int i = aFirstItem + 1, j = (aLastItem == 0 ? this.getChildCount() : aLastItem); i < j; i++) {
				// When the More button is last, the loop runs to the end of the children, because
				// the button is at index 0 and already placed.
				aChildView = this.getChildAt(i);
				if (aChildView.getVisibility() != View.GONE) {
					aChildWidth = aChildView.getMeasuredWidth();
					aChildHeight = aChildView.getMeasuredHeight();
					aChildTop = (pBottom - pTop - aChildHeight) / 2;
					aChildView.layout(aWidth, aChildTop, aWidth + aChildWidth, aChildTop + aChildHeight);
					aWidth += aChildWidth + aSpacing;
				}
			}
		}
		else {
			// True, if the whole group should be centered (other then measured
			// (normal) behaviour)
			boolean bGravityCenter = ((this.aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL);

			// Centring starts the row at half the free width: a bar 400 wide with 250 used starts
			// at 75; otherwise the row starts at 0. Items then follow from left to right, with the
			// More button after them.
			if (bGravityCenter) {
				// calculate x-position (left border) of first child
				aWidth = (pRight - pLeft - aWidth) / 2;
			}
			else {
				aWidth = 0;
			}

			for (int i = 1, j = this.getChildCount(); i < j; i++) {
				final View aChildViewI = this.getChildAt(i);

				if (aChildViewI.getVisibility() != View.GONE) {
					aChildWidth = aChildViewI.getMeasuredWidth();
					aChildHeight = aChildViewI.getMeasuredHeight();
					aChildViewI.layout(aWidth,
							(pBottom - pTop - aChildHeight) / 2,
							aWidth + aChildWidth,
							(pBottom - pTop - aChildHeight) / 2 + aChildHeight);
					aWidth += aChildWidth;
				}
			}
			// The More button, though it is child 0, is placed after the last item.
			if (this.aButtonMore.getVisibility() != View.GONE) {
				this.aButtonMore.layout(aWidth, (pBottom - pTop - this.aButtonMore.getMeasuredHeight()) / 2, this.aButtonMore.getMeasuredWidth() + aWidth, (pBottom - pTop - this.aButtonMore
						.getMeasuredHeight()) / 2 + this.aButtonMore.getMeasuredHeight());
			}
		}
	}

	/**
	 * Sucht das Element an der übergebenen Position.
	 * 
	 * @param pX X-Koordinate
	 * @param pY Y-Koordinate
	 * @return View des Element
	 */
	protected View getViewAt(int pX, int pY)
	{
		// Hit test in this bar's own coordinates. Child 0 is skipped, so the More button is never
		// returned; left and top count as inside, right and bottom do not. Items in the more
		// container are not searched.
		View aViewChild;
		for (int aCounter = 1, aCount = this.getChildCount(); aCounter < aCount; aCounter++) {
			aViewChild = this.getChildAt(aCounter);
			if ((aViewChild.getVisibility() != View.GONE)
					&& (aViewChild.getLeft() <= pX) && (aViewChild.getRight() > pX)
					&& (aViewChild.getTop() <= pY) && (aViewChild.getBottom() > pY)) {
				return aViewChild;
			}
		}
		return null;
	}

	/**
	 * Returns the index of the child at the given position.
	 * 
	 * @param pX X-Koordinate
	 * @param pY Y-Koordinate
	 * @return Index of child or -1 if no view is found
	 */
	protected int getViewIndexAt(int pX, int pY)
	{
		View aViewChild;
		// Same test as getViewAt, but it returns the child index, which is at least 1 when a view
		// is found.
		for (int aCounter = 1, aCount = this.getChildCount(); aCounter < aCount; aCounter++) {
			aViewChild = this.getChildAt(aCounter);
			if ((aViewChild.getVisibility() != View.GONE) && (aViewChild.getLeft() <= pX)
					&& (aViewChild.getRight() > pX) && (aViewChild.getTop() <= pY) && (aViewChild.getBottom() > pY)) {
				return aCounter;
			}
		}
		return -1;
	}

	
	public void clearSelection()
	{
		// clear all views in the bar
		for (int aCounter = 1, aCount = this.getChildCount(); aCounter < aCount; aCounter++) {
			// Index 0 is skipped, so the More button's selected state is left to toggleMoreView.
			this.getChildAt(aCounter).setSelected(false);
		}
		// clear all views in the more bar
		final ViewGroup aContainer = this.getMoreBarContainer();
		// Items moved into the more container are deselected too, so this needs a resolvable
		// container.
		for (int aCounter = 0, aCount = aContainer.getChildCount(); aCounter < aCount; aCounter++) {
			aContainer.getChildAt(aCounter).setSelected(false);
		}
	}
	
	public boolean isSelected(KlackViewEnum pKlackView)
	{
		final View aViewItem = this.getItem(pKlackView);
		// False when no item carries the given tag.
		return (aViewItem != null) && (aViewItem.isSelected());
	}
	
	public View getItem(KlackViewEnum pKlackView)
	{
		for (int aCounter = 1, aCount = this.getChildCount(); aCounter < aCount; aCounter++) {
			final View aViewItem = this.getChildAt(aCounter);
			// Items are matched by identity of the value stored under R.id.klackViewTag, with bar
			// items searched before the container's.
			if (aViewItem.getTag(R.id.klackViewTag) == pKlackView) {
				return aViewItem;
			}
		}
		// look in the more-bar container
		final ViewGroup aContainer = this.getMoreBarContainer();
		for (int aCounter = 0, aCount = aContainer.getChildCount(); aCounter < aCount; aCounter++) {
			final View aViewItem = aContainer.getChildAt(aCounter);
			if (aViewItem.getTag(R.id.klackViewTag) == pKlackView) {
				return aViewItem;
			}
		}
		return null;
	}
	
	/**
	 * Refresh the navigation. Loads the navigation order, if any.
	 */
	public void refresh() {
		this.restoreOrder();
	}
	
	private void restoreOrder()
	{
		final SharedPreferences aSettings = this.getContext().getSharedPreferences("navigation", Context.MODE_PRIVATE);
		if (aSettings.contains("order"))
		{
			final String[] aOrderArray = JSONUtils.getStringArray(aSettings, "order");
			if (aOrderArray != null)
			{
				final ViewGroup aContainer = this.getMoreBarContainer();
				// The stored order counts the bar items without the More button plus the container
				// items. Any other length falls through, and the stored order is removed.
				if (aOrderArray.length == (this.getChildCount() + aContainer.getChildCount() - 1))
				{
					int aArrayIndex = 0;
					final View[] aViews = new View[aOrderArray.length]; 
					boolean bStaleOdd = false;
					for (int aCounter = 1, aCount = this.getChildCount(); aCounter < aCount; aCounter++, aArrayIndex++) {
						aViews[aArrayIndex] = this.getChildAt(aCounter);
						// bStaleOdd becomes true at the first position whose description differs
						// and stays true after that. A String only equals the CharSequence
						// description when the description is itself an equal String.
						bStaleOdd = (!bStaleOdd && aOrderArray[aArrayIndex].equals(aViews[aArrayIndex].getContentDescription()) ? false : true);
					}
					for (int aCounter = 0, aCount = aContainer.getChildCount(); aCounter < aCount; aCounter++, aArrayIndex++) {
						aViews[aArrayIndex] = aContainer.getChildAt(aCounter);
						bStaleOdd = (!bStaleOdd && aOrderArray[aArrayIndex].equals(aViews[aArrayIndex].getContentDescription()) ? false : true);
					}
					
					if (bStaleOdd)
					{
						// Sorts aViews into the stored order: for each position it finds the
						// matching view at or after that position and swaps it in, so each view is
						// used once. Example: stored B,A,C against views A,B,C swaps B into place,
						// after which A and C already match.
						for (int aArrayCounter = 0; aArrayCounter < aOrderArray.length; aArrayCounter++) {
							for (aArrayIndex = aArrayCounter; aArrayIndex < aViews.length; aArrayIndex++) {
								if (aOrderArray[aArrayCounter].equals(aViews[aArrayIndex].getContentDescription())) {
									final View aView = aViews[aArrayCounter];
									aViews[aArrayCounter] = aViews[aArrayIndex];
									aViews[aArrayIndex] = aView;
									break;
								}
							}
							// An unmatched name removes the stored order and returns; only the
							// local array was changed, so the bar is left as it was.
							if (aArrayIndex == aViews.length) {
								// No match: reset order
								aSettings.edit().remove("order").commit();
								return;
							}
						}
						
						// Every item, including those from the container, is appended to the bar
						// in stored order after the More button; the next measure pass moves any
						// overflow back out.
						this.removeViews(1, this.getChildCount() - 1);
						aContainer.removeAllViews();
						for (int aCounter = 0, aCount = aViews.length; aCounter < aCount; aCounter++) {
							this.addView(aViews[aCounter]);
						}
					}
					// Also returns when the order already matches, leaving both the views and the
					// preferences unchanged.
					return;
				}
			}
			aSettings.edit().remove("order").commit();
		}
	}
	
	private void saveOrder()
	{
		int aArrayIndex = 0;
		final ViewGroup aContainer = this.getMoreBarContainer();
		// The array size follows the same count restoreOrder checks, and each item must have a
		// content description.
		final String[] aOrderArray = new String[this.getChildCount() + aContainer.getChildCount() - 1];
		for (int aCounter = 1, aCount = this.getChildCount(); aCounter < aCount; aCounter++, aArrayIndex++) {
			aOrderArray[aArrayIndex] = this.getChildAt(aCounter).getContentDescription().toString();
		}
		for (int aCounter = 0, aCount = aContainer.getChildCount(); aCounter < aCount; aCounter++, aArrayIndex++) {
			aOrderArray[aArrayIndex] = aContainer.getChildAt(aCounter).getContentDescription().toString();
		}
		final SharedPreferences aSettings = this.getContext().getSharedPreferences("navigation", Context.MODE_PRIVATE);
		// Written with JSONUtils under the same key that restoreOrder reads.
		JSONUtils.setStringArray(aSettings.edit(), "order", aOrderArray).commit();
	}
	
	@Override
	public void setVisibility(int pVisibility)
	{
		// The shadow and the bar are updated only on an actual change, the shadow first.
		if (pVisibility != this.getVisibility())
		{
			final View aShadow = this.getShadow();
			if (aShadow != null) {
				aShadow.setVisibility(pVisibility);
			}
			super.setVisibility(pVisibility);
		}
	}
}
