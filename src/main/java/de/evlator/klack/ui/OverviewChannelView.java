/*
 * Draws the channel column next to the grid: for each data row a logo scaled into the row, or else
 * the channel name, with dividers between rows. It scrolls only vertically. Logo drawables are
 * stored by channel id in aDrawables, and when one asks to be redrawn, every visible row showing
 * that channel is invalidated. Only broadcast-list data is listened to, and its updates trigger a
 * repaint.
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
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.TextLayoutHelper;

public class OverviewChannelView extends AbstractChannelView implements IBroadcastDataNGListener {

	public OverviewChannelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OverviewChannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getScrollMaxX() {
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		return getItemCount() * aRowHeight - getHeight() + aShiftTop;
	}

	@Override
	public void scrollTo(int x, int y) {

		// Any requested x is dropped, so the column never scrolls sideways.
		super.scrollTo(0, y);

	}

	@Override
	public void invalidateDrawable(Drawable drawable) {

		// Drawables with empty bounds skip the row search but still reach super.
		if (aData != null && !drawable.getBounds().isEmpty()) {

			int localDrawableIndex = aDrawables.indexOfValue(drawable);

			if (localDrawableIndex >= 0) {

				short localChannelId = aDrawables.keyAt(localDrawableIndex);

				Rect localRect = drawable.getBounds();
				// Visible rows are found as in the grid: floor of the top row, ceil of the bottom
				// row, capped at rowCount.
				aRect.set(getScrollX() + aShiftLeft, getScrollY() + aShiftTop, getScrollX() + getWidth() + aShiftLeft,
						getScrollY() + getHeight() + aShiftTop);

				int localChannelIn = Math.max(0, aRect.top / aRowHeight);
				int localChannelOut = Math.min(aRect.bottom / aRowHeight
						+ (((aRect.bottom % aRowHeight != 0)) ? 1 : 0),
						aData.rowCount);

				int localChannelTop = aRowHeight * localChannelIn + aShiftTop;
				int localChannelBottom = localChannelTop + aRowHeight;

				for (int localChannelIndex = localChannelIn; localChannelIndex < localChannelOut; localChannelIndex++, localChannelTop = localChannelBottom, localChannelBottom += aRowHeight)

					if (aData.rowChannelIds[localChannelIndex] == localChannelId)
						invalidate(localRect.left,
								localRect.top + localChannelTop,
								localRect.right,
								localRect.bottom + localChannelTop);
			}

		}

		super.invalidateDrawable(drawable);

	}

	/**
	 * Scales the logo into the row, with aMargin kept on each side, and centres it. Example: outer
	 * width 100, margin 5 and a scaled width of 60 give x = (90 - 60) / 2 + 5 + paddingLeft = 20 +
	 * paddingLeft.
	 */
	@Override
	protected void updateBounds(Drawable drawable) {

		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();

		int outerwidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int outerheight = aRowHeight;
		int outerleft = getPaddingLeft();

		float targetScale = GraphicUtils.measureScaleDown(
				outerwidth - aMargin * 2,
				outerheight,
				intrinsicWidth, intrinsicHeight);

		int width = Math.round(intrinsicWidth * targetScale);
		int height = Math.round(intrinsicHeight * targetScale);

		// first offset by half rest - margin
		int x = (int) ((outerwidth - aMargin * 2 - width) / 2f)
				+ aMargin
				+ outerleft;

		int y = (int) ((outerheight - height) / 2f);

		drawable.setBounds(x, y, x + width, y + height);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (aData != null) {

			canvas.getClipBounds(aRect);

			if (!aRect.isEmpty()) {

				AbstractSession session = AbstractApplication.getSession(getContext());

				int availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
				int availLeft = getPaddingLeft();

				for (int i = 0; i < aData.rowCount; i++) {
					// Tests each row together with its divider band below it against the clip.
					if (aRect.intersects(0, aRowHeight * i + aDividerVerticalCorrection + aShiftTop, getWidth(),
							aRowHeight * (i + 1) + aDividerHeight + aDividerVerticalCorrection + aShiftTop)) {

						Channel channel = session.getChannelById(aData.rowChannelIds[i]);

						if (aDivider != null) {

							// The first row also gets a divider above it; every intersecting row
							// gets one below.
							if (i == 0) {
								aDivider.setBounds(availLeft, aDividerVerticalCorrection + aShiftTop, availWidth + availLeft,
										aDivider.getIntrinsicHeight() + aDividerVerticalCorrection + aShiftTop);
								aDivider.draw(canvas);
							}

							aDivider.setBounds(availLeft,
									aRowHeight * (i + 1) + aDividerVerticalCorrection + aShiftTop,
									availWidth + availLeft,
									aRowHeight * (i + 1) + aDivider.getIntrinsicHeight() + aDividerVerticalCorrection + aShiftTop);
							aDivider.draw(canvas);

						}

						if (channel != null) {

							Drawable drawable = getChannelDrawable(channel);

							if (drawable != null) {

								canvas.save(Canvas.MATRIX_SAVE_FLAG);
								// Moves to the row top because logo bounds are row-local.
								canvas.translate(0, aRowHeight * i + aShiftTop);
								drawable.draw(canvas);
								canvas.restore();

							} else if (channel.getName() != null && channel.getName().length() > 0) {

								aTextLayout = TextLayoutHelper.layout(channel.getName(),
										aTextPaint,
										getWidth() - aMargin * 2,
										aRowHeight - aMargin * 2,
										Layout.Alignment.ALIGN_NORMAL,
										1f,
										1f,
										false);

								if (aTextLayout != null) {
									canvas.save(Canvas.MATRIX_SAVE_FLAG);
									// Centres the name vertically in the row, placed at half the
									// view width.
									canvas.translate(getWidth() / 2f, aRowHeight * i
											+ (aRowHeight - aTextLayout.getHeight()) / 2f +aShiftTop);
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

	@Override
	public void setData(BroadcastDataNG data) {

		// Listener registration changes only with the data and only for broadcast-list data;
		// super.setData runs either way.
		if (aData != data) {

			if (aData != null && aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST)
				aData.removeListener(this);

			if (data != null && data.type == BroadcastDataNG.TYPE_BROADCAST_LIST)
				data.addListener(this);

		}

		super.setData(data);

	}

	@Override
	public void onBroadcastDataStart(BroadcastDataNG source) {

	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG source) {

	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG source) {
		// Repaints only for the data currently shown.
		if (aData == source)
			postInvalidate();
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG source, String reaon) {

	}

}
