/*
 * Describes one broadcast request and holds its loaded results. The static obtain methods fill the
 * fields for one request type and, except search, pass the object to
 * BroadcastFactoryNG.aInstance.loadFast. The loader stages new rows in the pending arrays, and
 * fireUpdate swaps them into the public arrays before notifying listeners. done counts the loaded
 * rows against rowCount, which drives isLoading, and weaken and strengthen drop and restore rows
 * from the factory's per-day cache.
 */
package de.evlator.klack.model.broadcast;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.net.http.HttpClientTask;
import de.evlator.util.Helper;

import java.util.Arrays;

public class BroadcastDataNG {

	public static final int TYPE_PROGRAM_BY_STATION = 1;
	public static final int TYPE_CURRENT_NEXT = 2;
	public static final int TYPE_BROADCAST_DETAIL = 3;
	public static final int TYPE_HIGHLIGHTS = 4;
	public static final int TYPE_BROADCAST_LIST = 5;
	public static final int TYPE_BROADCAST_GENRE = 6;
	public static final int TYPE_BROADCAST_SEARCH = 7;
	static final BroadcastDataNG[] EMPTY = new BroadcastDataNG[] {};
	public static final short HIGHLIGHTS_CHANNEL = -1;
	static final IBroadcastDataNGListener[] EMPTY_LISTENERS = new IBroadcastDataNGListener[] {};
	private static final short[] HIGHLIGHTS_CHANNELS = new short[] { HIGHLIGHTS_CHANNEL };
	/**
	 * rows, rowChannelIds and rowPositions are parallel arrays: entry i is the row loaded for
	 * channel i, and a position of -1 marks a row that is not counted in done.
	 */
	public BroadcastChannelNG[] rows = BroadcastChannelNG.EMPTY;
	public int rowCount;
	public int date;
	public int day;
	public int type;
	public long broadcastId;
	public BroadcastNG broadcast;
	public short[] inChannelIds;
	public short[] rowChannelIds = Helper.EMPTY_SHORT_ARRAY;
	public int[] rowPositions = Helper.EMPTY_INT_ARRAY;
	/**
	 * Number of rows counted as loaded; isLoading compares it with rowCount.
	 */
	public int done;
	public long[] broadcastIds = Helper.EMPTY_LONG_ARRAY;
	int[] days = Helper.EMPTY_INT_ARRAY;
	public short genre;
	public String searchTitle;
	public String searchText;
	public String searchPerson;
	short[] useChannelIds;
	/**
	 * Staging arrays that are set while a load runs and moved into the public arrays by
	 * fireUpdate.
	 */
	BroadcastChannelNG[] pendingRows;
	short[] pendingRowChannelIds;
	int[] pendingRowPositions;
	boolean alive;
	HttpClientTask task;
	IBroadcastLoadDirectionAdapter directionAdapter;
	private IBroadcastDataNGListener[] listeners = BroadcastDataNG.EMPTY_LISTENERS;
	/**
	 * Batch size taken from the session; a value below 1 is replaced by Integer.MAX_VALUE, which
	 * means every row in one request.
	 */
	int rowsPerRequest;

	private BroadcastDataNG() {
	}

	public static BroadcastDataNG obtainProgramByStation(final int pTime, final short... pChannelIds) {

		final BroadcastDataNG answer = new BroadcastDataNG();
		// One clone is shared by inChannelIds and rowChannelIds, so the caller's array can change
		// later without affecting this request.
		answer.rowChannelIds = answer.inChannelIds = pChannelIds.clone();
		answer.rowPositions = new int[pChannelIds.length];
		for (int i = 0, length = answer.rowPositions.length; i < length; i++) {
			answer.rowPositions[i] = -1;
		}
		answer.rows = new BroadcastChannelNG[pChannelIds.length];
		answer.rowCount = pChannelIds.length;
		answer.date = pTime;
		answer.day = BroadcastFactoryNG.alignLocalDay( pTime);
		answer.type = BroadcastDataNG.TYPE_PROGRAM_BY_STATION;
		answer.alive = true;

		int channelNumbers = AbstractApplication.getSession(BroadcastFactoryNG.aInstance.aContext).getChannelsPerRequest();

		if (channelNumbers < 1) {
			channelNumbers = Integer.MAX_VALUE;
		}

		answer.rowsPerRequest = channelNumbers;

		BroadcastFactoryNG.aInstance.loadFast(answer);
		return answer;
	}

