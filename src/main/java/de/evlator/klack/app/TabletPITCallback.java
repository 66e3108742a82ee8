/*
 * A single shared callback that links web page events to the tablet activities. Detail requests go
 * to the hosting AbstractTabletKlackActivity, and status text goes to an AbstractKlackActivity on
 * the main thread. Page-load, scale and size events are passed into the page as a
 * pitWeb.onSizeChanged(width, height, landscape flag, scale) JavaScript call. The remaining
 * callbacks return fixed values.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebView;

import de.evlator.klack.ui.GenericWebViewClient;

/**
 * The tablet implementation of the PIT callback.
 */
public class TabletPITCallback extends GenericWebViewClient.AbstractPITCallback {
    private static TabletPITCallback mInstance;

    /**
     * Creates the shared instance on first use; synchronized so that concurrent first calls get
     * the same object.
     */
    public static synchronized GenericWebViewClient.AbstractPITCallback getInstance() {
        if (null == mInstance) {
            mInstance = new TabletPITCallback();
        }
        return mInstance;
    }

    @Override
    public boolean onShowDetails(WebView web, long broadcastId) {
        // Forwards with alarm -1.
        return onShowDetails(web, broadcastId, -1);
    }

    @Override
    public boolean onShowDetails(WebView web, long broadcastId, int alarm) {
        // Only a hosting AbstractTabletKlackActivity can show details; any other context reports
        // false.
        if (web.getContext() instanceof AbstractTabletKlackActivity) {
            return ((AbstractTabletKlackActivity) web.getContext()).onShowDetails(broadcastId, alarm);
        }
        return false;
    }

    @Override
    public boolean onShowRepetition(final WebView web, final long broadcastId) {
        return false;
    }

    @Override
    public void onStatusText(final WebView web, final String msg) {
        final Context context = web.getContext();
        if (context instanceof AbstractKlackActivity) {
            // A call from a background thread is posted to the view and runs this method again on
            // the main thread, where the message is set.
            if (context.getMainLooper().getThread() != Thread.currentThread()) {
                web.post(new Runnable() {
                    @Override
                    public void run() {
                        onStatusText(web, msg);
                    }
                });
            }
            else {
                ((AbstractKlackActivity) context).setShortMessage(msg, Long.MAX_VALUE);
            }
        }
    }

    @Override
    public String getAppVersion(final Context context) {
        return AbstractApplication.getAppVersion(context);
    }

    @Override
    public boolean onAddToWatchlist(WebView web, long broadcastId, int time) {
        return true;
    }

    @Override
    public boolean onRemoveFromWatchlist(WebView web, long broadcastId, int time) {
        return onAddToWatchlist(web, broadcastId, time);
    }

    @Override
    public boolean onShowGallery(WebView web, long broadcastId) {
        return false;
    }

    @Override
    public boolean onShare(WebView web, String title, String text, String shortText, String picUrl) {
        return false;
    }

    @Override
    public void onPageLoaded(WebView web) {
        // A plain WebView always gets the size call; the project's own WebView gets it only when
        // isPITOnResizeEventEnabled is true. Example: a 1024 by 600 view in landscape at scale 1.0
        // runs pitWeb.onSizeChanged(1024,600,1,1.0), and the typeof check keeps pages without
        // pitWeb from failing.
        if (!(web instanceof de.evlator.klack.ui.WebView) || ((de.evlator.klack.ui.WebView) web).isPITOnResizeEventEnabled()) {
            // default call for the pit web.
            web.loadUrl(
                new StringBuilder("javascript:(function(){")
                    .append("if(typeof pitWeb!=='undefined'){")
                        .append("pitWeb.onSizeChanged(")
                            .append(web.getWidth())
                            .append(",")
                            .append(web.getHeight())
                            .append(",")
                            .append(web.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0")
                            .append(",")
                            .append(web.getScale())
                            .append(");")
                        .append("}" )
                    .append("})();")
                .toString());
        }
    }

    @Override
    public void onScaleChanged(WebView web, float oldScale, float newScale) {
        // Same call as in onPageLoaded, but it passes the new scale from the callback instead of
        // reading the scale from the view.
        if (!(web instanceof de.evlator.klack.ui.WebView) || ((de.evlator.klack.ui.WebView) web).isPITOnResizeEventEnabled()) {
            // default call for the pit web.
            web.loadUrl(
                new StringBuilder("javascript:(function(){")
                    .append("if(typeof pitWeb!=='undefined'){")
                        .append("pitWeb.onSizeChanged(")
                            .append(web.getWidth())
                            .append(",")
                            .append(web.getHeight())
                            .append(",")
                            .append(web.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0")
                            .append(",")
                            .append(newScale)
                            .append(");")
                        .append("}" )
                    .append("})();")
                .toString());
        }
    }

    @Override
    public void onSizeChanged(WebView web, int w, int h, int ow, int oh) {
        // Passes the new width and height from the callback instead of reading them from the view;
        // the old size arguments are not used.
        if (!(web instanceof de.evlator.klack.ui.WebView) || ((de.evlator.klack.ui.WebView) web).isPITOnResizeEventEnabled()) {
            // default call for the pit web.
            web.loadUrl(
                new StringBuilder("javascript:(function(){")
                    .append("if(typeof pitWeb!=='undefined'){")
                        .append("pitWeb.onSizeChanged(")
                            .append(w)
                            .append(",")
                            .append(h)
                            .append(",")
                            .append(web.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0")
                            .append(",")
                            .append(web.getScale())
                            .append(");")
                        .append("}" )
                    .append("})();")
                .toString());
        }
    }
}
