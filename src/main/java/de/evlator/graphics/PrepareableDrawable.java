package de.evlator.graphics;

import android.graphics.drawable.Drawable;

/**
 * A drawable whose content may still have to be loaded. View code can ask it to get ready before
 * drawing.
 */
public abstract class PrepareableDrawable extends Drawable {

	/**
	 * @return true when the content is loaded and can be drawn now
	 */
	public abstract boolean canDraw();

	/**
	 * Loads the content, at once or in the background.
	 *
	 * @return true when the content is loaded, false when it cannot be loaded or not yet
	 */
	public abstract boolean prepare();

}
