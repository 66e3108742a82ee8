/*
 * Lists the channels of a single user or main channel group and observes that group's session
 * observable. getChannelGroup looks the group up by id and caches it. getItems maps the group's
 * channel entries through the session's channel array and caches the result. stopObserving clears
 * both caches, so later access reloads them.
 */
package de.evlator.klack.model.session;

import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;

public class ChannelGroupChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {
	private short aChannelGroupId;
	private boolean aIsUser;
	private ChannelGroup aChannelGroup;
	private Channel[] aChannels;

	ChannelGroupChannelAdapter(final Session pSession, final short pChannelGroupId, final boolean pIsUser) {
		super(pSession, pIsUser ? pSession.getUserChannelGroupObservable(pChannelGroupId) : pSession.getMainChannelGroupObservable(pChannelGroupId));
		aChannelGroupId = pChannelGroupId;
		aIsUser = pIsUser;
	}

	public ChannelGroup getChannelGroup() {
		if (aChannelGroup == null) {
			if (aIsUser) {
				aChannelGroup = aSession.getUserChannelGroup(aChannelGroupId);
			} else {
				aChannelGroup = aSession.getMainChannelGroup(aChannelGroupId);
			}
		}
		return aChannelGroup;
	}

	@Override
	Channel[] getItems() {
		if (aChannels == null) {
			final ChannelGroup lChannelGroup = getChannelGroup();
			// A missing group caches the shared empty array, so the lookup is not repeated until
			// stopObserving clears it.
			if (lChannelGroup == null) return aChannels = Channel.EMPTY;

			aChannels = Channel.mapItems(lChannelGroup.getChannels(), aSession.aChannels);
		}
		return aChannels;
	}

	@Override
	protected void stopObserving() {
		super.stopObserving();
		aChannelGroup = null;
		aChannels = null;
	}
}
