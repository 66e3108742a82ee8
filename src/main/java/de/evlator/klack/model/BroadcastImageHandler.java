/*
 * Builds placeholder drawables for broadcasts from their genre and hands broadcast images to the
 * shared image handler with that placeholder as the default. Instances are kept per view in a weak
 * map and bound to the application context. The two base drawables and the white tint filter are
 * static and created once by the first instance. Each instance caches the composed placeholder per
 * genre id.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import de.evlator.graphics.ScaleFitDrawable;
import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.ui.util.MetricUtil;
import de.evlator.util.Helper;
import de.evlator.util.ShortSparseArray;

import java.util.WeakHashMap;

import evlator.klack.tablet.R;

/**
 * A broadcast's background image
 */
public class BroadcastImageHandler {

	/**
	 * Weak keys let an entry disappear once its view is garbage collected.
	 */
	private static WeakHashMap<Object, BroadcastImageHandler> MAP 						= new WeakHashMap<Object, BroadcastImageHandler>();
	private static ColorFilter aWhiteColorFilter;

	/** The empty background image. */
	protected static Drawable aEmptyImage;

	/** The no genre image. */
	protected static Drawable aNoGenreImage;

	private Context aContext;

	private ShortSparseArray<Drawable> aGenreDrawables;


	/**
	 * @param view the {@link View}
	 * @return the {@link BroadcastImageHandler} for the view
	 */
	public synchronized static BroadcastImageHandler getInstance(final View view) {
		BroadcastImageHandler aVal = MAP.get(view);
		if (aVal == null) {
			// The application context avoids holding an activity through a handler that outlives
			// the view.
			MAP.put(view, aVal = new BroadcastImageHandler(view.getContext().getApplicationContext()));
		}
		return aVal;
	}


	/**
	 * Create an instance of {@link BroadcastImageHandler}.
	 */
	BroadcastImageHandler(final Context context) {
		if (aEmptyImage == null) {
			aEmptyImage = context.getResources().getDrawable(R.drawable.broadcast_details_empty_cover);
		}
		if (aNoGenreImage == null) {
			aNoGenreImage = context.getResources().getDrawable(R.drawable.ic_no_genre);
		}
		if (aWhiteColorFilter == null) {
			// SRC_IN with opaque white recolors every visible pixel of an icon to white while
			// keeping its alpha.
			aWhiteColorFilter = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
		}
		aContext = context;
	}
	

	/**
	 * @param aBroadcast the broadcast
	 * @return the genre based placeholder drawable
	 */
	public Drawable getGenericDrawable(final BroadcastNG aBroadcast) {
		Drawable aDef = null;
		Genre aGenre = null;
		final Resources aResources = aContext.getResources();
		// genres is a bit field; bit i-1 stands for genre id i, e.g. genres 0b100 selects id 3.
		if (aBroadcast.genres != 0) {
			final AbstractSession aSession = AbstractApplication.getSession(aContext);
			short i = 1;
			// use the first known genre set in the broadcast's genre bits
			for (; i < 33; i++) {
				if ((aBroadcast.genres & (1 << (i - 1))) != 0) {
					aGenre = aSession.getGenre(i);
					if (aGenre != null) {
						// A cached composition for this genre is reused; otherwise one is built
						// below and stored under id i.
						if (aGenreDrawables != null && aGenreDrawables.indexOfKey(i) >= 0) {
							aDef = aGenreDrawables.get(i);
						}
						// Stops at the first bit whose genre the session knows, so i stays the
						// cache key for the build below.
						break;
					}
				}
			}
			if (aGenre != null && aDef == null) {
				if (aGenreDrawables == null) {
					aGenreDrawables = new ShortSparseArray<Drawable>();
				}
				aDef = aGenre.getDrawable(aContext);
				if (aDef == null) {
					// A genre without its own icon gets the no-genre icon, fitted with a 20 dp
					// margin, over the empty cover.
					aDef = new ScaleFitDrawable(aNoGenreImage.getConstantState().newDrawable(aResources), false, MetricUtil.dpToPx(20, aContext));
					aDef.setColorFilter(aWhiteColorFilter);
					aGenreDrawables.put(i, aDef = new LayerDrawable(new Drawable[] { aEmptyImage.getConstantState().newDrawable(aResources), aDef }));
				} else {
					aDef.setColorFilter(aWhiteColorFilter);
					// The genre icon is tinted white and inset by 20 dp before being layered over
					// the empty cover.
					aDef = new InsetDrawable(new ScaleFitDrawable(aDef, false, 0), MetricUtil.dpToPx(20, aContext));
					aGenreDrawables.put(i, aDef = new LayerDrawable(new Drawable[] { aEmptyImage.getConstantState().newDrawable(aResources), aDef }));
				}
			}
		}
		// No genre bits or no known genre: a fresh, uncached no-genre placeholder is built each
		// call.
		if (aDef == null) {
			aDef = new ScaleFitDrawable(aNoGenreImage.getConstantState().newDrawable(aResources), false, MetricUtil.dpToPx(20, aContext));
			aDef.setColorFilter(aWhiteColorFilter);
			aDef = new LayerDrawable(new Drawable[] { aEmptyImage.getConstantState().newDrawable(aResources), aDef });
		}
		return aDef;
	}

	/**
	 * @param aBroadcast the broadcast
	 * @param aDontLoadImage if <code>true</code> the image is not loaded
	 * @param aIsBigCover if <code>true</code> the detail image is preferred
	 * @return the broadcast's drawable
	 */
	public Drawable getDrawable(final BroadcastNG aBroadcast, final boolean aDontLoadImage, final boolean aIsBigCover) {
		final Drawable aDef = getGenericDrawable(aBroadcast);
		Drawable aRet;
		if (aBroadcast.image != null || aBroadcast.imageDetail != null) {
			if (aIsBigCover) {
				// Big covers take the first non-null of detail and plain image; the placeholder
				// shows until it loads.
				aRet = ImageHandler.getInstance(aContext).getDrawable(Helper.selectNotNull(new String[] { aBroadcast.imageDetail, aBroadcast.image }), aDontLoadImage, aDef);
			} else {
				aRet = ImageHandler.getInstance(aContext).getDrawable(aBroadcast.image, aDontLoadImage, aDef);
			}
		} else {
			aRet = aDef;
		}
		return aRet;
	}

}
