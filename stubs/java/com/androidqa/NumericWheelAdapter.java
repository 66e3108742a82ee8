// Part of the stand-in for the com.androidqa wheel widget (the library is not served by any
// registry): a wheel of the numbers min..max.
package com.androidqa;

/**
 * The numbers from min to max, each formatted with the given format (e.g. "%02d").
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private final int aMinValue;
	private final int aMaxValue;
	private final String aFormat;

	public NumericWheelAdapter(final int pMinValue, final int pMaxValue, final String pFormat) {
		aMinValue = pMinValue;
		aMaxValue = pMaxValue;
		aFormat = pFormat;
	}

	@Override
	public int getItemsCount() {
		return aMaxValue - aMinValue + 1;
	}

	@Override
	public CharSequence getItemText(final int pIndex) {
		final int value = aMinValue + pIndex;
		return aFormat != null ? String.format(aFormat, value) : Integer.toString(value);
	}
}
