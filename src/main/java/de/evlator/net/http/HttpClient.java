/*
 * Shares one lazily created Apache DefaultHttpClient, guarded by a ReentrantLock, and one
 * process-wide cookie store, and runs GET or form-POST requests for HttpClientTask callbacks on a
 * cached thread pool or on the calling thread. execute checks the network first, then builds an
 * InternalHttpClientTask whose constructor adds display metrics to requests aimed at the app's own
 * host. run takes the shared client unless one was passed in, retries socket failures for
 * aggressive tasks, buffers the body (gunzipped if needed) and moves the task through Pending,
 * Loading, Processing and Done or a failure state. Every successful acquire must be paired with
 * release.
 */
package de.evlator.net.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.evlator.io.GrowingByteArrayOutputStream;
import de.evlator.io.StreamUtil;
import de.evlator.klack.app.NetworkDownActivity;
import de.evlator.net.NetworkAdapter;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

import evlator.klack.base.R;

public class HttpClient
{

	/**
	 * Created on first use by getInstance under mLock; prepare reads it without the lock only to
	 * skip work once it exists.
	 */
	private static DefaultHttpClient mInstance = null;

	/**
	 * Every client built by newInstance gets this same store, so cookies set through any of them
	 * are seen by all later requests.
	 */
	private static CookieStore mCookieStore = new BasicCookieStore();

	/**
	 * Display values are computed once per process; a density of zero means they have not been
	 * computed yet.
	 */
	private static int aDisplayDensity;
	private static int aDisplayHeight;
	private static int aDisplayWidth;
	private static String aDisplayHostMatch;
	private static String aDisplayLayoutSize;

