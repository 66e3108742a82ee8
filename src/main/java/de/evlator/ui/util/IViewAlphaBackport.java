package de.evlator.ui.util;

/**
 * Views implementing this expose an alpha value between 0 and 1.
 */
public interface IViewAlphaBackport {

	/**
	 * Get alpha
	 *
	 * @return float value between 0 and 1 inclusive of alpha
	 */
	public float getAlpha();

	/**
	 * Sets "alpha" property of view
	 *
	 * @param alpha
	 *            value between 0 and 1 inclusive of alpha
	 */
	public void setAlpha(float alpha);
}
