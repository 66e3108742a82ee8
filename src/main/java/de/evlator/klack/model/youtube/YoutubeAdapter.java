/*
 * Fetches a video search feed as JSON for a query, turns its entries into title, link and
 * thumbnail records, and shows them as list rows whose thumbnails are downloaded one at a time.
 * update builds the feed URL, aborts running tasks, recycles and clears the cached bitmaps and
 * starts the data task. When that task ends, it posts the parsed array to a handler on the main
 * looper, which swaps the array in and refreshes the list. getView starts at most one thumbnail
 * download, and each finished download posts a refresh so that a later getView call requests the
 * next missing image. The task fields are guarded by the adapter's monitor and the bitmap cache by
 * its own lock.
 */
package de.evlator.klack.model.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evlator.klack.tablet.R;

public class YoutubeAdapter extends BaseAdapter {

	private static final String URL = "https://gdata.youtube.com/feeds/mobile/videos?v=2&max-results=10&alt=json";

	/**
	 * Static, so every adapter instance shares the client that the first constructor creates.
	 */
	private static DefaultHttpClient aHttpClient;

	/**
	 * A key mapped to null means the image failed or could not be decoded and is not requested
	 * again, while a missing key means it is not loaded yet. Keys compare by identity because
	 * YoutubeElement does not override equals.
	 */
	private Map<YoutubeElement, Bitmap> aBitmaps = new HashMap<YoutubeElement, Bitmap>();
	private YoutubeHandler aHandler;

	private YoutubeHttpClientTask aTaskData;
	private HttpClientTask aTaskImage;

	/**
	 * update compares against this URL and skips reloading when the query is unchanged.
	 */
	private String aUrlCurrent;
	/**
	 * The EMPTY sentinel is compared by identity in getCount and getItemViewType to select the
	 * single placeholder row.
	 */
	private YoutubeElement[] aElements = YoutubeElement.EMPTY;

	private View.OnClickListener aOnClickListener;

	public YoutubeAdapter(final Context context) {
		aOnClickListener = new View.OnClickListener() {
			private int[] aLocation = new int[2];
			private Rect aBounds = new Rect();

			@Override
			public void onClick(final View view) {
				// getView stores the bound element as the row's tag.
				final YoutubeElement item = (YoutubeElement) view.getTag();
				final Uri uri = Uri.parse(item.url);
				final String scheme = uri.getScheme();

				// only web links are opened
				if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
					return;
				}

				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				// The row's on-screen rectangle is passed as the intent's source bounds.
				view.getLocationOnScreen(aLocation);
				aBounds.set(aLocation[0], aLocation[1], aLocation[0] + view.getWidth(), aLocation[1] + view.getHeight());
				intent.setSourceBounds(aBounds);

				// search for application
				for (final ResolveInfo resolveInfo : view.getContext().getPackageManager().queryIntentActivities(intent, 0)) {
					if (resolveInfo.activityInfo.enabled && "com.google.android.youtube".equals(resolveInfo.activityInfo.packageName)) {
						intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
						break;
					}
				}

				// start application
				try {
					view.getContext().startActivity(intent);
				} catch (Throwable e) {
					// Launch failures, such as having no matching activity, are logged instead of
					// being thrown from the click.
					Log.e(this, e);
				}
			}
		};

		// create handler
		aHandler = new YoutubeHandler(context.getMainLooper(), this);

