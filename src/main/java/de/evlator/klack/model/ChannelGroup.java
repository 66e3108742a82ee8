/*
 * Models a named list of channel ids, parsed from and written back to JSON, with a short
 * preselection made from its first channels. Two shared instances, ALL_MAIN and ALL_USER, carry no
 * list of their own. Once setSession has linked one to a session, it joins the channels of that
 * session's main or user groups on demand. It clears that joined list whenever the session's group
 * observable fires. Edits go through an EditChannelGroup copy, whose commit hands itself to
 * update() here. Static helpers find, compare, deep-copy and serialize arrays of groups.
 */
package de.evlator.klack.model;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import de.evlator.klack.model.session.AbstractSession;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelGroup extends AbstractItem<ChannelGroup> {
	/**
	 * Id shared by the two "all" instances; the constructor refuses it for any other group.
	 */
	public static final short ALL_ID = 0;
	public static final ChannelGroup ALL_MAIN = new ChannelGroup(ALL_ID, "Alle Sender", true);
	public static final ChannelGroup ALL_USER = new ChannelGroup(ALL_ID, "Alle meine Sender", true);

	public static final int USER_CHANNELGROUP_LIMIT = 8;
	public static final int USER_CHANNELGROUP_ID_MIN = 1;
	/**
	 * With a minimum of 1 and a limit of 8, user group ids run from 1 to 8.
	 */
	public static final int USER_CHANNELGROUP_ID_MAX = USER_CHANNELGROUP_ID_MIN + USER_CHANNELGROUP_LIMIT - 1;

	public static final ChannelGroup[] EMPTY = new ChannelGroup[0];
	public static final ChannelGroup[] EMPTY_ALL_MAIN = new ChannelGroup[] { ALL_MAIN };
	public static final ChannelGroup[] EMPTY_ALL_USER = new ChannelGroup[] { ALL_USER };

	private static final String PROP_CHANNELS = "channels";
	private static final String PROP_DEFAULT = "default";

	short aId;
	/**
	 * Null only on the "all" instances until getChannels fills it; elsewhere set by the JSON
	 * constructor, by an edit or by update.
	 */
	short[] aChannels;
	short[] aChannelsPreselection;
	boolean aDefault;
	private AbstractSession aSession;

	ChannelGroup(final short id) {
		this(id, null, false);
	}

	ChannelGroup(final short id, final String name, final boolean d) {
		// During class initialisation ALL_MAIN and ALL_USER are still null, so id 0 passes only
		// while those two are being built; afterwards it throws.
		if (id == ALL_ID && ALL_MAIN != null && ALL_USER != null) {
			throw new IllegalArgumentException();
		}
		aId = id;
		mName = name;
		aDefault = d;
	}

	/**
	 * Missing or JSON null channels become an empty array, so aChannels is non-null after parsing;
	 * any other non-array value is a parse error.
	 */
	ChannelGroup(final JSONObject o) throws JSONException {
		super(o);
		aId = JSONUtils.toShort(o.get(PROP_ID));
		if (o.has(PROP_CHANNELS)) {
			final Object val = o.get(PROP_CHANNELS);
			if (val instanceof JSONArray) {
				aChannels = new short[((JSONArray) val).length()];
				for (int i = 0; i < aChannels.length; i++) {
					aChannels[i] = JSONUtils.toShort(((JSONArray) val).get(i));
				}
			} else if (val == null || val == JSONObject.NULL) {
				aChannels = Helper.EMPTY_SHORT_ARRAY;
			} else {
				throw new JSONException("searchtype parse error");
			}
		} else {
			aChannels = Helper.EMPTY_SHORT_ARRAY;
		}
		if (o.has(PROP_DEFAULT)) {
			aDefault = JSONUtils.toBoolean(o.get(PROP_DEFAULT));
		}
		// the first (up to five) channels form the preselection
		if (aChannels.length > 0) {
			aChannelsPreselection = new short[Math.min(5, aChannels.length)];
			System.arraycopy(aChannels, 0, aChannelsPreselection, 0, aChannelsPreselection.length);
		} else {
			aChannelsPreselection = Helper.EMPTY_SHORT_ARRAY;
		}
	}

	public short getId() {
		return aId;
	}

	/**
	 * For the "all" instances the joined list is rebuilt lazily and cached until the session
	 * observer sets it back to null. The groups' lists are joined in array order: groups holding 3
	 * and 2 channels give 5 ids, the second group's starting at offset 3. With no session, the
	 * result is empty.
	 */
	public short[] getChannels() {
		if (aChannels == null) {
			if (this == ALL_MAIN || this == ALL_USER) {
				if (aSession != null) {
					int size = 0;
					ChannelGroup[] channelGroups;
					if (this == ALL_MAIN) {
						channelGroups = aSession.getMainChannelGroups();
					} else {
						channelGroups = aSession.getUserChannelGroups();
					}
					// First pass sums the lengths so the target array is allocated once; the
					// second pass copies each group in at the running offset.
					for (ChannelGroup channelGroup : channelGroups) {
						size += channelGroup.aChannels.length;
					}

					aChannels = new short[size];

					size = 0;
					for (ChannelGroup channelGroup : channelGroups) {
						System.arraycopy(channelGroup.aChannels, 0, aChannels, size, channelGroup.aChannels.length);
						size += channelGroup.aChannels.length;
					}
				} else {
					aChannels = Helper.EMPTY_SHORT_ARRAY;
				}
			}
		}
		return aChannels;
	}

	/**
	 * Linear scan; for the "all" instances this may first build the joined list.
	 */
	public boolean hasChannel(final short channelId) {
		for (final short channel : getChannels()) {
			if (channel == channelId) {
				return true;
			}
		}
		return false;
	}

	public short[] getChannelsPreselection() {
		return aChannelsPreselection;
	}

	public boolean isDefault() {
		return aDefault;
	}

	@Override
	protected ChannelGroup clone() {
		// For id 0 after initialisation this constructor throws, so the two "all" instances cannot
		// be cloned.
		final ChannelGroup r = new ChannelGroup(aId, mName, aDefault);
		if (aChannels != null) {
			if (aChannels.length == 0) {
				r.aChannels = Helper.EMPTY_SHORT_ARRAY;
			} else {
				r.aChannels = aChannels.clone();
			}
		}
		if (aChannelsPreselection != null) {
			if (aChannelsPreselection.length == 0) {
				r.aChannelsPreselection = Helper.EMPTY_SHORT_ARRAY;
			} else {
				r.aChannelsPreselection = aChannelsPreselection.clone();
			}
		}
		return r;
	}

	public static ChannelGroup fromObject(final JSONObject o) throws JSONException {
		return new ChannelGroup(o);
	}

	/**
	 * Returns null instead of throwing; the error is only logged.
	 */
	public static ChannelGroup fromObjectNoThrow(final JSONObject o) {
		try {
			return fromObject(o);
		} catch (JSONException ex) {
			Log.e(ChannelGroup.class, ex);
		}
		return null;
	}

	@Override
	public AbstractItemUpdate update(final ChannelGroup cg) {
		// The "all" instances hold derived data and refuse updates.
		if (aId == ALL_ID) {
			return AbstractItemUpdate.FAILED;
		}
		AbstractItemUpdate r = super.update(cg);
		if (r == AbstractItemUpdate.FAILED) {
			return r;
		}
		if (aDefault != cg.aDefault) {
			aDefault = cg.aDefault;
			r = AbstractItemUpdate.UPDATE;
		}
		if (!Arrays.equals(aChannels, cg.aChannels)) {
			aChannels = cg.aChannels.clone();
			r = AbstractItemUpdate.UPDATE;
		}
		// An EditChannelGroup never sets its preselection, so when the update comes from an edit,
		// this group keeps its own preselection.
		if (!(cg instanceof EditChannelGroup) && !Arrays.equals(aChannelsPreselection, cg.aChannelsPreselection)) {
			aChannelsPreselection = cg.aChannelsPreselection.clone();
			r = AbstractItemUpdate.UPDATE;
		}
		return r;
	}

	public EditChannelGroup edit() {
		return new EditChannelGroup(this);
	}

	@Override
	void toJSONObject(final JSONObject o) throws JSONException {
		super.toJSONObject(o);
		o.put(PROP_ID, aId);
		final short[] c = getChannels();
		if (c != null && c.length > 0) {
			final JSONArray a = new JSONArray();
			for (short id : getChannels()) {
				a.put(id);
			}
			o.put(PROP_CHANNELS, a);
		} else {
			o.put(PROP_CHANNELS, new JSONArray());
		}
		if (aDefault) {
			o.put(PROP_DEFAULT, aDefault);
		}
	}

	public void setSession(final AbstractSession session) {
		// Allowed only once, only for ALL_MAIN or ALL_USER, and only with a non-null session;
		// anything else throws IllegalArgumentException.
		if ((ALL_MAIN != this && ALL_USER != this) || aSession != null || session == null) {
			throw new IllegalArgumentException();
		}
		aSession = session;
		if (ALL_MAIN == this) {
			final DataSetObservable channelGroupObservable = session.getMainChannelGroupObservable(ALL_ID);
			final DataSetObserver sessionObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					// Drops the cached join so the next getChannels recomputes it, then tells this
					// group's own observers.
					aChannels = null;
					channelGroupObservable.notifyChanged();
				}
			};
			session.aMainChannelGroupsObservable.registerObserver(sessionObserver);
		} else {
			final DataSetObservable channelGroupObservable = session.getUserChannelGroupObservable(ALL_ID);
			final DataSetObserver sessionObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					aChannels = null;
					channelGroupObservable.notifyChanged();
				}
			};
			session.aUserChannelGroupsObservable.registerObserver(sessionObserver);
		}
		// Discards any list built before the session was set.
		aChannels = null;
	}

	public static final int findItemPosition(final short id, final ChannelGroup[] items) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				final ChannelGroup item = items[i];
				if (item != null && item.aId == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns -1 for a null item as well as for one that is not found.
	 */
	public static final int findItemPosition(final ChannelGroup item, final ChannelGroup[] items) {
		if (item != null) {
			final int pos = findItemPosition(item.aId, items);
			// the "all" groups share one id, so only the identical instance matches
			if (pos >= 0 && item.aId == ALL_ID && items[pos] != item) {
				return -1;
			}
			return pos;
		}
		return -1;
	}

	/**
	 * Uses the id-only search, so for id 0 it returns whichever "all" group comes first.
	 */
	public static final <T extends ChannelGroup> T findItem(final short id, final T[] items) {
		final int p = findItemPosition(id, items);
		return p != -1 ? items[p] : null;
	}

	/**
	 * Returns the first group marked default; later ones are ignored.
	 */
	public static final ChannelGroup findDefaultItem(final ChannelGroup[] items) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				final ChannelGroup item = items[i];
				if (item != null && item.aDefault) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Deep copy; each element is cloned, so the array must hold no nulls.
	 */
	public static ChannelGroup[] clone(final ChannelGroup[] a) {
		ChannelGroup[] r = a.clone();
		for (int i = 0; i < r.length; i++) {
			r[i] = r[i].clone();
		}
		return r;
	}

	/**
	 * Two null arrays, or arrays of different length, compare unequal. Elements are matched by
	 * position on id, default flag, channels and name; the preselection is not compared.
	 */
	public static boolean equals(final ChannelGroup[] a, final ChannelGroup[] b) {
		if (a != null && b != null && a.length == b.length) {
			if (a == b) {
				return true;
			}
			for (int i = 0, z = a.length; i < z; i++) {
				final ChannelGroup acg = a[i];
				final ChannelGroup bcg = b[i];
				if (acg != bcg) {
					// Identical references, including two nulls, skip the field check.
					if (acg == null || bcg == null || acg.aId != bcg.aId || acg.aDefault != bcg.aDefault || !Arrays.equals(acg.aChannels, bcg.aChannels) || !Helper.equals(acg.mName, bcg.mName)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	public static JSONArray toJSONArray(ChannelGroup[] a) throws JSONException {
		final JSONArray r = new JSONArray();
		for (ChannelGroup cg : a) {
			r.put(cg.toJSONObject());
		}
		return r;
	}

}
