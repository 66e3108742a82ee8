package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Browser;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evlator.klack.app.AbstractKlackActivity;
import de.evlator.klack.app.NetworkDownActivity;
import de.evlator.klack.model.AbstractImageItem;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.klack.model.session.SessionHandler;
import de.evlator.ui.dialog.MessageDialog;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONObject;

import evlator.klack.base.R;

public class GenericWebViewClient extends WebViewClient {

	/**
	 * The caller has already stripped the scheme, so onPITUrl gets only the command part of the
	 * URL. Subclasses decide what each command does.
	 */
	public static abstract class AbstractPITCallback {

		// verhindert Doppelauslösungen (maximale Zeit zwischen 2 Auslösungen)
		private long mTime;

		/**
		 * Returns true when the URL is consumed. An unknown prefix, a wrong segment count, an
		 * unparsable number or unusable share data falls through to false, and the caller then
		 * shows a "feature missing" dialog.
		 */
		public boolean onPITUrl(WebView webView, String url) {

			long time = SystemClock.elapsedRealtime();

			// Swallowed calls leave mTime unchanged, so the window counts from the last accepted
			// call. With a timeout of T, a call accepted at time t blocks every later call up to
			// t+T.
			if (mTime + ViewConfiguration.getJumpTapTimeout() >= time) {
				return true; // verbrauchen, aber Funktionalität nicht ausführen!
			}

			mTime = time;

			if (url.startsWith("showDetails/")) { // "showDetails/[entityId]", "showDetails/[entityId]/[typeGroup]"
				// 12 is the length of "showDetails/". One segment calls the short overload, two
				// segments call the typeGroup overload, and any other count returns false.
				String[] split = Helper.split(url.substring(12), '/'); // "32689058", "32689058/0"

				if (split.length == 1) {
					try {
						return onShowDetails(webView, Long.parseLong(split[0]));
					} catch (NumberFormatException e) {
						Log.e(this, "pit://" + url, e);
					}
				} else if (split.length == 2) {
					try {
						return onShowDetails(webView, Long.parseLong(split[0]), Integer.parseInt(split[1]));
					} catch (NumberFormatException e) {
						Log.e(this, "pit://" + url, e);
					}
				}
			} else if (url.startsWith("showRepetition/")) {
				try {
					// 15 is the length of "showRepetition/", so the whole rest must parse as a
					// long.
					return onShowRepetition(webView, Long.parseLong(url.substring(15))); // "pit://showRepetition/32689058"
				} catch (NumberFormatException e) {
					Log.e(this, "pit://" + url, e);
				}
			} else if (url.startsWith("addToWatchlist/")) { // "addToWatchlist/32689058/0"
				// 15 is the length of "addToWatchlist/". Exactly two segments are required.
				String[] split = Helper.split(url.substring(15), '/'); // "32689058", "0"

				if (split.length == 2) {
					try {
						return onAddToWatchlist(webView, Long.parseLong(split[0]), Integer.parseInt(split[1]));
					} catch (NumberFormatException e) {
						Log.e(this, "pit://" + url, e);
					}
				}
			} else if (url.startsWith("removeFromWatchlist/")) { // "removeFromWatchlist/32689058/0"
				// 20 is the length of "removeFromWatchlist/".
				String[] split = Helper.split(url.substring(20), '/'); // "32689058", "0"

				if (split.length == 2) {
					try {
						return onRemoveFromWatchlist(webView, Long.parseLong(split[0]), Integer.parseInt(split[1]));
					} catch (NumberFormatException e) {
						Log.e(this, "pit://" + url, e);
					}
				}
			} else if (url.startsWith("showGallery/")) { // "showGallery/109681"
				try {
					// The Long is unboxed when it is passed to the long parameter of
					// onShowGallery.
					Long mediaFileId = Long.valueOf(url.substring(12));
					return onShowGallery(webView, mediaFileId);
				} catch (NumberFormatException e) {
					Log.e(this, "pit://" + url, e);
				}
			} else if (url.startsWith("share/")) { // "share/..."
				try {
					// Base64-kodiertes, komprimiertes JSON mit "title", "d" (E-Mail-Text), "s" (SMS-Text), "pic" (Bild)
					String data = inflate(url.substring(6));

					if (data != null) {
						JSONObject obj = new JSONObject(data);
						Log.d(this, ".onPITUrl(..., " + url + ")\n" + obj.toString());

						// optString with a null fallback yields null for missing keys. Title and
						// email text are then defaulted to empty, but the SMS text and picture URL
						// may reach onShare as null.
						String title = obj.optString("title", null);
						String emailText = obj.optString("d", null);
						String smsText = obj.optString("s", null);
						String pictureUrl = obj.optString("pic", null);

						if (null == title) {
							title = "";
						}

						if (null == emailText) {
							emailText = "";
						}

						// The share goes ahead only if there is a title or email text. For
						// example, an object with only "s" set returns false.
						if (title.length() > 0 || emailText.length() > 0) {
							return onShare(webView, title, emailText, smsText, pictureUrl);
						}
					}
				} catch (Throwable t) {
					Log.e(this, "pit://" + url, t);
				}
			}

			return false;
		}

