/*
 * Draws a horizontally scrolling strip with one column per data row, showing the channel's logo
 * or, when there is no drawable, its name, with dividers between columns. Vertical scrolling is
 * pinned to 0. updateBounds sizes each logo relative to a column, and onDraw places it with a
 * translation. When a logo invalidates itself, only the visible columns showing that channel are
 * redrawn.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.TextLayoutHelper;

public class MagazineChannelView extends AbstractChannelView {

	public MagazineChannelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MagazineChannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected int getScrollMaxX() {
		// Same width rule as the broadcast grid: all columns plus the left and right shifts, minus
		// the view width.
		return getItemCount() * aColumnWidth + aShiftLeft + aShiftRight - getWidth();
	}

	@Override
	protected int getScrollMaxY() {
		return 0;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, 0);
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {

		if (aData != null && !drawable.getBounds().isEmpty()) {
			// The key under which the invalidating drawable is stored is the channel id used to
			// find its columns.
			final int idx = aDrawables.indexOfValue(drawable);
			if (idx >= 0) {
				final short id = aDrawables.keyAt(idx);
				final Rect rect = drawable.getBounds();

				// Visible region in content coordinates; start and end round to whole columns so a
				// partly visible column is included.
				aRect.set(getScrollX() + aShiftLeft, getScrollY() + aShiftTop, getScrollX() + getWidth() + aShiftLeft, getScrollY() + getHeight() + aShiftTop);

				int start = Math.max(0, aRect.left / aColumnWidth);
				int end = aRect.right / aColumnWidth + (aRect.right % aColumnWidth != 0 ? 1 : 0);
				end = Math.min(end, aData.rowCount);
				int lo = aColumnWidth * start;

				int hi = lo + aColumnWidth;

				for (int i = start; i < end; i++, lo += aColumnWidth, hi += aColumnWidth) {
					// Several rows can share one channel id, so every visible matching column is
					// invalidated, with the drawable's column-relative bounds shifted by that
					// column's left edge.
					if (aData.rowChannelIds[i] == id) {
						invalidate(rect.left + lo + aShiftLeft, rect.top, rect.right + lo + aShiftLeft, rect.bottom); // if found, invalidate the widget
					}
				}
			}
		}

		super.invalidateDrawable(drawable);
	}

	@Override
	protected void updateBounds(Drawable drawable) {
		int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
		final int vh = getHeight() - getPaddingTop() - getPaddingBottom(), po = getPaddingTop();
		// The scale comes from GraphicUtils.measureScaleDown for the column width and the inner
		// height less both margins.
		float scale = GraphicUtils.measureScaleDown(aColumnWidth, vh - aMargin * 2, w, h);
		int ws = Math.round(w * scale), hs = Math.round(h * scale);
		// With inner height 80, margin 10 and scaled height 40, the icon top is 20 plus the top
		// padding; a 100 px wide icon in a 200 px column starts at 50.
		int ho = (int) ((vh - aMargin * 2 - hs) / 2.0f) + aMargin + po, wo = (int) ((aColumnWidth - ws) / 2.0f);
		// center the icon horizontally and vertically
		drawable.setBounds(wo, ho, wo + ws, ho + hs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (aData != null) {
			canvas.getClipBounds(aRect);

			if (!aRect.isEmpty()) {
				AbstractSession session = AbstractApplication.getSession(getContext());
				final int h = getHeight() - getPaddingTop() - getPaddingBottom(), po = getPaddingTop();

				for (int i = 0; i < aData.rowCount; i++) {
					// The tested span includes the divider at the column's right edge, so a clip
					// that touches only the divider still redraws it.
					if (aRect.intersects(aColumnWidth * i + aDividerHorizontalCorrection + aShiftLeft, 0,  aColumnWidth * (i + 1) + aDividerWidth + aDividerHorizontalCorrection + aShiftLeft, getHeight())) {
						final Channel c = session.getChannelById(aData.rowChannelIds[i]);

						if (c != null) {
							if (aDivider != null) {
								if (i == 0) { // don't forget to paint the first divider
									aDivider.setBounds(aDividerHorizontalCorrection + aShiftLeft, po, aDividerHorizontalCorrection + aDivider.getIntrinsicWidth() + aShiftLeft, h + po);
									aDivider.draw(canvas);
								}
								aDivider.setBounds(aColumnWidth * (i + 1) + aDividerHorizontalCorrection + aShiftLeft, po, aColumnWidth * (i + 1) + aDivider.getIntrinsicWidth() + aDividerHorizontalCorrection + aShiftLeft, h + po);
								aDivider.draw(canvas);
							}

							final Drawable d = getChannelDrawable(c);

							if (d != null) {
								canvas.save(Canvas.MATRIX_SAVE_FLAG);
								canvas.translate(aColumnWidth * i + aShiftLeft, 0);
								d.draw(canvas);
								canvas.restore();
							} else if (c.getName() != null && c.getName().length() > 0) {

								// The name is laid out within the column width and inner height
								// less margins, then centred vertically in the padded area when a
								// layout results.
								aTextLayout = TextLayoutHelper.layout(c.getName(), aTextPaint, aColumnWidth - aMargin * 2, h - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

								if (aTextLayout != null) {
									canvas.save(Canvas.MATRIX_SAVE_FLAG);
									canvas.translate(aColumnWidth * i + aShiftLeft + aColumnWidth / 2.0f, po + (h - aTextLayout.getHeight()) / 2.0f);
									aTextLayout.draw(canvas);
									canvas.restore();
								}
							}

						}
					}
				}
			}
		}
	}

}
