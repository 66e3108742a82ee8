package de.evlator.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapters implementing this supply a separate view for each page of a {@link ViewPager}.
 */
public interface PageAdapter {

	/**
	 * Like Adapter.getView, for a whole page.
	 */
	public View getPageView(int position, View convertView, ViewGroup parent);
}
