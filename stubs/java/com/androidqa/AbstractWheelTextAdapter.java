// Part of the stand-in for the com.androidqa wheel widget (the library is not served by any
// registry): the base of the text adapters.
package com.androidqa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each item's text in a TextView: the root of the item layout given by setItemResource, or
 * a plain TextView when none is given.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private int aItemResource;

	public void setItemResource(final int pItemResource) {
		aItemResource = pItemResource;
	}

	public abstract CharSequence getItemText(int pIndex);

	@Override
	public View getItem(final int pIndex, final View pConvertView, final ViewGroup pParent) {
		if (pIndex < 0 || pIndex >= getItemsCount()) {
			return null;
		}
		TextView view = pConvertView instanceof TextView ? (TextView) pConvertView : null;
		if (view == null) {
			view = aItemResource != 0
				? (TextView) LayoutInflater.from(pParent.getContext()).inflate(aItemResource, pParent, false)
				: new TextView(pParent.getContext());
		}
		view.setText(getItemText(pIndex));
		return view;
	}
}