	public static BroadcastDataNG obtainCurrentNext(final int pTime, final short[] pVisibleChannels) {

		final BroadcastDataNG answer = new BroadcastDataNG();
		answer.rowChannelIds = answer.inChannelIds = pVisibleChannels.clone();
		answer.rowPositions = new int[pVisibleChannels.length];
		answer.rows = new BroadcastChannelNG[pVisibleChannels.length];
		for (int i = 0, length = answer.rowPositions.length; i < length; i++) {
			answer.rowPositions[i] = -1;
		}
		answer.rowCount = pVisibleChannels.length;
		answer.date = pTime;
		answer.day = BroadcastFactoryNG.alignLocalDay( pTime);
		answer.type = BroadcastDataNG.TYPE_CURRENT_NEXT;
		answer.alive = true;

		int channelNumbers = AbstractApplication.getSession(BroadcastFactoryNG.aInstance.aContext).getChannelsPerRequest();

		if (channelNumbers < 1) {
			channelNumbers = Integer.MAX_VALUE;
		}

		answer.rowsPerRequest = channelNumbers;

		BroadcastFactoryNG.aInstance.loadFast(answer);
		return answer;
	}

	public static BroadcastDataNG obtainDetails(final long pBroadcastId) {

		return obtainDetails(pBroadcastId, -1);
	}

	/**
	 * A negative time becomes -1, and the day is only computed for a time above 0, so
	 * obtainDetails(id) leaves both date and day at -1.
	 */
	public static BroadcastDataNG obtainDetails( final long pBroadcastId, final int pTime) {

		final BroadcastDataNG answer = new BroadcastDataNG();
		answer.date = Math.max(-1, pTime);
		answer.day = ( answer.date > 0) ? BroadcastFactoryNG.alignLocalDay( pTime) : -1;
		answer.type = BroadcastDataNG.TYPE_BROADCAST_DETAIL;
		answer.broadcastId = pBroadcastId;
		BroadcastFactoryNG.aInstance.loadFast(answer);
		return answer;
	}

	public static BroadcastDataNG obtainDetails( final BroadcastNG pBroadcast) {
		
		final BroadcastDataNG answer = new BroadcastDataNG();
		answer.date = pBroadcast.time;
		// This overload aligns the broadcast's own time to the remote day, unlike the time-based
		// overload, which uses the local day.
		answer.day = BroadcastFactoryNG.alignRemoteDay( answer.date);
		answer.broadcastId = pBroadcast.id;
		answer.broadcast = pBroadcast;
		answer.type = BroadcastDataNG.TYPE_BROADCAST_DETAIL;
		BroadcastFactoryNG.aInstance.loadFast(answer);
		return answer;
	}

	public static BroadcastDataNG obtainHighlights(final int pTime) {
		final BroadcastDataNG answer = new BroadcastDataNG();
		// Both id arrays refer to the shared static HIGHLIGHTS_CHANNELS array, so it must not be
		// written through these fields.
		answer.rowChannelIds = answer.inChannelIds = HIGHLIGHTS_CHANNELS;
		answer.rows = new BroadcastChannelNG[] { null };
		answer.rowPositions = new int[] { -1 };
		answer.rowCount = 1;
		answer.date = pTime;
		answer.day = BroadcastFactoryNG.alignLocalDay( pTime);
		answer.type = BroadcastDataNG.TYPE_HIGHLIGHTS;
		BroadcastFactoryNG.aInstance.loadFast(answer);
		return answer;
	}

