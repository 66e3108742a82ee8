package de.evlator.util;

import java.util.Arrays;

/**
 * Maps short keys to objects, like android.util.SparseArray with int keys. The keys are kept
 * sorted and found by binary search, so the indexes run in ascending key order. Null values may be
 * stored. Not thread-safe.
 */
public class ShortSparseArray<E> {

	private short[] aKeys = Helper.EMPTY_SHORT_ARRAY;
	private Object[] aValues = new Object[0];
	private int aSize;

	public ShortSparseArray() {
	}

	/**
	 * Returns the value for aKey, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public E get(final short aKey) {
		final int i = indexOfKey(aKey);
		return i >= 0 ? (E) aValues[i] : null;
	}

	/**
	 * Adds the value, replacing the one stored under the same key.
	 */
	public void put(final short aKey, final E aValue) {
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

	/**
	 * Removes the value for aKey, if any.
	 */
	public void remove(final short aKey) {
		final int i = indexOfKey(aKey);
		if (i >= 0) {
			removeAt(i);
		}
	}

	/**
	 * Removes the entry at aIndex; the following entries move down by one index at once.
	 */
	public void removeAt(final int aIndex) {
		System.arraycopy(aKeys, aIndex + 1, aKeys, aIndex, aSize - aIndex - 1);
		System.arraycopy(aValues, aIndex + 1, aValues, aIndex, aSize - aIndex - 1);
		aValues[--aSize] = null;
	}

	public int size() {
		return aSize;
	}

	public short keyAt(final int aIndex) {
		return aKeys[aIndex];
	}

	@SuppressWarnings("unchecked")
	public E valueAt(final int aIndex) {
		return (E) aValues[aIndex];
	}

	/**
	 * Returns the index of aKey, or a negative value when it is absent.
	 */
	public int indexOfKey(final short aKey) {
		return Arrays.binarySearch(aKeys, 0, aSize, aKey);
	}

	/**
	 * Returns the index of the first entry holding this very object (compared by identity), or -1.
	 */
	public int indexOfValue(final E aValue) {
		for (int i = 0; i < aSize; i++) {
			if (aValues[i] == aValue) {
				return i;
			}
		}
		return -1;
	}

	public void clear() {
		Arrays.fill(aValues, 0, aSize, null);
		aSize = 0;
	}
}
