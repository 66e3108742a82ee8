// Part of the stand-in for the com.androidqa wheel widget (the library is not served by any
// registry): a wheel of given items.
package com.androidqa;

/**
 * The given items, shown as their text.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] aItems;

	@SafeVarargs
	public ArrayWheelAdapter(final T... pItems) {
		aItems = pItems;
	}

	@Override
	public int getItemsCount() {
		return aItems.length;
	}

	@Override
	public CharSequence getItemText(final int pIndex) {
		final T item = aItems[pIndex];
		return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
	}
}
