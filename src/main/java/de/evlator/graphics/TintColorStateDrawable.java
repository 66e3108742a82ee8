/*
 * Wraps another drawable and tints it with the color a ColorStateList picks for the wrapper's
 * state, using an SRC_IN filter so the child's shape and alpha stay and only its color changes. A
 * state change only marks the tint dirty; draw then looks up the color, filters the child and
 * draws it. Bounds, level, alpha and state pass through to the child, and the wrapper acts as the
 * child's callback so its invalidations and scheduled runnables reach the wrapper's host.
 */
package de.evlator.graphics;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TintColorStateDrawable extends Drawable implements Drawable.Callback {

	private ColorStateList aColorStateList;

	private int aColor;

	private Drawable aDrawable;

	private boolean aDirty;

	/**
	 * Starts dirty so the first draw computes the tint, and adopts the child's bounds so both
	 * cover the same area.
	 */
	public TintColorStateDrawable(final ColorStateList aColorStateList, final Drawable aDrawable) {
		super();

		this.aColorStateList = aColorStateList;
		this.aDrawable = aDrawable;
		this.aDirty = true;
		this.aColor = this.aColorStateList.getDefaultColor();

		setBounds(aDrawable.getBounds());
		aDrawable.setCallback(this);
	}
	
	public TintColorStateDrawable(final Resources aResources, final int aColorStateListResId, final Drawable aDrawable) {
		super();

		this.aColorStateList = aResources.getColorStateList(aColorStateListResId);
		this.aDrawable = aDrawable;
		this.aDirty = true;
		this.aColor = this.aColorStateList.getDefaultColor();

		setBounds(aDrawable.getBounds());
		aDrawable.setCallback(this);
	}

	public static Drawable createFromResource(final Resources aResources, final int aColorStateListResId, final Drawable aDrawable) {
		return aDrawable == null ? null : createFromColorStateList(aResources.getColorStateList(aColorStateListResId), aDrawable);
	}

	public static Drawable createFromColorStateList(final ColorStateList aColorStateList, final Drawable aDrawable) {
		if (aDrawable == null) {
			return null;
		}

		// Without state-dependent colors no wrapper is made: the child is filtered once and
		// returned itself, so callers get either the original drawable or a wrapper.
		if (!aColorStateList.isStateful()) {
			// a single color is enough, tint the drawable directly
			aDrawable.setColorFilter(new PorterDuffColorFilter(aColorStateList.getDefaultColor(), PorterDuff.Mode.SRC_IN));

			return aDrawable;
		}

		return new TintColorStateDrawable(aColorStateList, aDrawable);
	}

	public void connectCallback() {
		aDrawable.setCallback(this);
	}

	@Override
	public void draw(final Canvas aCanvas) {
		if (aDirty) {
			final int aColor = aColorStateList.getColorForState(getState(), aColorStateList.getDefaultColor());

			// Only colors with a nonzero alpha byte tint: 0x80FF0000 installs a filter, while
			// 0x00FF0000 removes it and the child draws in its own colors.
			if (aColor != 0 && (aColor & 0xFF000000) != 0) {
				aDrawable.setColorFilter(new PorterDuffColorFilter(aColor, PorterDuff.Mode.SRC_IN));
			} else {
				aDrawable.clearColorFilter();
			}

			this.aColor = aColor;
			aDirty = false;
		}

		aDrawable.draw(aCanvas);
	}

	@Override
	protected boolean onStateChange(final int[] aState) {
		super.onStateChange(aState);

		aDirty = true;

		// The result is true whatever the child reports, so the host always redraws and the dirty
		// tint gets applied.
		return aDrawable.setState(aState) || true;
	}

	@Override
	public void setAlpha(final int aAlpha) {
		aDrawable.setAlpha(aAlpha);
	}

	@Override
	public void setColorFilter(final ColorFilter aCF) {
		// not supported
	}

	@Override
	public int getOpacity() {
		return aDrawable.getOpacity();
	}

	@Override
	public void invalidateDrawable(final Drawable aWho) {
		// draw sets the filter while aDirty is still true, so an invalidation the child raises
		// then is not sent back as another redraw.
		if (!aDirty) {
			invalidateSelf();
		}
	}

	@Override
	public void scheduleDrawable(final Drawable aWho, final Runnable aWhat, final long aWhen) {
		scheduleSelf(aWhat, aWhen);
	}

	@Override
	public void unscheduleDrawable(final Drawable aWho, final Runnable aWhat) {
		unscheduleSelf(aWhat);
	}

	@Override
	public int getAlpha() {
		return aDrawable.getAlpha();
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
	protected void onBoundsChange(final Rect aBounds) {
		super.onBoundsChange(aBounds);

		aDrawable.setBounds(aBounds.left, aBounds.top, aBounds.right, aBounds.bottom);
	}

	@Override
	protected boolean onLevelChange(final int aLevel) {
		final boolean aChanged = super.onLevelChange(aLevel);

		return aDrawable.setLevel(aLevel) || aChanged;
	}

	@Override
	public boolean isStateful() {
		return aColorStateList.isStateful() || aDrawable.isStateful();
	}

	@TargetApi(11)
	@Override
	public void jumpToCurrentState() {
		super.jumpToCurrentState();

		// Marks the tint dirty so the next draw re-reads the color for the current state.
		aDirty = true;

		invalidateSelf();
	}

}
