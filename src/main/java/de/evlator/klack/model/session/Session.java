/*
 * Holds the adapters a session hands out. Genre, channel, time, date and channel-group adapters
 * are created with the session. Per-group channel adapters are created on demand and cached by
 * group id in two sparse arrays, one for user groups and one for main groups. Each cached adapter
 * registers an invalidation observer on its group's observable, which drops the cache entry so the
 * next request builds a fresh adapter. The "current" getters route to the user or main variant
 * according to isCurrentUserChannelGroups.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import de.evlator.klack.model.DateAdapter;
import de.evlator.klack.model.TimeAdapter;
import de.evlator.util.ShortSparseArray;

public class Session extends AbstractSession {

	/**
	 * Field initialisers run after AbstractSession's constructor returns, so these adapters see
	 * whatever state it has set up when they read session observables.
	 */
	private final GenreAdapter aAdapterGenres = new GenreAdapter(this);
	private final ChannelAdapter aAdapterChannels = new ChannelAdapter(this);
	private final TimeAdapter aAdapterTime = new TimeAdapter();
	private final DateAdapter aAdapterDate = new DateAdapter();
	private final ChannelGroupAdapter aAdapterCurrentChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.CURRENT, false);
	private final ChannelGroupAdapter aAdapterAllCurrentChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.CURRENT, true);
	private final ChannelGroupAdapter aAdapterMainAllChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.MAIN, true);
	private final ShortSparseArray<ChannelGroupChannelAdapter> aMainChannelGroupChannelAdapters = new ShortSparseArray<ChannelGroupChannelAdapter>();
	private final ShortSparseArray<ChannelGroupChannelAdapter> aUserChannelGroupChannelAdapters = new ShortSparseArray<ChannelGroupChannelAdapter>();

	/**
	 * Removes one cached adapter from its sparse array when the group observable it watches is
	 * invalidated.
	 */
	private static class ChannelGroupChannelInvalidationObserver extends DataSetObserver {
		private ShortSparseArray<ChannelGroupChannelAdapter> aSparseArray;
		private short aKey;
		private ChannelGroupChannelAdapter aValue;

		public ChannelGroupChannelInvalidationObserver(final ShortSparseArray<ChannelGroupChannelAdapter> pSparseArray, final short pKey, final ChannelGroupChannelAdapter pValue) {
			aSparseArray = pSparseArray;
			aKey = pKey;
			aValue = pValue;
		}

		@Override
		public void onInvalidated() {
			final ChannelGroupChannelAdapter lAdapter = aSparseArray.get(aKey);
			// The identity check removes only the adapter this observer was made for, so a newer
			// adapter stored under the same key survives. This observer is not unregistered, so
			// its later calls do nothing.
			if (lAdapter == aValue) {
				aSparseArray.remove(aKey);
			}
		}
	}

	public Session(final Context pContext) {
		super(pContext);
	}

	public GenreAdapter getGenreAdapter() {
		return aAdapterGenres;
	}

	public ChannelAdapter getChannelAdapter() {
		return aAdapterChannels;
	}

	public TimeAdapter getTimeAdapter() {
		return aAdapterTime;
	}

	public DateAdapter getDateAdapter() {
		return aAdapterDate;
	}

	public ChannelGroupAdapter getCurrentAllChannelGroupAdapter() {
		return aAdapterAllCurrentChannelGroups;
	}

	public ChannelGroupAdapter getCurrentChannelGroupAdapter() {
		return aAdapterCurrentChannelGroups;
	}

	public ChannelGroupChannelAdapter getCurrentChannelGroupChannelAdapter(final short pChannelGroupId) {
		// The choice is made on every call, so switching between user and main groups takes effect
		// on the next request.
		return isCurrentUserChannelGroups()
				? getUserChannelGroupChannelAdapter(pChannelGroupId)
				: getMainChannelGroupChannelAdapter(pChannelGroupId)
		;
	}

	public ChannelGroupChannelAdapter getCurrentDefaultChannelGroupChannelAdapter() {
		return isCurrentUserChannelGroups()
				? getDefaultUserChannelGroupChannelAdapter()
				: getDefaultMainChannelGroupChannelAdapter()
		;
	}

	public ChannelGroupChannelAdapter getDefaultMainChannelGroupChannelAdapter() {
		// Group id 0 serves as the default group.
		return getMainChannelGroupChannelAdapter((short) 0);
	}

	public ChannelGroupAdapter getMainAllChannelGroupAdapter() {
		return aAdapterMainAllChannelGroups;
	}

	public ChannelGroupChannelAdapter getMainChannelGroupChannelAdapter(final short pChannelGroupId) {
		ChannelGroupChannelAdapter lAdapter = aMainChannelGroupChannelAdapters.get(pChannelGroupId);
		// On a miss, an adapter is built only if the session has an observable for this id.
		// Otherwise null is returned and nothing is cached, so an unknown id yields null on every
		// call.
		if (lAdapter == null) {
			final DataSetObservable lObservable = getMainChannelGroupObservable(pChannelGroupId);
			if (lObservable != null) {
				aMainChannelGroupChannelAdapters.put(pChannelGroupId, lAdapter = new ChannelGroupChannelAdapter(this, pChannelGroupId, false));
				// The observer captures this exact adapter instance for its identity check on
				// invalidation.
				lObservable.registerObserver(new ChannelGroupChannelInvalidationObserver(aMainChannelGroupChannelAdapters, pChannelGroupId, lAdapter));
			}
		}
		return lAdapter;
	}

	public ChannelGroupChannelAdapter getDefaultUserChannelGroupChannelAdapter() {
		return getUserChannelGroupChannelAdapter((short) 0);
	}

	public ChannelGroupChannelAdapter getUserChannelGroupChannelAdapter(final short pChannelGroupId) {
		ChannelGroupChannelAdapter lAdapter = aUserChannelGroupChannelAdapters.get(pChannelGroupId);
		if (lAdapter == null) {
			final DataSetObservable lObservable = getUserChannelGroupObservable(pChannelGroupId);
			if (lObservable != null) {
				// Same flow as the main variant, using the user array, the user observable and the
				// user flag.
				aUserChannelGroupChannelAdapters.put(pChannelGroupId, lAdapter = new ChannelGroupChannelAdapter(this, pChannelGroupId, true));
				lObservable.registerObserver(new ChannelGroupChannelInvalidationObserver(aUserChannelGroupChannelAdapters, pChannelGroupId, lAdapter));
			}
		}
		return lAdapter;
	}
}
