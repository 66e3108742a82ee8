/*
 * Presents several arrays, laid end to end, as one fixed-size List over a window of their combined
 * positions. The constructor works out which arrays the window touches, and get, set, indexOf and
 * toArray walk only those arrays, keeping a running offset. Every structural change throws
 * UnsupportedOperationException. set writes straight into the backing arrays, and subList builds a
 * new instance over the same arrays, so a write through one view shows in all of them.
 */
package de.evlator.util;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class JoinedArrayList<E> implements List<E> {
	/**
	 * Kept as passed, not copied, and shared with every subList view.
	 */
	private final E[][] arrays;
	/**
	 * Window bounds as absolute positions across all arrays: start inclusive, end exclusive.
	 */
	private final int start;
	private final int end;
	
	/**
	 * First array the window can touch, the position where it begins, and one past the last array
	 * it reaches; every scan runs only over this span.
	 */
	private final int rangeArrayStart;
	private final int rangeArrayStartOffset;
	private final int rangeArrayEnd;
	
	public JoinedArrayList(final E[]... arrays) {
		this(0, sizeOf(arrays), arrays);
	}
	
	/**
	 * With array lengths 2, 3, 4 and window 3 to 6, the first loop skips the length-2 array,
	 * giving rangeArrayStart 1 and offset 2; the second loop adds 3, then 4, until the offset 9
	 * passes 6, giving rangeArrayEnd 3.
	 */
	private JoinedArrayList(final int start, final int end, final E[]... arrays) {
		if ((start < 0) || (start > end) || (end > sizeOf(arrays))) {
			throw new IllegalArgumentException("start or end outside of arrays");
		}
		
		int startOffset = 0;
		int i;
		for (i = 0; i < arrays.length; ++i) {
			// The >= test picks an array that ends exactly at start as the first; the scans then
			// find no slot in it and move on.
			if ((arrays[i].length + startOffset) >= start) {
				break;
			}
			startOffset += arrays[i].length;
		}
		rangeArrayStart = i;
		rangeArrayStartOffset = startOffset;
		
		int endOffset = startOffset;
		while ((i < arrays.length) && (endOffset < end)) {
			endOffset += arrays[i].length;
			++i;
		}
		rangeArrayEnd = i;
		
		this.arrays = arrays;
		this.start = start;
		this.end = end;
	}
	
	private static int sizeOf(final Object[]... arrays) {
		int result = 0;
		
		for (int i = 0; i < arrays.length; ++i) {
			result += arrays[i].length;
		}
		
		return result;
	}
	
	@Override
	public boolean add(final E object) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void add(final int location, final E object) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean addAll(final Collection<? extends E> collection) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean addAll(final int location, final Collection<? extends E> collection) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean contains(final Object object) {
		return indexOf(object) != -1;
	}
	
	@Override
	public boolean containsAll(final Collection<?> collection) {
		for (final Object object: collection) {
			if (indexOf(object) == -1) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public E get(final int location) {
		if ((location < 0) || (location >= (end - start))) {
			throw new ArrayIndexOutOfBoundsException(location);
		}
		
		// Turns the list index into an absolute position, then walks the touched arrays with a
		// running offset until one of them covers it.
		final int locationInAll = location + start;
		
		int curOffSet = rangeArrayStartOffset;
		
		for (int i = rangeArrayStart; i < rangeArrayEnd; ++i) {
			if ((curOffSet <= locationInAll) && ((arrays[i].length + curOffSet) > locationInAll)) {
				
				return arrays[i][locationInAll - curOffSet];
			}
			
			curOffSet += arrays[i].length;
		}
		
		return null;
	}
	
	@Override
	public int indexOf(final Object object) {
		int offset = rangeArrayStartOffset;
		
		for (int i = rangeArrayStart; i < rangeArrayEnd; ++i) {
			// Limits the scan in each array to the part inside the window, so elements outside the
			// window are never matched.
			final int indexStart = Math.max(offset, start) - offset;
			final int indexEnd = Math.min(arrays[i].length + offset, end) - offset;
			
			for (int j = indexStart; j < indexEnd; ++j) {
				
				// Matches by reference identity rather than equals, which contains and containsAll
				// inherit.
				if (arrays[i][j] == object) {
					
					return offset + j - start;
				}
			}
			offset += arrays[i].length;
		}
		
		return -1;
	}
	
	@Override
	public boolean isEmpty() {
		return start == end;
	}
	
	@Override
	public ListIterator<E> iterator() {
		return listIterator(0);
	}
	
	@Override
	public int lastIndexOf(final Object object) {
		return 0;
	}
	
	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}
	
	@Override
	public ListIterator<E> listIterator(final int location) {
		if ((location < 0) || (location > (end - start))) {
			throw new ArrayIndexOutOfBoundsException(location);
		}
		
		return new JoinedArrayListIterator(start + location);
	}
	
	@Override
	public E remove(final int location) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean remove(final Object object) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean removeAll(final Collection<?> collection) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean retainAll(final Collection<?> collection) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public E set(final int location, final E object) {
		if ((location < 0) || (location >= (end - start))) {
			throw new ArrayIndexOutOfBoundsException(location);
		}
		
		final int locationInAll = location + start;
		
		int curOffSet = rangeArrayStartOffset;
		
		for (int i = rangeArrayStart; i < rangeArrayEnd; ++i) {
			if ((curOffSet <= locationInAll) && ((arrays[i].length + curOffSet) > locationInAll)) {
				final E oldValue = arrays[i][locationInAll - curOffSet];
				
				// Writes into the shared array, so the change shows in the caller's array and in
				// every view over it.
				arrays[i][locationInAll - curOffSet] = object;
				
				return oldValue;
			}
			
			curOffSet += arrays[i].length;
		}
		
		return null;
	}
	
	@Override
	public int size() {
		return end - start;
	}
	
	@Override
	public List<E> subList(final int start, final int end) {
		if ((start < 0) || (start > end) || (end > (this.end - this.start))) {
			throw new IllegalArgumentException("start or end outside of arrays");
		}
		// Bounds are relative to this view and shifted by this.start, so a sublist of a sublist
		// still addresses the original arrays.
		return new JoinedArrayList<E>(this.start + start, this.start + end, arrays);
	}
	
	@Override
	public Object[] toArray() {
		return toArray(new Object[end - start]);
	}
	
	@Override
	public <T> T[] toArray(final T[] array) {
		final Object[] result = Helper.resize(array, end - start);
		
		int offset = rangeArrayStartOffset;
		
		for (int i = rangeArrayStart; i < rangeArrayEnd; ++i) {
			// Copies each touched array's overlap with the window: with lengths 2, 3, 4 and window
			// 3 to 6, it copies 2 elements from slot 1 of the second array to result slot 0, then
			// 1 element from the third array to result slot 2.
			System.arraycopy(arrays[i], Math.max(offset, start) - offset, result, Math.max(offset, start) - start, Math.min(arrays[i].length + offset, end) - Math.max(offset, start));
			offset += arrays[i].length;
		}
		
		return (T[])result;
	}
	
	
	
	private class JoinedArrayListIterator implements ListIterator<E> {
		/**
		 * Absolute position from start to end; nextIndex and previousIndex subtract start.
		 */
		private int index;
		
		JoinedArrayListIterator(final int index) {
			this.index = index;
		}

		@Override
		public void add(final E object) {
			throw new UnsupportedOperationException();
		};
		
		@Override
		public boolean hasNext() {
			return index < end;
		}
		
		@Override
		public boolean hasPrevious() {
			return index > start;
		}
		
		@Override
		public E next() {
			if (index == end) {
				throw new NoSuchElementException();
			}
			// Reads and then advances, so previous after next returns the same element.
			return get(index++ - start);
		}
		
		@Override
		public int nextIndex() {
			return index - start;
		}
		
		@Override
		public E previous() {
			if (index <= start) {
				throw new NoSuchElementException();
			}
			return get(--index - start);
		}
		
		@Override
		public int previousIndex() {
			return index == start ? -1 : index - start - 1;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void set(final E object) {
			if (index == start) {
				throw new IllegalStateException();
			}
		}
	}
}
