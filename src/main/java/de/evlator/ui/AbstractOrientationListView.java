/*
 * Lists adapter items in a strip that scrolls in one fixed direction, which the subclass picks
 * through getOrientation(). The constructor builds a ScrollView or HorizontalScrollView holding
 * one LinearLayout, moves this view's padding and fading-edge settings onto the scroll view, and
 * adds it as the only child. Setting an adapter, or a data change the adapter reports, only marks
 * the list dirty and requests layout. refresh(), run from onMeasure and setSelection, then
 * rebuilds the LinearLayout's children through the adapter's getView. Clicks and selection use the
 * child index in that LinearLayout as the adapter position.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * List view with constant scroll orientation.
 */
public abstract class AbstractOrientationListView<T extends Adapter> extends AdapterView<T> {

	/**
	 * Bits tested against the integer value of the fadingEdge attribute; the mask covers both
	 * direction bits.
	 */
	final static int					FADING_EDGE_MASK					= 0x3000;
	final static int					FADING_EDGE_NONE					= 0x0000;
	final static int					FADING_EDGE_VERTICAL				= 0x2000;
	final static int					FADING_EDGE_HORIZONTAL				= 0x1000;
	/**
	 * Single-entry attribute list for obtainStyledAttributes; ATTRIBUTE_FADING_EDGE is the index
	 * of its only entry.
	 */
	private final static int[]			ATTRIBUTES							= new int[] { android.R.attr.fadingEdge };
	private final static int			ATTRIBUTE_FADING_EDGE				= 0;

	private T							mAdapter;
	/**
	 * The LinearLayout inside the scroll view; the child at index p is the view built for adapter
	 * position p.
	 */
	private ViewGroup					mContainer;
	private DataSetObserver				mObserver;

	/**
	 * Set by setAdapter and by the data observer, cleared by refresh, so the children are rebuilt
	 * at most once per change.
	 */
	private boolean						aDirty;

	/**
	 * Shared by every item view. The clicked view's index in the container is its adapter
	 * position, because refresh adds the view for position p at index p.
	 */
	private final OnClickListener		onClickListener						= new OnClickListener() {

																				@Override
																				public void onClick(final View v) {
																					final int pos = mContainer
																							.indexOfChild(v);
																					performItemClick(v,
																							pos,
																							mAdapter.getItemId(pos));
																				}
																			};

	public AbstractOrientationListView(final Context context) {
		this(context, null);
	}

	public AbstractOrientationListView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * getOrientation() runs here, inside the superclass constructor chain, before any subclass
	 * field initializers, so its result must not depend on subclass instance fields.
	 */
	public AbstractOrientationListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final ViewGroup scroll;
		if (getOrientation() == LinearLayout.HORIZONTAL) {
			scroll = new HorizontalScrollView(getContext());
		} else {
			scroll = new ScrollView(getContext());
		}
		final LinearLayout container = new LinearLayout(getContext());

		// Only constructors given an AttributeSet read fadingEdge; the one-argument constructor
		// passes null and skips this.
		if (attrs != null) {
			final TypedArray array = getContext().obtainStyledAttributes(attrs, ATTRIBUTES);
			if (array.hasValue(ATTRIBUTE_FADING_EDGE)) {
				final int fading = array.getInt(ATTRIBUTE_FADING_EDGE, FADING_EDGE_NONE);
				if ((fading & FADING_EDGE_VERTICAL) != 0) {
					setVerticalFadingEdgeEnabled(true);
				}
				if ((fading & FADING_EDGE_HORIZONTAL) != 0) {
					setHorizontalFadingEdgeEnabled(true);
				}
			}
			array.recycle();
		}
		scroll.setOverScrollMode(getOverScrollMode());
		if (isVerticalFadingEdgeEnabled()) {
			scroll.setVerticalFadingEdgeEnabled(true);
			// Both branches set the one fading length on the scroll view, so when both directions
			// are enabled the horizontal length, set second, is the one kept.
			scroll.setFadingEdgeLength(getVerticalFadingEdgeLength());
		} else {
			scroll.setVerticalFadingEdgeEnabled(false);
		}
		if (isHorizontalFadingEdgeEnabled()) {
			scroll.setHorizontalFadingEdgeEnabled(true);
			scroll.setFadingEdgeLength(getHorizontalFadingEdgeLength());
		} else {
			scroll.setHorizontalFadingEdgeEnabled(false);
		}
		container.setOrientation(getOrientation());

		scroll.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// The padding now lives on the scroll view, so it is cleared here to avoid insetting the
		// content twice.
		setPadding(0, 0, 0, 0);
		scroll.setScrollBarStyle(getScrollBarStyle());

