/*
 * Wraps one drawable and forwards drawing, alpha, opacity, bounds and intrinsic size to it, while
 * picking the wrapped drawable's color filter from registered state sets. addColorFilter appends
 * to two parallel arrays kept the same length and index-aligned. On each state change, the first
 * state set that matches decides the filter set on the wrapped drawable. As the wrapped drawable's
 * callback, it passes its invalidate and schedule requests on to this wrapper's own callback.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import de.evlator.util.Helper;

public class ColorFilterStateDrawable extends Drawable implements Drawable.Callback {

	private Drawable aDrawable;
	private ColorFilter[] aColorFilters;
	private int[][] aStateSetList;
	
	public ColorFilterStateDrawable(Drawable drawable) {
		
		aDrawable = drawable;
		// Registering as the callback routes the inner drawable's redraw and animation requests
		// through the three callback methods below.
		drawable.setCallback(this);
	}

	@Override
	public void draw(Canvas canvas) {
		
		aDrawable.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		
		aDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
		// color filters are only applied per state
	}

	/**
	 * Both arrays grow by one on each call, so a pair's index stays shared. Matching stops at the
	 * first hit, so an earlier entry wins when several match: adding {pressed} and then {} gives
	 * the {pressed} filter while pressed and the {} filter otherwise.
	 */
	public void addColorFilter(int[] stateSet, ColorFilter cf) {
		
		if (aColorFilters == null) {
			
			aColorFilters = new ColorFilter[1];
			aStateSetList = new int[1][];
		} else {
			
			aColorFilters = Helper.resize(aColorFilters, aColorFilters.length + 1);
			aStateSetList = Helper.resize(aStateSetList, aStateSetList.length + 1);
		}
		aStateSetList[aStateSetList.length - 1] = stateSet;
		aColorFilters[aColorFilters.length - 1] = cf;
		// Applies the updated list to the current state at once instead of waiting for the next
		// state change.
		onStateChange(getState());
	}

	@Override
	public int getOpacity() {
		
		return aDrawable.getOpacity();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {

		aDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		
		if (aDrawable == who || this == who) invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		
		if (aDrawable == who || this == who) scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {

		if (aDrawable == who || this == who) unscheduleSelf(what);
	}
	
	@Override
	public boolean isStateful() {
		
		// Always stateful, so hosts deliver state changes even when the inner drawable is not
		// stateful itself.
		return true;
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {

		// The inner drawable gets the state first; its result is kept unless a filter match forces
		// true.
		boolean ret = aDrawable.setState(stateSet);

		if (aStateSetList != null) {

			for (int i = 0; i < aStateSetList.length; i++) {
				
				// When no state set matches, no filter call is made, so the inner drawable keeps
				// whatever filter it last had.
				if (StateSet.stateSetMatches(aStateSetList[i], stateSet)) {
					
					aDrawable.setColorFilter(aColorFilters[i]);
					ret = true;
					break;
				}
			}
		}
		return ret;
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
	public Drawable getCurrent() {
		
		return aDrawable;
	}
}
