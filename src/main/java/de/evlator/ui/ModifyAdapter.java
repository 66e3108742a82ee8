package de.evlator.ui;

/**
 * Adapters whose items the user can add, remove and sort. Items are named by their id or by the
 * item itself. Each method returns true when it changed something.
 */
public interface ModifyAdapter<T> {

	public boolean addItem(long id);

	public boolean addItem(T item);

	/**
	 * @return the id of the item being moved, or -1
	 */
	public long getMovingItemId();

	public boolean hasItem(long id);

	/**
	 * @return true when the items can be changed at all
	 */
	public boolean isModifiable();

	public boolean removeItem(long id);

	public boolean removeItem(T item);

	/**
	 * Marks the item being moved; -1 clears the mark.
	 */
	public boolean setMovingItem(long id);

	/**
	 * Moves the item to the given position.
	 */
	public boolean sortItem(long id, long position);

	public boolean sortItem(T item, long position);
}
