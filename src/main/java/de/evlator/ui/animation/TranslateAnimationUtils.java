package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides views vertically over 250 ms; "south" is downwards. Offsets are in pixels below the
 * laid-out position. A null view is ignored.
 */
public final class TranslateAnimationUtils {

	private TranslateAnimationUtils() {
	}

	/**
	 * Slides the view up from its own height below into the resting offset.
	 */
	public static void moveInFromSouth(View view, int offset, Animation.AnimationListener listener) {
		if (view != null) {
			moveInFromSouth(view, getHeight(view), offset, listener);
		}
	}

	/**
	 * Slides the view up from fromOffset below to toOffset below its laid-out position.
	 */
	public static void moveInFromSouth(View view, int fromOffset, int toOffset, Animation.AnimationListener listener) {
		start(view, fromOffset, toOffset, listener);
	}

	/**
	 * Slides the view from the offset down by its own height. The view is not hidden here: the
	 * listener hides it when the animation ends.
	 */
	public static void moveOutToSouth(View view, int offset, Animation.AnimationListener listener) {
		if (view != null) {
			start(view, offset, getHeight(view), listener);
		}
	}

	/**
	 * The laid-out height, or the measured one while no layout happened yet.
	 */
	private static int getHeight(View view) {
		return view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
	}

	private static void start(View view, int fromOffset, int toOffset, Animation.AnimationListener listener) {
		if (view != null) {
			final TranslateAnimation animation = new TranslateAnimation(0, 0, fromOffset, toOffset);
			animation.setDuration(AlphaAnimationUtils.DURATION);
			animation.setAnimationListener(listener);
			view.startAnimation(animation);
		}
	}
}
