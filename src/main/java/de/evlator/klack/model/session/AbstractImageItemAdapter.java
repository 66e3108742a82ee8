/*
 * Adds id-based lookup to the session item adapter for image items: positions are found by the
 * item's short id through AbstractImageItem.findItemPosition over getItems(), and a position of -1
 * is treated as absent throughout.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;

import de.evlator.klack.model.AbstractImageItem;

/**
 * Base class to represent {@link AbstractImageItem}s related to a specific session.
 */
public abstract class AbstractImageItemAdapter<T extends AbstractImageItem<T>> extends AbstractItemAdapter<T> {

	AbstractImageItemAdapter(final AbstractSession session, final DataSetObservable observerable) {

		super(session, observerable);
	}

	@Override
	public long getItemId(final int position) {

		return getItem(position).getId();
	}

	public boolean hasItem(final short item) {

		return getItemPosition(item) != -1;
	}

	public int getItemPosition(final short id) {

		return AbstractImageItem.findItemPosition(id, getItems());
	}

	@Override
	public int getItemPosition(final T item) {

		return getItemPosition(item.mId);
	}

	/**
	 * Returns null when no item carries the id, instead of indexing the items with -1.
	 */
	public T getItemById(final short id) {

		final int position = getItemPosition(id);

		return position != -1 ? getItem(position) : null;
	}
}
