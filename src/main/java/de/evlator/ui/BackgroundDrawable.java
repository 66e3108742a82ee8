package de.evlator.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

/**
 * This class wraps another drawable and enables more advanced drawable
 * placement. The wrapped drawable gets scaled up using the surface scale
 * principles and placed using the specified gravity.
 * 
 */
public class BackgroundDrawable extends Drawable implements Drawable.Callback {

	private Drawable	aDrawable;
	private int			aGravity;

	public BackgroundDrawable(final Drawable drawable) {
		this(drawable, Gravity.CENTER);
	}

	public BackgroundDrawable(final Drawable drawable, final int gravity) {
		aDrawable = drawable;
		aGravity = gravity;
		// The wrapper becomes the callback so that invalidation and animation scheduling from the
		// wrapped drawable reach this drawable's own host.
		drawable.setCallback(this);
	}

	@Override
	public void draw(final Canvas canvas) {
		aDrawable.draw(canvas);
	}

	@Override
	public void setAlpha(final int alpha) {
		aDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		aDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return aDrawable.getOpacity();
	}

	@Override
	protected void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);
		updateBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		return aDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return aDrawable.getIntrinsicHeight();
	}

	@Override
	public void invalidateDrawable(final Drawable who) {
		// Only events from the wrapped drawable are forwarded.
		if (aDrawable == who) {
			invalidateSelf();
		}
	}

	@Override
	public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
		if (aDrawable == who) {
			scheduleSelf(what, when);
		}
	}

	@Override
	public void unscheduleDrawable(final Drawable who, final Runnable what) {
		if (aDrawable == who) {
			unscheduleSelf(what);
		}
	}

	/**
	 * @return One of the {@link Gravity} principles for placing the wrapped
	 *         drawable.
	 * @see Gravity#apply(int, int, int, android.graphics.Rect, android.graphics.Rect)
	 */
	public int getGravity() {
		return aGravity;
	}

	/**
	 * @param gravity
	 *            One of the {@link Gravity} principles for placing the wrapped
	 *            drawable.
	 * @see Gravity#apply(int, int, int, android.graphics.Rect, android.graphics.Rect)
	 */
	public void setGravity(final int gravity) {
		if (aGravity != gravity) {
			aGravity = gravity;
			// Placement is recomputed at once against the current bounds.
			updateBounds(getBounds());
		}
	}

	private void updateBounds(final Rect bounds) {
		// Empty bounds leave the wrapped drawable's bounds unchanged.
		if (!bounds.isEmpty()) {
			// Both axes set to fill: the wrapped drawable gets the bounds unchanged.
			if ((aGravity & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK)) == Gravity.FILL) {
				aDrawable.setBounds(bounds);
			} else {
				int w = aDrawable.getIntrinsicWidth(), h = aDrawable.getIntrinsicHeight();
				final Rect rect = new Rect();
				// With one fill axis, that axis uses the full bounds size when computing the
				// scale. When horizontal fill is set, vertical fill is not checked.
				if ((aGravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL) {
					w = bounds.width();
				} else if ((aGravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL) {
					h = bounds.height();
				}
				// The intrinsic size is scaled by this factor and rounded up. For example, 100x50
				// with a factor of 1.5 becomes 150x75, then gravity places it within the bounds.
				final float factor = GraphicUtils.measureScaleOverscan(bounds.width(), bounds.height(), w, h);
				Gravity.apply(aGravity, (int) Math.ceil(aDrawable.getIntrinsicWidth() * factor),
						(int) Math.ceil(aDrawable.getIntrinsicHeight() * factor), bounds, rect);
				aDrawable.setBounds(rect);
			}
		}
	}

}
