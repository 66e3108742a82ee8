/*
 * Extends the platform web view with a themed background, a user agent that appends the app's own
 * string to the system one, JavaScript enabled, shared web view and chrome clients, and a
 * JavaScript bridge named pitApp that forwards page calls to the client's PIT callback. The
 * instance overrides of loadUrl and reload update the chrome client's progress state before
 * delegating, and size changes are passed to the web view client. Static helpers find the first or
 * every web view under a given view and load, reload, stop, clear, free or destroy them. The
 * static loadUrl skips a load that the chrome client already reports as in progress for the same
 * URL.
 */
package de.evlator.klack.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import de.evlator.ui.util.ViewUtil;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Collection;

import evlator.klack.base.R;

/*hide*/
public class WebView
    extends android.webkit.WebView
{

    /**
     * Read and written only through its accessors; the constructor sets it to true, so resize
     * events start enabled.
     */
    private boolean aPITOnResizeEventEnabled;

    @SuppressLint("SetJavaScriptEnabled")
    public WebView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        final Theme theme = context.getTheme();
        // getIndexCount and getIndex cover only the attributes actually set, so the loop visits
        // just those; the array is recycled right after the loop.
        final TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.WebView, defStyle, 0);
        final int n = ta.getIndexCount();
        for (int i=0; i<n; i++)
        {
            final int attr = ta.getIndex(i);

            switch (attr)
            {
                // background color attribute
                case R.styleable.WebView_webBackgroundColor:
                    // The fallback 0xffffffff, opaque white in ARGB, is used only if the attribute
                    // does not resolve to a color.
                    setBackgroundColor(ta.getColor(attr, 0xffffffff));
                    break;
            }
        }
        ta.recycle();

        setScrollBarStyle(android.webkit.WebView.SCROLLBARS_INSIDE_OVERLAY);

        final WebSettings settings = getSettings();
        if (settings != null)
        {
            String userAgent = getResources().getString(R.string.user_agent);
            // An empty app string leaves the system user agent untouched; otherwise a system agent
            // "A" and an app string "B" become "A B", and an empty system agent gives just "B".
            if (userAgent != null  &&  userAgent.length() > 0)
            {
                final String osAgent = settings.getUserAgentString();
                if (osAgent != null  &&  osAgent.length() > 0)
                {
                    userAgent = osAgent + " " + userAgent;
                }
                settings.setUserAgentString(userAgent);
            }

            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(false);
            settings.setNeedInitialFocus(false);
        }

        // The same getInstance() objects are used again by onSizeChanged and by the JavaScript
        // bridge, which reads its PIT callback from the web view client.
        setWebViewClient(GenericWebViewClient.getInstance());
        setWebChromeClient(GenericWebChromeClient.getInstance());

        // register PIT JS object
        addJavascriptInterface(new PITJSObject(), "pitApp");

        aPITOnResizeEventEnabled = true;
    }

    public /*hide*/WebView(final Context context)
    {
        // Chains through the two-argument constructor, which supplies the platform webViewStyle as
        // the default style attribute.
        this(context, null);
    }

    public /*hide*/WebView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @Override
    public /*hide*/void loadUrl(final String url)
    {
        if (DebugFlags.WEBVIEW_LOAD_URL)
        {
            if (DebugFlags.WEBVIEW_COOKIES)
            {
                // For a javascript: URL, cookies are looked up for the page currently shown,
                // because the script URL itself has no cookie scope.
                Log.d(this, ".loadUrl(" + url + ")\n[cookie=" + Helper.selectNotNull(new String[]{CookieManager.getInstance().getCookie(Helper.selectNotNull(new String[]{url.startsWith("javascript:") ? getUrl() : url, url, ""})), ""}) + "]");
            }
            else
            {
                Log.d(this, ".loadUrl(" + url + ")");
            }
        }

        // Records the URL with the chrome client before the load begins; the static loadUrl asks
        // GenericWebChromeClient.isProgressing for the same URL to skip duplicate loads.
        GenericWebChromeClient.startProgress(this, url);

        super.loadUrl(url);
    }

    @Override
    public /*hide*/void reload()
    {
        if (DebugFlags.WEBVIEW_RELOAD)
        {
            if (DebugFlags.WEBVIEW_COOKIES)
            {
                Log.d(this, ".reload() [url=" + getUrl() + "]\n[cookie=" + Helper.selectNotNull(new String[]{CookieManager.getInstance().getCookie(getUrl()), ""}) + "]");
            }
            else
            {
                Log.d(this, ".reload() [url=" + getUrl() + "]");
            }
        }

        // A reload calls stopProgress rather than startProgress, so no URL is recorded as in
        // progress for it.
        GenericWebChromeClient.stopProgress(this);

        super.reload();
    }

    @Override
    protected /*hide*/void onSizeChanged(final int w, final int h, final int ow, final int oh)
    {
        // The platform view updates first, and only then is the client told the new and old sizes.
        super.onSizeChanged(w, h, ow, oh);

        // notify WebViewClient
        GenericWebViewClient.getInstance().onSizeChanged(this, w, h, ow, oh);
    }

    public static Collection<android.webkit.WebView> getWebViews(final View view)
    {
        // The search uses the platform type, so plain android.webkit.WebView instances are found
        // as well as this subclass.
        return ViewUtil.findViewsByClass(view, android.webkit.WebView.class);
    }

    public static android.webkit.WebView getWebView(final View view)
    {
        return ViewUtil.findViewByClass(view, android.webkit.WebView.class);
    }

    public static boolean loadUrl(final View view, final String url)
    {
        // Never forces a reload, so a URL equal to the current one returns false.
        return loadUrl(view, url, false);
    }

    /**
     * Loads and/or reloads the given URL in the (first) {@link android.webkit.WebView} residing in the given {@link View}.
     *
     * @param view the parent {@link View}
     * @param url the URL
     * @param reload whether to reload even though no URL change
     *
     * @return {@code true} if the {@link android.webkit.WebView} was found and the URL was loaded or reloaded
     * @see WebView#loadUrl(String)
     */
    public static boolean loadUrl(final View view, final String url, final boolean reload)
    {
        final android.webkit.WebView webView = getWebView(view);
        boolean ret = false;
        if (webView != null)
        {
            // url must not be null because equals is called on it. Example: with the same URL and
            // reload false, nothing happens and the method returns false; with a different URL,
            // the page loads unless that URL is already in progress.
            if (url.equals(webView.getUrl()))
            {
                if (reload)
                {
                    webView.reload();
                    ret = true;
                }
            }
            else
            {
                // ignore if current progress will handle the same URL already
                if (!GenericWebChromeClient.isProgressing(webView, url))
                {
                    webView.loadUrl(url);
                    ret = true;
                }
            }
        }

        return ret;
    }

    public static void reload(final View view)
    {
        final android.webkit.WebView webView = getWebView(view);
        if (webView != null)
        {
            webView.reload();
        }
    }

    public static boolean stopLoading(final View view)
    {
        boolean ret = false;

        // getProgress runs from 0 to 100, so any value below 100 means loading is still running;
        // the method returns false when loading has finished or no web view exists.
        final android.webkit.WebView webView = getWebView(view);
        if (webView != null)
        {
            // only stop if it is still in progress
            if (webView.getProgress() != 100)
            {
                webView.stopLoading();
                ret = true;
            }
        }

        return ret;
    }

    @Deprecated
    public static void clearView(final View view)
    {
        for (final android.webkit.WebView webView : getWebViews(view))
        {
            webView.clearView();
        }
    }

    public static void destroy(final View view)
    {
        for (final android.webkit.WebView webView : getWebViews(view))
        {
            // A non-null window token means the view is still attached to a window.
            final IBinder token = webView.getWindowToken();
            if (token != null)
            {
                // still attached: remove from View hierarchy before destroying
                final ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup)
                {
                    ((ViewGroup) parent).removeView(webView);
                    // Removing the view from its parent first detaches it from the window before
                    // it is destroyed.
                    webView.destroy();
                }
            }
            else
            {
                webView.destroy();
            }
        }
    }

    @Deprecated
    public static void freeMemory(final View view)
    {
        for (final android.webkit.WebView webView : getWebViews(view))
        {
            webView.freeMemory();
        }
    }

    public boolean isPITOnResizeEventEnabled()
    {
        return aPITOnResizeEventEnabled;
    }

    public void setPITOnResizeEventEnabled(final boolean pitOnResizeEventEnabled)
    {
        aPITOnResizeEventEnabled = pitOnResizeEventEnabled;
    }

    private class PITJSObject
    {

        /**
         * Page JavaScript calls this as pitApp.setStatusText(...); JavaScript interface methods
         * run on a WebView thread, not the UI thread.
         */
        @JavascriptInterface
        public /*hide*/void setStatusText(final String statusText)
        {
            final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
            if (callback != null)
            {
                callback.onStatusText(WebView.this, statusText);
            }
        }

        @JavascriptInterface
        public /*hide*/String getAppVersion()
        {
            final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
            // When no callback is registered, JavaScript receives null.
            return callback != null ? callback.getAppVersion(getContext()) : null;
        }

    }

}
