/*
 * Works as an editable copy of a ChannelGroup: it copies name, default flag and channels from its
 * source, and the setters change only the copy. isDirty compares the copy with the source, and
 * commit passes it to the source's update(). Because the constructor reuses the source id, editing
 * an "all" group throws.
 */
package de.evlator.klack.model;

import de.evlator.util.Helper;

import java.util.Arrays;

public class EditChannelGroup extends ChannelGroup {
	private ChannelGroup mSource;

	EditChannelGroup(final ChannelGroup source) {
		super(source.getId());
		mSource = source;
		mName = mSource.getName();
		aDefault = mSource.isDefault();
		aChannels = mSource.getChannels().clone();
	}

	public EditChannelGroup setName(final String name) {
		mName = name;
		return this;
	}

	public EditChannelGroup setDefault(final boolean d) {
		aDefault = d;
		return this;
	}

	/**
	 * Duplicates are refused with false; a new id is appended at the end.
	 */
	public boolean addChannel(final short channelId) {
		for (int i = 0; i < aChannels.length; i++) {
			if (aChannels[i] == channelId) {
				return false;
			}
		}
		aChannels = Helper.resize(aChannels, aChannels.length + 1);
		aChannels[aChannels.length - 1] = channelId;
		return true;
	}

	public boolean addChannel(final Channel channel) {
		return addChannel(channel.getId());
	}

	/**
	 * Shifts the tail left over the match, then drops the last slot: removing 7 from [4,7,9] gives
	 * [4,9,9], then [4,9].
	 */
	public boolean removeChannel(final short channelId) {
		for (int i = 0; i < aChannels.length; i++) {
			if (aChannels[i] == channelId) {
				System.arraycopy(aChannels, i + 1, aChannels, i, aChannels.length - i - 1);
				aChannels = Helper.resize(aChannels, aChannels.length - 1);
				return true;
			}
		}
		return false;
	}

	public boolean removeChannel(final Channel channel) {
		return removeChannel(channel.getId());
	}

	/**
	 * Moves the channel to index pos, shifting the entries in between; pos must be a valid index.
	 * Moving d from 3 to 1 in [a,b,c,d] gives [a,b,b,c], then [a,d,b,c]. It returns false if the
	 * channel is already there or absent.
	 */
	public boolean sortChannel(final short channelId, final int pos) {
		final boolean r;
		if (aChannels[pos] != channelId) {
			int cur = -1;
			for ( int i = 0; i < aChannels.length; i++ ) {
				if ( aChannels[i] == channelId ) {
					cur = i;
					break;
				}
			}
			if ( cur != -1 ) {
				if ( cur > pos ) {
					System.arraycopy(aChannels, pos, aChannels, pos + 1, cur - pos);
				} else {
					System.arraycopy(aChannels, cur + 1, aChannels, cur, pos - cur);
				}
				aChannels[pos] = channelId;
				r = true;
			} else {
				r = false;
			}
		} else {
			r = false;
		}
		return r;
	}

	public boolean sortChannel(final Channel channel, final int pos) {
		return sortChannel(channel.getId(), pos);
	}

	/**
	 * Returns false when the given list matches element for element; otherwise it stores a copy.
	 */
	public boolean setChannels(final short[] channels) {
		if (channels.length == aChannels.length) {
			int i = 0;
			while (i < channels.length && aChannels[i] == channels[i]) {
				i++;
			}
			if (i == channels.length) {
				// everything equal
				return false;
			}
		}
		aChannels = channels.clone();
		return true;
	}

	public boolean setChannels(final Channel[] channels) {
		return setChannels(Channel.unmapItems(channels));
	}
	/**
	 * Applies the changes to the source group.
	 *
	 * @return the result of updating the source group
	 */
	public AbstractItemUpdate commit() {
		return mSource.update(this);
	}

	public ChannelGroup getSource() {
		return mSource;
	}

	public boolean isDirty() {
		// Name is compared null-safely; the channels come from getChannels on this copy.
		return !(mSource.mName == mName || (mName != null && mName.equals(mSource.mName))) || mSource.aDefault != aDefault || !Arrays.equals(mSource.aChannels, getChannels());
	}

	public EditChannelGroup clearChannels() {
		aChannels = Helper.EMPTY_SHORT_ARRAY;
		return this;
	}

	@Override
	public short[] getChannelsPreselection() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected EditChannelGroup clone() {
		// Copies the current edited state, then points back at the original source so that commit
		// still reaches that group.
		final EditChannelGroup r = new EditChannelGroup(this);
		r.mSource = mSource;
		return r;
	}

	public static EditChannelGroup[] clone(final EditChannelGroup[] a) {
		EditChannelGroup[] r = a.clone();
		for (int i = 0; i < r.length; i++) {
			r[i] = r[i].clone();
		}
		return r;
	}
}
