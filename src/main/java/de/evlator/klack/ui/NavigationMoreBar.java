/*
 * A vertically scrolling bar whose single content view wraps its children into rows in child
 * order. Each row is centred horizontally, and rows are stacked from the bottom up, so the first
 * row sits at the bottom. getViewAt and getViewIndexAt hit-test touch coordinates against those
 * children, adding the scroll offsets to convert view coordinates into content coordinates.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class NavigationMoreBar extends ScrollView {

	private NavigationMoreBarContainer container;
	
	public NavigationMoreBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public NavigationMoreBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * The container is added as the ScrollView's only child; callers reach it through getContainer
	 * to add items.
	 */
	private void initialize() {
		// create new layout
		container = new NavigationMoreBarContainer(getContext());
		
		// add view
		addView(container);
	}
	
	public ViewGroup getContainer() {
		return container;
	}

	/**
	 * Returns the first non-GONE child whose bounds contain the point, or null if none does.
	 */
	protected View getViewAt(int x, int y) {
		x += getScrollX();
		y += getScrollY();
		
		for(int i = 0, n = container.getChildCount(); i < n; i++) {
			final View view = container.getChildAt(i);
			
			if(view.getVisibility() != View.GONE) {
				if(
					x >= view.getLeft() && x < view.getRight() &&
					y >= view.getTop() && y < view.getBottom()
				) {
					return view;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same hit test as getViewAt but returns the child index, or -1 when nothing is hit.
	 */
	protected int getViewIndexAt(int x, int y) {
		x += getScrollX();
		y += getScrollY();
		
		for(int i = 0, n = container.getChildCount(); i < n; i++) {
			final View view = container.getChildAt(i);
			
			if(view.getVisibility() != View.GONE) {
				if(
					x >= view.getLeft() && x < view.getRight() &&
					y >= view.getTop() && y < view.getBottom()
				) {
					return i;
				}
			}
		}
		
		return -1;
	}

	private class NavigationMoreBarContainer extends ViewGroup {
		
		public NavigationMoreBarContainer(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			
			// Returning true keeps the container as the touch target for the rest of a gesture,
			// even over empty space.
			return true;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// measure
			measureChildren(widthMeasureSpec, heightMeasureSpec);
			
			// values
			final int width_available = MeasureSpec.getSize(widthMeasureSpec);
			int width_used = 0;
			int height_current = 0; 
			int height_used = 0;
			
			// measure rows
			final int childCount = getChildCount();
			for(int index = 0; index < childCount; index++) {
				final View child = getChildAt(index);
				
				if(child.getVisibility() != View.GONE) {
					final int child_width = child.getMeasuredWidth();
					final int child_height = child.getMeasuredHeight();
					
					// A child that does not fit closes the current row; for width 300 and widths
					// 120, 120, 120 with heights 40, 50, 30, the third child starts a new row and
					// the total height is 50 + 30 = 80.
					if(width_used + child_width > width_available) {
						height_used += height_current;
						height_current = 0;
						width_used = 0;
					}
					
					width_used += child_width;
					
					height_current = Math.max(child_height, height_current);
				}
			}

			setMeasuredDimension(width_available, height_current + height_used);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// values
			final int width_available = r - l;
			int height_available = b - t;
			
			// layout children
			final int childCount = getChildCount();
			// i advances only in the placement loop below; a row always accepts its first visible
			// child, so k passes i and the loop always moves forward.
			for(int i = 0; i < childCount; ) {
				// in this step
				int k = i;
				// used width
				int width_used = 0;
				// used height
				int height_used = 0;
				
				// calculate width and height
				for(; k < childCount; k++) {
					final View child = getChildAt(k);
					
					if(child.getVisibility() != View.GONE) {
						// normal width
						final int child_width = child.getMeasuredWidth();
						
						// a child wider than the row still gets a row of its own
						if(width_used > 0 && width_used + child_width > width_available) {
							// row is full
							break;
						} else {
							// add width
							width_used += child_width;
							height_used = Math.max(height_used, child.getMeasuredHeight());
						}
					}
				}
				
				// to center, move right border towards the page center
				width_used = (width_available - width_used) / 2;

				// to layout last, start by the page bottom
				height_used = height_available - height_used;
				
				// next row goes above this one
				height_available = height_used;
				
				// position of i is available left
				// position of k is available right
				for(; i < k; i++) {
					final View child = getChildAt(i);
					
					if(child.getVisibility() != View.GONE) {
						// normal width
						final int child_width = child.getMeasuredWidth();
						
						// layout
						child.layout(width_used, height_used, width_used + child_width, height_used + child.getMeasuredHeight());
					
						// add width
						width_used += child_width;
					}
				}
			} 
		}
	}
}