	/**
	 * Builds one row per user watch item: for item i, broadcastIds[i], days[i] and inChannelIds[i]
	 * hold its id, local start day and channel.
	 */
	public static BroadcastDataNG obtainRememberBroadcasts() {

		final BroadcastDataNG answer = new BroadcastDataNG();
		final AbstractSession session = AbstractApplication.getSession(BroadcastFactoryNG.aInstance.aContext);
		final WatchItemNG[] array = session.getUserWatchItems();
		answer.inChannelIds = answer.rowChannelIds = Helper.grow(Helper.EMPTY_SHORT_ARRAY, array.length);
		answer.type = BroadcastDataNG.TYPE_BROADCAST_LIST;
		answer.broadcastIds = Helper.grow(Helper.EMPTY_LONG_ARRAY, array.length);
		answer.days = Helper.grow(Helper.EMPTY_INT_ARRAY, array.length);

		int channelNumbers = AbstractApplication.getSession(BroadcastFactoryNG.aInstance.aContext).getChannelsPerRequest();

		if (channelNumbers < 1) {
			channelNumbers = Integer.MAX_VALUE;
		}

		answer.rowsPerRequest = channelNumbers;

		for (int i = 0; i < array.length; i++) {
			final WatchItemNG item = array[i];
			answer.broadcastIds[i] = item.getId();
			answer.days[i] = BroadcastFactoryNG.alignLocalDay( item.getStartTime());
			answer.inChannelIds[i] = item.getChannelId();

		}
		answer.rows = Helper.grow(BroadcastChannelNG.EMPTY, array.length);
		// Replaces the array that inChannelIds shares with a fresh one, so the per-item channels
		// filled in above stay only in inChannelIds.
		answer.rowChannelIds = Helper.grow(Helper.EMPTY_SHORT_ARRAY, array.length);
		answer.rowPositions = Helper.grow(Helper.EMPTY_INT_ARRAY, array.length);
		answer.rowCount = array.length;
		BroadcastFactoryNG.aInstance.loadFast(answer);
		return answer;
	}

	public static BroadcastDataNG obtainProgramByGenre( final int pTime, final short pGenreCode, final short[] pChannelIds) {

		BroadcastDataNG answer = null;

		// Returns null when the genre code lies outside 1 to 32 or no channel is given; for
		// example, genre 0 or 33 gives null.
		if ( !( pGenreCode < 1 || pGenreCode > 32) && pChannelIds.length != 0) {

			answer = new BroadcastDataNG();
			answer.type = BroadcastDataNG.TYPE_BROADCAST_GENRE;
			answer.date = pTime;
			answer.day = BroadcastFactoryNG.alignRemoteDay( pTime);
			answer.genre = pGenreCode;
			answer.inChannelIds = pChannelIds.clone();
			answer.useChannelIds = pChannelIds.clone();
			answer.rows = BroadcastChannelNG.EMPTY;
			answer.rowCount = pChannelIds.length;

			int channelNumbers = AbstractApplication.getSession(BroadcastFactoryNG.aInstance.aContext).getChannelsPerRequest();

			if (channelNumbers < 1) {
				channelNumbers = Integer.MAX_VALUE;
			}

			answer.rowsPerRequest = channelNumbers;

			BroadcastFactoryNG.aInstance.loadFast(answer);
		}

		return answer;
	}

	public static BroadcastDataNG obtainProgramBySearch( final int pTime, final String pTitle, final String pText, final String pPerson, final short...pChannelIds) {

		BroadcastDataNG answer = null;

		// Returns null when there are no channels or when title, text and person are all null or
		// empty. No load is started here.
		if ( pChannelIds.length != 0 && ( ( pTitle != null && pTitle.length() != 0) || ( pText != null && pText.length() != 0) || ( pPerson != null && pPerson.length() != 0)) ) {

			answer = new BroadcastDataNG();
			answer.type = BroadcastDataNG.TYPE_BROADCAST_SEARCH;
			answer.date = pTime;
			answer.day = BroadcastFactoryNG.alignRemoteDay( pTime);
			answer.inChannelIds = pChannelIds.clone();
			answer.useChannelIds = pChannelIds.clone();
			answer.rows = BroadcastChannelNG.EMPTY;
			answer.rowCount = pChannelIds.length;
			answer.rowsPerRequest = Integer.MAX_VALUE;
			answer.searchTitle = pTitle;
			answer.searchText = pText;
			answer.searchPerson = pPerson;
		}

		return answer;
	}

