package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.ui.util.AttributeSetHelper;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * android:horizontalSpacing lies between neighbours in a row, android:verticalSpacing between rows.
 */
public class FlowLayout extends ViewGroup {

    int mHorizontalSpacing;

    int mVerticalSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            final AttributeSetHelper helper = new AttributeSetHelper(android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing);
            final TypedArray array = helper.obtainStyledAttributes(context, attrs);
            mHorizontalSpacing = array.getDimensionPixelSize(helper.indexOf(android.R.attr.horizontalSpacing), 0);
            mVerticalSpacing = array.getDimensionPixelSize(helper.indexOf(android.R.attr.verticalSpacing), 0);
            array.recycle();
        }
    }

    /**
     * Measures to the wrapped content: the widest row and the sum of the row heights, with the
     * spacings and the padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        final int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0;
        int rowHeight = 0;
        int maxWidth = 0;
        int height = 0;

        for (int i = 0, l = getChildCount(); i < l; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();

                // A child that does not fit in the rest of the row starts a new row; a child wider
                // than the row still gets a row of its own.
                if (rowWidth > 0 && rowWidth + mHorizontalSpacing + childWidth > available) {
                    height += rowHeight + mVerticalSpacing;
                    rowWidth = 0;
                    rowHeight = 0;
                }

                rowWidth += (rowWidth > 0 ? mHorizontalSpacing : 0) + childWidth;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                maxWidth = Math.max(maxWidth, rowWidth);
            }
        }
        height += rowHeight;

        setMeasuredDimension(
                resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int available = r - l - getPaddingLeft() - getPaddingRight();
        final int left = getPaddingLeft();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                // Same wrapping as in onMeasure.
                if (x > left && x - left + mHorizontalSpacing + childWidth > available) {
                    x = left;
                    y += rowHeight + mVerticalSpacing;
                    rowHeight = 0;
                }

                if (x > left) {
                    x += mHorizontalSpacing;
                }
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
    }
}