		// Horizontal lists centre the row vertically and let the scroll view wrap its width and
		// fill the height; vertical lists do the reverse.
		if (getOrientation() == LinearLayout.HORIZONTAL) {
			scroll.addView(container, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			// addViewInLayout attaches the scroll view without requesting a layout pass during
			// construction; onMeasure and onLayout reach it as getChildAt(0).
			addViewInLayout(scroll, -1, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		} else {
			scroll.addView(container, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
			addViewInLayout(scroll, -1, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		mContainer = container;
	}

	/**
	 * @return Scroll direction.
	 * @see LinearLayout#HORIZONTAL
	 * @see LinearLayout#VERTICAL
	 */
	protected abstract int getOrientation();

	@SuppressWarnings("unchecked")
	@Override
	public T getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		// Returns the first selected child, or null when none is selected or the list is empty.
		for (int i = 0, c = mContainer.getChildCount(); i < c; i++) {
			final View child = mContainer.getChildAt(i);
			if (child.isSelected()) {
				return child;
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setAdapter(final T adapter) {
		// Passing the adapter already set does nothing. A null adapter clears the reference, and
		// the next refresh removes all children.
		if (mAdapter != adapter) {
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(mObserver);
			}
			mAdapter = adapter;
			if (mAdapter != null) {
				// One observer is created lazily and reused, so it is unregistered from the old
				// adapter before being registered on the new one.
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
	public void setSelection(final int position) {
		// Rebuilds first so the indices match the current adapter. A position outside 0..count-1,
		// such as -1, just deselects every child; for position 2 of 4 children, only child 2 ends
		// up selected.
		refresh();
		for (int i = 0, c = mContainer.getChildCount(); i < c; i++) {
			final View child = mContainer.getChildAt(i);
			if (child.isSelected()) {
				if (i != position) {
					child.setSelected(false);
				}
			} else {
				if (i == position) {
					child.setSelected(true);
				}
			}
		}
	}

	private void refresh() {
		if (aDirty) {
			aDirty = false;
			// Reuses the child at the same index as convertView. With 3 items and 5 children,
			// positions 0 to 2 reuse children and children 3 and 4 are removed; with 5 items and 3
			// children, positions 3 and 4 get null and are appended.
			int position = 0;
			final T adapter = mAdapter;
			if (adapter != null) {
				final int count = adapter.getCount();
				final int childs = mContainer.getChildCount();
				View oldView = null;
				for (; position < count; position++) {
					if (position < childs) {
						oldView = mContainer.getChildAt(position);
					}
					final View newView = adapter.getView(position, oldView, this);
					if (newView != oldView) {
						if (oldView != null) {
							// When getView returns a different view, the old child is removed and
							// the new one is inserted at the same index, so the order stays
							// aligned with positions.
							mContainer.removeViewAt(position);
						}
						final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// Margins are 5 raw pixels on each side, not scaled for density.
						params.setMargins(5, 0, 5, 0);
						newView.setOnClickListener(onClickListener);
						mContainer.addView(newView, position, params);
					}
					// Reset so positions past the existing children pass null rather than the
					// previous child.
					oldView = null;
				}
				if (position < childs) {
					mContainer.removeViewsInLayout(position, childs - position);
				}
			} else if (mContainer.getChildCount() > 0) {
				mContainer.removeAllViews();
			}
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Rebuilds before measuring so the size reflects the current adapter contents.
		refresh();
		final View scroll = getChildAt(0);
		// Width is offered as AT_MOST the available space minus padding; height keeps the parent's
		// size and mode.
		scroll.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
				- getPaddingRight(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(),
				MeasureSpec.getMode(heightMeasureSpec)));
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {

			// Under AT_MOST the height follows the layout params: WRAP_CONTENT uses the scroll
			// view's measured height plus padding (120 plus 0 gives 120), MATCH_PARENT uses the
			// full available size, any other negative value gives 0, and a fixed size is used as
			// is.
			final int h = getLayoutParams().height;
			final int height;
			if (h == LayoutParams.WRAP_CONTENT) {
				height = scroll.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			} else if (h == LayoutParams.MATCH_PARENT) {
				height = MeasureSpec.getSize(heightMeasureSpec);
			} else if (h < 0) {
				height = 0;
			} else {
				height = h;
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		} else {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		final View scroll = getChildAt(0);
		final int right = r - l - getPaddingRight();
		final int left = getPaddingLeft();
		final int bottom = b - t - getPaddingBottom();
		final int top = getPaddingTop();
		final int w = scroll.getMeasuredWidth();
		// Centres the scroll view horizontally: with a 300 px width, no padding and a 200 px
		// measured width, it is placed from 50 to 250.
		final int ml = (right - left - w) / 2 + left;
		scroll.layout(ml, top, ml + w, bottom);
	}
}
