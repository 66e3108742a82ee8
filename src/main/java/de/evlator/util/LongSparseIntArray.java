package de.evlator.util;

import java.util.Arrays;

/**
 * Maps long keys to int values, like android.util.SparseIntArray with long keys. The keys are kept
 * sorted and found by binary search. Not thread-safe.
 */
public class LongSparseIntArray {

	private long[] aKeys = Helper.EMPTY_LONG_ARRAY;
	private int[] aValues = Helper.EMPTY_INT_ARRAY;
	private int aSize;

	public LongSparseIntArray() {
	}

	/**
	 * Adds the value, fast when the key is greater than all keys so far. Any other key is inserted
	 * at its sorted place, replacing the value of an equal key.
	 */
	public void append(final long aKey, final int aValue) {
		int i = (aSize == 0 || aKey > aKeys[aSize - 1]) ? ~aSize : indexOfKey(aKey);
		if (i >= 0) {
			aValues[i] = aValue;
		} else {
			i = ~i;
			aKeys = Helper.growAligned(aKeys, aSize + 1);
			aValues = Helper.growAligned(aValues, aSize + 1);
			System.arraycopy(aKeys, i, aKeys, i + 1, aSize - i);
			System.arraycopy(aValues, i, aValues, i + 1, aSize - i);
			aKeys[i] = aKey;
			aValues[i] = aValue;
			aSize++;
		}
	}

	public void clear() {
		aSize = 0;
	}

	/**
	 * Returns the index of aKey, or a negative value when it is absent.
	 */
	public int indexOfKey(final long aKey) {
		return Arrays.binarySearch(aKeys, 0, aSize, aKey);
	}

	public long keyAt(final int aIndex) {
		return aKeys[aIndex];
	}

	public int size() {
		return aSize;
	}

	public int valueAt(final int aIndex) {
		return aValues[aIndex];
	}
}
