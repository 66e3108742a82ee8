/*
 * Geometry helpers for touch and bitmap work: distances between points and touch events,
 * midpoints, scale factors that fit inside or cover a box, trimming transparent borders from a
 * bitmap, and a power-of-two decode sample size. Each distance overload reduces to one of two
 * float primitives. The int scale variants convert to float and reuse the float versions.
 */
package de.evlator.ui.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

public class GraphicUtils {

	private GraphicUtils() {
	}

	public static float distance(PointF aFrom, PointF aTo) {
		return distance(aFrom.x, aFrom.y, aTo.x, aTo.y);
	}

	public static float distance(PointF aFrom, float aToX, float aToY) {
		return distance(aFrom.x, aFrom.y, aToX, aToY);
	}

	public static float distance(MotionEvent aFrom, float aToX, float aToY) {
		return distance(aFrom.getX(), aFrom.getY(), aToX, aToY);
	}

	public static float distance(PointF aFrom, MotionEvent aTo) {
		return distance(aFrom.x, aFrom.y, aTo.getX(), aTo.getY());
	}

	/**
	 * Euclidean distance, e.g. from (0,0) to (3,4) it gives sqrt(9 + 16) = 5.
	 */
	public static float distance(float aFromX, float aFromY, float aToX, float aToY) {
		final float dX = (aFromX - aToX);
		final float dY = (aFromY - aToY);

		return (float) Math.abs( Math.sqrt( dX * dX + dY * dY ) );
	}

	/**
	 * One-axis distance as an absolute difference; distanceX and distanceY pass the matching
	 * coordinates here.
	 */
	public static float distance(float aFrom, float aTo) {
		return Math.abs(aFrom - aTo);
	}

	public static float distanceX(PointF aFrom, PointF aTo) {
		return distance(aFrom.x, aTo.x);
	}

	public static float distanceX(PointF aFrom, MotionEvent aTo) {
		return distance(aFrom.x, aTo.getX());
	}

	public static float distanceX(MotionEvent aFrom, float aTo) {
		return distance(aFrom.getX(), aTo);
	}

	public static float distanceX(PointF aFrom, float aTo) {
		return distance(aFrom.x, aTo);
	}

	public static float distanceY(PointF aFrom, PointF aTo) {
		return distance(aFrom.y, aTo.y);
	}

	public static float distanceY(PointF aFrom, MotionEvent aTo) {
		return distance(aFrom.y, aTo.getY());
	}

	public static float distanceY(MotionEvent aFrom, float aTo) {
		return distance(aFrom.getY(), aTo);
	}

	public static float distanceY(PointF aFrom, float aTo) {
		return distance(aFrom.y, aTo);
	}

	/**
	 * Writes the midpoint into aOutput and returns it, so one PointF can be reused, e.g. (0,0) and
	 * (4,2) give (2,1).
	 */
	public static PointF center(float aX1, float aY1, float aX2, float aY2, PointF aOutput) {
		aOutput.x = (aX1 + aX2) / 2f;
		aOutput.y = (aY1 + aY2) / 2f;

		return aOutput;
	}

	public static PointF center(float aX1, float aY1, float aX2, float aY2) {
		return center(aX1, aY1, aX2, aY2, new PointF());
	}

	/*
	 * Scale at which the size fits completely into the measure
	 */
	public static float measureScale(float aMeasureX, float aMeasureY, float aSizeX, float aSizeY) {
		float xratio = aMeasureX / aSizeX;

		// For positive values this test holds exactly when aMeasureY / aSizeY is below the width
		// ratio, so the smaller ratio wins. With measure 100x100 and size 50x200, the ratio is 2
		// first and then becomes 100/200 = 0.5.
		if (aMeasureY / xratio < aSizeY) {
			xratio = aMeasureY / aSizeY;
		}

		return xratio;
	}

	public static float measureScale(int aMeasureX, int aMeasureY, int aSizeX, int aSizeY) {
		return measureScale((float) aMeasureX, (float) aMeasureY, (float) aSizeX, (float) aSizeY);
	}

	public static float measureScale(float aMeasure, float aSize) {
		return aMeasure / aSize;
	}

	/**
	 * Never below 1, so the size can only be enlarged; measureScaleDown below caps at 1, so the
	 * size can only shrink.
	 */
	public static float measureScaleUp(int aMeasureX, int aMeasureY, int aSizeX, int aSizeY) {
		return Math.max( 1f, measureScale( aMeasureX, aMeasureY, aSizeX, aSizeY ) );
	}

	public static float measureScaleDown(int aMeasureX, int aMeasureY, int aSizeX, int aSizeY) {
		return Math.min( 1f, measureScale( aMeasureX, aMeasureY, aSizeX, aSizeY ) );
	}