		public abstract boolean onShowRepetition(WebView webView, long entityId);

		public abstract boolean onShowDetails(WebView webView, long entityId, int typeGroup);

		public abstract boolean onShowDetails(WebView webView, long entityId);

		public abstract boolean onShowGallery(WebView view, long mediaFileId);

		public abstract boolean onAddToWatchlist(WebView webView, long entityId, int typeGroup);

		public abstract boolean onRemoveFromWatchlist(WebView webView, long entityId, int typeGroup);

		public abstract boolean onShare(WebView view, String title, String emailText, String smsText, String pictureUrl);

		public abstract String getAppVersion(Context context);

		public abstract void onPageLoaded(WebView webView);

		public abstract void onScaleChanged(WebView webView, float oldScale, float newScale);

		public abstract void onSizeChanged(WebView webView, int w, int h, int oldw, int oldh);

		public abstract void onStatusText(WebView webView, String text);

	}

	/**
	 * When this is null, every pit link shows the "feature missing" dialog.
	 */
	private AbstractPITCallback mPITCallback;

	/**
	 * The session is used to find image items by URL. While it is null, requests load normally.
	 */
	private AbstractSession aSession;

	private static GenericWebViewClient mInstance;

	protected GenericWebViewClient() {

	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static GenericWebViewClient getInstance() {
		if (mInstance == null) {
			mInstance = new GenericWebViewClient();
		}

		return mInstance;
	}

	/**
	 * @return the pITCallback
	 */
	public AbstractPITCallback getPITCallback() {
		return mPITCallback;
	}

	/**
	 * @param callback the pITCallback to set
	 */
	public void setPITCallback(AbstractPITCallback callback) {
		mPITCallback = callback;
	}

	public void setSession(AbstractSession session) {
		aSession = session;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		// Favicon requests get an empty response with no stream rather than being fetched.
		if (url.endsWith("/favicon.ico")) {
			return new WebResourceResponse("", "", null);
		} else if (aSession != null) {
			// The session's stream for this URL is served with no MIME type or encoding. An
			// unknown URL or a null stream falls through to the default loading.
			AbstractImageItem<?> item = aSession.findImageItemByUrl(url);

			if (item != null) {
				InputStream inputStream = item.getInputStream(view.getContext());

				if (inputStream != null) {
					return new WebResourceResponse(null, null, inputStream);
				}
			}
		}

		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) {
			Log.d(this, ".onPageStarted(..., \"" + url + "\", ...)");
		}

		// This is paired with stopProgress, which runs in onPageFinished and in onReceivedError.
		GenericWebChromeClient.startProgress(view, url);

		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) {
			Log.d(this, ".onPageFinished(..., \"" + url + "\")");
		}

		GenericWebChromeClient.stopProgress(view);

		SessionHandler.cookieRefresh(view.getContext(), url);

		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		Context context = view.getContext();

