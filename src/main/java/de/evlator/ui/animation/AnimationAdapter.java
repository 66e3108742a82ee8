package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * Empty {@link Animation.AnimationListener}; subclasses override only the events they need.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
		// override to be notified!
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// override to be notified!
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// override to be notified!
	}
}