	/**
	 * Cached pool: threads are created on demand and idle ones are reused, each named after this
	 * class for thread dumps.
	 */
	private static ExecutorService mService = Executors.newCachedThreadPool(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable runnable)
		{
			return new Thread(runnable, HttpClient.class.getSimpleName() + "-Pool-Worker");
		}

	});
	
	/**
	 * Serializes use of the shared client between acquire and release across pool threads.
	 */
	private static ReentrantLock mLock = new ReentrantLock();
	

	private HttpClient()
	{
	}
	
	/**
	 * Builds a client with the shared cookie store and a user agent of the WebView default
	 * followed by the app's own suffix; if the suffix is empty the WebView agent is used alone,
	 * and if no WebView agent was found the suffix is used alone.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static DefaultHttpClient newInstance(Context context)
	{
		final DefaultHttpClient result = new DefaultHttpClient();
		result.setCookieStore(getCookieStore());
		result.setReuseStrategy(new DefaultConnectionReuseStrategy());
		// 15 * 1000 = 15000 ms for both connecting and waiting on socket reads.
		HttpConnectionParams.setConnectionTimeout(result.getParams(), 15 * 1000);
		HttpConnectionParams.setSoTimeout(result.getParams(), 15 * 1000);
		// user agent = WebView default user agent, followed by the app specific appendix
        String userAgent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				userAgent = android.webkit.WebSettings.getDefaultUserAgent(context);
			} catch (final Throwable e) {
				Log.e(HttpClient.class, e);
			}
		}
		// Older platforms, or a failed static lookup, fall back to a temporary WebView, which is
		// destroyed in the finally block even when reading its settings throws.
		if (userAgent == null) {
			final android.webkit.WebView webView = new android.webkit.WebView(context);
			try {
				userAgent = webView.getSettings().getUserAgentString();
			} catch (final Throwable e) {
				Log.e(HttpClient.class, e);
			} finally {
				webView.destroy();
			}
		}
		String appendix = context.getString(R.string.user_agent);
		if (appendix != null && appendix.length() > 0) {
			if (userAgent != null && userAgent.length() > 0) {
				appendix = userAgent + " " + appendix;
			}
		} else {
			appendix = userAgent;
		}
		result.getParams().setParameter(CoreProtocolPNames.USER_AGENT, appendix);
		return result;
	}
	
	/**
	 * Not synchronized itself; acquire calls it while holding mLock, which keeps two threads from
	 * building two instances.
	 */
	private static DefaultHttpClient getInstance(Context context)
	{
		if (mInstance == null) {
			mInstance = newInstance(context);
		}

		return mInstance;
	}
	
	/**
	 * Locks the shared client. On a non-null result the lock stays held and
	 * has to be given back with {@link #release()}.
	 */
	public static DefaultHttpClient acquire(Context context)
	{
		// The lock is taken before the try so the finally block only ever unlocks a lock this
		// thread holds; the lock stays held only when a non-null client is returned, and an
		// exception or null result gives it back at once.
		mLock.lock();
		boolean lockAcquired = false;
		try {
			final DefaultHttpClient client = getInstance(context);
			lockAcquired = client != null;
			return client;
		} finally {
			if (!lockAcquired) {
				mLock.unlock();
			}
		}
	}
	
	public static void release()
	{
		mLock.unlock();
	}
	
	/**
	 * Builds the shared client ahead of the first request and releases the lock straight away.
	 */
	public static void prepare(Context context)
	{
		if (mInstance != null) {
			return;
		} else if (acquire(context) != null) {
			release();
		}
	}

	public static CookieStore getCookieStore()
	{
		return mCookieStore;
	}

	/**
	 * The convenience overloads pass no client, so the shared one is used, and default to running
	 * on the pool.
	 */
	public static void execute(Context context, String url, HttpClientTask task)
	{
		execute(context, url, null, task, null, true);
	}

	public static void execute(Context context, String url, Map<String, String> data, HttpClientTask task)
	{
		execute(context, url, data, task, null, true);
	}

	public static void execute(Context context, String url, HttpClientTask task, boolean threaded)
	{
		execute(context, url, null, task, null, threaded);
	}

	public static void execute(Context context, String url, Map<String, String> data, HttpClientTask task, boolean threaded)
	{
		execute(context, url, data, task, null, threaded);
	}

	public static void execute(Context context, String url, Map<String, String> data, HttpClientTask task,
			DefaultHttpClient client, boolean threaded)
	{
		// With the network down a non-null task gets FailureNetworkDown, onFailure with null title
		// and message, and the network-down screen; nothing is queued.
		if (!NetworkStatusTracker.isNetworkUp(context)) {
			if (task != null) {
				task.mState = HttpClientTaskState.FailureNetworkDown;
				task.onFailure(null, null);
				NetworkDownActivity.startActivity(context);
			}
		} else if (threaded) {
			mService.execute(new InternalHttpClientTask(context, url, data, task, client));
		} else {
			new InternalHttpClientTask(context, url, data, task, client).run();
		}
	}

	
	/**
	 * Carries one request from execute to run and is also a NetworkAdapter, so it can be told the
	 * network went down.
	 */
	private static class InternalHttpClientTask extends NetworkAdapter implements Runnable
	{
		private final Context mContext;
		private final String mUrl;
		private final Map<String, String> mData;
		private final HttpClientTask mTask;
		private final DefaultHttpClient mClient;


		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public InternalHttpClientTask(Context context, String url, Map<String, String> data, HttpClientTask task, DefaultHttpClient client)
		{
			final Uri uri = Uri.parse(url);
			// Locked on the class because several pool threads can build tasks at once; the
			// own-host name is resolved only once.
			synchronized (HttpClient.class) {
				if (aDisplayHostMatch == null) {
					// The URL format resource is filled with "/" to get a base URL whose host
					// identifies the app's server.
					final String base = context.getString(R.string.user_agent_url_format, "/");
					aDisplayHostMatch = Uri.parse(base).getHost();
				}
			}
			// display parameters are only sent to the app's own host
			if (aDisplayHostMatch.equalsIgnoreCase(uri.getHost())) {
				synchronized (HttpClient.class) {
					// Zero density is the not-yet-computed marker, so the metrics block runs once
					// under the class lock.
					if (aDisplayDensity == 0) {
						final Resources r = context.getResources();
						final DisplayMetrics m = r.getDisplayMetrics();
						aDisplayDensity = m.densityDpi;
						final Point p = new Point(m.widthPixels, m.heightPixels);
						final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						if (windowManager != null) {
							final Display display = windowManager.getDefaultDisplay();
							if (display != null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
									// getRealSize includes the area of system bars, unlike the
									// DisplayMetrics values p starts with.
									display.getRealSize(p);
								} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
									try {
										// On API 13 to 16 the raw size is read by reflection; any
										// failure there falls back to getSize.
										final Method getRawWidthMethod = Display.class.getMethod("getRawWidth");
										final Method getRawHeightMethod = Display.class.getMethod("getRawHeight");
										p.x = ((Integer) getRawWidthMethod.invoke(display)).intValue();
										p.y = ((Integer) getRawHeightMethod.invoke(display)).intValue();
									} catch (final Throwable ignored) {
										display.getSize(p);
									}
								} else {
									p.x = display.getWidth();
									p.y = display.getHeight();
								}
							}
						}
						// Larger side becomes width and smaller side height, so the values do not
						// depend on orientation; a 1080 x 1920 portrait screen gives width 1920
						// and height 1080.
						aDisplayWidth = Math.max(p.x, p.y);
						aDisplayHeight = Math.min(p.x, p.y);
						// Only the size bits of screenLayout are kept; an undefined size matches
						// no branch, leaves aDisplayLayoutSize null and the displaySize parameter
						// is then omitted.
						final int size = r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
						if (size >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
							aDisplayLayoutSize = "xlarge";
						} else if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
							aDisplayLayoutSize = "large";
						} else if (size >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
							aDisplayLayoutSize = "normal";
						} else if (size >= Configuration.SCREENLAYOUT_SIZE_SMALL) {
							aDisplayLayoutSize = "small";
						}
					}
				}
				// POST requests get the metrics as form fields written into the caller's map; GET
				// requests get them as query parameters on a rebuilt URL.
				if (data != null) {
					data.put("displayWidth", Integer.toString(aDisplayWidth));
					data.put("displayHeight", Integer.toString(aDisplayHeight));
					data.put("displayDensity", Integer.toString(aDisplayDensity));
					if (aDisplayLayoutSize != null) {
						data.put("displaySize", aDisplayLayoutSize);
					}
				} else {
					final Uri.Builder builder = Uri.parse(url).buildUpon();
					builder.appendQueryParameter("displayWidth", Integer.toString(aDisplayWidth));
					builder.appendQueryParameter("displayHeight", Integer.toString(aDisplayHeight));
					builder.appendQueryParameter("displayDensity", Integer.toString(aDisplayDensity));
					if (aDisplayLayoutSize != null) {
						builder.appendQueryParameter("displaySize", aDisplayLayoutSize);
					}
					url = builder.toString();
				}
			}
			mContext = context;
			mUrl = url;
			mData = data;
			mTask = task;
			mClient = client;
			// Pending is set at construction so a cancel made before run starts is seen by its
			// first check.
			mTask.mState = HttpClientTaskState.Pending;
		}

		@Override
		public void run()
		{
			// A task cancelled before it starts ends with no callback at all.
			if (mTask.mState.isCancelled()) {
				return;
			}
			mTask.mState = HttpClientTaskState.Loading;
			try {
				// retries counts failed body reads and retryConnect counts failed connection
				// attempts; the loop repeats while retry is set and the task is not cancelled.
				int retries = 0;
				int retryConnect = 0;
				boolean retry = true;
				DefaultHttpClient client;
				if (mClient == null) {
					client = HttpClient.acquire(mContext);
				} else {
					client = mClient;
				}
				GrowingByteArrayOutputStream output = null;
				try {
					while (retry && !mTask.mState.isCancelled()) {
						retry = false;
						final HttpRequestBase request;
						if(mData != null) {
							final HttpPost post = new HttpPost(mUrl);
							post.addHeader("Accept-Encoding", "gzip");
							final LinkedList<BasicNameValuePair> nvps = new LinkedList<BasicNameValuePair>();
							for (final Map.Entry<String, String> entry : mData.entrySet()) {
								nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
							}
							if (DebugFlags.HTTPCLIENT_URL) {
								if (DebugFlags.HTTPCLIENT_COOKIES) {
									Log.d(this,
											".run() [url=" + mUrl + "]"
													+ "\n[cookie="
													+ (client.getCookieStore().getCookies().isEmpty() ? ""
															: client.getCookieStore().getCookies().get(0)) + "]"
													+ (DebugFlags.HTTPCLIENT_POST_DATA ? "\n" + nvps : ""));
								} else {
									Log.d(this, ".run() [url=" + mUrl + "]" + (DebugFlags.HTTPCLIENT_POST_DATA ? "\n" + nvps : ""));
								}
							}
							// Form fields are URL-encoded as UTF-8 in the POST body.
							post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
							request = post;
						} else {
							if (DebugFlags.HTTPCLIENT_URL) {
								if (DebugFlags.HTTPCLIENT_COOKIES) {
									Log.d(this, ".run() [url=" + mUrl + "]" + "\n[cookie=" + (client.getCookieStore().getCookies().isEmpty() ? "" : client.getCookieStore().getCookies().get(0)) + "]");
								} else {
									Log.d(this, ".run() [url=" + mUrl + "]");
								}
							}
							final HttpGet get = new HttpGet(mUrl);
							get.addHeader("Accept-Encoding", "gzip");
							request = get;
						}
						// The current request is exposed on the task, presumably so it can be
						// aborted, and is cleared again in the finally block below.
						mTask.mUrl = mUrl;
						mTask.mRequest = request;
						HttpResponse response;
						try {
							response = client.execute(request);
						} catch (final IOException e) {
							// Only socket errors on aggressive tasks are retried: retryConnect
							// values 1 and 2 retry, the third failure rethrows, giving at most
							// three attempts.
							if ((e instanceof SocketTimeoutException || e instanceof SocketException) && mTask.isAggressiveWanted()) {
								retryConnect++;
								if (retryConnect < 3) {
									retry = true;
									continue;
								}
							}
							throw e;
						}
						// An aborted request ends quietly with no state change or callback.
						if (request.isAborted()) {
							return;
						}
						final HttpEntity entity = response.getEntity();
						// A received response resets the connect counter, so a later body retry
						// gets its own three connect attempts.
						retryConnect = 0;
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							// The body is consumed before returning so the connection can be
							// reused under the reuse strategy.
							entity.consumeContent();
							mTask.mState = HttpClientTaskState.FailureNonOkStatusCodeReceived;
							mTask.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. Bitte versuchen Sie es später erneut.");
							return;
						}
						InputStream input = entity.getContent();
						output = new GrowingByteArrayOutputStream();
						final Header[] header = response.getHeaders("Content-Encoding");
						// Only the first Content-Encoding header is checked, and only an exact
						// "gzip" value is unwrapped.
						if (header.length > 0 && "gzip".equals(header[0].getValue())) {
							input = new GZIPInputStream(input);
						}
						try {
							StreamUtil.pump(input, output);
						} catch (final IOException e) {
							if (request.isAborted()) {
								return;
							}
							// Body reads retry up to three times; the fourth socket failure
							// (retries 4 > 3) is rethrown.
							if ((e instanceof SocketTimeoutException || e instanceof SocketException) && mTask.isAggressiveWanted()) {
								retries++;
								if (retries > 3) {
									throw e;
								}
								retry = true;
							} else {
								throw e;
							}
						} finally {
							// The entity is consumed only when no retry follows; the input stream
							// is closed in either case.
							if (!retry) {
								entity.consumeContent();
							}
							input.close();
						}
					}
				} finally {
					// Only a lock taken here is released; a client passed in by the caller was
					// never locked by this task.
					if (mClient == null) {
						HttpClient.release();
					}
					mTask.mRequest = null;
				}
				// A task cancelled during the loop ends without a state change or callback.
				if (mTask.mState.isCancelled()) {
					return;
				}
				// onProcess may set its own state; Done is recorded only if it left Processing
				// unchanged, but onFinish is called in both cases.
				mTask.mState = HttpClientTaskState.Processing;
				mTask.onProcess(output.getInputStream());
				if (mTask.mState == HttpClientTaskState.Processing) {
					mTask.onFinish();
					mTask.mState = HttpClientTaskState.Done;
				} else {
					mTask.onFinish();
				}
			} catch (final Throwable e) {
				// A task already in a failure state, for example set by onNetworkDown or by
				// onProcess, gets no second callback, and a cancelled task gets none.
				if (!mTask.mState.isFailure() && !mTask.mState.isCancelled()) {
					// SocketTimeoutException is an InterruptedIOException, so timeouts and
					// interrupts are not logged while other errors are.
					if (mTask.mState == HttpClientTaskState.Loading) {
						if (!(e instanceof InterruptedIOException)) {
							Log.e(this, ".run() [url=" + mUrl + "] - caught exception", e);
						}
						// A failure while loading is blamed on the network only if the tracker now
						// reports it down; that path shows the network-down screen and calls no
						// onFailure.
						if (NetworkStatusTracker.isNetworkDown(mContext)) {
							mTask.mState = HttpClientTaskState.FailureNetworkDown;
							NetworkDownActivity.startActivity(mContext);
						} else {
							mTask.mState = HttpClientTaskState.FailureUnknown;
							mTask.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. Bitte versuchen Sie es später erneut.");
						}
					} else if (mTask.mState == HttpClientTaskState.Processing) {
						mTask.mState = HttpClientTaskState.FailureProcessing;
						mTask.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. Bitte versuchen Sie es später erneut.");
					} else {
						mTask.mState = HttpClientTaskState.FailureUnknown;
						mTask.onFailure("Übertragungsfehler", "Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es später erneut.");
					}
				}
			}
		}

		/**
		 * Sets the failure state before run's catch block sees the error, which then skips any
		 * further callback.
		 */
		@Override
		public void onNetworkDown()
		{
			mTask.mState = HttpClientTaskState.FailureNetworkDown;
			NetworkDownActivity.startActivity(mContext);
		}

	}
	
}
