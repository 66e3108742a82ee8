package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds one drawable per scale level, for example the same image acquired at several sizes, and
 * draws the smallest level whose intrinsic size covers the bounds (the largest when none does).
 * Every level is a drawable of its own and is released on its own.
 */
public class ScaleLevelDrawable extends Drawable implements Drawable.Callback {

	private final Drawable[] aDrawables;
	private Drawable aCurrent;

	public ScaleLevelDrawable(Drawable... aDrawables) {

		this.aDrawables = aDrawables;
		for (Drawable aDrawable : aDrawables) {
			aDrawable.setCallback(this);
		}
		aCurrent = selectLevel(getBounds());
	}

	public Drawable[] getDrawables() {

		return aDrawables;
	}

	@Override
	public void draw(Canvas aCanvas) {

		if (aCurrent != null) {
			aCurrent.draw(aCanvas);
		}
	}

	@Override
	public Drawable getCurrent() {

		return aCurrent != null ? aCurrent : this;
	}

	@Override
	public void setAlpha(int aAlpha) {

		for (Drawable aDrawable : aDrawables) {
			aDrawable.setAlpha(aAlpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter aColorFilter) {

		for (Drawable aDrawable : aDrawables) {
			aDrawable.setColorFilter(aColorFilter);
		}
	}

	@Override
	public int getOpacity() {

		return aCurrent != null ? aCurrent.getOpacity() : PixelFormat.TRANSPARENT;
	}

	/**
	 * The size of the largest level.
	 */
	@Override
	public int getIntrinsicWidth() {

		int size = -1;
		for (Drawable aDrawable : aDrawables) {
			size = Math.max(size, aDrawable.getIntrinsicWidth());
		}
		return size;
	}

	@Override
	public int getIntrinsicHeight() {

		int size = -1;
		for (Drawable aDrawable : aDrawables) {
			size = Math.max(size, aDrawable.getIntrinsicHeight());
		}
		return size;
	}

	@Override
	protected void onBoundsChange(Rect aBounds) {

		super.onBoundsChange(aBounds);
		for (Drawable aDrawable : aDrawables) {
			aDrawable.setBounds(aBounds);
		}
		aCurrent = selectLevel(aBounds);
	}

	@Override
	public void invalidateDrawable(Drawable who) {

		if (who == aCurrent) invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {

		scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {

		unscheduleSelf(what);
	}

	/**
	 * Picks the smallest level that is at least as large as the bounds on both sides, else the
	 * largest level.
	 */
	private Drawable selectLevel(Rect aBounds) {

		Drawable fit = null, largest = null;
		for (Drawable aDrawable : aDrawables) {
			final int w = aDrawable.getIntrinsicWidth();
			final int h = aDrawable.getIntrinsicHeight();
			if (w >= aBounds.width() && h >= aBounds.height()
					&& (fit == null || w * h < fit.getIntrinsicWidth() * fit.getIntrinsicHeight())) {
				fit = aDrawable;
			}
			if (largest == null || w * h > largest.getIntrinsicWidth() * largest.getIntrinsicHeight()) {
				largest = aDrawable;
			}
		}
		return fit != null ? fit : largest;
	}
}
