package de.evlator.ui.util;

/**
 * Views implementing this cap their size when the parent does not dictate an exact one.
 */
public interface IViewMaxSize {

	/**
	 * @return maximum width in pixels, or -1 for no limit
	 */
	public int getMaxWidth();

	/**
	 * @param maxWidth maximum width in pixels, or -1 for no limit
	 */
	public void setMaxWidth(int maxWidth);

	/**
	 * @return maximum height in pixels, or -1 for no limit
	 */
	public int getMaxHeight();

	/**
	 * @param maxHeight maximum height in pixels, or -1 for no limit
	 */
	public void setMaxHeight(int maxHeight);
}
