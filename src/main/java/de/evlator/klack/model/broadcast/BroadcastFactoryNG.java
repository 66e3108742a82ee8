/*
 * Loads broadcast data for BroadcastDataNG requests from three tiers: a per-day memory cache of
 * softly referenced channels, one compressed file per day under a cache directory, and JSON
 * requests over HTTP. A caller first tries loadFast, which reads only the memory cache, and then
 * calls enqueue, which hands the request to a single background thread. That thread dispatches by
 * request type to one of the doLoad methods. These fill the request's rows, rowPositions and done
 * counter (or its pending arrays) and report progress through a Handler on the main looper, which
 * fires start, update, failure and done callbacks while the request is alive. Static helpers align
 * timestamps to a day that starts at 05:30 in the remote or local time zone.
 */
package de.evlator.klack.model.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.SparseArray;

import de.evlator.io.FileManager;
import de.evlator.io.GrowingByteArrayInputStream;
import de.evlator.io.GrowingByteArrayOutputStream;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.ShortSparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evlator.klack.base.R;

/**
 * Singleton: the memory cache, the cache directory, the HTTP client and the worker thread all
 * belong to the one instance that getInstance creates.
 */
public class BroadcastFactoryNG {

	/**
	 * Message codes passed to sendToForeground; the foreground handler turns each one into the
	 * matching fire callback on the request that travels as the message object.
	 */
	private static final int MSG_DATA_START = 1;
	private static final int MSG_DATA_UPDATE = 2;
	private static final int MSG_DATA_FAILED = 3;
	private static final int MSG_DATA_DONE = 4;

	/**
	 * Id -1 is the key under which a day's highlights are cached and saved; inside a request's
	 * useChannelIds the same value marks a channel as already handled, so the batching loops skip
	 * it.
	 */
	private static final short HIGHLIGHTS_CHANNEL = -1;

