/*
 * Adapts a session's items to Android list widgets and ties the adapter's own observers to a
 * session DataSetObservable. The session is observed only while at least one observer is
 * registered here: the first registration starts observing and the last unregistration stops it.
 * Session events first run the observedChanged or observedInvalidated hook, then notify the
 * adapter's observers. Subclasses supply the items through getItems(), which getItem and getCount
 * read on every call.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import de.evlator.klack.model.AbstractItem;

/**
 * Base class to represent {@link AbstractItem}s related to a specific session.
 */
public abstract class AbstractItemAdapter<T extends AbstractItem<?>> extends BaseAdapter {

	private final DataSetObservable aSessionObservable;

	private int                 aObserverCount;
	private DataSetObserver     aSessionObserver;

	final AbstractSession aSession;

	AbstractItemAdapter(final AbstractSession session, final DataSetObservable observerable) {

		aSession = session;
		aSessionObservable = observerable;
	}

	@Override
	public final void registerDataSetObserver(final DataSetObserver observer) {

		super.registerDataSetObserver(observer);

		// Counts registrations so the session observer is added once, on the transition from 0 to
		// 1.
		if (aObserverCount++ == 0) {
			startObserving();
		}
	}

	@Override
	public final void unregisterDataSetObserver(final DataSetObserver observer) {

		super.unregisterDataSetObserver(observer);

		// Removes the session observer only when the count drops back to 0.
		if (--aObserverCount == 0) {
			stopObserving();
		}
	}

	protected final void notifyObservableChanged() {

		aSessionObservable.notifyChanged();
	}

	protected final void notifyObservableInvalidated() {

		aSessionObservable.notifyInvalidated();
	}

	protected void observedChanged() {
		// implemented by child classes
	}

	protected void observedInvalidated() {
		// implemented by child classes
	}

	protected final DataSetObserver getSessionObserver() {

		if (aSessionObserver == null) {

			// Created once and reused, so unregisterObserver gets the same instance that was
			// registered.
			aSessionObserver = new DataSetObserver() {
				/*
				 * (non-Javadoc)
				 * @see android.database.DataSetObserver#onChanged ()
				 */
				@Override
				public void onChanged() {

					// The hook runs before notifying, so subclasses can refresh their data before
					// list views read it.
					observedChanged();

					notifyDataSetChanged();
				}

				/*
				 * (non-Javadoc)
				 * @see android.database.DataSetObserver#onInvalidated ()
				 */
				@Override
				public void onInvalidated() {

					observedInvalidated();

					notifyDataSetInvalidated();
				}
			};
		}

		return aSessionObserver;
	}

	protected void startObserving() {

		aSessionObservable.registerObserver(getSessionObserver());
	}

	protected void stopObserving() {

		if (aSessionObserver != null) {
			aSessionObservable.unregisterObserver(aSessionObserver);
		}
	}

	@Override
	public T getItem(final int position) {

		return getItems()[position];
	}

	@Override
	public int getCount() {

		return getItems().length;
	}

	abstract T[] getItems();

	public abstract int getItemPosition(final T item);

	public abstract int getItemPosition(final long id);

	public boolean hasItem(final T item) {
		return getItemPosition(item) != -1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public AbstractSession getSession() {

		return aSession;
	}
}
