/*
 * Backs a gallery widget with the images of one broadcast. setBroadcast resets state and then
 * either uses the broadcast's own image or, when the broadcast's gallery flag is set, starts an
 * HTTP request for the list of gallery images. The request's result is applied on the main thread
 * only if the same broadcast is still shown, and then the view is refreshed. getCount and getView
 * read the same three fields (broadcast, image list, loading flag), so the gallery shows a single
 * placeholder until the list arrives.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evlator.klack.tablet.R;

/**
 * An image gallery, will load and show broadcast detail images.
 */
public class BroadcastImageAdapter extends BaseAdapter {

	/**
	 * Currently shown broadcast; callbacks compare against it to drop results that belong to a
	 * broadcast that has since been replaced.
	 */
	BroadcastNG			aBroadcast;
	/**
	 * Pending gallery request, kept so it can be aborted when the broadcast changes.
	 */
	HttpClientTask		aTask;
	/**
	 * Image URLs per gallery position; null until known, in which case one fallback view is shown.
	 */
	String				aImages[];
	private boolean		aBroadcastIsLoading;

	@Override
	public int getCount() {
		int aCnt;
		if (aBroadcast != null) {
			if (aBroadcastIsLoading) {
				aCnt = 1;
			} else {
				// Never fewer than one, so a broadcast without images still gets a placeholder
				// page.
				aCnt = Math.max(aImages != null ? aImages.length : 1, 1);
			}
		} else {
			aCnt = 0;
		}
		return aCnt;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView aVw;
		View aRet;
		if (convertView == null) {
			aVw = new ImageView(parent.getContext());
			aRet = aVw;
			aVw.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			aRet = convertView;
			aVw = (ImageView) convertView;
		}
		// The genre placeholder serves both as the loading default and as the image when no URL
		// exists.
		final Drawable aDefaultDrawable = BroadcastImageHandler.getInstance(parent).getGenericDrawable(aBroadcast);
		// With no list yet, position 0 falls back to the detail image, or the plain image, unless
		// still loading.
		final String aImg = aImages != null ? aImages[position] : (!aBroadcastIsLoading ? Helper.selectNotEmpty(aBroadcast.imageDetail, aBroadcast.image) : null);
		if (aImg != null) {
			// The tag records what the view already displays, so recycled views are not reloaded
			// for the same URL.
			if (!aImg.equals(aVw.getTag())) {
				aVw.setImageDrawable(ImageHandler.getInstance(parent.getContext()).getDrawable(aImg, false, aDefaultDrawable));
				aVw.setTag(aImg);
			}
		} else {
			// Tagging with the broadcast itself marks the placeholder state, which is distinct
			// from any URL tag.
			if (aVw.getTag() != aBroadcast) {
				aVw.setImageDrawable(aDefaultDrawable);
				aVw.setTag(aBroadcast);
			}
		}
		return aRet;
	}

	/**
	 * Set the broadcast.
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param aBroadcast
	 *            the {@link BroadcastNG} or <code>null</code>
	 * @param aIsLoading
	 *            if <code>true</code> then it is currently loading and won't check for detail images yet
	 */
	public void setBroadcast(final Context context, final BroadcastNG aBroadcast, final boolean aIsLoading) {
		// A new broadcast discards the old list and aborts its request so late results cannot leak
		// in.
		if (this.aBroadcast != aBroadcast) {
			this.aBroadcast = aBroadcast;
			aImages = null;
			aBroadcastIsLoading = aBroadcast != null && aIsLoading;
			if (aTask != null) {
				aTask.abort();
				aTask = null;
			}
		} else if (aBroadcast == null || aBroadcastIsLoading == aIsLoading) {
			return;
		} else {
			aBroadcastIsLoading = aIsLoading;
		}
		if (!aBroadcastIsLoading && this.aBroadcast != null && aImages == null) {
			// flag 0x2000: broadcast has additional detail images on the server
			if ((this.aBroadcast.flags & BroadcastNG.FLAG_HAS_GALLERY) != 0) {
				final Handler handler = new Handler(context.getMainLooper());
				aTask = new HttpClientTask() {

					BroadcastNG	broadcast	= aBroadcast;
					String[]	urls;

					// Runs off the main thread, so it only fills the local urls field; onFinish
					// publishes it.
					@Override
					public void onProcess(final InputStream content) throws IOException {
						final JSONObject obj;
						try {
							obj = new JSONObject(StreamUtil.getContent(content));
							final String path = obj.getString("path");
							if (path == null) {
								return;
							}
							final JSONArray array = obj.getJSONArray("images");
							if (array == null) {
								return;
							}
							final String aImg = Helper.selectNotEmpty(this.broadcast.imageDetail, this.broadcast.image);
							// The broadcast's primary image, if any, becomes position 0 ahead of
							// the server list. E.g. path "p/", images ["a","b"], detail "x" gives
							// ["x","p/a","p/b"].
							int off = aImg != null ? 1 : 0;
							final String aUrls[] = off != 0 ? new String[array.length() + 1] : new String[array.length()];
							if (off != 0) {
								aUrls[0] = aImg;
							}
							for (int i = off; i < aUrls.length; i++) {
								final String url = array.getString(i - off);
								if (url == null) {
									return;
								}
								aUrls[i] = path + url;
							}
							urls = aUrls;
						} catch (JSONException e) {
							Log.e(this, e);
							// Turning a parse error into an IOException reports the response as
							// failed to the client task.
							throw new IOException();
						}
					}

					@Override
					public void onFailure(final String code, final String info) {
						// Failure takes the same path as success, with urls still null, so the
						// single-image fallback applies.
						onFinish();
					}

					@Override
					public void onFinish() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Ignores results if the adapter has switched broadcasts
								// meanwhile.
								if (BroadcastImageAdapter.this.aBroadcast == broadcast) {
									if (urls != null) {
										// An empty result (no primary image and an empty server
										// array) leaves the list null.
										if (urls.length > 0) {
											aImages = urls;
										}
									} else {
										final String aImg = Helper.selectNotEmpty(broadcast.imageDetail, broadcast.image);
										if (aImg != null) {
											aImages = new String[] { aImg };
										}
									}
									aTask = null;
									notifyDataSetChanged();
								}
							}
						});
					}
				};
				// The broadcast id is sent as a small JSON string in the "data" parameter.
				HttpClient.execute(context, context.getString(R.string.user_agent_url_format, context.getString(evlator.klack.base.R.string.user_agent_uri_broadcastimages)), Helper.toMap("data", "{\"broadcastId\":" + this.aBroadcast.id + "}"), aTask);
			} else {
				final String aImg = Helper.selectNotEmpty(this.aBroadcast.imageDetail, this.aBroadcast.image);
				if (aImg != null) {
					aImages = new String[] { aImg };
				}
			}
		}
		notifyDataSetChanged();
	}

}