	/**
	 * Remote day boundaries are computed in this zone; update() rebuilds it together with the
	 * three calendars below.
	 */
	static TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");
	private static Calendar REMOTE_CALENDAR = Calendar.getInstance(REMOTE_TIME_ZONE);
	/**
	 * A separate Calendar used only by alignRemoteDayNonMainLoop, which map() calls while parsing,
	 * so that parsing does not change the state of REMOTE_CALENDAR used by the other static
	 * helpers.
	 */
	private static Calendar REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);
	private static Calendar LOCAL_CALENDAR = Calendar.getInstance();

	/**
	 * Erzeugt die Zeitzone und die Kalender neu.
	 */
	public static void update() {
		REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");
		REMOTE_CALENDAR = Calendar.getInstance(REMOTE_TIME_ZONE);
		REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);
		LOCAL_CALENDAR = Calendar.getInstance();
	}

	static BroadcastFactoryNG aInstance;

	private DefaultHttpClient aHttpClient;

	Context aContext;

	private BroadcastFactoryForegroundHandler aForegroundHandler;

	private BroadcastFactoryBackgroundWorker aBackgroundWorker;

	/**
	 * Memory cache keyed by the aligned day timestamp; each value maps channel ids to soft
	 * references, so a channel can disappear under memory pressure and every lookup has to cope
	 * with null.
	 */
	SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<DayBroadcastChannelNG>();

	/**
	 * One file per day lives here, named by the day timestamp in base 36; a day value of 36, for
	 * example, gives the file name "10".
	 */
	private File aRootPath;

	/**
	 * Scratch byte buffer shared by load and save for record headers, inflated and compressed
	 * data.
	 */
	private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

	/**
	 * Scratch list of distinct channel ids that a doLoad method builds and then passes to load or
	 * sends in a request; in each use only the first count entries mean anything.
	 */
	private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;

	/**
	 * Holds the channels that load has just read. While they are referenced here, the soft
	 * references in the day cache cannot be cleared, so the lookup right after load finds them;
	 * the phase-1 loops then null the entries again.
	 */
	private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;

	/**
	 * HTTP task that parses the whole response body as one JSON array; a parse error is logged and
	 * rethrown as IOException, so it reaches the HTTP layer as an I/O failure.
	 */
	private static class JSONArrayTask extends HttpClientTask {

		public JSONArray data;

		@Override
		public void resetState() {
			super.resetState();
			data = null;
		}

		@Override
		public void onProcess (final InputStream inStream)
		throws IOException {
			try {
				data = new JSONArray(StreamUtil.getContent(inStream));
			} catch (final JSONException e) {
				Log.e(this, e);
				throw new IOException();
			}
		}

	}

	/**
	 * FileManager has to be prepared before getRoot is called; the cache directory "bcCache" sits
	 * next to the FileManager root. The handler is bound to the main looper, so every fire
	 * callback runs on the main thread, while the worker thread starts right here.
	 */
	private BroadcastFactoryNG(final Context context) {
		FileManager.prepareInstance(context);
		aRootPath = new File(FileManager.getInstance().getRoot().getParentFile(), "bcCache");

		aForegroundHandler = new BroadcastFactoryForegroundHandler(context.getMainLooper());
		aBackgroundWorker = new BroadcastFactoryBackgroundWorker(this);
		aBackgroundWorker.start();

		aHttpClient = HttpClient.newInstance(context);

		aContext = context;
	}

	/**
	 * Drops every pending handler message (a null token matches all), clears the worker queue and
	 * aborts the running request, then empties the memory cache and deletes all day files.
	 */
	public synchronized void clearCache() {
		aForegroundHandler.removeCallbacksAndMessages(null);
		aBackgroundWorker.removeAll();
		aDataByDay.clear();
		FileManager.deleteRecursive(aRootPath);
	}

	/**
	 * The application context is stored instead of the given one, so the singleton does not keep
	 * an Activity reachable; the class-level lock makes sure only one instance is created.
	 */
	public static synchronized BroadcastFactoryNG getInstance(final Context context) {
		if (aInstance == null) {
			aInstance = new BroadcastFactoryNG(context.getApplicationContext());
		}
		return aInstance;
	}

	/**
	 * Versucht, die angefragten Daten nur aus dem Speicher zu füllen.
	 */
	boolean loadFast (final BroadcastDataNG data) {
		boolean result = false;
		switch (data.type) {
			case BroadcastDataNG.TYPE_CURRENT_NEXT :
				result = data.done == data.rowCount || doLoadCurrentFast(data);
				break;
			case BroadcastDataNG.TYPE_BROADCAST_DETAIL :
				result = data.done == 1 || doLoadBroadcastFast(data);
				break;
			case BroadcastDataNG.TYPE_BROADCAST_LIST :
				result = data.done == data.rowCount || doLoadBroadcastListFast(data);
				break;
			case BroadcastDataNG.TYPE_PROGRAM_BY_STATION :
				result = data.done == data.rowCount || doLoadProgramByStationFast(data);
				break;
			case BroadcastDataNG.TYPE_BROADCAST_GENRE :
				result = doLoadBroadcastGenreListFast(data);
				break;
			case BroadcastDataNG.TYPE_HIGHLIGHTS :
				result = data.done == 1 || doLoadHighlightsFast(data);
				break;
			default :
		}
		return result;
	}

	/**
	 * Detail and highlights requests count as complete at done == 1 and all others at done ==
	 * rowCount; only incomplete requests reach the worker. A list request with rowCount 5 and done
	 * 5, for example, is not queued.
	 */
	public void enqueue (final BroadcastDataNG data) {
		if (data.type == BroadcastDataNG.TYPE_BROADCAST_DETAIL || data.type == BroadcastDataNG.TYPE_HIGHLIGHTS ? data.done != 1 : data.done != data.rowCount) {
			aBackgroundWorker.add(data);
		}
	}

	/**
	 * Removes the request from the queue or aborts it if it is running, then drops the handler
	 * messages whose object is this request, so no stale callback reaches it.
	 */
	public synchronized void remove (final BroadcastDataNG data) {
		if (data != null) {
			aBackgroundWorker.remove(data);
			aForegroundHandler.removeCallbacksAndMessages(data);
		}
	}

	/**
	 * Complete only if a broadcast object is already attached and its partial flag is clear; in
	 * that case done is set to 1 without any request.
	 */
	private boolean doLoadBroadcastFast (final BroadcastDataNG data) {
		final boolean result;
		if (data.broadcast != null) {
			if ((data.broadcast.flags & BroadcastNG.FLAG_IS_PARTIAL) == 0) {
				data.done = 1;
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Fetches one broadcast by id from the details endpoint. An existing partial broadcast is
	 * updated in place, so holders of that object see the new fields; otherwise a new one is
	 * attached. Runs only while done is still 0.
	 */
	private void doLoadBroadcast (final BroadcastDataNG data) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcast(...) start: " + data.broadcastId + " " + (data.broadcast == null ? "none" : (data.broadcast.flags & BroadcastNG.FLAG_IS_PARTIAL) == 0 ? "full" : "partial") + " " + data.alive);
		}
		if (data.alive && data.done == 0) {
			final JSONObject params = new JSONObject();
			final JSONArray broadcastIds = new JSONArray();
			boolean success = false;
			broadcastIds.put(data.broadcastId);
			try {
				params.put("broadcasts", broadcastIds);
			} catch (final JSONException e) {
				Log.e(this, e);
				sendToForeground(data, MSG_DATA_FAILED);
				return;
			}
			final JSONArrayTask task = new JSONArrayTask();
			// The task is attached to the request only while the HTTP call runs and is detached in
			// finally, whatever the call's outcome.
			data.task = task;
			try {
				HttpClient.execute(
							aContext,
							aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_tablet_broadcast_details)),
							Helper.toMap("data", params.toString()),
							task,
							aHttpClient,
							false
				);
				// Liveness is checked before the task state, so a request that was removed or
				// preempted during the call sends no message at all; a cancelled task also returns
				// quietly.
				if (!data.alive) {
					return;
				}
				if (task.getState().isFailure()) {
					sendToForeground(data, MSG_DATA_FAILED);
					return;
				}
				if (task.getState().isCancelled()) {
					return;
				}
			} finally {
				data.task = null;
			}
			if (!data.alive) {
				return;
			}
			final JSONArray jData = task.data;
			try {
				// Exactly one element is expected because one id was sent; any other length leaves
				// done at 0 and sends no update.
				if (jData.length() == 1) {
					if (data.broadcast == null) {
						data.broadcast = new BroadcastNG(jData.getJSONObject(0));
					} else {
						data.broadcast.update(new BroadcastNG(jData.getJSONObject(0)));
					}
					data.date = data.broadcast.time;
					// Clearing the partial flag makes doLoadBroadcastFast treat this broadcast as
					// complete next time.
					data.broadcast.flags &= ~BroadcastNG.FLAG_IS_PARTIAL;
					data.done++;
					success = true;
				}
			} catch (final JSONException e) {
				Log.e(this, e);
			}
			if (success) {
				sendToForeground(data, MSG_DATA_UPDATE);
			}
		}
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcast(...) fin: " + data.broadcastId + " " + (data.broadcast == null ? "none" : (data.broadcast.flags & BroadcastNG.FLAG_IS_PARTIAL) == 0 ? "full" : "partial") + " " + data.alive);
		}
	}

	/**
	 * Runs a title, text or person search for one day in batches of channels. Each matching
	 * broadcast becomes its own row: rows[p] is the channel and rowPositions[p] the index of the
	 * broadcast within it. Results collect in local arrays, which are sorted and handed over
	 * through the pending fields. None of these channels is passed to save.
	 */
	private void doLoadProgramBySearch (final BroadcastDataNG data) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadProgramBySearch(...) start: " + data.rowCount + " " + data.alive);
		}
		if (data.alive && data.done < data.rowCount) {
			aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, data.inChannelIds.length);
			int i = 0;
			boolean success = false;
			final JSONObject params = new JSONObject();
			final JSONArrayTask task = new JSONArrayTask();
			BroadcastChannelNG[] rows = data.rows;
			int[] rowPositions = data.rowPositions;
			short[] rowChannelIds = data.rowChannelIds;
			// New rows are appended after the rows the request already has, so rowCount starts at
			// the current array length.
			int rowCount = rows.length;
			try {
				params.put("date", data.day);
				if (data.searchTitle != null) {
					params.put("searchTitle", data.searchTitle);
				}
				if (data.searchText != null) {
					params.put("searchText", data.searchText);
				}
				if (data.searchPerson != null) {
					params.put("searchPerson", data.searchPerson);
				}
			} catch (final JSONException e) {
				Log.e(this, e);
			}
			// Index i keeps its value across batches, and each batch takes up to rowsPerRequest
			// distinct unhandled ids. With useChannelIds {5, -1, 7, 5, 9} and rowsPerRequest 2,
			// the first batch is {5, 7} and stops at i = 3; after the response, both 5 entries are
			// marked -1, so the second batch is {9}.
			while (data.alive && data.done < data.rowCount) {
				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, "doLoadProgramBySearch(...) run: " + data.done + "/" + data.rowCount + " " + data.alive);
				}
				// der Index i läuft über alle Anfragen weiter
				int k = 0;
				while (i < data.useChannelIds.length && k < data.rowsPerRequest) {
					final short id = data.useChannelIds[i];
					if (id == HIGHLIGHTS_CHANNEL) {
						i++;
					} else {
						int j = 0;
						while (j < k && aChannelIds[j] != id) {
							j++;
						}
						if (j == k) {
							aChannelIds[k++] = id;
						}
						i++;
					}
				}
				// No unhandled id is left after i, so the loop ends even if done has not reached
				// rowCount, which avoids an endless loop.
				if (k <= 0) {
					break;
				}
				final JSONArray channels = new JSONArray();
				for (int j = 0; j < k; j++) {
					channels.put(aChannelIds[j]);
				}
				try {
					params.put("channels", channels);
				} catch (final JSONException e) {
					Log.e(this, e);
					sendToForeground(data, MSG_DATA_FAILED);
					return;
				}
				if (data.alive) {
					data.task = task;
					try {
						HttpClient.execute(
									aContext,
									aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_onair)),
									Helper.toMap("data", params.toString()),
									task,
									aHttpClient,
									false
						);
						if (!data.alive) {
							return;
						}
						if (task.getState().isFailure()) {
							sendToForeground(data, MSG_DATA_FAILED);
							return;
						}
						if (task.getState().isCancelled()) {
							return;
						}
					} finally {
						data.task = null;
					}
					if (!data.alive) {
						return;
					}
					final JSONArray jChannels = task.data;
					task.resetState();
					// Returned ids that are not in useChannelIds, or are already marked, are
					// ignored; a matched entry is marked -1 at once so the pass after the response
					// does not count it a second time.
					for (int j = 0, jLength = jChannels.length(); j < jLength; j++) {
						final JSONObject jChannel = jChannels.optJSONObject(j);
						if (jChannel != null) {
							try {
								final short id = (short)jChannel.getInt("id");
								if (id == HIGHLIGHTS_CHANNEL) {
									continue;
								}
								int x;
								for (x = 0; x < data.useChannelIds.length; x++) {
									if (data.useChannelIds[x] == id) {
										break;
									}
								}
								if (x == data.useChannelIds.length) {
									continue;
								}
								data.useChannelIds[x] = HIGHLIGHTS_CHANNEL;
								final JSONArray jBroadcasts = jChannel.optJSONArray("broadcasts");
								int count;
								if (jBroadcasts == null || (count = jBroadcasts.length()) == 0) {
									data.done++;
								} else {
									// map() merges each parsed broadcast into an already cached
									// one with the same id when there is one, so existing rows
									// keep pointing at live objects.
									final BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(count)];
									int l = 0;
									for (x = 0; x < count; x++) {
										final JSONObject jBroadcast = jBroadcasts.optJSONObject(x);
										if (jBroadcast != null) {
											final BroadcastNG broadcast = new BroadcastNG(jBroadcast);
											if (broadcast.channelId == -1) {
												broadcast.channelId = id;
											}
											broadcasts[l++] = map(broadcast);
										}
									}
									if (l == 0) {
										data.done++;
									} else {
										final BroadcastNG[] result = Helper.resize(broadcasts, l);
										final BroadcastChannelNG bc = new BroadcastChannelNG(id, true);
										bc.broadcasts = result;
										// The three row arrays grow independently to hold l more
										// rows, copying their old contents first.
										if (rowCount + l > rows.length) {
											final BroadcastChannelNG[] x1 = new BroadcastChannelNG[Helper.idealObjectArraySize(rowCount + l)];
											System.arraycopy(rows, 0, x1, 0, rows.length);
											rows = x1;
										}
										if (rowCount + l > rowPositions.length) {
											final int[] x1 = new int[Helper.idealIntArraySize(rowCount + l)];
											System.arraycopy(rowPositions, 0, x1, 0, rowPositions.length);
											rowPositions = x1;
										}
										if (rowCount + l > rowChannelIds.length) {
											final short[] x1 = new short[Helper.idealShortArraySize(rowCount + l)];
											System.arraycopy(rowChannelIds, 0, x1, 0, rowChannelIds.length);
											rowChannelIds = x1;
										}
										// One row per broadcast: all rows point to the same
										// channel object and differ only in position 0..l-1.
										for (int p = rowCount, q = 0; q < l; q++) {
											rows[p] = bc;
											rowPositions[p] = q;
											rowChannelIds[p] = id;
											p++;
										}
										rowCount += l;
										data.done++;
										success = true;
									}
								}
							} catch (final JSONException e) {
								Log.e(this, e);
							}
						}
					}
					// Ids sent in this batch that the response did not cover are marked -1 and
					// counted as done at every position, so they are never requested again.
					for (int x = 0; x < k; x++) {
						final short id = aChannelIds[x];
						for (int j = 0; j < data.useChannelIds.length; j++) {
							if (data.useChannelIds[j] == id) {
								data.useChannelIds[j] = HIGHLIGHTS_CHANNEL;
								data.done++;
							}
						}
					}
				}
				// Only batches that added rows are trimmed, sorted and published; the three arrays
				// are set together under the request's lock so a reader holding that lock sees a
				// matching set, and success is reset for the next batch.
				if (success) {
					rows = Helper.resize(rows, rowCount);
					rowPositions = Helper.resize(rowPositions, rowCount);
					rowChannelIds = Helper.resize(rowChannelIds, rowCount);
					sort(rowCount, rows, rowPositions, rowChannelIds, data.inChannelIds);
					synchronized (data) {
						data.pendingRows = rows;
						data.pendingRowPositions = rowPositions;
						data.pendingRowChannelIds = rowChannelIds;
					}
					sendToForeground(data, MSG_DATA_UPDATE);
					success = false;
				}
			}
		}
		// Sent even after the request stopped being alive; the foreground handler ignores it in
		// that case.
		sendToForeground(data, MSG_DATA_DONE);
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadProgramBySearch(...) fin: " + data.done + "/" + data.rowCount + " " + data.alive);
		}
	}

	/**
	 * A rowPositions entry of -1 marks an unfilled row. Each cached channel fills its row with
	 * position 0 and also every later row with the same id; with inChannelIds {3, 4, 3} and only
	 * channel 3 cached, rows 0 and 2 are filled and done grows by 2.
	 */
	private boolean doLoadProgramByStationFast (final BroadcastDataNG input) {
		final DayBroadcastChannelNG bcs = aDataByDay.get(input.day);
		boolean changed = false;
		if (bcs != null) {
			for (int i = 0, k; i < input.rowCount; i++) {
				if (input.rowPositions[i] != -1) {
					continue;
				}
				final short id = input.inChannelIds[i];
				final BroadcastChannelNG bc = bcs.get(id);
				if (bc != null) {
					input.rows[i] = bc;
					input.rowPositions[i] = 0;
					input.done++;
					changed = true;
					for (k = i + 1; k < input.rowCount; k++) {
						if (input.inChannelIds[k] == id) {
							input.rows[k] = bc;
							input.rowPositions[k] = 0;
							input.done++;
						}
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Works in phases: 0 checks memory and collects missing ids, 1 rescans after those ids were
	 * loaded from the day file, 2 goes to the network. Without a day entry, ids are loaded from
	 * the file first and the method starts at phase 1, or goes straight to the network if nothing
	 * was read. Setting phase to 2 inside the loop ends it once the loop increments the counter.
	 */
	private void doLoadProgramByStation (final BroadcastDataNG input) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadProgramByStation(...) start: " + input.rowCount + " " + input.alive);
		}
		DayBroadcastChannelNG bcs = aDataByDay.get(input.day);
		boolean changed = false;
		// 0: Speicher, 1: aus Datei geladen, ab 2: Netz
		int phase;
		int search = 0;
		if (bcs == null) {
			// Builds the distinct ids of all rows so a single load call reads every needed channel
			// from the day file.
			aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, input.rowCount);
			for (int idIdx = 0, j; idIdx < input.rowCount; idIdx++) {
				final short id = input.inChannelIds[idIdx];
				for (j = 0; j < search && aChannelIds[j] != id; j++) {
					// nothing to do
				}
				if (j == search) {
					aChannelIds[search++] = id;
				}
			}
			if (search > 0 && load(input.day, aChannelIds, search)) {
				bcs = aDataByDay.get(input.day); // starte mit inneren Fast-Loop
				phase = 1;
			} else {
				phase = 2; // direkt ins Netz
			}
		} else {
			aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, input.rowCount);
			phase = 0;
		}
		// search now counts ids that were missing from memory during phase 0.
		search = 0;
		for (; phase < 2; phase++) {
			for (int i = 0; input.alive && i < input.rowCount; i++) {
				if (input.rows[i] != null) {
					continue;
				}
				// In phase 1 bcs is not null, because load returns true only after it has put at
				// least one channel into the day entry.
				final BroadcastChannelNG tmp = bcs.get(input.inChannelIds[i]);
				if (tmp != null) {
					input.rows[i] = tmp;
					input.rowPositions[i] = 0;
					input.done++;
					changed = true;
				} else if (phase == 0) {
					int j = 0;
					final short id = input.inChannelIds[i];
					while (j < search && aChannelIds[j] != id) {
						j++;
					}
					if (j == search) {
						aChannelIds[search++] = input.inChannelIds[i];
					}
				}
			}
			// Releases the strong references that load left in aChannels now that the rows hold
			// what they need.
			if (phase == 1) { // null out prefetch if it exists
				for (int i = 0; i < aChannels.length; i++) {
					aChannels[i] = null;
				}
			}
			if (!input.alive) {
				return;
			}
			if (changed) {
				sendToForeground(input, MSG_DATA_UPDATE);
				changed = false;
			}
			if (phase == 0) {
				// Only the ids missing in phase 0 are read from the file; if none are missing or
				// none could be read, the network phase follows directly.
				if (search != 0 && load(input.day, aChannelIds, search)) {
					bcs = aDataByDay.get(input.day); // starte mit innerem Slow-Loop
				} else {
					phase = 2;
				}
			}
		}
		if (input.alive && input.done < input.rowCount) {
			int count = 0;
			final JSONObject jobj = new JSONObject();
			final JSONArrayTask task = new JSONArrayTask();
			try {
				jobj.put("date", input.day);
			} catch (final JSONException e) {
				Log.e(this, e);
			}
			while (input.alive && input.done < input.rowCount) {
				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, "doLoadProgramByStation(...) run:" + count + "/" + input.done + "/" + input.rowCount + " " + input.alive);
				}
				// Each batch is chosen around the row position reported by the request's direction
				// adapter, so rows near that position are loaded first.
				count = selectPendingChannels(input);
				if (count <= 0) {
					break;
				}
				final JSONArray jarr = new JSONArray();
				try {
					jobj.put("channels", jarr);
				} catch (final JSONException e) {
					Log.e(this, e);
					sendToForeground(input, MSG_DATA_FAILED);
					return;
				}
				for (int j = 0; j < count; j++) {
					jarr.put(aChannelIds[j]);
				}
				if (input.alive) {
					input.task = task;
					try {
						HttpClient.execute(
									aContext,
									aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_onair)),
									Helper.toMap("data", jobj.toString()),
									task,
									aHttpClient,
									false
						);
						if (!input.alive) {
							return;
						}
						if (task.getState().isFailure()) {
							sendToForeground(input, MSG_DATA_FAILED);
							return;
						}
						if (task.getState().isCancelled()) {
							return;
						}
					} finally {
						input.task = null;
					}
					if (!input.alive) {
						return;
					}
					final JSONArray jChannels = task.data;
					task.resetState();
					boolean success = true;
					for (int j = 0, jLength = jChannels.length(); j < jLength; j++) {
						final JSONObject jChannel = jChannels.optJSONObject(j);
						if (jChannel == null) {
							success = false;
							continue;
						}
						try {
							final int id = jChannel.getInt("id");
							int x = 0;
							// A response channel is tied to the first row with its id; later rows
							// with the same id are filled by the loop further down.
							while (x < input.rowCount && input.inChannelIds[x] != id) {
								x++;
							}
							if (x == input.rowCount) {
								continue;
							}
							// bei updates bleiben bereits aktive IDs drin, daher raus damit!
							int y;
							for (y = 0; y < count && aChannelIds[y] != id; y++) {
								// nothing to do
							}
							if (y < count) {
								// The answered id is removed from the batch list, so after the
								// response loop the list holds exactly the channels the server
								// left out; batch {3, 4, 9} with an answer for 4 becomes {3, 9}
								// with count 2.
								System.arraycopy(aChannelIds, y + 1, aChannelIds, y, count - y - 1);
								count--;
							}
							final JSONArray jBroadcasts = jChannel.optJSONArray("broadcasts");
							final BroadcastChannelNG bc;
							int k;
							if (jBroadcasts == null || (k = jBroadcasts.length()) <= 0) {
								bc = new BroadcastChannelNG(input.inChannelIds[x], false);
							} else {
								BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(k)];
								int l = 0;
								final short tmpId = input.inChannelIds[x];
								for (int n = 0; n < k; n++) {
									final JSONObject jBroadcast = jBroadcasts.optJSONObject(n);
									if (jBroadcast != null) {
										final BroadcastNG broadcast = new BroadcastNG(jBroadcast);
										if (broadcast.channelId == -1) {
											broadcast.channelId = tmpId;
										}
										broadcasts[l++] = map(broadcast);
									}
								}
								if (l == 0) {
									broadcasts = BroadcastNG.EMPTY;
								}
								bc = new BroadcastChannelNG(tmpId, false);
								bc.broadcasts = Helper.resize(broadcasts, l);
							}
							// The day entry is created only here when neither memory nor the file
							// had one for this day.
							if (bcs == null) {
								bcs = new DayBroadcastChannelNG();
								aDataByDay.put(input.day, bcs);
							}
							bcs.put(bc);
							input.rows[x] = bc;
							input.rowPositions[x] = 0;
							// Each channel received over the network is appended to the day file
							// right away.
							save(input.day, bc);
							input.done++;
							final short channelId = bc.channelId;
							for (k = x + 1; k < input.rowCount; k++) {
								if (input.inChannelIds[k] == channelId) {
									input.rows[k] = bc;
									input.rowPositions[k] = 0;
									input.done++;
								}
							}
							changed = true;
						} catch (final JSONException e) {
							Log.e(this, e);
							success = false;
						}
					}
					// ohne Antwort gebliebene Sender sind leer
					for (int j = 0, k; j < count; j++) {
						final short id = aChannelIds[j];
						final BroadcastChannelNG bc = new BroadcastChannelNG(id, false);
						if (success) {
							save(input.day, bc);
						}
						for (k = 0; k < input.rowCount; k++) {
							if (input.rowChannelIds[k] == id) {
								input.rows[k] = bc;
								input.rowPositions[k] = 0;
								changed = true;
								input.done++;
							}
						}
					}
				}
				if (changed) {
					sendToForeground(input, MSG_DATA_UPDATE);
					changed = false;
				}
			}
		}
		// Unlike the search and genre loaders, the done message is sent only while the request is
		// still alive.
		if (input.alive) {
			sendToForeground(input, MSG_DATA_DONE);
			if (DebugFlags.BROADCAST_DATA) {
				Log.d(this, "doLoadProgramByStation(...) fin: " + input.done + "/" + input.rowCount + " " + input.alive);
			}
		}
	}

	/**
	 * For each unfilled row, stores the index of the broadcast running at input.date: the first
	 * one that started before and ends after it, or one that starts exactly then. With broadcasts
	 * 05:30–07:00 and 07:00–08:00 and a date of 07:30, the position is 1; with no match it becomes
	 * broadcasts.length.
	 */
	private boolean doLoadCurrentFast (final BroadcastDataNG input) {
		final DayBroadcastChannelNG bcs = aDataByDay.get(input.day);
		boolean changed = false;
		if (bcs != null) {
			for (int i = 0, j; i < input.rowCount; i++) {
				boolean earlierOne = false;
				boolean laterOne = false;
				if (input.rowPositions[i] != -1) {
					continue;
				}
				final short id = input.inChannelIds[i];
				final BroadcastChannelNG bc = bcs.get(id);
				if (bc != null) {
					input.rows[i] = bc;
					final BroadcastNG[] broadcasts = bc.broadcasts;
					for (j = 0; j < broadcasts.length; j++) {
						final BroadcastNG broadcast = broadcasts[j];
						if (broadcast.time < input.date) {
							if (broadcast.timeEnd > input.date) {
								earlierOne = true;
								break;
							}
						} else {
							if (broadcast.time == input.date) {
								earlierOne = false;
								break;
							}
							laterOne = true;
						}
					}
					if (j + 1 >= broadcasts.length) {
						if (DebugFlags.BROADCAST_DATA) {
							Log.d(this, "noHit -> earlier? " + earlierOne + " -- later? " + laterOne);
						}
						if (!earlierOne) {
							// Subtracting one second from the 05:30 start lands at 05:29:59, which
							// alignRemoteDay moves to the previous day's start.
							final DayBroadcastChannelNG bcs2 = aDataByDay.get(alignRemoteDay(input.day - 1));
							if (bcs2 != null) {
								final BroadcastChannelNG bc2 = bcs2.get(bc.channelId);
								if (bc2 != null) {
									final BroadcastNG[] broadcasts2 = bc2.broadcasts;
									int k;
									for (k = 0; k < broadcasts2.length; k++) {
										final BroadcastNG broadcast = broadcasts2[k];
										if (broadcast.time <= input.date && broadcast.timeEnd > input.date) {
											break;
										}
									}
									if (DebugFlags.BROADCAST_DATA) {
										if (k < broadcasts2.length) {
											Log.d(this, "hit yesterday");
										}
									}
								}
							}
						}
						if (!laterOne) {
							// Adding 25 hours lands past 05:30 on the next day even when that day
							// is 23 or 25 hours long, and alignRemoteDay then snaps it to that
							// day's start.
							final DayBroadcastChannelNG bcs2 = aDataByDay.get(alignRemoteDay(input.day + 25 * 3600));
							if (bcs2 != null) {
								final BroadcastChannelNG bc2 = bcs2.get(bc.channelId);
								if (bc2 != null) {
									final BroadcastNG[] broadcasts2 = bc2.broadcasts;
									int k;
									for (k = 0; k < broadcasts2.length; k++) {
										final BroadcastNG broadcast = broadcasts2[k];
										if (broadcast.time > input.date) {
											break;
										}
									}
									if (DebugFlags.BROADCAST_DATA) {
										if (k < broadcasts2.length) {
											Log.d(this, "hit tomorrow");
										}
									}
								}
							}
						}
					}
					// The same position is copied to every later row that shows the same channel.
					input.rowPositions[i] = j;
					input.done++;
					changed = true;
					for (int k = i + 1; k < input.rowCount; k++) {
						if (input.inChannelIds[k] == id) {
							input.rows[k] = bc;
							input.rowPositions[k] = j;
							input.done++;
						}
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Loads the broadcast running at input.date for each channel row, through the same memory,
	 * file and network phases as doLoadProgramByStation. A row's position is the index of the
	 * broadcast with start <= date < end, or the array length when none matches.
	 */
	private void doLoadCurrent (final BroadcastDataNG input) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadCurrent(...) start: " + input.rowCount + " " + input.alive);
		}
		DayBroadcastChannelNG bcs = aDataByDay.get(input.day);
		boolean changed = false;
		// 0: Speicher, 1: aus Datei geladen, ab 2: Netz
		int phase;
		int search = 0;
		BroadcastNG[] broadcasts = BroadcastNG.EMPTY;
		if (bcs == null) {
			aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, input.rowCount);
			for (int idIdx = 0, j; idIdx < input.rowCount; idIdx++) {
				final short id = input.inChannelIds[idIdx];
				for (j = 0; j < search && aChannelIds[j] != id; j++) {
					// nothing to do
				}
				if (j == search) {
					aChannelIds[search++] = id;
				}
			}
			if (load(input.day, aChannelIds, search)) {
				bcs = aDataByDay.get(input.day); // starte mit inneren Fast-Loop
				phase = 1;
			} else {
				phase = 2; // direkt ins Netz
			}
		} else {
			aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, input.rowCount);
			phase = 0;
		}
		search = 0;
		for (; phase < 2; phase++) {
			for (int i = 0; input.alive && i < input.rowCount; i++) {
				// Rows are tested by rowPositions == -1 here, while doLoadProgramByStation tests
				// for a null row.
				if (input.rowPositions[i] != -1) {
					continue;
				}
				final BroadcastChannelNG tmp = bcs.get(input.inChannelIds[i]);
				if (tmp != null) {
					input.rows[i] = tmp;
					broadcasts = tmp.broadcasts;
					int j;
					for (j = 0; j < broadcasts.length; j++) {
						final BroadcastNG broadcast = broadcasts[j];
						if (broadcast.time <= input.date && broadcast.timeEnd > input.date) {
							break;
						}
					}
					input.rowPositions[i] = j;
					input.done++;
					final short id = tmp.channelId;
					for (int k = i + 1; k < input.rowCount; k++) {
						if (input.inChannelIds[k] == id) {
							input.rows[k] = tmp;
							input.rowPositions[k] = j;
							input.done++;
						}
					}
					changed = true;
				} else if (phase == 0) {
					int j = 0;
					final short id = input.inChannelIds[i];
					while (j < search && aChannelIds[j] != id) {
						j++;
					}
					if (j == search) {
						aChannelIds[search++] = input.inChannelIds[i];
					}
				}
			}
			if (phase == 1) { // null out prefetch if it exists
				for (int i = 0; i < aChannels.length; i++) {
					aChannels[i] = null;
				}
			}
			if (!input.alive) {
				return;
			}
			if (changed) {
				sendToForeground(input, MSG_DATA_UPDATE);
				changed = false;
			}
			if (phase == 0) {
				if (search > 0 && load(input.day, aChannelIds, search)) {
					bcs = aDataByDay.get(input.day);
				} else {
					phase = 2;
				}
			}
		}
		// Unlike the station loader, this network phase is entered without a liveness check; the
		// while loop checks alive before each batch.
		if (input.done < input.rowCount) {
			final JSONObject jobj = new JSONObject();
			final JSONArray jarr = new JSONArray();
			final JSONArrayTask task = new JSONArrayTask();
			try {
				jobj.put("date", input.day);
				jobj.put("channels", jarr);
			} catch (final JSONException e) {
				Log.e(this, e);
				sendToForeground(input, MSG_DATA_FAILED);
				return;
			}
			int count;
			while (input.alive && input.done < input.rowCount) {
				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, "doLoadCurrent(...) run: " + input.done + "/" + input.rowCount + " " + input.alive);
				}
				count = selectPendingChannels(input);
				if (count <= 0) {
					break;
				}
				final JSONArray channels = new JSONArray();
				try {
					jobj.put("channels", channels);
				} catch (final JSONException e) {
					Log.e(this, e);
					sendToForeground(input, MSG_DATA_FAILED);
					return;
				}
				for (int j = 0; j < count; j++) {
					channels.put(aChannelIds[j]);
				}
				if (input.alive) {
					input.task = task;
					try {
						HttpClient.execute(
									aContext,
									aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_onair)),
									Helper.toMap("data", jobj.toString()),
									task,
									aHttpClient,
									false
						);
						if (!input.alive) {
							return;
						}
						if (task.getState().isFailure()) {
							sendToForeground(input, MSG_DATA_FAILED);
							return;
						}
						if (task.getState().isCancelled()) {
							return;
						}
					} finally {
						input.task = null;
					}
					if (!input.alive) {
						return;
					}
					final JSONArray jChannels = task.data;
					task.resetState();
					boolean success = true;
					for (int j = 0, jLength = jChannels.length(); j < jLength; j++) {
						final JSONObject jChannel = jChannels.optJSONObject(j);
						if (jChannel == null) {
							success = false;
							continue;
						}
						try {
							final int id = jChannel.getInt("id");
							int x = 0;
							while (x < input.rowCount && input.inChannelIds[x] != id) {
								x++;
							}
							if (x == input.rowCount) {
								continue;
							}
							// bei updates bleiben bereits aktive IDs drin, daher raus damit!
							int y;
							for (y = 0; y < count && aChannelIds[y] != id; y++) {
								// nothing to do
							}
							if (y < count) {
								System.arraycopy(aChannelIds, y + 1, aChannelIds, y, count - y - 1);
								count--;
							}
							final short tmpId = input.inChannelIds[x];
							final JSONArray jBroadcasts = jChannel.optJSONArray("broadcasts");
							final BroadcastChannelNG bc;
							int k;
							if (jBroadcasts == null || (k = jBroadcasts.length()) <= 0) {
								bc = new BroadcastChannelNG(tmpId, false);
								broadcasts = bc.broadcasts;
							} else {
								broadcasts = new BroadcastNG[Helper.idealObjectArraySize(k)];
								int l = 0;
								for (int n = 0; n < k; n++) {
									final JSONObject jBroadcast = jBroadcasts.optJSONObject(n);
									if (jBroadcast != null) {
										final BroadcastNG broadcast = new BroadcastNG(jBroadcast);
										if (broadcast.channelId == -1) {
											broadcast.channelId = tmpId;
										}
										broadcasts[l++] = map(broadcast);
									}
								}
								if (l == 0) {
									broadcasts = BroadcastNG.EMPTY;
								}
								broadcasts = Helper.resize(broadcasts, l);
								bc = new BroadcastChannelNG(tmpId, false);
								bc.broadcasts = broadcasts;
							}
							if (bcs == null) {
								bcs = new DayBroadcastChannelNG();
								aDataByDay.put(input.day, bcs);
							}
							bcs.put(bc);
							save(input.day, bc);
							input.rows[x] = bc;
							int p;
							// The running broadcast is searched once per channel and shared by
							// every row showing that channel.
							for (p = 0; p < broadcasts.length; p++) {
								final BroadcastNG broadcast = broadcasts[p];
								if (broadcast.time <= input.date && broadcast.timeEnd > input.date) {
									break;
								}
							}
							// Rows from x onward with this channel all receive the same channel
							// and position.
							for (; x < input.rowCount; x++) {
								if (input.inChannelIds[x] == tmpId) {
									input.rows[x] = bc;
									input.rowPositions[x] = p;
									input.done++;
								}
							}
							changed = true;
						} catch (final JSONException e) {
							Log.e(this, e);
							success = false;
						}
					}
					// ohne Antwort gebliebene Sender sind leer
					for (int j = 0, k; j < count; j++) {
						final short id = aChannelIds[j];
						final BroadcastChannelNG bc = new BroadcastChannelNG(id, false);
						if (success) {
							save(input.day, bc);
						}
						for (k = 0; k < input.rowCount; k++) {
							if (input.rowChannelIds[k] == id) {
								input.rows[k] = bc;
								input.rowPositions[k] = 0;
								changed = true;
								input.done++;
							}
						}
					}
				}
				if (changed) {
					sendToForeground(input, MSG_DATA_UPDATE);
					changed = false;
				}
			}
		}
		if (input.alive) {
			sendToForeground(input, MSG_DATA_DONE);
			if (DebugFlags.BROADCAST_DATA) {
				Log.d(this, "doLoadCurrent(...) fin: " + input.done + "/" + input.rowCount + " " + input.alive);
			}
		}
	}

	/**
	 * Highlights use a single row 0, filled from the day's channel -1 when it is cached.
	 */
	private boolean doLoadHighlightsFast (final BroadcastDataNG data) {
		final DayBroadcastChannelNG bcs = aDataByDay.get(data.day);
		boolean changed = false;
		if (bcs != null) {
			final BroadcastChannelNG tmp = bcs.get(HIGHLIGHTS_CHANNEL);
			if (tmp != null) {
				data.rows[0] = tmp;
				data.rowPositions[0] = 0;
				data.done++;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Loads the day's highlights as one row from memory, the day file or the highlights endpoint.
	 * The network result is always placed in row 0, but it is cached and saved only when every
	 * entry parsed, so a partial list is shown without being stored.
	 */
	private void doLoadHighlights (final BroadcastDataNG data) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadHighlights(...) start: " + data.alive);
		}
		DayBroadcastChannelNG bcs = aDataByDay.get(data.day);
		boolean changed = false;
		// 0: Speicher, 1: aus Datei geladen, ab 2: Netz
		int phase;
		aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, 1);
		aChannelIds[0] = HIGHLIGHTS_CHANNEL;
		if (bcs == null) {
			if (load(data.day, aChannelIds, 1)) {
				bcs = aDataByDay.get(data.day); // starte mit inneren Fast-Loop
				phase = 1;
			} else {
				phase = 2; // direkt ins Netz
			}
		} else {
			phase = 0;
		}
		// The loop stops as soon as row 0 is filled, so a memory hit skips the file.
		for (; phase < 2 && data.rows[0] == null; phase++) {
			final BroadcastChannelNG tmp = bcs.get(HIGHLIGHTS_CHANNEL);
			if (tmp != null) {
				data.rows[0] = tmp;
				data.rowPositions[0] = 0;
				changed = true;
				data.done++;
			}
			if (phase == 1) { // null out prefetch if it exists
				for (int i = 0; i < aChannels.length; i++) {
					aChannels[i] = null;
				}
			}
			if (!data.alive) {
				return;
			}
			if (changed) {
				sendToForeground(data, MSG_DATA_UPDATE);
				changed = false;
			}
			if (phase == 0) {
				if (load(data.day, aChannelIds, 1)) {
					bcs = aDataByDay.get(data.day);
				} else {
					phase = 2;
				}
			}
		}
		if (data.done != 1) {
			final JSONArrayTask task = new JSONArrayTask();
			boolean success = true;
			if (data.alive) {
				data.task = task;
				try {
					HttpClient.execute(
								aContext,
								aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_highlights)),
								Helper.toMap("date", Integer.toString(data.day), "format", "json"),
								task,
								aHttpClient,
								false
					);
					if (!data.alive) {
						return;
					}
					if (task.getState().isFailure()) {
						sendToForeground(data, MSG_DATA_FAILED);
						return;
					}
					if (task.getState().isCancelled()) {
						return;
					}
				} finally {
					data.task = null;
				}
				if (!data.alive) {
					return;
				}
				// The highlights response is a flat array of broadcasts rather than an array of
				// channels.
				final JSONArray jrows = task.data;
				task.resetState();
				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, jrows.toString());
				}
				final int jlen = jrows.length();
				BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(jlen)];
				int pos = 0;
				for (int i = 0; i < jlen; i++) {
					final JSONObject jrow = jrows.optJSONObject(i);
					if (jrow != null) {
						try {
							broadcasts[pos] = map(new BroadcastNG(jrow));
							pos++;
						} catch (final JSONException e) {
							Log.e(this, e);
							success = false;
						}
					}
				}
				if (pos == 0) {
					broadcasts = BroadcastNG.EMPTY;
				}
				final BroadcastChannelNG bc = new BroadcastChannelNG(HIGHLIGHTS_CHANNEL, false);
				bc.broadcasts = Helper.resize(broadcasts, pos);
				if (success) {
					if (bcs == null) {
						bcs = aDataByDay.get(data.day);
						if (bcs == null) {
							bcs = new DayBroadcastChannelNG();
							aDataByDay.put(data.day, bcs);
						}
					}
					bcs.put(bc);
					save(data.day, bc);
				}
				data.rows[0] = bc;
				data.rowPositions[0] = 0;
				data.done++;
				changed = true;
			}
			if (changed) {
				sendToForeground(data, MSG_DATA_UPDATE);
			}
		}
		if (data.alive) {
			sendToForeground(data, MSG_DATA_DONE);
			if (DebugFlags.BROADCAST_DATA) {
				Log.d(this, "doLoadHighlights(...) fin: " + data.done + " " + data.alive);
			}
		}
	}

	/**
	 * Sortiert die Zeilen nach Startzeit, bei gleicher Startzeit nach der Reihenfolge in inChannelIds.
	 */
	private static void sort (final int rowCount, final BroadcastChannelNG[] rows, final int[] rowPositions, final short[] rowChannelIds, final short[] inChannelIds) {
		// Selection by start time: for each r the smallest start time among the remaining rows and
		// its number of ties k are found, then all k tied rows are moved into r..r+k-1 in scan
		// order. With start times [20:00, 19:00, 19:00], rows 1 and 2 move to the front, giving
		// [19:00, 19:00, 20:00].
		for (int r = 0; r < rowCount; r++) {
			BroadcastNG broadcast = rows[r].broadcasts[rowPositions[r]];
			int s = r;
			int k = 1;
			int t = broadcast.time;
			for (int i = r + 1; i < rowCount; i++) {
				final BroadcastNG cb = rows[i].broadcasts[rowPositions[i]];
				if (t > cb.time) {
					broadcast = cb;
					t = cb.time;
					s = i;
					k = 1;
				} else if (t == cb.time) {
					k++;
				}
			}
			if (r != s || k > 1) {
				for (int j = 0, l; s < rowCount && j < k; s++) {
					final BroadcastNG cb = rows[s].broadcasts[rowPositions[s]];
					if (cb.time == broadcast.time) {
						l = r + j;
						final BroadcastChannelNG bc = rows[s];
						rows[s] = rows[l];
						rows[l] = bc;
						final int p = rowPositions[s];
						rowPositions[s] = rowPositions[l];
						rowPositions[l] = p;
						final short c = rowChannelIds[s];
						rowChannelIds[s] = rowChannelIds[l];
						rowChannelIds[l] = c;
						j++;
					}
				}
				// k becomes the end of the tie block; the loop below orders the block by each
				// channel's index in inChannelIds and leaves r on the block's last row, so the
				// outer loop continues after the block.
				k += r;
				for (; r < k - 1; r++) {
					broadcast = rows[r].broadcasts[rowPositions[r]];
					int j = 0;
					short c = broadcast.channelId;
					while (j < inChannelIds.length && inChannelIds[j] != c) {
						j++;
					}
					for (int y = r + 1; y < k; y++) {
						final BroadcastNG cb = rows[y].broadcasts[rowPositions[y]];
						int x = 0;
						c = cb.channelId;
						// Only channels found before index j in inChannelIds count as earlier; a
						// channel missing from inChannelIds gets j equal to its length and so
						// sorts after every listed one.
						while (x < j && inChannelIds[x] != c) {
							x++;
						}
						if (x < j) {
							final BroadcastChannelNG bc = rows[r];
							rows[r] = rows[y];
							rows[y] = bc;
							final int p = rowPositions[r];
							rowPositions[r] = rowPositions[y];
							rowPositions[y] = p;
							c = rowChannelIds[r];
							rowChannelIds[r] = rowChannelIds[y];
							rowChannelIds[y] = c;
							j = x;
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one row for each cached broadcast whose genres contain the requested genre bit. A
	 * channel already present in rowChannelIds only counts as done. Unlike the slow path, the
	 * result replaces the request's rows directly instead of its pending arrays.
	 */
	private boolean doLoadBroadcastGenreListFast (final BroadcastDataNG input) {
		final DayBroadcastChannelNG bcs = aDataByDay.get(input.day);
		boolean changed = false;
		if (bcs != null) {
			// Subtraction binds tighter than the shift, so genre 3 gives the mask 1 << 2 = 4, and
			// a broadcast matches when that bit is set.
			final int genre = 1 << input.genre - 1;
			BroadcastChannelNG[] rows = input.rows;
			int rowCount = rows.length;
			int[] rowPositions = input.rowPositions;
			short[] rowChannelIds = input.rowChannelIds;
			for (int i = 0; i < input.useChannelIds.length; i++) {
				if (input.useChannelIds[i] == HIGHLIGHTS_CHANNEL) {
					continue;
				}
				final short id = input.useChannelIds[i];
				int j = 0;
				while (j < rowCount && rowChannelIds[j] != id) {
					j++;
				}
				if (j == rowCount) {
					final BroadcastChannelNG bc = bcs.get(id);
					if (bc != null) {
						final BroadcastNG[] broadcasts = bc.broadcasts;
						for (j = 0; j < broadcasts.length; j++) {
							if ((broadcasts[j].genres & genre) == genre) {
								if (rowCount == rows.length) {
									final BroadcastChannelNG[] tmp = new BroadcastChannelNG[Helper.idealObjectArraySize(rowCount + 1)];
									System.arraycopy(rows, 0, tmp, 0, rows.length);
									rows = tmp;
								}
								if (rowCount == rowPositions.length) {
									final int[] tmp = new int[Helper.idealIntArraySize(rowCount + 1)];
									System.arraycopy(rowPositions, 0, tmp, 0, rowPositions.length);
									rowPositions = tmp;
								}
								if (rowCount == rowChannelIds.length) {
									final short[] tmp = new short[Helper.idealShortArraySize(rowCount + 1)];
									System.arraycopy(rowChannelIds, 0, tmp, 0, rowChannelIds.length);
									rowChannelIds = tmp;
								}
								rows[rowCount] = bc;
								rowPositions[rowCount] = j;
								rowChannelIds[rowCount] = id;
								rowCount++;
								changed = true;
							}
						}
						// A channel found in the cache is marked -1 whether or not any of its
						// broadcasts matched, so it is neither searched again nor requested.
						input.useChannelIds[i] = HIGHLIGHTS_CHANNEL;
						input.done++;
					}
				} else {
					input.useChannelIds[i] = HIGHLIGHTS_CHANNEL;
					input.done++;
				}
			}
			if (changed) {
				final BroadcastChannelNG[] resultRows = Helper.resize(rows, rowCount);
				rowPositions = Helper.resize(rowPositions, rowCount);
				rowChannelIds = Helper.resize(rowChannelIds, rowCount);
				sort(rowCount, resultRows, rowPositions, rowChannelIds, input.inChannelIds);
				synchronized (input) {
					input.rows = resultRows;
					input.rowPositions = rowPositions;
					input.rowChannelIds = rowChannelIds;
				}
			}
		}
		return changed;
	}

	/**
	 * Builds the genre list in memory, file and network phases like the other loaders, but the
	 * network requests carry the genre, the channels are never saved, and batches run over
	 * useChannelIds like the search loader.
	 */
	private void doLoadBroadcastGenreList (final BroadcastDataNG input) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcastGenreList(...) start: " + input.rowCount + " " + input.alive);
		}
		DayBroadcastChannelNG bcs = aDataByDay.get(input.day);
		boolean changed = false;
		// 0: Speicher, 1: aus Datei geladen, ab 2: Netz
		int phase;
		int search = 0;
		final int genre = 1 << input.genre - 1;
		BroadcastChannelNG[] rows = input.rows;
		int[] rowPositions = input.rowPositions;
		short[] rowChannelIds = input.rowChannelIds;
		int rowCount = rows.length;
		if (bcs == null) {
			aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, input.useChannelIds.length);
			for (int i = 0; i < input.useChannelIds.length; i++) {
				if (input.useChannelIds[i] == HIGHLIGHTS_CHANNEL) {
					continue;
				}
				final short id = input.useChannelIds[i];
				int j = 0;
				while (j < search && aChannelIds[j] != id) {
					j++;
				}
				if (j == search) {
					aChannelIds[search++] = id;
				}
			}
			if (load(input.day, aChannelIds, search)) {
				bcs = aDataByDay.get(input.day); // starte mit inneren Fast-Loop
				phase = 1;
			} else {
				phase = 2; // direkt ins Netz
			}
		} else {
			aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, input.useChannelIds.length);
			phase = 0;
		}
		// search is reused as the count of ids that were missing from memory in phase 0.
		search = 0;
		for (; phase < 2; phase++) {
			for (int i = 0; input.alive && i < input.useChannelIds.length; i++) {
				if (input.useChannelIds[i] == HIGHLIGHTS_CHANNEL) {
					continue;
				}
				final short id = input.useChannelIds[i];
				int j = 0;
				while (j < rowCount && rowChannelIds[j] != id) {
					j++;
				}
				if (j == rowCount) {
					final BroadcastChannelNG tmp = bcs.get(id);
					if (tmp != null) {
						final BroadcastNG[] broadcasts = tmp.broadcasts;
						for (j = 0; j < broadcasts.length; j++) {
							if ((broadcasts[j].genres & genre) == genre) {
								if (rowCount == rows.length) {
									final BroadcastChannelNG[] x = new BroadcastChannelNG[Helper.idealObjectArraySize(rowCount + 1)];
									System.arraycopy(rows, 0, x, 0, rows.length);
									rows = x;
								}
								if (rowCount == rowPositions.length) {
									final int[] x = new int[Helper.idealIntArraySize(rowCount + 1)];
									System.arraycopy(rowPositions, 0, x, 0, rowPositions.length);
									rowPositions = x;
								}
								if (rowCount == rowChannelIds.length) {
									final short[] x = new short[Helper.idealShortArraySize(rowCount + 1)];
									System.arraycopy(rowChannelIds, 0, x, 0, rowChannelIds.length);
									rowChannelIds = x;
								}
								rows[rowCount] = tmp;
								rowPositions[rowCount] = j;
								rowChannelIds[rowCount] = id;
								rowCount++;
								changed = true;
							}
						}
						input.useChannelIds[i] = HIGHLIGHTS_CHANNEL;
						input.done++;
					} else if (phase == 0) {
						j = 0;
						while (j < search && aChannelIds[j] != id) {
							j++;
						}
						if (j == search) {
							aChannelIds[search++] = id;
						}
					}
				} else {
					input.useChannelIds[i] = HIGHLIGHTS_CHANNEL;
					input.done++;
				}
			}
			if (phase == 1) { // null out prefetch if it exists
				for (int i = 0; i < aChannels.length; i++) {
					aChannels[i] = null;
				}
			}
			if (!input.alive) {
				return;
			}
			// Each phase that added rows publishes a trimmed and sorted copy through the pending
			// arrays under the request's lock.
			if (changed) {
				rows = Helper.resize(rows, rowCount);
				rowPositions = Helper.resize(rowPositions, rowCount);
				rowChannelIds = Helper.resize(rowChannelIds, rowCount);
				sort(rowCount, rows, rowPositions, rowChannelIds, input.inChannelIds);
				synchronized (input) {
					input.pendingRows = rows;
					input.pendingRowPositions = rowPositions;
					input.pendingRowChannelIds = rowChannelIds;
				}
				sendToForeground(input, MSG_DATA_UPDATE);
				changed = false;
			}
			if (phase == 0) {
				if (search != 0 && load(input.day, aChannelIds, search)) {
					bcs = aDataByDay.get(input.day);
				} else {
					phase = 2;
				}
			}
		}
		if (input.alive && input.done < input.rowCount) {
			int i = 0;
			final JSONObject jobj = new JSONObject();
			final JSONArrayTask task = new JSONArrayTask();
			try {
				jobj.put("date", input.day);
				jobj.put("genre", input.genre);
			} catch (final JSONException e) {
				Log.e(this, e);
			}
			while (input.alive && input.done < input.rowCount) {
				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, "doLoadBroadcastGenreList(...) run: " + input.done + "/" + input.rowCount + " " + input.alive);
				}
				// der Index i läuft über alle Anfragen weiter
				int count = 0;
				while (i < input.useChannelIds.length && count < input.rowsPerRequest) {
					final short id = input.useChannelIds[i];
					if (id == HIGHLIGHTS_CHANNEL) {
						i++;
					} else {
						int k = 0;
						while (k < count && aChannelIds[k] != id) {
							k++;
						}
						if (k == count) {
							aChannelIds[count++] = id;
						}
						i++;
					}
				}
				if (count <= 0) {
					break;
				}
				final JSONArray jarr = new JSONArray();
				for (int j = 0; j < count; j++) {
					jarr.put(aChannelIds[j]);
				}
				try {
					jobj.put("channels", jarr);
				} catch (final JSONException e) {
					Log.e(this, e);
					sendToForeground(input, MSG_DATA_FAILED);
					return;
				}
				if (input.alive) {
					input.task = task;
					try {
						HttpClient.execute(
									aContext,
									aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_onair)),
									Helper.toMap("data", jobj.toString()),
									task,
									aHttpClient,
									false
						);
						if (!input.alive) {
							return;
						}
						if (task.getState().isFailure()) {
							sendToForeground(input, MSG_DATA_FAILED);
							return;
						}
						if (task.getState().isCancelled()) {
							return;
						}
					} finally {
						input.task = null;
					}
					if (!input.alive) {
						return;
					}
					final JSONArray jChannels = task.data;
					task.resetState();
					for (int j = 0, jLength = jChannels.length(); j < jLength; j++) {
						final JSONObject jChannel = jChannels.optJSONObject(j);
						if (jChannel != null) {
							try {
								final short id = (short)jChannel.getInt("id");
								if (id == HIGHLIGHTS_CHANNEL) {
									continue;
								}
								int k;
								for (k = 0; k < input.useChannelIds.length; k++) {
									if (input.useChannelIds[k] == id) {
										break;
									}
								}
								if (k == input.useChannelIds.length) {
									continue;
								}
								input.useChannelIds[k] = HIGHLIGHTS_CHANNEL;
								final JSONArray jBroadcasts = jChannel.optJSONArray("broadcasts");
								// k is reused here to hold the number of broadcasts in this
								// channel.
								if (jBroadcasts == null || (k = jBroadcasts.length()) == 0) {
									input.done++;
								} else {
									final BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(k)];
									int l = 0;
									for (int n = 0; n < k; n++) {
										final JSONObject jBroadcast = jBroadcasts.optJSONObject(n);
										if (jBroadcast != null) {
											final BroadcastNG broadcast = new BroadcastNG(jBroadcast);
											if (broadcast.channelId == -1) {
												broadcast.channelId = id;
											}
											broadcasts[l++] = map(broadcast);
										}
									}
									if (l == 0) {
										input.done++;
									} else {
										final BroadcastNG[] result = Helper.resize(broadcasts, l);
										final BroadcastChannelNG bc = new BroadcastChannelNG(id, true);
										bc.broadcasts = result;
										if (rowCount + l > rows.length) {
											final BroadcastChannelNG[] x = new BroadcastChannelNG[Helper.idealObjectArraySize(rowCount + l)];
											System.arraycopy(rows, 0, x, 0, rows.length);
											rows = x;
										}
										if (rowCount + l > rowPositions.length) {
											final int[] x = new int[Helper.idealIntArraySize(rowCount + l)];
											System.arraycopy(rowPositions, 0, x, 0, rowPositions.length);
											rowPositions = x;
										}
										if (rowCount + l > rowChannelIds.length) {
											final short[] x = new short[Helper.idealShortArraySize(rowCount + l)];
											System.arraycopy(rowChannelIds, 0, x, 0, rowChannelIds.length);
											rowChannelIds = x;
										}
										for (int p = rowCount, q = 0; q < l; q++) {
											rows[p] = bc;
											rowPositions[p] = q;
											rowChannelIds[p] = id;
											p++;
										}
										rowCount += l;
										input.done++;
										changed = true;
									}
								}
							} catch (final JSONException e) {
								Log.e(this, e);
							}
						}
					}
					// Requested channels the response left out are marked -1 and counted as done
					// at every position.
					for (int x = 0; x < count; x++) {
						final short id = aChannelIds[x];
						for (int j = 0; j < input.useChannelIds.length; j++) {
							if (input.useChannelIds[j] == id) {
								input.useChannelIds[j] = HIGHLIGHTS_CHANNEL;
								input.done++;
							}
						}
					}
				}
				if (changed) {
					rows = Helper.resize(rows, rowCount);
					rowPositions = Helper.resize(rowPositions, rowCount);
					rowChannelIds = Helper.resize(rowChannelIds, rowCount);
					sort(rowCount, rows, rowPositions, rowChannelIds, input.inChannelIds);
					synchronized (input) {
						input.pendingRows = rows;
						input.pendingRowPositions = rowPositions;
						input.pendingRowChannelIds = rowChannelIds;
					}
					sendToForeground(input, MSG_DATA_UPDATE);
					changed = false;
				}
			}
		}
		sendToForeground(input, MSG_DATA_DONE);
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcastGenreList(...) fin: " + input.done + "/" + input.rowCount + " " + input.alive);
		}
	}

	/**
	 * Each row names a day, a channel and a broadcast id. A cached channel fills the row with the
	 * index of the broadcast that has that id, or broadcasts.length if it is absent; later
	 * unfilled rows with the same channel and day reuse the same channel lookup.
	 */
	private boolean doLoadBroadcastListFast (final BroadcastDataNG data) {
		boolean changed = false;
		for (int i = 0, j, k; i < data.rowCount; i++) {
			if (data.rows[i] == null) {
				final DayBroadcastChannelNG bcs = aDataByDay.get(data.days[i]);
				if (bcs != null) {
					final short id = data.inChannelIds[i];
					final BroadcastChannelNG bc = bcs.get(id);
					if (bc != null) {
						j = 0;
						final long broadcastId = data.broadcastIds[i];
						final BroadcastNG[] broadcasts = bc.broadcasts;
						while (j < broadcasts.length && broadcasts[j].id != broadcastId) {
							j++;
						}
						data.rows[i] = bc;
						data.rowPositions[i] = j;
						data.rowChannelIds[i] = id;
						data.done++;
						changed = true;
						for (k = i + 1; k < data.rowCount; k++) {
							if (data.rows[k] == null) {
								if (data.inChannelIds[k] == id && data.days[k] == data.days[i]) {
									j = 0;
									final long broadcastId2 = data.broadcastIds[k];
									while (j < broadcasts.length && broadcasts[j].id != broadcastId2) {
										j++;
									}
									data.rows[k] = bc;
									data.rowPositions[k] = j;
									data.rowChannelIds[k] = id;
									data.done++;
								}
							}
						}
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Fills a list of individual broadcasts in four steps: the memory cache, day files for days
	 * already in memory, day files for days not yet in memory, and finally the details endpoint
	 * queried in batches of broadcast ids. Updates are sent after the memory step, after both file
	 * steps and after each network batch that changed rows.
	 */
	private void doLoadBroadcastList (final BroadcastDataNG input) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcastList(...) start: " + input.alive);
		}
		boolean changed = false;
		long[] broadcastIds = Helper.EMPTY_LONG_ARRAY;
		if (doLoadBroadcastListFast(input)) {
			if (!input.alive) {
				return;
			}
			sendToForeground(input, MSG_DATA_UPDATE);
		}
		if (!input.alive) {
			return;
		}
		// bereits bekannte Tage aus den Dateien ergänzen
		for (int m = 0, n = aDataByDay.size(); m < n; m++) {
			final int day = aDataByDay.keyAt(m);
			final DayBroadcastChannelNG bcs = aDataByDay.valueAt(m);
			int search = 0;
			for (int j = 0; j < input.rowCount; j++) {
				if (input.rows[j] == null && input.days[j] == day) {
					int k = 0;
					final short id = input.inChannelIds[j];
					while (k < search && aChannelIds[k] != id) {
						k++;
					}
					if (k == search) {
						aChannelIds = Helper.growAligned(aChannelIds, search + 1);
						aChannelIds[search++] = id;
					}
				}
			}
			// load puts channels into the entry held in aDataByDay, which is the same bcs object,
			// so the lookups below see them.
			if (search != 0 && load(day, aChannelIds, search)) {
				for (int j = 0; j < input.rowCount; j++) {
					if (input.rows[j] == null && input.days[j] == day) {
						final short id = input.inChannelIds[j];
						final BroadcastChannelNG tmp = bcs.get(id);
						if (tmp != null) {
							int l = 0;
							long broadcastId = input.broadcastIds[j];
							final BroadcastNG[] broadcasts = tmp.broadcasts;
							while (l < broadcasts.length && broadcasts[l].id != broadcastId) {
								l++;
							}
							input.rows[j] = tmp;
							input.rowPositions[j] = l;
							input.rowChannelIds[j] = id;
							input.done++;
							for (int k = j + 1; k < input.rowCount; k++) {
								if (input.rows[k] == null && input.inChannelIds[k] == id && input.days[k] == day) {
									l = 0;
									broadcastId = input.broadcastIds[k];
									while (l < broadcasts.length && broadcasts[l].id != broadcastId) {
										l++;
									}
									input.rows[k] = tmp;
									input.rowPositions[k] = l;
									input.rowChannelIds[k] = id;
									input.done++;
								}
							}
							changed = true;
						}
					}
				}
				for (int j = 0; j < aChannels.length; j++) {
					aChannels[j] = null;
				}
			}
			if (!input.alive) {
				return;
			}
		}
		// noch unbekannte Tage aus den Dateien laden
		for (int m = 0; m < input.rowCount; m++) {
			if (input.rows[m] == null) {
				final int day = input.days[m];
				if (aDataByDay.indexOfKey(day) < 0) {
					int search = 0;
					for (int j = 0; j < input.rowCount; j++) {
						if (input.rows[j] == null && input.days[j] == day) {
							int k = 0;
							final short id = input.inChannelIds[j];
							while (k < search && aChannelIds[k] != id) {
								k++;
							}
							if (k == search) {
								aChannelIds = Helper.growAligned(aChannelIds, search + 1);
								aChannelIds[search++] = id;
							}
						}
					}
					if (load(day, aChannelIds, search)) {
						final DayBroadcastChannelNG bcs = aDataByDay.get(day);
						for (int j = 0; j < input.rowCount; j++) {
							if (input.rows[j] == null && input.days[j] == day) {
								final short id = input.inChannelIds[j];
								final BroadcastChannelNG tmp = bcs.get(id);
								if (tmp != null) {
									int l = 0;
									long broadcastId = input.broadcastIds[j];
									final BroadcastNG[] broadcasts = tmp.broadcasts;
									while (l < broadcasts.length && broadcasts[l].id != broadcastId) {
										l++;
									}
									input.rows[j] = tmp;
									input.rowPositions[j] = l;
									input.rowChannelIds[j] = id;
									input.done++;
									for (int k = j + 1; k < input.rowCount; k++) {
										if (input.rows[k] == null && input.inChannelIds[k] == id && input.days[k] == day) {
											l = 0;
											broadcastId = input.broadcastIds[k];
											while (l < broadcasts.length && broadcasts[l].id != broadcastId) {
												l++;
											}
											input.rows[k] = tmp;
											input.rowPositions[k] = l;
											input.rowChannelIds[k] = id;
											input.done++;
										}
									}
									changed = true;
								}
							}
						}
						for (int j = 0; j < aChannels.length; j++) {
							aChannels[j] = null;
						}
					} else {
						// An empty entry is stored when the file yields nothing, so later rows of
						// this day find the day known and do not try the file again.
						aDataByDay.put(day, new DayBroadcastChannelNG());
					}
				}
			}
		}
		if (changed) {
			sendToForeground(input, MSG_DATA_UPDATE);
			changed = false;
		}
		int i = 0;
		JSONObject jobj = null;
		JSONArrayTask task = null;
		while (input.alive && input.done < input.rowCount) {
			// der Index i läuft über alle Anfragen weiter
			int k = 0;
			// Index i keeps its value across batches, and each batch collects up to rowsPerRequest
			// distinct broadcast ids of rows that are still empty.
			for (; i < input.rowCount && k < input.rowsPerRequest; i++) {
				if (input.rows[i] == null) {
					final long id = input.broadcastIds[i];
					int l;
					for (l = 0; l < k && broadcastIds[l] != id; l++) {
						// nothing to do
					}
					if (l == k) {
						broadcastIds = Helper.growAligned(broadcastIds, k + 1);
						broadcastIds[k++] = id;
					}
				}
			}
			if (k != 0) {
				final JSONArray array = new JSONArray();
				for (int j = 0; j < k; j++) {
					array.put(broadcastIds[j]);
				}
				if (jobj == null) {
					jobj = new JSONObject();
				}
				try {
					jobj.put("broadcasts", array);
				} catch (final JSONException e) {
					Log.e(this, e);
					sendToForeground(input, MSG_DATA_FAILED);
					return;
				}
				if (task == null) {
					task = new JSONArrayTask();
				}
				if (input.alive) {
					input.task = task;
					try {
						HttpClient.execute(
									aContext,
									aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_tablet_broadcast_details)),
									Helper.toMap("data", jobj.toString()),
									task,
									aHttpClient,
									false
						);
						if (!input.alive) {
							return;
						}
						if (task.getState().isFailure()) {
							sendToForeground(input, MSG_DATA_FAILED);
							return;
						}
						if (task.getState().isCancelled()) {
							return;
						}
					} finally {
						input.task = null;
					}
					if (!input.alive) {
						return;
					}
					final JSONArray data = task.data;
					task.resetState();
					// Each returned broadcast becomes a one-element channel, and every row that
					// asks for its id points at it with position 0.
					for (int j = 0, jLength = data.length(); j < jLength; j++) {
						try {
							final BroadcastNG broadcast = map(new BroadcastNG(data.getJSONObject(j)));
							final BroadcastChannelNG tmp = new BroadcastChannelNG(broadcast.channelId, true);
							final BroadcastNG[] broadcasts = new BroadcastNG[1];
							broadcasts[0] = broadcast;
							tmp.broadcasts = broadcasts;
							final long broadcastId = broadcast.id;
							for (int l = 0; l < input.rowCount; l++) {
								if (input.broadcastIds[l] == broadcastId) {
									input.rows[l] = tmp;
									input.rowPositions[l] = 0;
									input.rowChannelIds[l] = tmp.channelId;
									input.done++;
									changed = true;
								}
							}
						} catch (final JSONException e) {
							Log.e(this, e);
						}
					}
					// nicht gelieferte Sendungen bekommen leere Zeilen
					for (int j = 0; j < broadcastIds.length; j++) {
						BroadcastChannelNG tmp = null;
						final long broadcastId = broadcastIds[j];
						for (int l = 0; l < input.rowCount; l++) {
							if (input.broadcastIds[l] == broadcastId && input.rows[l] == null) {
								if (tmp == null) {
									tmp = new BroadcastChannelNG(input.inChannelIds[l], true);
								}
								input.rows[l] = tmp;
								input.rowPositions[l] = 0;
								input.rowChannelIds[l] = tmp.channelId;
								input.done++;
								changed = true;
							}
						}
					}
				}
			}
			if (changed) {
				sendToForeground(input, MSG_DATA_UPDATE);
				changed = false;
			}
		}
		if (input.alive) {
			sendToForeground(input, MSG_DATA_DONE);
			if (DebugFlags.BROADCAST_DATA) {
				Log.d(this, "doLoadBroadcastList(...) fin: " + input.alive);
			}
		}
	}

	/**
	 * Picks up to rowsPerRequest distinct channel ids of rows with position -1. The adapter's
	 * value gives the start row in its lower 31 bits, clamped to 0..rowCount, and its top bit
	 * selects an outward search in both directions. With rowCount 6, start 3 and three distinct
	 * unfilled rows wanted, both directions give rows 3, 2 and 4, while one direction gives rows
	 * 3, 4 and 5 before going back to row 2; without an adapter it starts at row 0.
	 */
	private int selectPendingChannels (final BroadcastDataNG input) {
		int result = 0;
		final IBroadcastLoadDirectionAdapter adapter = input.directionAdapter;
		boolean doubleDirection = false;
		int direction = 0;
		// Sized for the smaller of one batch and the rows still missing.
		aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, Math.min(input.rowsPerRequest, input.rowCount - input.done));
		if (adapter != null) {
			direction = adapter.calulateLoadDirection(input);
			doubleDirection = (direction & 0x80000000) != 0;
			direction = Math.min(input.rowCount, Math.max(0, direction & 0x7FFFFFFF));
		}
		if (doubleDirection) {
			for (int k = direction, i = direction; i >= 0 || k < input.rowCount;) {
				if (result >= input.rowsPerRequest) {
					break;
				}
				if (i >= 0 && i < input.rowCount) {
					if (input.rowPositions[i] == -1) {
						final short id = input.inChannelIds[i];
						int j = 0;
						while (j < result && aChannelIds[j] != id) {
							j++;
						}
						if (j == result) {
							aChannelIds[result++] = id;
						}
					}
				}
				if (k < input.rowCount && result < input.rowsPerRequest) {
					if (input.rowPositions[k] == -1) {
						final short id = input.inChannelIds[k];
						int j = 0;
						while (j < result && aChannelIds[j] != id) {
							j++;
						}
						if (j == result) {
							aChannelIds[result++] = id;
						}
					}
				}
				i--;
				k++;
			}
		} else {
			for (int i = direction; i < input.rowCount; i++) {
				if (result >= input.rowsPerRequest) {
					break;
				}
				if (input.rowPositions[i] != -1) {
					continue;
				}
				final short id = input.inChannelIds[i];
				int j = 0;
				while (j < result && aChannelIds[j] != id) {
					j++;
				}
				if (j == result) {
					aChannelIds[result++] = id;
				}
			}
			for (int i = direction - 1; i >= 0; i--) {
				if (result >= input.rowsPerRequest) {
					break;
				}
				if (input.rowPositions[i] != -1) {
					continue;
				}
				final short id = input.inChannelIds[i];
				int j = 0;
				while (j < result && aChannelIds[j] != id) {
					j++;
				}
				if (j == result) {
					aChannelIds[result++] = id;
				}
			}
		}
		return result;
	}

	/**
	 * Lädt die gespeicherten Sender eines Tages; count == 0 lädt alle Sender der Datei.
	 */
	private boolean load (final int date, final short[] ids, final int count) {
		final boolean result;
		boolean trash = false;
		// A day file is a sequence of records, each a 4-byte header with the channel id in the
		// upper and the payload length in the lower 16 bits. A non-empty payload is a 4-byte
		// inflated size followed by raw deflate data, and a zero length stands for a channel
		// without broadcasts. A short read, an inflate error or an IOException marks the file as
		// broken, and it is deleted.
		final File path = new File(aRootPath, Integer.toString(date, 36));
		if (!path.exists()) {
			result = false;
		} else {
			DayBroadcastChannelNG bcs = null;
			int s = (int)path.length();
			int realCount = 0;
			// A length that does not fit in an int, or an empty file, counts as broken.
			if (s != path.length() || s <= 0) {
				trash = true;
			} else {
				aChannels = Helper.newAlignedIfTooSmall(aChannels, count);
				aBuffer = Helper.newAlignedIfTooSmall(aBuffer, 4);
				final Parcel b = Parcel.obtain();
				try {
					final InputStream fis = new FileInputStream(path);
					try {
						// With count 0 every record is read; otherwise reading stops once count
						// channels were found.
						while (!trash && s > 0 && (count == 0 || realCount < count)) {
							if (fis.read(aBuffer, 0, 4) != 4) {
								trash = true;
								continue;
							}
							s -= 4;
							b.setDataPosition(0);
							b.unmarshall(aBuffer, 0, 4);
							b.setDataPosition(0);
							final int header = b.readInt();
							// The masked value is shifted with sign, so a header of 0xFFFF0000
							// gives -1, the highlights id.
							final short id = (short)((header & 0xFFFF0000) >> 16);
							int idIdx;
							for (idIdx = 0; idIdx < count && ids[idIdx] != id; idIdx++) {
								// nothing to do
							}
							// Records for channels that were not asked for are skipped by their
							// stored length.
							if (idIdx >= count && count != 0) {
								fis.skip(header & 0x0000FFFF);
								s -= header & 0x0000FFFF;
								continue;
							}
							if ((header & 0x0000FFFF) > 0) {
								if (fis.read(aBuffer, 0, 4) == 4) {
									s -= 4;
									b.setDataPosition(0);
									b.unmarshall(aBuffer, 0, 4);
									b.setDataPosition(0);
									final int length = (header & 0x0000FFFF) - 4;
									final int size = b.readInt();
									aBuffer = Helper.newAlignedIfTooSmall(aBuffer, size + length);
									// komprimierte Daten hinter den Platz für die entpackten legen
									fis.read(aBuffer, size, length);
									s -= length;
									// Raw deflate without header (nowrap) matches the Deflater
									// that save creates.
									final Inflater inflater = new Inflater(true);
									try {
										inflater.setInput(aBuffer, size, length);
										int inflated = 0;
										// Inflating stops when the stream ends or size bytes were
										// produced; a call that yields nothing before that marks
										// the file as broken.
										while (!inflater.finished() && inflated != size) {
											final int n = inflater.inflate(aBuffer, inflated, size - inflated);
											if (n > 0) {
												inflated += n;
											} else {
												trash = true;
												break;
											}
										}
									} catch (final DataFormatException e) {
										Log.e(this, e);
										trash = true;
									} finally {
										inflater.end();
									}
									if (!trash) {
										b.setDataPosition(0);
										b.unmarshall(aBuffer, 0, size);
										b.setDataPosition(0);
										final int broadcastsCount = b.readInt();
										final BroadcastNG[] broadcasts = new BroadcastNG[broadcastsCount];
										for (int i = 0; i < broadcastsCount; i++) {
											final BroadcastNG broadcast = new BroadcastNG(b, date);
											if (broadcast.channelId == -1) {
												broadcast.channelId = id;
											}
											broadcasts[i] = map(broadcast);
										}
										final BroadcastChannelNG bc = new BroadcastChannelNG(id, false);
										bc.broadcasts = broadcasts;
										if (bcs == null) {
											bcs = aDataByDay.get(date);
											if (bcs == null) {
												aDataByDay.put(date, bcs = new DayBroadcastChannelNG());
											}
										}
										bcs.put(bc);
										// With count 0 the number of channels is unknown in
										// advance, so aChannels grows per record; otherwise it was
										// sized to count up front.
										if (count == 0) {
											aChannels = Helper.growAligned(aChannels, realCount + 1);
										}
										aChannels[realCount++] = bc;
									}
								}
								continue;
							}
							final BroadcastChannelNG bc = new BroadcastChannelNG(id, false);
							if (bcs == null) {
								bcs = aDataByDay.get(date);
								if (bcs == null) {
									aDataByDay.put(date, bcs = new DayBroadcastChannelNG());
								}
							}
							bcs.put(bc);
							if (count == 0) {
								aChannels = Helper.growAligned(aChannels, realCount + 1);
							}
							aChannels[realCount++] = bc;
						}
					} finally {
						fis.close();
					}
				} catch (final IOException e) {
					Log.e(this, e);
					trash = true;
				} finally {
					b.recycle();
				}
			}
			if (trash) {
				path.delete();
			}
			// Returns true only if at least one channel was read, even if the file was also
			// deleted as broken.
			result = realCount != 0;
		}
		return result;
	}

	/**
	 * Channels flagged sparse are never written to a day file.
	 */
	private void save (int date, BroadcastChannelNG bc) {
		if (!bc.sparse) {
			save(date, bc.channelId, bc.broadcasts);
		}
	}

	/**
	 * Appends one record to the day file: the broadcasts are written to a Parcel, compressed as
	 * raw deflate, and prefixed with the uncompressed size. If the Parcel holds 300 bytes that
	 * compress to 120, the header's lower 16 bits hold 124 and the size field holds 300; an empty
	 * array writes a header with length 0.
	 */
	private void save (final int date, final short id, final BroadcastNG[] broadcasts) {
		final File path = new File(aRootPath, Integer.toString(date, 36));
		if (!FileManager.mkdir(path.getParentFile())) {
			if (DebugFlags.BROADCAST_DATA) {
				Log.d(this, ".save(...) failed to create path to broadcast channel data file");
			}
		} else {
			final Parcel b = Parcel.obtain();
			final GrowingByteArrayOutputStream fos = new GrowingByteArrayOutputStream();
			final int broadcastsCount = broadcasts != null ? broadcasts.length : 0;
			try {
				try {
					if (broadcastsCount > 0) {
						b.writeInt(broadcastsCount);
						for (int i = 0; i < broadcastsCount; i++) {
							broadcasts[i].writeToParcel(b, date);
						}
						final Parcel c = Parcel.obtain();
						try {
							// The 4-byte size prefix is written through a Parcel too, so it uses
							// the same byte order that load reads back with a Parcel.
							c.writeInt(b.dataPosition());
							final int length = c.dataPosition();
							fos.write(c.marshall(), 0, length);
						} finally {
							c.recycle();
						}
						final int length = b.dataPosition();
						final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
						try {
							deflater.setInput(b.marshall(), 0, length);
							deflater.finish();
							aBuffer = Helper.newAlignedIfTooSmall(aBuffer, 8192);
							while (!deflater.finished()) {
								final int n = deflater.deflate(aBuffer);
								fos.write(aBuffer, 0, n);
							}
						} finally {
							deflater.end();
						}
					}
					final GrowingByteArrayInputStream data = fos.getInputStream();
					// Opened in append mode, so every save adds a record after the earlier ones.
					final FileOutputStream fs = new FileOutputStream(path, true);
					try {
						b.setDataPosition(0);
						b.setDataSize(0);
						// Kopf: Sender-ID in den oberen, Datenlänge in den unteren 16 Bit
						b.writeInt((id << 16) | data.available() & 0xFFFF);
						b.setDataPosition(0);
						fs.write(b.marshall(), 0, 4);
						data.pump(fs);
						fs.flush();
					} finally {
						fs.close();
					}
				} finally {
					fos.close();
				}
			} catch (final IOException e) {
				Log.e(this, e);
				// After an I/O error the whole day file is deleted, so a half-written record is
				// never read back.
				FileManager.deleteRecursive(path);
			} finally {
				b.recycle();
			}
		}
	}

	/**
	 * Returns the 05:30 local time that starts the day containing date, in seconds; anything
	 * before 05:30 belongs to the previous day. 04:10 maps to 05:30 of the day before, while 05:30
	 * and 23:00 map to 05:30 of the same day.
	 */
	public static int alignLocalDay (final int date) {
		final Calendar c = LOCAL_CALENDAR;
		c.setTimeInMillis(((long)date) * 1000);
		c.clear(Calendar.SECOND);
		if (c.get(Calendar.HOUR_OF_DAY) < 5 || c.get(Calendar.HOUR_OF_DAY) == 5 && c.get(Calendar.MINUTE) < 30) {
			c.add(Calendar.DAY_OF_YEAR, -1);
		}
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 30);
		return (int)(c.getTimeInMillis() / 1000);
	}

	/**
	 * Same alignment as alignLocalDay, but in the remote zone through REMOTE_CALENDAR.
	 */
	public static int alignRemoteDay (final int date) {
		final Calendar c = REMOTE_CALENDAR;
		c.setTimeInMillis(((long)date) * 1000);
		c.clear(Calendar.SECOND);
		if (c.get(Calendar.HOUR_OF_DAY) < 5 || c.get(Calendar.HOUR_OF_DAY) == 5 && c.get(Calendar.MINUTE) < 30) {
			c.add(Calendar.DAY_OF_YEAR, -1);
		}
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 30);
		return (int)(c.getTimeInMillis() / 1000);
	}

	/**
	 * Same alignment as alignRemoteDay, but through the separate REMOTE_CALENDAR_NON_MAINLOOP
	 * instance.
	 */
	public static int alignRemoteDayNonMainLoop (final int date) {
		final Calendar c = REMOTE_CALENDAR_NON_MAINLOOP;
		c.setTimeInMillis(((long)date) * 1000);
		c.clear(Calendar.SECOND);
		if (c.get(Calendar.HOUR_OF_DAY) < 5 || c.get(Calendar.HOUR_OF_DAY) == 5 && c.get(Calendar.MINUTE) < 30) {
			c.add(Calendar.DAY_OF_YEAR, -1);
		}
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 30);
		return (int)(c.getTimeInMillis() / 1000);
	}

	/**
	 * Looks up a cached broadcast with the same id in the day of its start time, first under its
	 * own channel and then under the highlights channel. On a hit it returns what update gives for
	 * the cached instance; otherwise the parsed broadcast itself.
	 */
	private BroadcastNG map (BroadcastNG broadcast) {
		BroadcastNG result = broadcast;
		final DayBroadcastChannelNG bcs = aDataByDay.get(BroadcastFactoryNG.alignRemoteDayNonMainLoop(broadcast.time));
		if (bcs != null) {
			BroadcastChannelNG bc = bcs.get(broadcast.channelId);
			if (bc == null) {
				bc = bcs.get(HIGHLIGHTS_CHANNEL);
			}
			if (bc != null) {
				final BroadcastNG[] broadcasts = bc.broadcasts;
				final long broadcastId = broadcast.id;
				for (int i = 0; i < broadcasts.length; i++) {
					final BroadcastNG cb = broadcasts[i];
					if (cb.id == broadcastId) {
						result = cb.update(broadcast);
						break;
					}
				}
			}
		}
		return result;
	}

	public static TimeZone getRemoteTimeZone () {
		return REMOTE_TIME_ZONE;
	}

	/**
	 * Hours from date to the same wall-clock time one calendar day later in the remote zone: 24 on
	 * most days, 23 or 25 across a daylight saving switch.
	 */
	public static int getRemoteHoursOfDay (final int date) {
		final Calendar c = REMOTE_CALENDAR;
		c.setTimeInMillis(((long)date) * 1000);
		c.add(Calendar.DAY_OF_YEAR, 1);
		return (int)((c.getTimeInMillis() / 1000 - date) / 3600);
	}

	public static int getLocalHoursOfDay (final int date) {
		final Calendar c = LOCAL_CALENDAR;
		c.setTimeInMillis(((long)date) * 1000);
		c.add(Calendar.DAY_OF_YEAR, 1);
		return (int)((c.getTimeInMillis() / 1000 - date) / 3600);
	}

	/**
	 * Keeps the wall-clock fields and changes the zone: 20:15:00 in the local zone becomes the
	 * timestamp of 20:15:00 in the remote zone; clear() also zeroes the milliseconds.
	 */
	public static int mapTimeByFieldsFromLocalToRemote (int timestamp) {
		final Calendar sc = LOCAL_CALENDAR;
		final Calendar tc = REMOTE_CALENDAR;
		sc.setTimeInMillis(((long)timestamp) * 1000);
		tc.clear();
		tc.set(Calendar.YEAR, sc.get(Calendar.YEAR));
		tc.set(Calendar.MONTH, sc.get(Calendar.MONTH));
		tc.set(Calendar.DAY_OF_MONTH, sc.get(Calendar.DAY_OF_MONTH));
		tc.set(Calendar.HOUR_OF_DAY, sc.get(Calendar.HOUR_OF_DAY));
		tc.set(Calendar.MINUTE, sc.get(Calendar.MINUTE));
		tc.set(Calendar.SECOND, sc.get(Calendar.SECOND));
		return (int)(tc.getTimeInMillis() / 1000);
	}

	public static int mapTimeByFieldsFromRemoteToLocal (int timestamp) {
		final Calendar sc = REMOTE_CALENDAR;
		final Calendar tc = LOCAL_CALENDAR;
		sc.setTimeInMillis(((long)timestamp) * 1000);
		tc.clear();
		tc.set(Calendar.YEAR, sc.get(Calendar.YEAR));
		tc.set(Calendar.MONTH, sc.get(Calendar.MONTH));
		tc.set(Calendar.DAY_OF_MONTH, sc.get(Calendar.DAY_OF_MONTH));
		tc.set(Calendar.HOUR_OF_DAY, sc.get(Calendar.HOUR_OF_DAY));
		tc.set(Calendar.MINUTE, sc.get(Calendar.MINUTE));
		tc.set(Calendar.SECOND, sc.get(Calendar.SECOND));
		return (int)(tc.getTimeInMillis() / 1000);
	}

	public static Calendar getRemoteCalendar () {
		return REMOTE_CALENDAR;
	}

	/**
	 * One day's channels, held through soft references so the garbage collector may drop them; the
	 * map is created on the first put.
	 */
	static class DayBroadcastChannelNG {

		ShortSparseArray<Reference<BroadcastChannelNG>> data;

		/**
		 * A reference that was already cleared is removed from the map, and null is returned just
		 * as for an unknown id.
		 */
		BroadcastChannelNG get (final short id) {
			BroadcastChannelNG result;
			if (data == null) {
				result = null;
			} else {
				final Reference<BroadcastChannelNG> ref = data.get(id);
				if (ref == null) {
					result = null;
				} else {
					result = ref.get();
					if (result == null) {
						data.remove(id);
					}
				}
			}
			return result;
		}

		void put (final BroadcastChannelNG bc) {
			if (data == null) {
				data = new ShortSparseArray<Reference<BroadcastChannelNG>>();
			}
			// A later put for the same channel id replaces the earlier reference.
			data.put(bc.channelId, new SoftReference<BroadcastChannelNG>(bc));
		}

	}

	/**
	 * Sends nothing while a message with the same code and the same request is still pending, so
	 * several updates in a row before the main thread runs lead to one fireUpdate.
	 */
	private void sendToForeground (final BroadcastDataNG input, final int what) {
		if (!aForegroundHandler.hasMessages(what, input)) {
			Message.obtain(aForegroundHandler, what, input).sendToTarget();
		}
	}

	private static class BroadcastFactoryForegroundHandler extends Handler {

		BroadcastFactoryForegroundHandler (final Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage (final Message msg) {
			// Runs on the main thread; messages for a request that is no longer alive are dropped,
			// and any failure gets the same fixed message text.
			final BroadcastDataNG data = (BroadcastDataNG)msg.obj;
			if (data.alive) {
				switch (msg.what) {
					case MSG_DATA_START :
						data.fireStart();
						break;
					case MSG_DATA_UPDATE :
						data.fireUpdate();
						break;
					case MSG_DATA_FAILED :
						data.fireFailed("Es ist Fehler beim Laden aufgetreten.");
						break;
					case MSG_DATA_DONE :
						data.fireDone();
						break;
				}
			}
		}

	}

	/**
	 * Single worker thread. Queued requests form a prefix of aQueue followed only by nulls; a
	 * request stays in the queue while it runs and is removed once it has finished.
	 */
	private static class BroadcastFactoryBackgroundWorker extends Thread {

		private Object aMutex = new Object();

		private BroadcastDataNG[] aQueue = BroadcastDataNG.EMPTY;

		private BroadcastDataNG aRunning;

		private BroadcastFactoryNG aInstance;

		public BroadcastFactoryBackgroundWorker(final BroadcastFactoryNG instance) {
			super("BroadcastCore");
			aInstance = instance;
		}

		/**
		 * A request that is running or already queued is ignored. A detail request goes to the
		 * front and sets the running request's alive to false, so its loop stops at its next
		 * check; that request stays queued and runs again later. fireStart is called right here on
		 * the caller's thread, not through the handler.
		 */
		void add (final BroadcastDataNG data) {
			synchronized (aMutex) {
				if (aRunning == data) {
					// wird bereits geladen
				} else {
					int i;
					for (i = 0; i < aQueue.length; i++) {
						if (aQueue[i] != null) {
							if (aQueue[i] == data) {
								return;
							}
						} else {
							break;
						}
					}
					if (i == aQueue.length) {
						aQueue = Helper.growAligned(aQueue, aQueue.length + 1);
					}
					if (data.type == BroadcastDataNG.TYPE_BROADCAST_DETAIL) {
						// Einzelsendungen haben Vorrang
						if (aRunning != null) {
							aRunning.alive = false;
							aRunning = null;
						}
						// Shifts the first i entries up by one slot into the free slot at i, so
						// the queue stays a prefix and the detail request ends up in slot 0.
						System.arraycopy(aQueue, 0, aQueue, 1, i);
						aQueue[0] = data;
					} else {
						aQueue[i] = data;
					}
					data.alive = true;
					data.fireStart();
					aMutex.notify();
				}
			}
		}

		/**
		 * Closes the gap by shifting the later entries down; if the request is running it is
		 * aborted and the worker is woken.
		 */
		void remove (final BroadcastDataNG data) {
			synchronized (aMutex) {
				for (int i = 0, l; i < aQueue.length; i++) {
					if (aQueue[i] == data) {
						if ((l = aQueue.length - i - 1) > 0) {
							System.arraycopy(aQueue, i + 1, aQueue, i, l);
						}
						aQueue[aQueue.length - 1] = null;
						break;
					}
				}
				if (aRunning == data) {
					aRunning.abort();
					aRunning = null;
					aMutex.notify();
				}
			}
		}

		/**
		 * Clears the queue prefix and aborts the running request, but does not wake the worker; it
		 * blocks again once it finds the queue empty.
		 */
		public void removeAll() {
			synchronized (aMutex) {
				for (int i = 0; i < aQueue.length && aQueue[i] != null; i++) {
					aQueue[i] = null;
				}
				if (aRunning != null) {
					aRunning.abort();
					aRunning = null;
				}
			}
		}

		/**
		 * Loops forever: it takes the first queued request without removing it, marks it alive and
		 * running, and runs the matching doLoad method outside the lock so add and remove are not
		 * blocked meanwhile. Afterwards the request is removed from the queue only if it is still
		 * the running one, so a preempted request is picked up again. An interrupt while waiting
		 * is logged and the loop continues.
		 */
		@Override
		public void run() {
			BroadcastDataNG data = null;
			while (true) {
				if (data != null) {
					switch (data.type) {
						case BroadcastDataNG.TYPE_CURRENT_NEXT :
							aInstance.doLoadCurrent(data);
							break;
						case BroadcastDataNG.TYPE_BROADCAST_DETAIL :
							aInstance.doLoadBroadcast(data);
							break;
						case BroadcastDataNG.TYPE_BROADCAST_LIST :
							aInstance.doLoadBroadcastList(data);
							break;
						case BroadcastDataNG.TYPE_HIGHLIGHTS :
							aInstance.doLoadHighlights(data);
							break;
						case BroadcastDataNG.TYPE_BROADCAST_GENRE :
							aInstance.doLoadBroadcastGenreList(data);
							break;
						case BroadcastDataNG.TYPE_PROGRAM_BY_STATION :
							aInstance.doLoadProgramByStation(data);
							break;
						case BroadcastDataNG.TYPE_BROADCAST_SEARCH :
							aInstance.doLoadProgramBySearch(data);
							break;
					}
					synchronized (aMutex) {
						if (aRunning == data) {
							aRunning = null;
							// Called while already holding aMutex, which works because Java
							// monitors are reentrant; aRunning is already null here, so only the
							// queue entry is removed.
							remove(data);
						}
						data = null;
					}
				} else {
					synchronized (aMutex) {
						for (int i = 0; i < aQueue.length; i++) {
							if ((data = aQueue[i]) != null) {
								break;
							}
						}
						if (data == null) {
							try {
								aMutex.wait();
							} catch (final InterruptedException e) {
								Log.e(this, e);
							}
						} else {
							data.alive = true;
							aRunning = data;
						}
					}
				}
			}
		}

	}

}
