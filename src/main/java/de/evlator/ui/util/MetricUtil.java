/*
 * Reports the short and long side of the physical display in pixels and caches both per Context in
 * weak maps, whose entries go once the context is no longer reachable. Either measure method fills
 * both caches on a miss, so a later call to the other one is answered from its cache. The raw size
 * comes from the best means the running API level offers, and the current orientation decides
 * which side counts as short.
 */
package de.evlator.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Finds the smallest and largest screen size, cached per context
 */
public class MetricUtil {
    /**
     * store smallest screen size for presented context of actually display
     */
    private static WeakHashMap<Context, Integer> aSmallestScreenSize;

    /**
     * store largest screen size for presented context of actually display
     */
    private static WeakHashMap<Context, Integer> aLargestScreenSize;

    private MetricUtil() {
	// class not instantiable
    }

    /**
     * Rounds dp times density: at density 1.5, 10 dp gives 15 px, and 3 dp gives 4.5, which rounds
     * to 5.
     */
    public static int dpToPx(int aDp, Context aContext) {
	return dpToPx(aDp, aContext.getResources().getDisplayMetrics());
    }

    public static int dpToPx(int aDp, DisplayMetrics aMetrics) {
	return Math.round(aDp * aMetrics.density);
    }

    public static int dpToPx(float aDp, Context aContext) {
	return dpToPx(aDp, aContext.getResources().getDisplayMetrics());
    }

    public static int dpToPx(float aDp, DisplayMetrics aMetrics) {
	return Math.round(aMetrics.density * aDp);
    }

    /**
     * Smallest possible screen size cross device orientation
     */
    @TargetApi(17)
    public static int measureSmallestScreenSize(Context aContext) {
	// Locks on the class; both caches are created lazily inside this block.
	synchronized (MetricUtil.class) {
	    if (aSmallestScreenSize == null) {
		aSmallestScreenSize = new WeakHashMap<Context, Integer>();
	    }
	    if (aLargestScreenSize == null) {
		aLargestScreenSize = new WeakHashMap<Context, Integer>();
	    }

	    Integer aSmallestScreenSizeX = aSmallestScreenSize.get(aContext);
	    // A cached -1 counts as a miss, so the display is measured again.
	    if (aSmallestScreenSizeX == null || aSmallestScreenSizeX == -1) {

		WindowManager aWindowManager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
		// Without a window manager, nothing is cached and -1 is returned.
		if (aWindowManager != null) {

		    DisplayMetrics aMetrics = aContext.getResources().getDisplayMetrics();

		    Display aDisplay = aWindowManager.getDefaultDisplay();

		    Point aSize = new Point();

		    // On API 17 and later the size comes from getRealSize. On API 13 to 16 it comes from
		    // getRawWidth and getRawHeight looked up by name, and any throwable there falls back
		    // to getSize. Older levels use getWidth and getHeight.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			// The new best way for modern devices
			aDisplay.getRealSize(aSize);

		    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			try {
			    // An ok way for somewhat modern devices
			    Method aRawWidth = Display.class.getMethod("getRawWidth");
			    Method aRawHeight = Display.class.getMethod("getRawHeight");

			    aSize.x = (Integer) aRawWidth.invoke(aDisplay);
			    aSize.y = (Integer) aRawHeight.invoke(aDisplay);
			} catch (Throwable e) {
			    // Methods doesn't exists, do default way
			    aDisplay.getSize(aSize);
			}
		    } else {
			aSize.x = aDisplay.getWidth();
			aSize.y = aDisplay.getHeight();
		    }

		    // The short side is chosen by the current orientation, not by comparing the two
		    // values. When the metrics are wider than tall, aSize.y is stored as smallest and
		    // aSize.x as largest, so a 1920x1080 landscape display gives 1080 and 1920.
		    if (aMetrics.widthPixels > aMetrics.heightPixels) {
			aSmallestScreenSize.put(aContext, aSize.y);
			aLargestScreenSize.put(aContext, aSize.x);
			return aSize.y;
		    } else {
			aSmallestScreenSize.put(aContext, aSize.x);
			aLargestScreenSize.put(aContext, aSize.y);
			return aSize.x;
		    }

		}

		return -1;

	    } else {
		return aSmallestScreenSizeX;
	    }
	}
    }

    /**
     * Largest possible screen size cross device orientation
     */
    @TargetApi(17)
    public static int measureLargestScreenSize(Context aContext) {
	// Takes the same class lock as measureSmallestScreenSize, because both methods create and fill
	// the same two maps.
	synchronized (MetricUtil.class) {
	    if (aSmallestScreenSize == null) {
		aSmallestScreenSize = new WeakHashMap<Context, Integer>();
	    }
	    if (aLargestScreenSize == null) {
		aLargestScreenSize = new WeakHashMap<Context, Integer>();
	    }

	    Integer aLargestScreenSizeX = aLargestScreenSize.get(aContext);
	    if (aLargestScreenSizeX == null || aLargestScreenSizeX == -1) {

		WindowManager aWindowManager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
		if (aWindowManager != null) {

		    DisplayMetrics aMetrics = aContext.getResources().getDisplayMetrics();

		    Display aDisplay = aWindowManager.getDefaultDisplay();

		    Point aSize = new Point();

		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			// The new best way for modern devices
			aDisplay.getRealSize(aSize);

		    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			try {
			    // An ok way for somewhat modern devices
			    Method aRawWidth = Display.class.getMethod("getRawWidth");
			    Method aRawHeight = Display.class.getMethod("getRawHeight");

			    aSize.x = (Integer) aRawWidth.invoke(aDisplay);
			    aSize.y = (Integer) aRawHeight.invoke(aDisplay);
			} catch (Throwable e) {
			    aDisplay.getSize(aSize);
			}
		    } else {
			aSize.x = aDisplay.getWidth();
			aSize.y = aDisplay.getHeight();
		    }

		    // Uses the same orientation rule as measureSmallestScreenSize but returns the long
		    // side.
		    if (aMetrics.widthPixels > aMetrics.heightPixels) {

			aSmallestScreenSize.put(aContext, aSize.y);
			aLargestScreenSize.put(aContext, aSize.x);
			return aSize.x;

		    } else {

			aSmallestScreenSize.put(aContext, aSize.x);
			aLargestScreenSize.put(aContext, aSize.y);
			return aSize.y;
		    }
		}

		return -1;

	    } else {
		return aLargestScreenSizeX;
	    }
	}
    }
}
