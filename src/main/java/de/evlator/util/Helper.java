package de.evlator.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers for selecting values, comparing, building maps and resizing arrays. Every array
 * helper keeps the runtime component type of the array passed in and never writes into it.
 */
public final class Helper {

	/**
	 * Shared arrays of length 0. They are never written to: the grow helpers return a new array
	 * whenever they need room.
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	public static final short[] EMPTY_SHORT_ARRAY = new short[0];
	public static final int[] EMPTY_INT_ARRAY = new int[0];
	public static final long[] EMPTY_LONG_ARRAY = new long[0];

	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	private Helper() {
	}

	// / SELECTION /////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the first argument that is not null, or null when all of them are null.
	 */
	@SafeVarargs
	public static <T> T selectNotNull(final T... aValues) {
		if (aValues != null) {
			for (final T aValue : aValues) {
				if (aValue != null) {
					return aValue;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first argument that is neither null nor empty, or null. The values are not
	 * trimmed.
	 */
	public static String selectNotEmpty(final String... aValues) {
		if (aValues != null) {
			for (final String aValue : aValues) {
				if (aValue != null && aValue.length() > 0) {
					return aValue;
				}
			}
		}
		return null;
	}

	/**
	 * Returns aValue, or null when it is (or equals) aNot.
	 */
	public static <T> T selectNot(final T aNot, final T aValue) {
		return (aValue == aNot || (aNot != null && aNot.equals(aValue))) ? null : aValue;
	}

	// / COMPARISON ////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(final Object aFirst, final Object aSecond) {
		return aFirst == aSecond || (aFirst != null && aFirst.equals(aSecond));
	}

	/**
	 * Compares aLength entries of both arrays from aOffset on. The array lengths themselves are not
	 * compared, so a grown array with spare entries still equals a tight one.
	 */
	public static boolean equals(final short[] aFirst, final short[] aSecond, final int aOffset, final int aLength) {
		if (aFirst == aSecond) {
			return true;
		}
		if (aFirst == null || aSecond == null || aFirst.length < aOffset + aLength || aSecond.length < aOffset + aLength) {
			return false;
		}
		for (int i = aOffset, l = aOffset + aLength; i < l; i++) {
			if (aFirst[i] != aSecond[i]) {
				return false;
			}
		}
		return true;
	}

	// / MAPS //////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Builds a new, mutable map from alternating keys and values, in argument order. An odd last
	 * key gets the value null.
	 */
	public static Map<String, String> toMap(final String... aKeyValues) {
		final Map<String, String> aReturn = new LinkedHashMap<String, String>();
		if (aKeyValues != null) {
			for (int i = 0; i < aKeyValues.length; i += 2) {
				aReturn.put(aKeyValues[i], i + 1 < aKeyValues.length ? aKeyValues[i + 1] : null);
			}
		}
		return aReturn;
	}

	// / ARRAYS ////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the outer array without its null entries.
	 */
	@SafeVarargs
	public static <T> T[][] stripNulls(final T[]... aArrays) {
		int n = 0;
		for (final T[] aArray : aArrays) {
			if (aArray != null) {
				n++;
			}
		}
		if (n == aArrays.length) {
			return aArrays;
		}
		final T[][] aReturn = Arrays.copyOf(aArrays, n);
		n = 0;
		for (final T[] aArray : aArrays) {
			if (aArray != null) {
				aReturn[n++] = aArray;
			}
		}
		return aReturn;
	}

	/**
	 * Returns an array of exactly aSize entries holding the first ones of aArray; aArray itself
	 * when it already has that length.
	 */
	public static <T> T[] resize(final T[] aArray, final int aSize) {
		return aArray.length == aSize ? aArray : Arrays.copyOf(aArray, aSize);
	}

	public static int[] resize(final int[] aArray, final int aSize) {
		return aArray.length == aSize ? aArray : Arrays.copyOf(aArray, aSize);
	}

	public static short[] resize(final short[] aArray, final int aSize) {
		return aArray.length == aSize ? aArray : Arrays.copyOf(aArray, aSize);
	}

	/**
	 * Returns aArray when it holds at least aSize entries, else a copy with exactly aSize entries.
	 */
	public static <T> T[] grow(final T[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, aSize);
	}

	public static short[] grow(final short[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, aSize);
	}

	public static int[] grow(final int[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, aSize);
	}

	public static long[] grow(final long[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, aSize);
	}

	/**
	 * Like grow, but a new array gets the ideal size for aSize, so that growing one entry at a
	 * time stays cheap. The content is kept; spare entries are null or 0.
	 */
	public static <T> T[] growAligned(final T[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, idealObjectArraySize(aSize));
	}

	public static short[] growAligned(final short[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, idealShortArraySize(aSize));
	}

	public static int[] growAligned(final int[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, idealIntArraySize(aSize));
	}

	public static long[] growAligned(final long[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : Arrays.copyOf(aArray, idealLongArraySize(aSize));
	}

	/**
	 * For scratch buffers: returns aArray when it holds at least aSize entries, else a new empty
	 * array of the ideal size. The old content is not copied.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] newAlignedIfTooSmall(final T[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : (T[]) Array.newInstance(aArray.getClass().getComponentType(), idealObjectArraySize(aSize));
	}

	public static short[] newAlignedIfTooSmall(final short[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : new short[idealShortArraySize(aSize)];
	}

	public static byte[] newAlignedIfTooSmall(final byte[] aArray, final int aSize) {
		return aArray.length >= aSize ? aArray : new byte[idealByteArraySize(aSize)];
	}

	/**
	 * Returns a new array without the aCount entries from aIndex on.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] remove(final T[] aArray, final int aIndex, final int aCount) {
		final T[] aReturn = (T[]) Array.newInstance(aArray.getClass().getComponentType(), aArray.length - aCount);
		System.arraycopy(aArray, 0, aReturn, 0, aIndex);
		System.arraycopy(aArray, aIndex + aCount, aReturn, aIndex, aArray.length - aIndex - aCount);
		return aReturn;
	}

	/**
	 * Ideal sizes follow the allocator: the smallest block of (1 << k) - 12 bytes that holds the
	 * need, divided by the element size. The result is never below the need.
	 */
	public static int idealByteArraySize(final int aNeed) {
		for (int i = 4; i < 32; i++) {
			if (aNeed <= (1 << i) - 12) {
				return (1 << i) - 12;
			}
		}
		return aNeed;
	}

	public static int idealShortArraySize(final int aNeed) {
		return idealByteArraySize(aNeed * 2) / 2;
	}

	public static int idealIntArraySize(final int aNeed) {
		return idealByteArraySize(aNeed * 4) / 4;
	}

	public static int idealObjectArraySize(final int aNeed) {
		return idealByteArraySize(aNeed * 4) / 4;
	}

	private static int idealLongArraySize(final int aNeed) {
		return idealByteArraySize(aNeed * 8) / 8;
	}

	// / NUMBERS AND STRINGS ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the largest of the values.
	 */
	public static int max(final int... aValues) {
		int aReturn = Integer.MIN_VALUE;
		for (final int aValue : aValues) {
			if (aValue > aReturn) {
				aReturn = aValue;
			}
		}
		return aReturn;
	}

	/**
	 * Splits at every aChar and keeps empty parts, trailing ones included: "a@" gives "a" and "".
	 */
	public static String[] split(final String aString, final char aChar) {
		return aString.split(Pattern.quote(String.valueOf(aChar)), -1);
	}

	/**
	 * Returns the first index of aChar, or -1.
	 */
	public static int indexOf(final CharSequence aSequence, final char aChar) {
		for (int i = 0, l = aSequence.length(); i < l; i++) {
			if (aSequence.charAt(i) == aChar) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns every index of aChar in ascending order; an empty array when there is none.
	 */
	public static int[] indiciesOf(final CharSequence aSequence, final char aChar) {
		int[] aReturn = EMPTY_INT_ARRAY;
		int n = 0;
		for (int i = 0, l = aSequence.length(); i < l; i++) {
			if (aSequence.charAt(i) == aChar) {
				aReturn = growAligned(aReturn, n + 1);
				aReturn[n++] = i;
			}
		}
		return resize(aReturn, n);
	}

	/**
	 * Returns how often aChar occurs in aString.
	 */
	public static int countCharIn(final String aString, final char aChar) {
		int aReturn = 0;
		for (int i = 0, l = aString.length(); i < l; i++) {
			if (aString.charAt(i) == aChar) {
				aReturn++;
			}
		}
		return aReturn;
	}

	/**
	 * Normalises a search term typed by the user: trimmed, with every run of whitespace replaced by
	 * one space. Wildcards ('*') are kept. Null stays null. No caller sets aFlag (all pass false);
	 * it changes nothing here.
	 */
	public static String mangleSearchString(final String aString, final boolean aFlag) {
		return aString == null ? null : WHITESPACE.matcher(aString.trim()).replaceAll(" ");
	}
}
