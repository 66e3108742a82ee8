/*
 * Presents another BaseAdapter through its own adapter object, forwarding item, id and view calls
 * to the wrapped adapter and reporting empty defaults where a null adapter allows. Outside
 * observers register on a private observable, and the wrapper subscribes to the wrapped adapter
 * only while at least one outside observer exists, using one shared observer that re-broadcasts
 * the inner change and invalidation events. The first registration and the last unregistration
 * also call the startObserving and stopObserving hooks for subclasses. setAdapter moves that
 * subscription to the new adapter and announces the swap.
 */
package de.evlator.ui.util;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.PageAdapter;

public class WrappedAdapter<T, U extends BaseAdapter> extends BaseAdapter implements PageAdapter {
	/**
	 * Holds the outside observers; BaseAdapter's own observable is bypassed because both
	 * registration methods are overridden, so the notify methods below must fire this one instead.
	 */
	private DataSetObservable mObservable = new DataSetObservable();
	private U mAdapter;
	/**
	 * Number of outside observers; only the transitions between zero and one attach or detach the
	 * wrapped adapter.
	 */
	private int mObserverCount;
	/**
	 * Single forwarding instance, so the same object that was registered on the wrapped adapter is
	 * the one later unregistered.
	 */
	private DataSetObserver mObserver;

	public WrappedAdapter() {
		super();
	}

	public WrappedAdapter(U adapter) {
		super();

		setAdapter(adapter);
	}

	/**
	 * Created lazily and synchronized so that concurrent callers share one instance.
	 */
	protected final synchronized DataSetObserver getObserver() {
		if (mObserver == null) {
			mObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			};
		}
		return mObserver;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
		// Post-increment makes this true only for the first observer (0 becomes 1).
		if (mObserverCount++ == 0) {
			if (mAdapter != null) mAdapter.registerDataSetObserver(getObserver());
			startObserving();
		}
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
		// Pre-decrement makes this true only when the last observer leaves (1 becomes 0).
		if (--mObserverCount == 0) {
			if (mAdapter != null) mAdapter.unregisterDataSetObserver(getObserver());
			stopObserving();
		}
	}

	/**
	 * Subclass hook, called after the first outside observer is registered.
	 */
	protected void startObserving() {
	}

	/**
	 * Subclass hook, called after the last outside observer is removed.
	 */
	protected void stopObserving() {
	}

	@Override
	public void notifyDataSetChanged() {
		mObservable.notifyChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mObservable.notifyInvalidated();
	}

	public U getAdapter() {
		return mAdapter;
	}

	public synchronized void setAdapter(U adapter) {
		if (mAdapter != adapter) {
			// Only a subscribed adapter is detached, meaning a non-null adapter while outside
			// observers exist.
			if (mAdapter != null && mObserverCount != 0) mAdapter.unregisterDataSetObserver(mObserver);
			mAdapter = adapter;
			if (mAdapter != null && mObserverCount != 0) {
				mAdapter.registerDataSetObserver(getObserver());
				// Observers are told the contents changed because the whole data source was
				// replaced.
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		// A missing adapter reads as an empty list.
		return (mAdapter != null) ? mAdapter.getCount() : 0;
	}

	@Override
	public T getItem(int position) {
		return (T) mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		return mAdapter.getView(position, convertView, parent);
	}

	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    return mAdapter.getDropDownView(position, convertView, parent);
	}

	@Override
	public View getPageView(int position, View convertView, ViewGroup parent) {
		// Adapters without page views fall back to their ordinary item view.
		return (mAdapter instanceof PageAdapter) ?
				((PageAdapter)mAdapter).getPageView(position, convertView, parent) :
				mAdapter.getView(position, convertView, parent);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return (mAdapter != null) ? mAdapter.areAllItemsEnabled() : true;
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public boolean hasStableIds() {
		return (mAdapter != null) ? mAdapter.hasStableIds() : false;
	}

	@Override
	public int getViewTypeCount() {
		// Reports one view type without an adapter because list views require a count of at least
		// one.
		return (mAdapter != null) ? mAdapter.getViewTypeCount() : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(position);
	}
}
