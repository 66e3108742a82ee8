/*
 * Keeps a sorted, duplicate-free array of attribute ids. Binary search then finds an id's
 * position, and because obtainStyledAttributes receives that same array, the position returned by
 * indexOf matches the index in the returned TypedArray.
 */
package de.evlator.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

public class AttributeSetHelper {

	private int[] aAttributes;

	
	
	/**
	 * Sorts the given attributes and drops duplicates
	 */
	public AttributeSetHelper( int... aAttributes ) {
		if( aAttributes != null ) {
			int l = aAttributes.length;

			Arrays.sort( aAttributes );

			// The caller's array has just been sorted in place. Each duplicate is dropped by
			// shifting the tail left one slot and checking the same index again, so {3,1,3,3}
			// sorts to {1,3,3,3} and compacts to {1,3}.
			for( int i = 1; i < l; ++i ) {
				if( aAttributes[ i ] == aAttributes[ i - 1 ] ) {
					System.arraycopy( aAttributes, i + 1, aAttributes, i, l - i - 1 );
					i -= 1;
					l -= 1;
				}
			}

			if( l != aAttributes.length ) {
				this.aAttributes = new int[ l ];
				System.arraycopy( aAttributes, 0, this.aAttributes, 0, l );
			} else {
				this.aAttributes = aAttributes;
			}
		} else {
			this.aAttributes = new int[ 0 ];
		}
	}

	public void add(int aAttribute) {
		// Ids already present are ignored, and re-sorting after the append keeps the order that
		// binary search relies on.
		if (Arrays.binarySearch(this.aAttributes, aAttribute) < 0) {
			int[] aAttributes = new int[this.aAttributes.length + 1];
			System.arraycopy(this.aAttributes, 0, aAttributes, 0, this.aAttributes.length);
			aAttributes[aAttributes.length - 1] = aAttribute;
			Arrays.sort(aAttributes);

			this.aAttributes = aAttributes;
		}
	}

	public int indexOf( int aAttribute ) {
		// Negative when the id is absent, since binarySearch returns -(insertion point) - 1.
		return Arrays.binarySearch( aAttributes, aAttribute );
	}

	/**
	 * The caller owns the returned TypedArray and has to recycle it.
	 */
	@SuppressLint("Recycle")
	public TypedArray obtainStyledAttributes( Context aContext, AttributeSet aAttrs ) {
		return aContext.obtainStyledAttributes( aAttrs, aAttributes );
	}
}
