// Part of the stand-in for the com.androidqa wheel widget (the library is not served by any
// registry): what a WheelView asks of its adapter.
package com.androidqa;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items of a wheel.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * @return the view of the item at pIndex, reusing pConvertView when given
	 */
	View getItem(int pIndex, View pConvertView, ViewGroup pParent);
}
