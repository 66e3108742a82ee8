/*
 * Shows the items of an adapter one page at a time, each page filling the view, and moves between
 * pages by horizontal fling or by direct calls, with sliding animations. The selection is kept as
 * a position and id pair (aItemPosition, aItemId). Adapter changes mark the view dirty, and
 * onMeasure then calls onRefresh, which builds views for a window of up to aColumnCountMax items
 * around the selection. Views are kept by item id, reused as convert views through a scrap list,
 * and a few views outside the window can stay cached. doPaging binds the target page at once,
 * starts the animations and blocks further paging and touches until the incoming animation ends,
 * when PagingDoneAdapter refreshes the window; while detached, refreshes are only deferred.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;

import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.util.Log;
import de.evlator.util.LongSparseIntArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import evlator.klack.base.R;

public class ViewPager<T extends Adapter> extends AdapterView<T> {
	/**
	 * Length of each page animation in milliseconds.
	 */
	private static final long ANIMATION_DURATION = 250;


	private T aAdapter;
	private DataSetObserver aObserver;
	/**
	 * Set whenever the window of page views must be rebuilt; only onRefresh clears it, and only
	 * while attached.
	 */
	private boolean aDirty;
	/**
	 * While true, onRefresh just keeps aDirty set, and onAttachedToWindow catches up later.
	 */
	private boolean aDetached;

	/**
	 * Selected position and its adapter id, always changed together; the INVALID values mean
	 * nothing is selected.
	 */
	private int aItemPosition = INVALID_POSITION;
	private long aItemId = INVALID_ROW_ID;

	/**
	 * True from the start of a page animation until the incoming animation ends; while true,
	 * paging and taps are ignored and dispatchTouchEvent consumes events.
	 */
	private boolean aPaging;
	private boolean aSwipeEnabled = true;

	/**
	 * Built lazily from the current width and dropped by onSizeChanged when the width changes.
	 */
	private TranslateAnimation aAnimationMoveOutToEast;
	private TranslateAnimation aAnimationMoveOutToWest;
	private TranslateAnimation aAnimationMoveInFromWest;
	private TranslateAnimation aAnimationMoveInFromEast;
	/**
	 * Attached only to the move-in animations, so paging ends when the incoming page has settled.
	 */
	private PagingDoneAdapter aPagingDoneCallback = new PagingDoneAdapter();
	private GestureDetector aGestureDetector = new GestureDetector(getContext(), new GestureListener(getContext()));

	/**
	 * Maps each id that should have a view to its adapter position; onRefresh rebuilds it around
	 * the selection.
	 */
	private LongSparseIntArray aColumnPositions = new LongSparseIntArray();
	/**
	 * Bound page views by item id; insertion order matters because doScrapPrepare evicts the
	 * earliest keys first.
	 */
	private LinkedHashMap<Long, View> aViews = new LinkedHashMap<Long, View>();
	/**
	 * Views released from aViews, offered as convert views; any still unused when a refresh or
	 * paging step ends are removed from the layout.
	 */
	private ArrayList<View> aViewScraps = new ArrayList<View>();
	/**
	 * Number of items around the selection that get views; aColumnCacheMax is how many
	 * out-of-window views stay cached.
	 */
	private int aColumnCountMax;
	private int aColumnCacheMax;
	/**
	 * When true, views leaving the window are scrolled back to their origin.
	 */
	private boolean aColumnScrollToBegin;


	public ViewPager(final Context context) {
		this(context, null);
	}

	public ViewPager(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewPager(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			// The defaults match the attribute-less branch.
			final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPager);
			aColumnCountMax = ta.getInt(R.styleable.ViewPager_columnCount, 2);
			aColumnCacheMax = ta.getInt(R.styleable.ViewPager_columnCache, 0);
			aColumnScrollToBegin = ta.getBoolean(R.styleable.ViewPager_scrollToBegin, false);
			// The typed array must be recycled once all attributes are read.
			ta.recycle();

		} else {
			aColumnCountMax = 2;
			aColumnCacheMax = 0;
			aColumnScrollToBegin = false;
		}
	}


	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Each page fills the pager in both directions.
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}

	/**
	 * @return The adapter associated with this view.
	 */
	public T getAdapter() {
		return aAdapter;
	}

	/**
	 * Does nothing when the same adapter is set again. Moves the single observer to the new
	 * adapter, selects position 0 if the adapter has items and nothing otherwise, and tells the
	 * selection listener.
	 */
	public synchronized void setAdapter(final T adapter) {
		final T oldAdapter = aAdapter;

		if (adapter != oldAdapter) {
			int itemPosition = INVALID_POSITION;
			long itemId = INVALID_ROW_ID;

			aAdapter = adapter;

			if (oldAdapter != null) {
				oldAdapter.unregisterDataSetObserver(aObserver);
			}

			if (adapter != null) {
				if (aObserver == null) {
					// On a data change the selection is first matched again by id, then the window
					// is rebuilt at the next measure.
					aObserver = new DataSetObserver() {
										public void onChanged() {
											updateSelection();
											aDirty = true;
											requestLayout();
										}
									};
				}

				adapter.registerDataSetObserver(aObserver);

				if (adapter.getCount() > 0) {
					itemPosition = 0;
					itemId = adapter.getItemId(0);
				}
			}

			aItemPosition = itemPosition;
			aItemId = itemId;

			updateSelection();
			aDirty = true;
			requestLayout();

			final OnItemSelectedListener l = getOnItemSelectedListener();

			if (l != null) {
				if (itemId != INVALID_ROW_ID) {
					// The view passed is whatever aViews holds for that id right now; it can be
					// null, because pages are built in onRefresh.
					l.onItemSelected(this, aViews.get(itemId), itemPosition, itemId);

				} else {
					l.onNothingSelected(this);
				}
			}
		}
	}

	/**
	 * Finds the ids in aViews that are outside the window and keeps at most aColumnCacheMax of
	 * them, detached from the layout but still in aViews; the rest go to the scrap list. A valid
	 * newKey means a page change: if the cache is full and no scrap exists, one cached view is
	 * given up so the new page can reuse it.
	 */
	private void doScrapPrepare(long newKey) {
		if (aViews.size() > 0) {
			final LinkedList<Long> cleanupKeys = new LinkedList<Long>();

			for (final Long key : aViews.keySet()) {
				final int i = aColumnPositions.indexOfKey(key);

				if (i < 0) {
					cleanupKeys.add(key);
				}
			}

			// The earliest-added views are scrapped first; with aColumnCacheMax 1 and
			// out-of-window ids [P, Q], P becomes a scrap and Q stays cached.
			while (cleanupKeys.size() > aColumnCacheMax) {
				aViewScraps.add(aViews.remove(cleanupKeys.removeFirst()));
			}

			for (final Long key : cleanupKeys) {
				final View view = aViews.get(key);

				if (aColumnScrollToBegin) {
					view.scrollTo(0, 0);
				}

				if (view.getParent() != null) {
					removeViewInLayout(view);
					// A detached cached view gets empty bounds until it is laid out again.
					view.layout(0, 0, 0, 0);
				}
			}

			// Needs a cache of at least one: with aColumnCacheMax 0 the loop above has already
			// scrapped every out-of-window view, so cleanupKeys is empty here.
			if (newKey != INVALID_ROW_ID && aViewScraps.isEmpty() && !cleanupKeys.isEmpty() && (cleanupKeys.size() == aColumnCacheMax)) {
				final int oldPosition = getSelectedItemPosition();

				if (oldPosition != INVALID_POSITION) {
					final T adapter = getAdapter();

					if (adapter != null) {
						int newPosition = 0;
						final int count = getCount();

						// Linear search for the position of newKey; reaching count means the id
						// was not found, and the code falls through to dropping the first cached
						// key.
						while ((newPosition < count) && (adapter.getItemId(newPosition) != newKey)) {
							newPosition++;
						}

						if (count != newPosition) {
							// Gives up the last cached view when moving to a lower position, and
							// the first one when moving to a higher position.
							if (oldPosition > newPosition) {
								// swipe right
								aViewScraps.add(aViews.remove(cleanupKeys.removeLast()));

							} else {
								// swipe left
								aViewScraps.add( aViews.remove(cleanupKeys.removeFirst()));
							}

							// Skips the default eviction below, so only one cached view is given
							// up.
							return;
						}
					}
				}

				aViewScraps.add(aViews.remove(cleanupKeys.removeFirst()));
			}
		}
	}

	/**
	 * Scraps that no page reused are taken out of the layout; clearing the list drops the pager's
	 * last reference to them.
	 */
	private void doScrapCleanup() {
		for (int i = aViewScraps.size() - 1; i >= 0; i--) {
			final View view = aViewScraps.get(i);

			if (view.getParent() != null) {
				removeViewInLayout(view);
			}
		}

		aViewScraps.clear();
	}

	@SuppressWarnings("unchecked")
	protected void onRefresh() {
		if (aDetached) {
			aDirty = true;

		} else if (aDirty) {
			aDirty = false;

			final T adapter = getAdapter();
			final PageAdapter pageAdapter = adapter instanceof PageAdapter ? (PageAdapter)adapter : null;
			final int count = adapter != null ? adapter.getCount() : 0;
			final int size = Math.min(aColumnCountMax, count);

			aColumnPositions.clear();

			// With no selection but items present, only item 0 gets a view.
			if (aItemPosition != INVALID_POSITION) {
				int position = aItemPosition - (size / 2);
				final int positionEnd = position + size;
				int positionWrapAround = position;

				// A start below zero wraps to the end of the adapter.
				if (position < 0) {
					positionWrapAround = count + position;

				} else if (position == count) {
					positionWrapAround = position - count;
				}

				while (position < positionEnd) {
					aColumnPositions.append(adapter.getItemId(positionWrapAround), positionWrapAround);

					if (++position < 0) {
						positionWrapAround = count + position;

					} else if (position >= count) {
						positionWrapAround = position - count;

					} else {
						positionWrapAround = position;
					}
				}

			} else if (count > 0) {
				aColumnPositions.append(adapter.getItemId(0), 0);
			}

			// No paging direction here, so only the cache limit decides which views become scraps.
			doScrapPrepare(INVALID_ROW_ID);

			for (int i = 0; i < aColumnPositions.size(); i++) {
				final long key = aColumnPositions.keyAt(i);
				boolean scrapView = false;

				// The id's own view is reused first; otherwise the first scrap is offered as the
				// convert view.
				View oldView = aViews.get(key);

				if (oldView == null && !aViewScraps.isEmpty()) {
					oldView = aViewScraps.get(0);
					scrapView = true;
				}

				View newView;

				if (pageAdapter != null) {
					newView = pageAdapter.getPageView(aColumnPositions.valueAt(i), oldView, this);

				} else {
					newView = adapter.getView(aColumnPositions.valueAt(i), oldView, this);
				}

				// A different view from the adapter turns the id's previous view into a scrap; if
				// the adapter took the scrap, it leaves the scrap list and belongs to this id.
				if (oldView != newView) {
					if (oldView != null && !scrapView) {
						aViews.remove(key);
						aViewScraps.add(oldView);
					}

					aViews.put(key, newView);

				} else if (scrapView) {
					aViewScraps.remove(0);
					aViews.put(key, newView);
				}

				// New views, and cached views that were detached, are appended as children.
				if (newView.getParent() == null) {
					if (newView.getLayoutParams() != null) {
						addViewInLayout(newView, -1, newView.getLayoutParams());

					} else {
						addViewInLayout(newView, -1, generateDefaultLayoutParams());
					}
				}
			}

			doScrapCleanup();
			requestLayout();
		}
	}

	/**
	 * Plain paging, so the animation direction comes only from comparing positions.
	 */
	public boolean doPaging(int newPosition) {
		return doPaging(newPosition, false);
	}

	@SuppressWarnings("unchecked")
	private boolean doPaging(int newPosition, boolean wrap) {
		if (!aPaging && (aItemPosition != newPosition)) {
			final long newKey = getItemIdAtPosition(newPosition);

			if (newKey != INVALID_ROW_ID) {
				aPaging = true;

				View oldView = aViews.get(newKey);
				boolean scrapView = false;
				final T adapter = getAdapter();

				if (oldView == null) {
					doScrapPrepare(newKey);

					if (!aViewScraps.isEmpty()) {
						oldView = aViewScraps.get(0);
						scrapView = true;
					}
				}

				View newView;

				if (adapter instanceof PageAdapter) {
					newView = ((PageAdapter)adapter).getPageView(newPosition, oldView, this);

				} else {
					newView = adapter.getView(newPosition, oldView, this);
				}

				if (oldView != newView) {
					if (oldView != null && !scrapView) {
						aViews.remove(newKey);
						aViewScraps.add(oldView);

						if (aColumnScrollToBegin) {
							oldView.scrollTo(0, 0);
						}
					}

					aViews.put(newKey, newView);

				} else if (scrapView) {
					aViewScraps.remove(0);
					aViews.put(newKey, newView);
				}

				if (newView.getParent() == null) {
					if (newView.getLayoutParams() != null) {
						addViewInLayout(newView, -1, newView.getLayoutParams());

					} else {
						addViewInLayout(newView, -1, generateDefaultLayoutParams());
					}
				}

				// Wrapping flips the direction. Example: a right swipe from 0 to 4 has left false
				// and wrap true, so it slides in from the west like any step back.
				final boolean left = (aItemPosition > newPosition);
				// Read before aItemId changes, so this is the outgoing page.
				final View oldSelectedView = getSelectedView();

				// a wrap-around page change runs the animation in the opposite direction
				if (left ^ wrap) {
					// move-out to-east => move-in from-west
					if (aAnimationMoveOutToEast == null) {
						// Distances are in pixels of the current width, which is why onSizeChanged
						// drops these animations.
						aAnimationMoveOutToEast = new TranslateAnimation(0, getWidth(), 0, 0);
						aAnimationMoveOutToEast.setDuration(ANIMATION_DURATION);
					}
					if (aAnimationMoveInFromWest == null) {
						aAnimationMoveInFromWest = new TranslateAnimation(-getWidth(), 0, 0, 0);
						aAnimationMoveInFromWest.setDuration(ANIMATION_DURATION);
					}

					aAnimationMoveInFromWest.setAnimationListener(aPagingDoneCallback);

					if (oldSelectedView != null) {
						oldSelectedView.startAnimation(aAnimationMoveOutToEast);
					}
					newView.startAnimation(aAnimationMoveInFromWest);

				} else {
					// move-out to-west => move-in from-east
					if (aAnimationMoveOutToWest == null) {
						aAnimationMoveOutToWest = new TranslateAnimation(0, -getWidth(), 0, 0);
						aAnimationMoveOutToWest.setDuration(ANIMATION_DURATION);
					}
					if (aAnimationMoveInFromEast == null) {
						aAnimationMoveInFromEast = new TranslateAnimation(getWidth(), 0, 0, 0);
						aAnimationMoveInFromEast.setDuration(ANIMATION_DURATION);
					}

					aAnimationMoveInFromEast.setAnimationListener(aPagingDoneCallback);

					if (oldSelectedView != null) {
						oldSelectedView.startAnimation(aAnimationMoveOutToWest);
					}
					newView.startAnimation(aAnimationMoveInFromEast);
				}

				// The selection changes at once, before the animation ends; onLayout then brings
				// the new page to the front.
				aItemId = newKey;
				aItemPosition = newPosition;

				final OnItemSelectedListener l = getOnItemSelectedListener();

				if (l != null) {
					l.onItemSelected(this, newView, newPosition, newKey);
				}

				doScrapCleanup();
				requestLayout();

				return true;
			}
		}

		return false;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Refreshing first makes the child set current before the children are measured.
		onRefresh();

		int childWMS = widthMeasureSpec;
		int childHMS = heightMeasureSpec;

		// Children get the parent's spec minus padding, with the same mode; UNSPECIFIED specs are
		// passed on unchanged.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			childWMS = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()), MeasureSpec.getMode(widthMeasureSpec));
		}

		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			childHMS = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()), MeasureSpec.getMode(heightMeasureSpec));
		}

		measureChildren(childWMS, childHMS);
		// The pager's own size is taken directly from the spec sizes.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	protected void measureChildren() {
		// Measures children exactly at the current size minus padding.
		final int childWMS = MeasureSpec.makeMeasureSpec(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
		final int childHMS = MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		measureChildren(childWMS, childHMS);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);

		final int itemCount = getChildCount();
		final int itemRight = (r - l) - getPaddingRight();
		final int itemBottom = (b - t) - getPaddingBottom();
		final int itemLeft = getPaddingLeft();
		final int itemTop = getPaddingTop();

		int i;

		// When the pager's bounds change, every child is forced to lay out again even if its own
		// bounds stay the same.
		if (changed) {
			for (i = 0; i < itemCount; i++) {
				getChildAt(i).forceLayout();
			}
		}

		final View view = getSelectedView();

		// The last child is drawn last, so moving the selected page to the end keeps it on top of
		// cached pages.
		if (view != null && indexOfChild(view) != itemCount - 1) {
			view.bringToFront();
		}

		for (i = itemCount - 1; i >= 0; i--) {
			// Every page gets the same padded rectangle; pages are stacked, not placed side by
			// side.
			getChildAt(i).layout(itemLeft, itemTop, itemRight, itemBottom);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#getCount()
	 */
	@Override
	public int getCount() {
		final T a = getAdapter();
		return a != null ? a.getCount() : 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#getSelectedItem()
	 */
	public Object getSelectedItem() {
		return getItemAtPosition(aItemPosition);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#getSelectedItemId()
	 */
	public long getSelectedItemId() {
		// Selects item 0 lazily when nothing is selected and items exist, without telling the
		// listener.
		if ((aItemPosition == INVALID_POSITION) && (getCount() > 0)) {
			aItemPosition = 0;
			aItemId = getItemIdAtPosition(0);
		}

		return aItemId;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#getSelectedItemPosition()
	 */
	public int getSelectedItemPosition() {
		if ((aItemPosition == INVALID_POSITION) && (getCount() > 0)) {
			aItemPosition = 0;
			aItemId = getItemIdAtPosition(0);
		}

		return aItemPosition;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#getSelectedView()
	 */
	public View getSelectedView() {
		// Null when no view has been built yet for the selected id.
		return aItemId != INVALID_ROW_ID ? aViews.get(aItemId) : null;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#setSelection(int)
	 */
	public void setSelection(int position) {
		// Jumps to the page without animation; a position whose id is INVALID_ROW_ID clears the
		// selection, and the listener then gets onNothingSelected.
		final long newKey = getItemIdAtPosition(position);

		if (newKey == INVALID_ROW_ID) {
			position = INVALID_POSITION;
		}

		if (aItemPosition != position) {
			aItemPosition = position;
			aItemId = newKey;

			aDirty = true;
			onRefresh();

			final OnItemSelectedListener l = getOnItemSelectedListener();

			if (l != null) {
				if (newKey != INVALID_ROW_ID) {
					l.onItemSelected(this, aViews.get(newKey), position, newKey);

				} else {
					l.onNothingSelected(this);
				}
			}
		}
	}

	/**
	 * Matches the selection to the adapter again after a change and returns whether it moved. If
	 * the id is found elsewhere, its new position is used. Example: position 4 with id X, and the
	 * count drops to 3 without X: position 2 is selected. If the count stays 6 and X is gone,
	 * nothing is selected.
	 */
	private boolean updateSelection() {
		int newPosition = aItemPosition;
		long newKey = aItemId;

		if ((newPosition == INVALID_POSITION) || (aItemId == INVALID_ROW_ID)) {
			if (getCount() > 0) {
				newPosition = 0;
				newKey = getItemIdAtPosition(0);
			}

		} else if ((newPosition >= getCount()) || (newKey != getItemIdAtPosition(newPosition))) {
			newPosition = INVALID_POSITION;

			final T adapter = getAdapter();
			final int count = adapter != null ? adapter.getCount() : 0;

			for (int i = 0; i < count; i++) {
				if (adapter.getItemId(i) == newKey) {
					newPosition = i;
					break;
				}
			}

			if (newPosition == INVALID_POSITION) {
				// If the id is gone, the last item is chosen only when the count dropped to or below
				// the old position; otherwise nothing is selected.
				if ((count <= aItemPosition) && (count > 0)) {
					newPosition = count - 1;
					newKey = adapter.getItemId(newPosition);

				} else {
					newKey = INVALID_ROW_ID;
				}
			}
		}

		if ((newPosition != aItemPosition) || (newKey != aItemId)) {
			aItemId = newKey;
			aItemPosition = newPosition;

			aDirty = true;
			onRefresh();

			final OnItemSelectedListener l = getOnItemSelectedListener();

			if (l != null) {
				if (newKey != INVALID_ROW_ID) {
					l.onItemSelected(this, aViews.get(newKey), newPosition, newKey);

				} else {
					l.onNothingSelected(this);
				}
			}

			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean result = true;
		boolean gestureResult = false;

		if (aSwipeEnabled) {
			gestureResult = aGestureDetector.onTouchEvent(ev);

			if (aPaging) {
				return result;
			}
		}

		if (!super.dispatchTouchEvent(ev) && !gestureResult) {
			result = false;
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean result = true;

		// With more than one page and a gesture the detector consumes, parents are asked not to
		// steal the stream.
		if (aSwipeEnabled && (getCount() > 1) && aGestureDetector.onTouchEvent(ev)) {
			requestDisallowInterceptTouchEvent(true);

		} else {
			result = super.onTouchEvent(ev);
		}

		return result;
	}


	/**
	 * A fling counts as a swipe only if it is mostly horizontal and passes both thresholds.
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private final float SWIPE_THRESHOLD;
		private final float SWIPE_VELOCITY_THRESHOLD;

		public GestureListener(final Context context) {
			super();
			// 100 density-independent pixels in pixels; with density 2 that is 200 px of travel,
			// and the same value is used as the minimum px/s velocity.
			SWIPE_THRESHOLD = context.getResources().getDisplayMetrics().density * 100;
			SWIPE_VELOCITY_THRESHOLD = SWIPE_THRESHOLD;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down keeps the detector tracking the gesture, so a later fling can
			// be seen.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				final float diffY = e2.getY() - e1.getY();
				final float diffX = e2.getX() - e1.getX();

				if ((Math.abs(diffX) > Math.abs(diffY)) && (Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
					// A positive x distance means the finger moved right, which goes to the
					// previous page.
					if (diffX > 0) {
						onSwipeRight();

					} else {
						onSwipeLeft();
					}
				}

			} catch (Exception ex) {
				// Any exception thrown while handling the fling is logged, and the fling still
				// returns false.
				Log.e(this, ex);
			}

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			// Taps during a page animation are not reported as item clicks.
			if (!aPaging) {
				final OnItemClickListener l = getOnItemClickListener();

				if (l != null) {
					l.onItemClick(ViewPager.this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
					return true;
				}
			}

			return false;
		}
	}

	public boolean isSwipeEnabled() {
		return aSwipeEnabled;
	}

	public void setSwipeEnabled(final boolean swipeEnabled) {
		aSwipeEnabled = swipeEnabled;
	}

	/*
	 * Swipe left means go to next page.
	 */
	protected boolean onSwipeLeft() {
		boolean result = false;

		if (getCount() > 1) {
			final int selectedItemPosition = getSelectedItemPosition();

			if (selectedItemPosition != INVALID_POSITION) {
				if (selectedItemPosition + 1 == getCount()) {
					result = doPaging(0, true);

				} else {
					result = doPaging(selectedItemPosition + 1);
				}
			}
		}

		return result;
	}

	/*
	 * Swipe right means go to previous page.
	 */
	protected boolean onSwipeRight() {
		// From item 0 it wraps to the last item with the wrap flag, so the animation matches an
		// ordinary step back.
		boolean result = false;

		if (getCount() > 1) {
			final int selectedItemPosition = getSelectedItemPosition();

			if (selectedItemPosition != INVALID_POSITION) {
				if (selectedItemPosition == 0) {
					result = doPaging(getCount() - 1, true);
				} else {
					result = doPaging(selectedItemPosition - 1);
				}
			}
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The animations hold pixel distances from the old width, so they are dropped and rebuilt
		// on the next page change.
		if (w != oldw) {
			aAnimationMoveInFromEast = null;
			aAnimationMoveInFromWest = null;
			aAnimationMoveOutToEast = null;
			aAnimationMoveOutToWest = null;
		}
	}

	private class PagingDoneAdapter extends AnimationAdapter {
		@Override
		public void onAnimationEnd(final Animation animation) {
			// Ends paging and rebuilds the window around the new selection; if the pager is
			// detached, this is deferred.
			aPaging = false;
			aDirty = true;
			onRefresh();
		}
	}


	/**
	 * Show previous page
	 */
	public boolean doPagingPrevious() {
		return onSwipeRight();
	}

	/**
	 * Show next page
	 */
	public boolean doPagingNext() {
		return onSwipeLeft();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aDetached = false;

		// Runs any refresh that was skipped while the pager was detached.
		if (aDirty) {
			onRefresh();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		aDetached = true;
	}
}
