package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades views in and out over 250 ms. A null view is ignored.
 */
public final class AlphaAnimationUtils {

	static final long DURATION = 250;

	private AlphaAnimationUtils() {
	}

	/**
	 * Fades the view in from transparent. The caller makes it visible first.
	 */
	public static void fadeIn(View view, Animation.AnimationListener listener) {
		start(view, 0f, 1f, listener);
	}

	/**
	 * Fades the view out to transparent. The view is not hidden here: the listener hides or
	 * removes it when the animation ends.
	 */
	public static void fadeOut(View view, Animation.AnimationListener listener) {
		start(view, 1f, 0f, listener);
	}

	private static void start(View view, float from, float to, Animation.AnimationListener listener) {
		if (view != null) {
			final AlphaAnimation animation = new AlphaAnimation(from, to);
			animation.setDuration(DURATION);
			animation.setAnimationListener(listener);
			view.startAnimation(animation);
		}
	}
}
