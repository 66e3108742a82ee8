/*
 * Holds one channel row of a broadcast grid: the channel id, a sparse flag, and the broadcasts
 * loaded for it, which start out empty.
 */
package de.evlator.klack.model.broadcast;

public class BroadcastChannelNG {

	public static final BroadcastChannelNG[] EMPTY = new BroadcastChannelNG[] {};
	public final short channelId;
	public final boolean sparse;
	public BroadcastNG[] broadcasts = BroadcastNG.EMPTY;

	BroadcastChannelNG(final short pChannelId,
					   final boolean pSparse) {
		channelId = pChannelId;
		sparse = pSparse;
	}
}
