package de.evlator.ui.util;

/**
 * Views implementing this limit their size to a percentage of the smallest or the largest screen
 * side. -1 means no limit; setting the smallest limit of an axis clears its largest one and vice
 * versa.
 */
public interface IViewScreenSize {

	/**
	 * @return maximum width in percent of the largest screen side, or -1
	 */
	public int getLargestMaxWidth();

	/**
	 * @param widthPercent maximum width in percent of the largest screen side, or -1
	 */
	public void setLargestMaxWidth(int widthPercent);

	/**
	 * @return maximum height in percent of the largest screen side, or -1
	 */
	public int getLargestMaxHeight();

	/**
	 * @param heightPercent maximum height in percent of the largest screen side, or -1
	 */
	public void setLargestMaxHeight(int heightPercent);

	/**
	 * @return maximum width in percent of the smallest screen side, or -1
	 */
	public int getSmallestMaxWidth();

	/**
	 * @param widthPercent maximum width in percent of the smallest screen side, or -1
	 */
	public void setSmallestMaxWidth(int widthPercent);

	/**
	 * @return maximum height in percent of the smallest screen side, or -1
	 */
	public int getSmallestMaxHeight();

	/**
	 * @param heightPercent maximum height in percent of the smallest screen side, or -1
	 */
	public void setSmallestMaxHeight(int heightPercent);
}
