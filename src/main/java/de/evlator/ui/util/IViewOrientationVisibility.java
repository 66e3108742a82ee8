package de.evlator.ui.util;

/**
 * Views implementing this can be shown in one screen orientation only.
 */
public interface IViewOrientationVisibility {

	/**
	 * @return 0 for always visible, or the Configuration.ORIENTATION_* the view is visible in
	 */
	public int getOrientationVisibility();

	/**
	 * @param orientationVisibility 0 for always visible, or Configuration.ORIENTATION_LANDSCAPE or
	 *            ORIENTATION_PORTRAIT to be visible in that orientation only and gone otherwise
	 */
	public void setOrientationVisibility(int orientationVisibility);
}
