package de.evlator.ui.util;

import android.view.View;

/**
 * Views implementing this report real changes of their visibility to a listener.
 */
public interface IViewVisibilityChangeSupport {

	/**
	 * Listener for visibility changes of a view.
	 */
	public interface OnVisibilityChangedListener {

		/**
		 * @param view the view whose visibility changed
		 * @param visibility its new visibility
		 */
		public void onVisibilityChanged(View view, int visibility);
	}

	/**
	 * @param listener the listener to notify, or null for none
	 */
	public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener);
}