		// In a browser activity, returning false lets the WebView load every link itself,
		// including pit links.
		if ((context instanceof AbstractKlackActivity) && ((AbstractKlackActivity) context).isBrowserActivity()) {
			return result;
		}

		if (DebugFlags.WEBVIEW_CLIENT_URL) {
			Log.d(this, ".shouldOverrideUrlLoading(..., \"" + url + "\")");
		}

		if (null != url) {
			if (url.startsWith("pit://")) {
				view.stopLoading();

				if (null == mPITCallback || !mPITCallback.onPITUrl(view, url.substring(6))) {
					MessageDialog dialog = new MessageDialog(view.getContext());
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setTitle(view.getContext().getString(R.string.textPitFeatureMissingTitle));
					dialog.setText(view.getContext().getString(R.string.textPitFeatureMissingText));
					dialog.show();
				}

				// The result is true even when the dialog is shown, so the WebView never tries to
				// load the pit scheme itself.
				result = true;
			} else {
				boolean isFromEvlatorDomain = false;

				// && binds tighter than ||, so this reads as "http prefix or https prefix", both
				// checked case-insensitively. Other schemes skip straight to the external intent.
				if ((url.length() > 7) && (url.substring(0, 7).equalsIgnoreCase("http://")) || (url.length() > 8) && (url.substring(0, 8).equalsIgnoreCase("https://"))) {
					String ownUrl = Helper.selectNotNull(new String[] { view.getOriginalUrl(), view.getUrl() });

					if ((ownUrl != null) && url.startsWith(ownUrl) && (url.length() > ownUrl.length()) && (url.charAt(ownUrl.length()) == '?')) {
						isFromEvlatorDomain = true; // same page with query
					} else if (url.startsWith(view.getContext().getString(R.string.user_agent_url_format, view.getContext().getString(R.string.user_agent_uri_contact)))) {
						isFromEvlatorDomain = true; // eigene Kontakt-Seite im WebView laden
					}
				}

				if (!isFromEvlatorDomain) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Browser.EXTRA_APPLICATION_ID lets a browser reuse one window for every
						// link from this package.
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());
						view.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e(this, e);
					}

					result = true;
				}
			}
		} else {
			// A null URL clears the view's tag and returns false.
			view.setTag(null);
		}

		return result;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d(this, ".onReceivedError(" + errorCode + ", \"" + description + "\", \"" + failingUrl + "\")");

		GenericWebChromeClient.stopProgress(view);
		// Loading stops and the view is cleared, and about:blank replaces the WebView's own error
		// page before the network-down screen starts.
		view.stopLoading();
		view.clearView();
		view.loadUrl("about:blank");
		NetworkDownActivity.startActivity(view.getContext());
	}

	/**
	 * This is not a WebViewClient override. It only forwards to the callback when one is set.
	 */
	public void onSizeChanged(WebView webView, int w, int h, int oldw, int oldh) {
		if (mPITCallback != null) {
			mPITCallback.onSizeChanged(webView, w, h, oldw, oldh);
		}
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);

		if (mPITCallback != null) {
			mPITCallback.onScaleChanged(view, oldScale, newScale);
		}
	}

	/**
	 * Inflater(true) expects raw deflate data with no zlib header or checksum. Invalid Base64
	 * throws from Base64.decode and is not caught here.
	 */
	private static String inflate(String value) {
		String result = null;

		Inflater inflater = new Inflater(true);

		try {
			byte[] buf = new byte[8 * 1024];
			byte[] input = Base64.decode(value, Base64.DEFAULT);
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			inflater.setInput(input);

			while (!inflater.finished()) {
				int count = inflater.inflate(buf);

				// A zero count before finished() means the input is truncated or needs a
				// dictionary, and the method returns null.
				if (count <= 0) {
					return result;
				}

				output.write(buf, 0, count);
			}

			// toString decodes the bytes with the platform default charset.
			result = output.toString();
		} catch (DataFormatException e) {
			Log.e(GenericWebViewClient.class, e);
		} finally {
			// end() frees the inflater's native memory on every path, including the early return.
			inflater.end();
		}

		return result;
	}

}
