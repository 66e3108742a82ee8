/*
 * Models one watch-list entry (a broadcast the user keeps) and stores its reminder setting in the
 * watch-list SharedPreferences, keyed by the entry id as a decimal string. Entries are built from
 * JSON through the fromObject and fromJSON factories and written back with toJSONObject, and
 * update merges a newer copy of the same id into this one. The reminder stored in preferences
 * decides getAlarmTime, while compareTo orders entries by start time and then by duration, and the
 * static find helpers scan plain arrays by id.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.SharedPreferences;

import de.evlator.klack.model.session.WatchItemManager;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemNG extends AbstractItem<WatchItemNG> implements Comparable<WatchItemNG> {

	public static final WatchItemNG[] EMPTY = new WatchItemNG[] {};

	private static final String PROP_TITLE = "title";
	private static final String PROP_DURATION = "duration";
	private static final String PROP_STARTTIME = "startTime";
	private static final String PROP_CHANNEL_ID = "channelId";
	private static final String PROP_CHANNEL_NAME = "channelName";

	private long mId;
	private int mStartTime;
	private int mDuration;
	private short mChannelId;
	private String mChannelName;
	
	/**
	 * When pFromDatabase is true the duration key is not read, so mDuration stays 0 and getEndTime
	 * equals the start time.
	 */
	WatchItemNG(final JSONObject pObject, final boolean pFromDatabase) throws JSONException {
		super(pObject, PROP_TITLE);

		mId = JSONUtils.toLong(pObject.get(PROP_ID));
		mStartTime = JSONUtils.toInt(pObject.get(PROP_STARTTIME));
		mChannelId = JSONUtils.toShort(pObject.get(PROP_CHANNEL_ID));
		mChannelName = JSONUtils.toNotNullString(pObject.get(PROP_CHANNEL_NAME));

		if (!pFromDatabase)
			mDuration = JSONUtils.toInt(pObject.get(PROP_DURATION));
	}

	public WatchItemNG(final long pId, final int pStartTime, final int pDuration, final String pName, final short pChannelId, final String pChannelName) {
		mId = pId;
		mName = pName;
		mStartTime = pStartTime;
		mDuration = pDuration;
		mChannelId = pChannelId;
		mChannelName = pChannelName;
	}

	public long getId() {
		return mId;
	}

	public int getStartTime() {
		return mStartTime;
	}
	
	public short getChannelId() {
		return mChannelId;
	}

	public String getChannelName() {
		return mChannelName;
	}

	public RememberType getRememberType( Context pContext) {
		
		SharedPreferences watchlistPrefs = WatchItemManager.getWatchListPreferences( pContext);
		
		// If the key is absent this overload falls back to RememberWithoutNotificaton, while the
		// static overload and the SharedPreferences overload fall back to DontRemember.
		if( watchlistPrefs !=  null && watchlistPrefs.contains( Long.toString( getId()))) {
			
			final int minutes = watchlistPrefs.getInt( Long.toString( getId()), -1);
			return RememberType.valueByMinutes( minutes);

		} else {
			
			return RememberType.RememberWithoutNotificaton;
		}
	}

	public static RememberType getRememberType(Context pContext, long recordId) {

		SharedPreferences watchlistPrefs = WatchItemManager.getWatchListPreferences(pContext);

		if (watchlistPrefs != null && watchlistPrefs.contains(Long.toString(recordId))) {

			final int minutes = watchlistPrefs.getInt(Long.toString(recordId), -1);
			return RememberType.valueByMinutes(minutes);

		} else {

			return RememberType.DontRemember;
		}
	}

	/**
	 * The preferences argument is dereferenced without a check, so it must not be null.
	 */
	public RememberType getRememberType(SharedPreferences preferences) {

		if (preferences.contains(Long.toString(getId()))) {

			final int minutes = preferences.getInt(Long.toString(getId()), -1);
			return RememberType.valueByMinutes(minutes);

		}
		else {

			return RememberType.DontRemember;
		}
	}

	public boolean setRememberType(Context pContext, RememberType pRememberType) {

		return setRememberType(pContext, getId(), pRememberType);

	}

	/**
	 * A type whose remember() is false deletes the key instead of storing minutes. The result is
	 * the boolean from commit, which writes synchronously; it is false when no preferences could
	 * be obtained.
	 */
	public static boolean setRememberType(Context pContext, long recordId, RememberType pRememberType) {

		SharedPreferences watchlistPrefs = WatchItemManager.getWatchListPreferences(pContext);

		if( watchlistPrefs != null) {

			if( !pRememberType.remember()) {

				return watchlistPrefs.edit().remove(Long.toString( recordId)).commit();
			}

			return watchlistPrefs.edit().putInt(Long.toString(recordId), pRememberType.minutes()).commit();
		}

		 return false;

	}

	@Override
	public AbstractItemUpdate update( WatchItemNG pItem) {
		
		AbstractItemUpdate answer = AbstractItemUpdate.FAILED;

		// The merge happens only for a compatible class with the same id, otherwise FAILED is
		// returned and nothing changes. After super.update succeeds, any differing field is copied
		// from pItem and the answer becomes UPDATE.
		if( getClass().isAssignableFrom( pItem.getClass()) && mId == pItem.mId) {

			answer = super.update( pItem);

			if( answer != AbstractItemUpdate.FAILED) {
				
				if( mStartTime != pItem.mStartTime) {
					mStartTime = pItem.mStartTime;
					answer = AbstractItemUpdate.UPDATE;
				}
				if( mDuration != pItem.mDuration) {
					mDuration = pItem.mDuration;
					answer = AbstractItemUpdate.UPDATE;
				}
				if( mChannelId != pItem.mChannelId) {
					mChannelId = pItem.mChannelId;
					answer = AbstractItemUpdate.UPDATE;
				}
				// Identical references, including both null, skip the copy; otherwise a null own
				// name or a name unequal to the other counts as a change.
				if( ( mChannelName != pItem.mChannelName) && ( ( mChannelName == null) || ( !mChannelName.equals( pItem.mChannelName)))) {
					mChannelName = pItem.mChannelName;
					answer = AbstractItemUpdate.UPDATE;
				}
			}
		}

		return answer;
		
	}
	
	/**
	 * The result is the start time less the reminder lead, with minutes turned into seconds: start
	 * 3600 and 15 minutes gives 3600 - 900 = 2700. A negative minutes value yields -1.
	 */
	public int getAlarmTime( SharedPreferences preferences) {

		RememberType rt = getRememberType( preferences);

		if ( rt.minutes() >= 0) {

			return mStartTime - ( rt.minutes() * 60);

		} else {

			return -1;
		}
	}

	public static WatchItemNG fromObject(final JSONObject pObject) throws JSONException {
		return new WatchItemNG(pObject, false);
	}

	public static WatchItemNG fromObject(final JSONObject pObject,  final boolean pFromDatabase) throws JSONException {
		return new WatchItemNG(pObject, pFromDatabase);
	}

	public static WatchItemNG fromObjectNoThrow(final JSONObject pObject) {
		return fromObjectNoThrow(pObject, false);
	}

	/**
	 * Returns null instead of throwing when a JSON value is missing or has the wrong type, after
	 * logging the exception.
	 */
	public static WatchItemNG fromObjectNoThrow(final JSONObject pObject,  final boolean pFromDatabase) {

		WatchItemNG answer = null;

		try {
			answer = fromObject(pObject,  pFromDatabase);
		} catch( JSONException ex) {
			Log.e( WatchItemNG.class, ex);
		}

		return answer;
	}

	public static WatchItemNG fromJSON(final String pJson) throws JSONException {
		return fromObject( new JSONObject(pJson));
	}
	
	public static WatchItemNG fromJSONNoThrow( final String pJson) {
		
		WatchItemNG answer = null;

		try {
			
			answer = fromJSON( pJson);
			
		} catch( JSONException ex) {

			Log.e( WatchItemNG.class, ex);
		}

		return answer;
	}
	
	@Override
	void toJSONObject( final JSONObject pObject) throws JSONException {
		super.toJSONObject( pObject);
		pObject.put( PROP_ID, mId);
		pObject.put( PROP_TITLE, mName);
		pObject.put( PROP_STARTTIME, mStartTime);
		pObject.put( PROP_DURATION, mDuration);
		pObject.put( PROP_CHANNEL_ID, mChannelId);
		pObject.put( PROP_CHANNEL_NAME, mChannelName);
	}

	@Override
	public boolean equals(Object o) {
		// Falls back to an id comparison when super.equals says no, so two entries with the same
		// id are equal whatever their other fields hold.
		boolean result = super.equals(o);

		if (!result && (o instanceof WatchItemNG)) {
			result = ((WatchItemNG)o).getId() == getId();
		}

		return result;
	}


	/**
	 * Linear scan that skips null slots and returns the first index whose id matches; a null array
	 * or no match gives -1.
	 */
	public static final int findItemPosition(final long pBroadcastId, final WatchItemNG[] pItems) {
		int answer = -1;
		if (pItems != null) {
			for (int i = 0; i < pItems.length; i++) {
				final WatchItemNG cursor = pItems[i];
				if ((cursor != null) && (cursor.mId == pBroadcastId)) {
					answer = i;
					break;
				}
			}
		}

		return answer;
	}

	public static final int findItemPosition(final WatchItemNG pItem, final WatchItemNG[] pItems) {
		int answer = -1;
		if (pItem != null) {
			answer = findItemPosition(pItem.mId, pItems);
		}

		return answer;
	}

	public static final WatchItemNG findItem(final long pBroadcastId, final WatchItemNG[] pItems) {
		WatchItemNG answer = null;
		final int index = findItemPosition(pBroadcastId, pItems);
		if (index != -1) {
			answer = pItems[index];
		}

		return answer;
	}

	@Override
	public int compareTo(WatchItemNG another) {

		int result = -1;

		if(mStartTime >= another.mStartTime) {

			if (mStartTime > another.mStartTime) {

				result = 1;

			} else {

				result = (mDuration >= another.mDuration ? 0 : -1);

				if (mDuration > another.mDuration) {

					result = 1;

				}
			}
		}

		return result;
	}

	/**
	 * Duration is in minutes, so it is scaled to match the start time: start 1000 and 30 minutes
	 * give 1000 + 1800 = 2800.
	 */
	public int getEndTime() {

		return mStartTime + (mDuration * 60);

	}

}