		// create or connect to http client
		if (aHttpClient == null) {
			// Created once, by whichever adapter is constructed first.
			aHttpClient = HttpClient.newInstance(context);
		}
	}

	public boolean isLoading() {
		// Each field is read into a local once, because a task callback may set it to null between
		// the check and the getState call.
		final HttpClientTask taskData = aTaskData;
		final HttpClientTask taskImage = aTaskImage;

		// return, if loading is active
		return (taskData != null && !taskData.getState().isFinished())
				|| (taskImage != null && !taskImage.getState().isFinished());
	}

	/**
	 * Stops both tasks and refreshes the list only if one of them was running.
	 */
	public synchronized void abort() {
		if (aTaskData != null || aTaskImage != null) {
			if (aTaskData != null) {
				aTaskData.abort();
				aTaskData = null;
			}

			if (aTaskImage != null) {
				aTaskImage.abort();
				aTaskImage = null;
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Returns true only when the URL built from the query differs from the current one; calling it
	 * twice with the same query returns false the second time and keeps the loaded elements. width
	 * is the thumbnail width hint.
	 */
	public synchronized boolean update(final Context context, final String query, final int width) {
		boolean changed = false;

		// get actual url
		final String url = Uri.parse(context.getString(R.string.youtube_feed_url)).buildUpon()
				.appendQueryParameter("q", query)
				.toString();

		// check if old url is same
		if (!url.equals(aUrlCurrent)) {
			aUrlCurrent = url;
			changed = true;
			// The rows are not shown yet, since getCount reports 0 while the new data task runs.
			aElements = YoutubeElement.EMPTY;

			// cancel query task
			if (aTaskData != null) {
				aTaskData.abort();
				aTaskData = null;
			}

			// cancel image task
			if (aTaskImage != null) {
				aTaskImage.abort();
				aTaskImage = null;
			}

			// create task
			aTaskData = new YoutubeHttpClientTask(width);
			HttpClient.execute(context, url, null, aTaskData, aHttpClient, true);

			// clear current pictures cache
			synchronized (aBitmaps) {
				for (final Bitmap bitmap : aBitmaps.values()) {
					if (bitmap != null) {
						bitmap.recycle();
					}
				}

				aBitmaps.clear();
			}

			notifyDataSetChanged();
		}

		// return if changed
		return changed;
	}

	@Override
	public int getCount() {
		// No rows while any task runs, one placeholder row for an empty result, otherwise one row
		// per element; for example three elements and no task give 3.
		return (isLoading() ? 0 : aElements == YoutubeElement.EMPTY ? 1 : aElements.length);
	}

	@Override
	public YoutubeElement getItem(final int position) {
		// Only reached for item rows, because the placeholder row has view type 1 and never calls
		// getItem.
		return aElements[position];
	}

	@Override
	public long getItemId(final int position) {
		return 0L;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		// BaseAdapter's default type is 0, so loaded items share type 0 and the placeholder uses
		// type 1.
		return (isLoading() ? 0 : aElements == YoutubeElement.EMPTY ? 1 : super.getItemViewType(position));
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View result = convertView;

		if (getItemViewType(position) == 1) {
			// The layout resource id is reused as the view id so that a recycled view of the other
			// kind is not reused.
			if (result == null || result.getId() != R.layout.item_youtube_empty) {
				result = View.inflate(parent.getContext(), R.layout.item_youtube_empty, null);
				result.setId(R.layout.item_youtube_empty);
			}
		} else {
			if (result == null || result.getId() != R.layout.item_youtube) {
				result = View.inflate(parent.getContext(), R.layout.item_youtube, null);
				result.setId(R.layout.item_youtube);
				// The listener is attached only on inflation, because a recycled row keeps it.
				result.setOnClickListener(aOnClickListener);
			}

			final YoutubeElement item = getItem(position);

			// set title
			final TextView tvTitle = (TextView) result.findViewById(evlator.klack.base.R.id.item_title);
			if (tvTitle != null) {
				tvTitle.setText(item.title);
			}

			// set image
			final ScaleFitImageView ivImage = (ScaleFitImageView) result.findViewById(evlator.klack.base.R.id.item_image);
			if (ivImage != null) {
				final Drawable oldDrawable = ivImage.getDrawable();
				Drawable newDrawable = null;
				Bitmap bitmap = null;
				boolean load;

				synchronized (aBitmaps) {
					// containsKey tells "not loaded yet" apart from "loaded, but the value is
					// null".
					if (aBitmaps.containsKey(item)) {
						bitmap = aBitmaps.get(item);
						load = false;
					} else {
						load = true;
					}
				}

				// execute load
				if (load) {
					synchronized (this) {
						// Only one image task runs at a time; other missing items wait until that
						// task's refresh makes getView run for them again.
						if (aTaskImage == null) {
							aTaskImage = new HttpClientTask() {

								@Override
								public void onProcess(final InputStream stream) throws IOException {
									try {
										final Bitmap bitmap = BitmapFactory.decodeStream(stream);

										// An image that cannot be decoded is cached as null, so
										// the item keeps its placeholder and is not requested
										// again.
										synchronized (aBitmaps) {
											aBitmaps.put(item, bitmap);
										}
									} catch (Throwable t) {
										// ignore error
									}
								}

								@Override
								public void onFinish() {
									synchronized (YoutubeAdapter.this) {
										// Freeing the slot lets the next getView start another
										// download, and message 1 refreshes the list on the main
										// thread without replacing the elements.
										aTaskImage = null;
									}

									aHandler.obtainMessage(1).sendToTarget();
								}

								@Override
								public void onFailure(final String code, final String message) {
									synchronized (YoutubeAdapter.this) {
										// The null entry is written only if this task is still the
										// current one, because update or abort may have replaced
										// it and cleared the cache for a new query.
										if (aTaskImage == this) {
											synchronized (aBitmaps) {
												if (!aBitmaps.containsKey(item)) {
													aBitmaps.put(item, null);
												}
											}
										}

										aTaskImage = null;
									}

									aHandler.obtainMessage(1).sendToTarget();
								}
							};

							HttpClient.execute(ivImage.getContext(), item.image, null, aTaskImage, aHttpClient, true);
						}
					}
				}

				if (bitmap != null) {
					if (oldDrawable instanceof BitmapDrawable) {
						// The old drawable is kept when it already wraps this bitmap, so the image
						// view is not reset.
						newDrawable = (((BitmapDrawable) oldDrawable).getBitmap() != bitmap ? new BitmapDrawable(ivImage.getResources(), bitmap)
								: oldDrawable);
					} else {
						newDrawable = new BitmapDrawable(ivImage.getResources(), bitmap);
					}
				}

				if (newDrawable == null && oldDrawable instanceof PreviewDrawable) {
					// The black preview has the thumbnail's size as its intrinsic size and is
					// reused only when that size matches.
					newDrawable = (oldDrawable.getIntrinsicWidth() != item.width || oldDrawable.getIntrinsicHeight() != item.height ? new PreviewDrawable(item.width, item.height)
							: oldDrawable);
				}

				if (newDrawable == null) {
					newDrawable = new PreviewDrawable(item.width, item.height);
				}

				// apply new drawable
				if (newDrawable != oldDrawable) {
					ivImage.setImageDrawable(newDrawable);
				}
			}

			// set original object
			result.setTag(item);
		}

		return result;
	}

	/**
	 * An opaque black ColorDrawable that reports a given intrinsic size; a plain ColorDrawable
	 * reports -1.
	 */
	private static class PreviewDrawable extends ColorDrawable {

		private int aIntrinsicWidth;
		private int aIntrinsicHeight;

		public PreviewDrawable(final int width, final int height) {
			super(0xFF000000);

			aIntrinsicWidth = width;
			aIntrinsicHeight = height;
		}

		@Override
		public int getIntrinsicWidth() {
			return aIntrinsicWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return aIntrinsicHeight;
		}

	}

	private static class YoutubeElement {

		final static YoutubeElement[] EMPTY = new YoutubeElement[0];

		String title;
		String url;
		String image;
		int width;
		int height;

		/**
		 * The JSON getters throw when a key is missing, so the caller skips that entry.
		 */
		YoutubeElement(final JSONObject obj, final int width) throws JSONException {
			final JSONObject media = obj.getJSONObject("media$group");

			title = Helper.selectNotEmpty(media.getJSONObject("media$title").getString("$t"));
			url = Helper.selectNotEmpty(media.getJSONObject("media$player").getString("url"));

			// choose the thumbnail whose width is closest to the hint
			final JSONArray array = media.getJSONArray("media$thumbnail");
			// Example with a hint of 300 and thumbnails "default" 120, "mqdefault" 320 and
			// "hqdefault" 480: 120 is taken first because image is null, 320 replaces it since 20
			// < 180, and 480 keeps 320 since 180 is not < 20. On a tie the earlier thumbnail
			// stays.
			int bestWidth = -1;
			for (int i = 0, size = array.length(); i < size; i++) {
				final JSONObject item = array.getJSONObject(i);
				final String name = Helper.selectNotNull(item.optString("yt$name"), "");

				if (name.endsWith("default")) {
					final int itemWidth = item.getInt("width");

					if (image == null || Math.abs(width - itemWidth) < Math.abs(width - bestWidth)) {
						bestWidth = itemWidth;
						this.width = bestWidth;
						this.height = item.getInt("height");
						this.image = item.getString("url");
					}
				}
			}

			// With no thumbnail whose name ends in "default", the entry is rejected.
			if (image == null) {
				throw new JSONException("no fitting thumbnail found");
			}
		}

	}

	private static class YoutubeHandler extends Handler {

		private YoutubeAdapter aAdapter;

		YoutubeHandler(final Looper looper, final YoutubeAdapter adapter) {
			super(looper);

			aAdapter = adapter;
		}

		@Override
		public void handleMessage(final Message msg) {
			// What 0 carries a new element array and what 1 only asks for a refresh; both run on
			// the main looper, so aElements changes only on that thread.
			if (msg.what == 0) {
				aAdapter.aElements = (YoutubeElement[]) msg.obj;
			}

			aAdapter.notifyDataSetChanged();
		}

	}

	private class YoutubeHttpClientTask extends HttpClientTask {

		/**
		 * Filled by onProcess and delivered by onFinish; it stays EMPTY if parsing fails.
		 */
		private YoutubeElement[] aElements = YoutubeElement.EMPTY;
		private int aWidthHint;

		public YoutubeHttpClientTask(final int widthHint) {
			super();

			aWidthHint = widthHint;
		}

		@Override
		public void onProcess(final InputStream stream) throws IOException {
			JSONObject item = null;

			try {
				item = new JSONObject(StreamUtil.getContent(stream));
				final JSONArray items;

				// getJSONArray throws rather than returning null, so a missing "entry" ends in the
				// catch below, and an empty array leaves aElements as EMPTY.
				if ((items = item.getJSONObject("feed").getJSONArray("entry")) != null
						&& items.length() > 0) {
					YoutubeElement[] list = new YoutubeElement[items.length()];
					int size = 0;

					// read items
					for (int i = 0, length = list.length; i < length; i++) {
						// A bad entry is logged and skipped, and size counts only parsed entries;
						// 10 entries with 2 failing are trimmed to 8.
						try {
							item = items.optJSONObject(i);

							if (item != null) {
								list[size] = new YoutubeElement(item, aWidthHint);
								size++;
							}
						} catch (JSONException e) {
							Log.e(this, e);
						}
					}

					if (size == 0) {
						// The sentinel itself is stored so that the identity checks show the
						// placeholder row.
						list = YoutubeElement.EMPTY;
					}

					// store list
					aElements = Helper.resize(list, size);
				}
			} catch (JSONException e) {
				try {
					// Logs the last object read, indented by 4.
					Log.e(this, (item == null ? null : item.toString(4)), e);
				} catch (JSONException e1) {
					Log.e(this, e);
				}
			}
		}

		@Override
		public void onFailure(final String code, final String message) {
			synchronized (YoutubeAdapter.this) {
				// A failed feed request posts EMPTY, which shows the placeholder row.
				aTaskData = null;

				// send handler message
				Message.obtain(aHandler, 0, YoutubeElement.EMPTY).sendToTarget();
			}
		}

		@Override
		public void onFinish() {
			synchronized (YoutubeAdapter.this) {
				// Posts the parsed array, or EMPTY if parsing failed.
				aTaskData = null;

				// send handler message
				Message.obtain(aHandler, 0, aElements).sendToTarget();
			}
		}

	}

}
