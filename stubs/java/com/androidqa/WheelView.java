// Stand-in for the com.androidqa wheel widget (the library is not served by any registry):
// a plain working wheel, with only the members the app calls.
package com.androidqa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Draws the current item of its adapter in the centre row, framed by two lines, and the
 * neighbours above and below it faded. A vertical drag or fling moves by the rows dragged
 * (dragging down brings earlier items in); a tap on a row above or below the centre selects that
 * item; a tap on the centre row is a click.
 */
public class WheelView extends View {

	private static final int NEIGHBOUR_ALPHA = 0x60;

	/** Parent the adapter inflates its item views with; they are drawn, not attached. */
	private final FrameLayout aItemParent;
	private final Paint aLinePaint = new Paint();
	private WheelViewAdapter aAdapter;
	private View aItemView;
	private int aVisibleItems = 5;
	private int aCurrentItem;
	private int aItemHeight;
	private float aDownY;

	public WheelView(final Context pContext) {
		this(pContext, null);
	}

	public WheelView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
		aItemParent = new FrameLayout(pContext);
		aLinePaint.setColor(Color.GRAY);
		aLinePaint.setStrokeWidth(2);
	}

	public void setViewAdapter(final WheelViewAdapter pAdapter) {
		aAdapter = pAdapter;
		aItemView = null;
		setCurrentItem(aCurrentItem);
		requestLayout();
	}

	public WheelViewAdapter getViewAdapter() {
		return aAdapter;
	}

	public void setVisibleItems(final int pCount) {
		aVisibleItems = pCount;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return aCurrentItem;
	}

	/**
	 * Selects pIndex, kept within the adapter's items.
	 */
	public void setCurrentItem(final int pIndex) {
		final int count = getItemsCount();
		aCurrentItem = count > 0 ? Math.max(0, Math.min(pIndex, count - 1)) : pIndex;
		invalidate();
	}

	private int getItemsCount() {
		return aAdapter != null ? aAdapter.getItemsCount() : 0;
	}

	private int getRowHeight() {
		return aItemHeight > 0 ? aItemHeight : getHeight() / Math.max(1, aVisibleItems);
	}

	private View measureItem(final int pIndex, final int pWidthSpec, final int pHeightSpec) {
		aItemView = aAdapter.getItem(pIndex, aItemView, aItemParent);
		aItemView.measure(pWidthSpec, pHeightSpec);
		return aItemView;
	}

	@Override
	protected void onMeasure(final int pWidthSpec, final int pHeightSpec) {
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = 0;
		aItemHeight = 0;
		for (int i = 0, count = getItemsCount(); i < count; ++i) {
			final View item = measureItem(i, unspecified, unspecified);
			width = Math.max(width, item.getMeasuredWidth());
			aItemHeight = Math.max(aItemHeight, item.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width, pWidthSpec), resolveSize(aItemHeight * aVisibleItems, pHeightSpec));
	}

	@Override
	protected void onDraw(final Canvas pCanvas) {
		super.onDraw(pCanvas);
		final int count = getItemsCount();
		final int rowHeight = getRowHeight();
		if (count == 0 || rowHeight <= 0) {
			return;
		}
		final int width = getWidth();
		final int top = (getHeight() - rowHeight) / 2;
		final int range = top / rowHeight + 1;
		final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int heightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
		for (int k = -range; k <= range; ++k) {
			final int index = aCurrentItem + k;
			if (index < 0 || index >= count) {
				continue;
			}
			final View item = measureItem(index, widthSpec, heightSpec);
			item.layout(0, 0, width, rowHeight);
			final int saved = pCanvas.save();
			pCanvas.translate(0, top + k * rowHeight);
			if (k != 0) {
				pCanvas.saveLayerAlpha(0, 0, width, rowHeight, NEIGHBOUR_ALPHA);
			}
			item.draw(pCanvas);
			pCanvas.restoreToCount(saved);
		}
		pCanvas.drawLine(0, top, width, top, aLinePaint);
		pCanvas.drawLine(0, top + rowHeight, width, top + rowHeight, aLinePaint);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pEvent) {
		switch (pEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			aDownY = pEvent.getY();
			return true;
		case MotionEvent.ACTION_UP:
			final int rowHeight = getRowHeight();
			final float dragged = pEvent.getY() - aDownY;
			if (rowHeight <= 0) {
				performClick();
			}
			else if (Math.abs(dragged) >= rowHeight / 2f) {
				setCurrentItem(aCurrentItem - Math.round(dragged / rowHeight));
			}
			else {
				final int row = (int) Math.floor((pEvent.getY() - (getHeight() - rowHeight) / 2f) / rowHeight);
				if (row == 0) {
					performClick();
				}
				else {
					setCurrentItem(aCurrentItem + row);
				}
			}
			return true;
		default:
			return true;
		}
	}
}
