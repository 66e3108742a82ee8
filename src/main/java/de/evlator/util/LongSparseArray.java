package de.evlator.util;

import java.util.Arrays;

/**
 * Maps long keys to objects, like android.util.SparseArray with long keys. The keys are kept
 * sorted and found by binary search, so the indexes run in ascending key order. Not thread-safe.
 */
public class LongSparseArray<E> {

	private long[] aKeys = Helper.EMPTY_LONG_ARRAY;
	private Object[] aValues = new Object[0];
	private int aSize;

	public LongSparseArray() {
	}

	/**
	 * Adds the value, replacing the one stored under the same key.
	 */
	public void put(final long aKey, final E aValue) {
		int i = indexOfKey(aKey);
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

	public int size() {
		return aSize;
	}

	@SuppressWarnings("unchecked")
	public E valueAt(final int aIndex) {
		return (E) aValues[aIndex];
	}

	/**
	 * Returns the index of aKey, or a negative value when it is absent.
	 */
	public int indexOfKey(final long aKey) {
		return Arrays.binarySearch(aKeys, 0, aSize, aKey);
	}

	public void clear() {
		Arrays.fill(aValues, 0, aSize, null);
		aSize = 0;
	}
}