	/**
	 * Unregisters from the factory and clears the row and listener slots in place, so the arrays
	 * keep their lengths but hold only nulls.
	 */
	public void recycle() {
		BroadcastFactoryNG.aInstance.remove( this);
		for (int i = 0; i < rows.length; i++) {
			rows[i] = null;
		}
		for (int i = 0; i < listeners.length; i++) {
			listeners[i] = null;
		}
		directionAdapter = null;
		broadcast = null;
	}

	/**
	 * Only the first call has an effect: it marks the request dead, which makes isLoading false,
	 * and aborts the running HTTP task if there is one.
	 */
	void abort() {
		if (alive) {
			alive = false;
			final HttpClientTask currentTask = task;
			if (currentTask != null) {
				currentTask.abort();
			}
		}
	}

	public IBroadcastLoadDirectionAdapter getLoadDirectionAdapter() {
		return directionAdapter;
	}

	public void setLoadDirectionAdapter(final IBroadcastLoadDirectionAdapter pDirectionAdapter) {
		directionAdapter = pDirectionAdapter;
	}

	/**
	 * Listeners are packed from index 0, and the first null ends the list. A null or already
	 * registered listener returns false, a free slot is reused, and otherwise the array grows and
	 * the listener goes at the old length.
	 */
	public synchronized boolean addListener(final IBroadcastDataNGListener pListener) {
		boolean answer = false;
		if (pListener != null) {
			int i = 0;
			for (; i < listeners.length; i++) {
				if ( listeners[i] == null) {
					listeners[i] = pListener;
					return true;
				} else if ( listeners[i] == pListener) {
					return answer;
				}
			}

			listeners = Helper.growAligned( listeners, listeners.length + 1);
			listeners[i] = pListener;
			answer = true;
		}
		return answer;
	}

