/*
 * Shows and hides loading indicators placed next to a WebView inside the same parent. Each
 * WebView's state lives in a ProgressData object stored as a view tag, so one shared client can
 * serve several WebViews; getData builds that object on first use by scanning the WebView's
 * siblings for the indicator views. onProgressChanged, startProgress and stopProgress update the
 * loading flag, url and bar level, and then updateProgress shows or hides the indicators to match.
 * isProgressing reads the state without creating it.
 */
package de.evlator.klack.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.ImageView;

import java.util.Locale;

import evlator.klack.base.R;

public class GenericWebChromeClient extends WebChromeClient {
    /**
     * Sibling indicator views found once per WebView, together with its current loading state.
     */
    private static class ProgressData {
        View                viewProgressAnimation;
        ImageView           viewProgressBar;
        boolean             isLoading;
        /**
         * Url passed to startProgress, cleared once loading finishes; isProgressing compares
         * against it.
         */
        String              url;
    }

    /**
     * All state is kept on the views, so one lazily created instance is enough.
     */
    private static GenericWebChromeClient instance;

    public static synchronized GenericWebChromeClient getInstance() {
        if(null == instance) {
            instance = new GenericWebChromeClient();
        }
        
        return instance;
    }

    private GenericWebChromeClient() {
    }
    
    @Override
    public void onProgressChanged(final android.webkit.WebView pView, final int pNewProgress) {
        final ProgressData lData = getData(pView, true);

        if(null != lData) {
            // Progress 100 counts as finished; anything lower counts as loading.
            lData.isLoading = pNewProgress < 100;

            if(lData.isLoading) {
                if(null != lData.viewProgressBar) {
                    final int lLevel = Math.max(0, pNewProgress);

                    // Image levels run from 0 to 10000, so progress is multiplied by 100: 42 gives
                    // 4200. Negative values are raised to 0.
                    lData.viewProgressBar.setImageLevel(lLevel * 100);
                }
            } else {
                if(null != lData.viewProgressBar) {
                    lData.viewProgressBar.setImageLevel(10000);
                }

                lData.url = null;
            }
            
            updateProgress(pView, lData);
        }
    }

    static void startProgress(final android.webkit.WebView pView, final String pUrl) {
        // Urls starting with javascript: are skipped whatever their case; lower-casing uses a
        // fixed locale so the user's locale cannot change the check. A null url still starts
        // progress.
        if(null == pUrl || !pUrl.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {        // ignore "javascript:" urls
            final ProgressData lData = getData(pView, true);

            if(null != lData) {
                lData.isLoading = true;
                lData.url = pUrl;

                if(null != lData.viewProgressBar) {
                    lData.viewProgressBar.setImageLevel(0);
                }
                
                updateProgress(pView, lData);
            }
        }
    }
    
    static void stopProgress(final android.webkit.WebView pView) {
        final ProgressData lData = getData(pView, true);

        if(null != lData) {
            lData.isLoading = false;
            lData.url = null;
            
            if(null != lData.viewProgressBar) {
                lData.viewProgressBar.setImageLevel(10000);
            }
            
            updateProgress(pView, lData);
        }
    }

    /**
     * With pCreateIfAbsent false, a WebView that was never tracked gives null.
     */
    private static ProgressData getData(final android.webkit.WebView pView, final boolean pCreateIfAbsent) {
        ProgressData lData = (ProgressData)pView.getTag(R.id.progress);

        if(null == lData && pCreateIfAbsent) {
            lData = new ProgressData();

            final ViewParent lParent = pView.getParent();

            if(lParent instanceof ViewGroup) {
                // The scan stops once both views are found; the first sibling with each id is
                // used.
                for(int i = 0, lCount = ((ViewGroup)lParent).getChildCount(); i < lCount && (null == lData.viewProgressBar || null == lData.viewProgressAnimation); i++) {
                    final View lView = ((ViewGroup)lParent).getChildAt(i);

                    if(lView.getId() == R.id.progress) {
                        lData.viewProgressAnimation = lView;
                    } else if(lView.getId() == R.id.progressbar && lView instanceof ImageView) {
                        lData.viewProgressBar = (ImageView)lView;
                    }
                }
            }

            // Caches the result, so the siblings are scanned only once; indicator views added
            // later are not picked up.
            pView.setTag(R.id.progress, lData);
        }

        return lData;
    }

    private static void updateProgress(final android.webkit.WebView pView, final ProgressData pData) {
        if(pData.isLoading) {
            // on show
            if(null != pData.viewProgressAnimation && pData.viewProgressAnimation.getVisibility() != View.VISIBLE) {
                pData.viewProgressAnimation.setVisibility(View.VISIBLE);
            }

            if(null != pData.viewProgressBar && pData.viewProgressBar.getVisibility() != View.VISIBLE) {
                pData.viewProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // on hide
            if(null != pData.viewProgressAnimation && pData.viewProgressAnimation.getVisibility() != View.GONE) {
                pData.viewProgressAnimation.setVisibility(View.GONE);
            }

            if(null != pData.viewProgressBar && pData.viewProgressBar.getVisibility() != View.GONE) {
                // The bar is hidden through a posted runnable, so it goes later on the main
                // thread, while the animation view is hidden at once.
                pData.viewProgressBar.post(new Runnable() {
                    @Override public void run() {
                        pData.viewProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
    
    static boolean isProgressing(final android.webkit.WebView pView, final String pUrl) {
        boolean lResult = false;
        final ProgressData lData = getData(pView, false);

        if(null != lData) {
            // A null url matches any load in progress; otherwise the url must equal the one that
            // started it.
            lResult = lData.isLoading && (null == pUrl || pUrl.equals(lData.url));
        }

        return lResult;
    }
}
