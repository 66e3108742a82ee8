/*
 * Shows the session's genres as image items and tints each genre image by view state: white when
 * selected or pressed, a fixed blue otherwise. getView inflates the genre layout when no view is
 * recycled and lets the superclass bind it. It then wraps the plain image drawable in a
 * ColorFilterStateDrawable carrying three state-to-filter entries. An image that is already
 * wrapped is returned as is, so recycled views are not wrapped twice.
 */
package de.evlator.klack.model.session;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.klack.model.Genre;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.util.Helper;

import evlator.klack.tablet.R;

public class GenreAdapter extends AbstractImageItemAdapterImpl<Genre> {

	static final int[] PRESSED_STATE_SET = new int[] {
		android.R.attr.state_pressed
	}; 

	static final int[] SELECTED_STATE_SET = new int[] {
		android.R.attr.state_selected
	}; 

	static final int[] EMPTY_STATE_SET = Helper.EMPTY_INT_ARRAY;

	/**
	 * Both filters are created on first use in getView and shared by every row.
	 */
	private ColorFilter aWhiteColorFilter;
	private ColorFilter aBlueColorFilter;

	GenreAdapter(AbstractSession pSession) {
		super(pSession, pSession.aGenresObservable);
	}

	@Override
	Genre[] getItems() {
		return aSession.aGenres;
	}

	@Override
	public View getView(int pPosition, View pView, ViewGroup pViewParent) {
		if (pView == null) {
			pView = View.inflate(pViewParent.getContext(), R.layout.imageitem_genre, null);
		}

		// The superclass binds the item into the view, possibly the one inflated just above.
		pView = super.getView(pPosition, pView, pViewParent);

		final View lImage = pView.findViewById(evlator.klack.base.R.id.item_image);
		if (lImage instanceof ScaleFitImageView) {
			Drawable lDrawable = ((ScaleFitImageView)lImage).getDrawable();
			// A null drawable has nothing to tint, and an already wrapped drawable belongs to a
			// view that was handled before.
			if (lDrawable instanceof ColorFilterStateDrawable || lDrawable == null) return pView;

			if (aWhiteColorFilter == null) {
				aWhiteColorFilter = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
			}
			if (aBlueColorFilter == null) {
				aBlueColorFilter = new PorterDuffColorFilter(0xFF537597, PorterDuff.Mode.SRC_IN);
			}

			((ScaleFitImageView)lImage).setImageDrawable(null);
			// The wrapper holds the original drawable. Filters are added for the selected, then
			// the pressed, then the empty state set, with white for the first two and blue for the
			// last.
			lDrawable = new ColorFilterStateDrawable(lDrawable);
			((ColorFilterStateDrawable)lDrawable).addColorFilter(SELECTED_STATE_SET, aWhiteColorFilter);
			((ColorFilterStateDrawable)lDrawable).addColorFilter(PRESSED_STATE_SET, aWhiteColorFilter);
			((ColorFilterStateDrawable)lDrawable).addColorFilter(EMPTY_STATE_SET, aBlueColorFilter);
			((ScaleFitImageView)lImage).setImageDrawable(lDrawable);
		}

		return pView;
	}
}