	/**
	 * Shifts the later entries left to keep the array packed and nulls the last slot; the search
	 * stops at the first empty slot.
	 */
	public synchronized boolean removeListener(final IBroadcastDataNGListener pListener) {
		if (pListener != null) {
			for (int i = 0; i < listeners.length; i++) {
				if (listeners[i] == pListener) {
					if ((i + 1) < listeners.length) {
						System.arraycopy(listeners, i + 1, listeners, i, listeners.length - i - 1);
						listeners[listeners.length - 1] = null;
					}
					else {
						listeners[i] = null;
					}
					return true;
				}
				else if (listeners[i] == null) {
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Swapping the pending arrays and notifying listeners under the same lock means every listener
	 * sees matching rows, positions and channel ids.
	 */
	synchronized void fireUpdate() {
		if (pendingRows != null) {
			rows = pendingRows;
			pendingRows = null;
		}
		if (pendingRowPositions != null) {
			rowPositions = pendingRowPositions;
			pendingRowPositions = null;
		}
		if (pendingRowChannelIds != null) {
			rowChannelIds = pendingRowChannelIds;
			pendingRowChannelIds = null;
		}

		// Callbacks run in registration order while this object's lock is held, and the first null
		// slot ends the loop, as in the other fire methods.
		for (int i = 0, length = listeners.length; i < length; i++) {
			if (listeners[i] != null) {
				listeners[i].onBroadcastDataUpdate(this);
			}
			else {
				break;
			}
		}
	}

	synchronized void fireFailed( final String customErrorMessage) {
		for (int i = 0, length = listeners.length; i < length; i++) {
			if (listeners[i] != null) {
				listeners[i].onBroadcastDataFailed(this, customErrorMessage);
			}
			else {
				break;
			}
		}
	}

	synchronized void fireDone() {
		for (int i = 0, length = listeners.length; i < length; i++) {
			if (listeners[i] != null) {
				listeners[i].onBroadcastDataDone(this);
			}
			else {
				break;
			}
		}
	}

	synchronized void fireStart() {
		for (int i = 0, length = listeners.length; i < length; i++) {
			if (listeners[i] != null) {
				listeners[i].onBroadcastDataStart(this);
			}
			else {
				break;
			}
		}
	}

	/**
	 * Drops only the row references and keeps rowPositions and done, so strengthen can later
	 * refill the rows from the factory cache.
	 */
	public void weaken() {

		for (int i = 0; i < rows.length; i++) {
			rows[i] = null;
		}
	}

	/**
	 * Refills dropped rows from the cached channels of this day. A row that cannot be found loses
	 * its loaded mark: with rowCount 3 and done 3, after weaken and no cache for the day, done
	 * falls to 0 and isLoading is true again if alive.
	 */
	public void strengthen() {

		final BroadcastFactoryNG.DayBroadcastChannelNG data = BroadcastFactoryNG.aInstance.aDataByDay.get( day);
		
		if ( data == null) {
			
			for (int i = 0; i < rows.length; i++) {

				if(rows[i] == null && rowPositions[i] != -1) {
					rowPositions[i] = -1;
					done--;
				}
			}
				
		} else {
		
			for (int i = 0; i < rows.length; i++) {
				
				if (rows[i] == null) {

					final BroadcastChannelNG channel = data.get( rowChannelIds[i]);

					if ( channel == null) {
						if (rowPositions[i] != -1) {
							rowPositions[i] = -1;
							done--;
						}
					} else {
						rows[i] = channel;
					}
				}
			}
		}
	}

	/**
	 * Copies already loaded rows from another broadcast-list request into this one's empty slots
	 * by matching broadcast id, counting each copy in done. The first id match ends the inner
	 * search even when that row is still null.
	 */
	public void feed( final BroadcastDataNG pData) {
		if( type == BroadcastDataNG.TYPE_BROADCAST_LIST && type == pData.type) {
			for (int i = 0; i < rowCount; i++) {
				if (rows[i] == null) {
					final long broadcastId = broadcastIds[i];
					for (int j = 0; j < pData.rowCount; j++) {
						if (pData.broadcastIds[j] == broadcastId) {
							if (pData.rows[j] != null) {
								rows[i] = pData.rows[j];
								rowPositions[i] = pData.rowPositions[j];
								done++;
							}
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder answer = new StringBuilder();
		switch (type) {
			case BroadcastDataNG.TYPE_CURRENT_NEXT:
				answer.append( "type:currentNext\ntime:" + date + "\nchannels:" + Arrays.toString( inChannelIds));
				break;
			case BroadcastDataNG.TYPE_PROGRAM_BY_STATION:
				answer.append( "type:programbystation\nday:" + day + "\nchannels:" + Arrays.toString( inChannelIds));
				break;
			case BroadcastDataNG.TYPE_BROADCAST_DETAIL:
				answer.append( "type:broadcastDetail\nbrodcast:" + broadcastId);
				break;
			case BroadcastDataNG.TYPE_HIGHLIGHTS:
				answer.append( "type:highlights\nday:" + day);
				break;
			case BroadcastDataNG.TYPE_BROADCAST_LIST:
				answer.append( "type:broadcastList\nbroadcasts:" + Arrays.toString( broadcastIds));
				break;
			case BroadcastDataNG.TYPE_BROADCAST_GENRE:
				answer.append( "type:genre\ngenre:" + genre + "\nchannels:" + Arrays.toString( inChannelIds));
				break;
			case BroadcastDataNG.TYPE_BROADCAST_SEARCH:
				answer.append( "type:search\nday:" + day + "\ntitle:" + searchTitle + "\ntext:" + searchText + "\nperson:" + searchPerson + "\nchannels:" + Arrays.toString( inChannelIds));
				break;
			default:
				answer.append( "type:unknown");
		}

		return answer.toString();
	}

	/**
	 * Compares against the stored day, so the result depends on whether this request's day was
	 * aligned remotely or locally.
	 */
	public boolean isSameRemoteDay(final int pTime) {
		return day == BroadcastFactoryNG.alignRemoteDay(pTime);
	}

	public boolean isSameLocalDay( final int pTime) {
		return day == BroadcastFactoryNG.alignLocalDay( pTime);
	}

	public boolean isLoading() {
		return alive && done != rowCount;
	}
}