	/*
	 * Scale at which the size covers the whole measure
	 */
	public static float measureScaleOverscan(float aMeasureX, float aMeasureY, float aSizeX, float aSizeY) {
		float xratio = aMeasureX / aSizeX;

		// The test is reversed, so the larger ratio wins: measure 100x100 with size 50x200 keeps
		// 2, which leaves a height of 400 overflowing.
		if (aMeasureY / xratio > aSizeY) {
			xratio = aMeasureY / aSizeY;
		}

		return xratio;
	}

	public static float measureScaleOverscan(int aMeasureX, int aMeasureY, int aSizeX, int aSizeY) {
		return measureScaleOverscan((float) aMeasureX, (float) aMeasureY, (float) aSizeX, (float) aSizeY);
	}

	public static float spacing(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Get cropped bitmap with not transparent pixels
	 * 
	 * Method recycles the original bitmap
	 * 
	 * @param aBitmap as original bitmap
	 * @return cropped bitmap or null in case of only transparent pixels
	 */
	public static Bitmap cropBitmapByAlpha(Bitmap aBitmap) {
		int l, t, r, b;
		boolean transparent = true;

		// A bitmap without alpha is returned unchanged and not recycled, as is one with no fully
		// transparent border row or column.
		if (aBitmap.hasAlpha()) {
			l = 0;
			t = 0;
			r = aBitmap.getWidth();
			b = aBitmap.getHeight();

			// top
			for (int i = t; transparent && i < b; ++i) {
				for (int j = l; j < r; ++j) {
					// The top byte of an ARGB pixel is its alpha; a row counts as transparent only
					// while every pixel has alpha zero.
					transparent = (aBitmap.getPixel(j, i) & 0xff000000) == 0;
					if (!transparent) {
						break;
					}
				}
				if (transparent) {
					++t;
				}
			}

			// bottom
			transparent = true;
			for (int i = b; transparent && i > t; --i) {
				for (int j = l; j < r; ++j) {
					transparent = (aBitmap.getPixel(j, i - 1) & 0xff000000) == 0;
					if (!transparent) {
						break;
					}
				}
				if (transparent) {
					--b;
				}
			}

			// left
			transparent = true;
			// Columns are scanned only over rows t to b-1. If every pixel is transparent, t
			// reaches the height and b stays equal to it, so each column check passes vacuously
			// and l reaches r, which leads to null below.
			for (int i = l; transparent && i < r; ++i) {
				for (int j = t; j < b; ++j) {
					transparent = (aBitmap.getPixel(i, j) & 0xff000000) == 0;
					if (!transparent) {
						break;
					}
				}
				if (transparent) {
					++l;
				}
			}

			// right
			transparent = true;
			for (int i = r; transparent && i > l; --i) {
				for (int j = t; j < b; ++j) {
					transparent = (aBitmap.getPixel(i - 1, j) & 0xff000000) == 0;
					if (!transparent) {
						break;
					}
				}
				if (transparent) {
					--r;
				}
			}

			if (l != 0 || t != 0 || r != aBitmap.getWidth() || b != aBitmap.getHeight()) {
				if (l != r && t != b) {
					final int cw = r - l;
					final int ch = b - t;

					// The finally block recycles the source even if createBitmap throws. For
					// example, a 10x10 bitmap whose only opaque pixel is at (3,4) gives a 1x1 crop
					// at l=3, t=4.
					try {
						return Bitmap.createBitmap(aBitmap, l, t, cw, ch);
					} finally {
						aBitmap.recycle();
					}
				} else {
					aBitmap.recycle();

					return null;
				}
			}
		}

		return aBitmap;
	}

	public static int calculateBitmapSampleSize(int maxWidth, int maxHeight, int width, int height) {
		int inSampleSize = 1;

		if (maxWidth > 0 && maxHeight > 0 && width > 0 && height > 0) {
			// Integer division: fitting 1300x900 into 200x300 gives max(6, 3) = 6. Any
			// non-positive argument leaves the result at 1.
			final int sampleSize = Math.max(width / maxWidth, height / maxHeight);

			if (sampleSize > 1) {
				int powerOf2;

				// highest power of two not above the sample size
				for (powerOf2 = Integer.MIN_VALUE; (powerOf2 & sampleSize) == 0; powerOf2 >>= 1) {}

				// Starting at Integer.MIN_VALUE, the signed shift grows a run of ones down from
				// bit 31 and stops at the highest bit set in sampleSize. The AND keeps only that
				// bit, so 6 (binary 110) yields 4.
				inSampleSize = powerOf2 & sampleSize;
			}
		}

		return inSampleSize;
	}

}
