/*
 * Adapts one of a session's three channel-group lists (current, user or main, each either plain or
 * in its "all" form) to an item adapter. The constructor hands the superclass the session
 * observable that matches the type. getItems fetches the array from the session on first use and
 * caches it until observedChanged clears it. Position lookups by item or by id search that cached
 * array.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;

import de.evlator.klack.model.ChannelGroup;

public class ChannelGroupAdapter extends AbstractItemAdapterImpl<ChannelGroup> {

	enum Type {
		CURRENT,
		USER,
		MAIN;

		/**
		 * Maps the type to the matching session observable; with a null session it returns null.
		 */
		DataSetObservable selectObservable(final Session pSession) {
			if (pSession != null) {
				switch (this) {
					case CURRENT:
						return pSession.aCurrentChannelGroupsObservable;
					case USER:
						return pSession.aUserChannelGroupsObservable;
					case MAIN:
						return pSession.aMainChannelGroupsObservable;
					default:
						break;
				}
			}
			return null;
		}
	}

	private Type aType;
	private boolean aAll;
	private ChannelGroup[] aItems;

	public ChannelGroupAdapter(final Session pSession, final Type pType, final boolean pAll) {
		super(pSession, pType.selectObservable(pSession));
		aType = pType;
		aAll = pAll;
	}

	@Override
	ChannelGroup[] getItems() {
		// A null cache forces a refetch; aAll and aType together pick one of six session getters.
		if (aItems == null) {
			if (aAll) {
				switch (aType) {
					case CURRENT:
						aItems = aSession.getCurrentAllChannelGroups();
						break;
					case USER:
						aItems = aSession.getUserAllChannelGroups();
						break;
					case MAIN:
						aItems = aSession.getMainAllChannelGroups();
						break;
				}
			} else {
				switch (aType) {
					case CURRENT:
						aItems = aSession.getCurrentChannelGroups();
						break;
					case USER:
						aItems = aSession.getUserChannelGroups();
						break;
					case MAIN:
						aItems = aSession.getMainChannelGroups();
						break;
				}
			}
		}

		return aItems;
	}

	@Override
	public long getItemId(final int pPosition) {
		return getItems()[pPosition].getId();
	}

	@Override
	protected void observedChanged() {
		super.observedChanged();
		// Dropping the cache after the superclass handles the change makes the next getItems read
		// fresh data.
		aItems = null;
	}

	@Override
	public int getItemPosition(final ChannelGroup pItem) {
		return ChannelGroup.findItemPosition(pItem, getItems());
	}

	@Override
	public int getItemPosition(final long pItemId) {
		// The id is narrowed to short before the search, so 65537 is looked up as 1.
		return ChannelGroup.findItemPosition((short) pItemId, getItems());
	}

}
