package de.evlator.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapters implementing this supply a separate view for each item shown in a flowing layout
 * ({@link FlowLayoutView}, {@link VerticalListView}).
 */
public interface FlowAdapter {

	/**
	 * Like Adapter.getView, for an item in a flowing layout.
	 */
	public View getFlowView(int position, View convertView, ViewGroup parent);
}
