package de.evlator.ui.util;

import android.graphics.Point;
import android.view.View.MeasureSpec;

/**
 * Measures views that show content of a fixed aspect ratio. The results include the padding.
 */
public final class MeasureUtils {

	private MeasureUtils() {
	}

	/**
	 * Fit: the content keeps its aspect ratio and fits into the available space. An exact side is
	 * taken as is and the other side follows the ratio; otherwise the intrinsic size is shrunk until
	 * it fits, and never enlarged.
	 */
	public static void measureDimensionWithAspectRatio(int aContentWidth, int aContentHeight,
			int aPaddingLeft, int aPaddingTop, int aPaddingRight, int aPaddingBottom,
			int aWidthMeasureSpec, int aHeightMeasureSpec, Point aOut) {

		measure(aContentWidth, aContentHeight, aPaddingLeft, aPaddingTop, aPaddingRight, aPaddingBottom,
				aWidthMeasureSpec, aHeightMeasureSpec, false, aOut);
	}

	/**
	 * Overscan: the content covers the measured area and is clipped when drawn. An exact side is
	 * taken as is and the other side follows the ratio; otherwise each side is the intrinsic size,
	 * capped by the available space on its own.
	 */
	public static void measureDimensionWithAspectRatioOverscan(int aContentWidth, int aContentHeight,
			int aPaddingLeft, int aPaddingTop, int aPaddingRight, int aPaddingBottom,
			int aWidthMeasureSpec, int aHeightMeasureSpec, Point aOut) {

		measure(aContentWidth, aContentHeight, aPaddingLeft, aPaddingTop, aPaddingRight, aPaddingBottom,
				aWidthMeasureSpec, aHeightMeasureSpec, true, aOut);
	}

	private static void measure(int aContentWidth, int aContentHeight,
			int aPaddingLeft, int aPaddingTop, int aPaddingRight, int aPaddingBottom,
			int aWidthMeasureSpec, int aHeightMeasureSpec, boolean aOverscan, Point aOut) {

		final int widthMode = MeasureSpec.getMode(aWidthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(aHeightMeasureSpec);
		// The space left for the content inside the padding.
		final int availableWidth = Math.max(0, MeasureSpec.getSize(aWidthMeasureSpec) - aPaddingLeft - aPaddingRight);
		final int availableHeight = Math.max(0, MeasureSpec.getSize(aHeightMeasureSpec) - aPaddingTop - aPaddingBottom);
		int width, height;

		if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			width = availableWidth;
			height = availableHeight;
		} else if (widthMode == MeasureSpec.EXACTLY) {
			width = availableWidth;
			height = (int) (aContentHeight * GraphicUtils.measureScale(availableWidth, aContentWidth));
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, availableHeight);
			}
		} else if (heightMode == MeasureSpec.EXACTLY) {
			height = availableHeight;
			width = (int) (aContentWidth * GraphicUtils.measureScale(availableHeight, aContentHeight));
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, availableWidth);
			}
		} else if (aOverscan) {
			width = widthMode == MeasureSpec.AT_MOST ? Math.min(aContentWidth, availableWidth) : aContentWidth;
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(aContentHeight, availableHeight) : aContentHeight;
		} else {
			// An unspecified side sets no limit.
			final float scale = GraphicUtils.measureScaleDown(
					widthMode == MeasureSpec.AT_MOST ? availableWidth : Integer.MAX_VALUE,
					heightMode == MeasureSpec.AT_MOST ? availableHeight : Integer.MAX_VALUE,
					aContentWidth, aContentHeight);
			width = (int) (aContentWidth * scale);
			height = (int) (aContentHeight * scale);
		}

		aOut.x = width + aPaddingLeft + aPaddingRight;
		aOut.y = height + aPaddingTop + aPaddingBottom;
	}
}
