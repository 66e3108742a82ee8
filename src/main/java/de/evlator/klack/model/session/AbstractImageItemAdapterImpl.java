/*
 * Builds list and drop-down rows for image items of a session: each row shows the item's drawable
 * and name, and is tagged with the item so callers can get it back from the view. Recycled views
 * are reused and only inflated when null, so every step overwrites what an earlier item left
 * behind. Id lookups cast the id to short before searching the items.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.klack.model.AbstractImageItem;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import evlator.klack.tablet.R;

abstract class AbstractImageItemAdapterImpl<T extends AbstractImageItem<T>> extends AbstractImageItemAdapter<T> {

	AbstractImageItemAdapterImpl(final AbstractSession session, final DataSetObservable observerable) {

		super(session, observerable);
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {

		if (v == null) {
			v = View.inflate(parent.getContext(), R.layout.imageitem, null);
		}

		final T item = getItem(position);

		Drawable newDrawable, tempD;

		newDrawable = item.getDrawable(v.getContext());

		View item_image = v.findViewById(evlator.klack.base.R.id.item_image);
		if (item_image instanceof android.widget.ImageView) {

			((android.widget.ImageView)item_image).setImageDrawable(newDrawable);
		}
		else if (item_image instanceof ScaleFitImageView) {

			// For a ScaleFitImageView the drawable is only replaced when it differs, comparing
			// against the wrapped current drawable when a ColorFilterStateDrawable is shown.
			tempD = ((ScaleFitImageView)item_image).getDrawable();
			if (tempD instanceof ColorFilterStateDrawable) {

				if (!tempD.getCurrent().equals(newDrawable)) {
					((ScaleFitImageView)item_image).setImageDrawable(newDrawable);
				}
			}
			else {
				if (tempD != null) {

					if (!tempD.equals(newDrawable)) {
						((ScaleFitImageView)item_image).setImageDrawable(newDrawable);
					}
				}
				else {
					((ScaleFitImageView)item_image).setImageDrawable(newDrawable);
				}
			}
		}

		// An empty string is passed after the name, giving selectNotNull a fallback entry for the
		// title.
		View viewTitle = v.findViewById(evlator.klack.base.R.id.item_title);
		if (viewTitle instanceof TextView) {

			((TextView)viewTitle).setText(Helper.selectNotNull(new String[]{item.getName(), ""}));
		}

		v.setTag(item);

		return v;
	}

	@Override
	public View getDropDownView(final int position, View v, final ViewGroup parent) {

		if (v == null) {
			v = View.inflate(parent.getContext(), R.layout.dropdownimageitem, null);
		}

		final T item = getItem(position);

		final Drawable img = item.getDrawable(v.getContext());

		ImageView viewImage = ViewUtil.findViewByClass(v, ImageView.class);
		if (viewImage != null) {
			viewImage.setImageDrawable(img);
		}

		TextView viewText = ViewUtil.findViewByClass(v, TextView.class);
		if (viewText != null) {
			// Without an ImageView the drawable is shown above the text; otherwise the compound
			// drawables are cleared so a recycled row keeps no old image.
			if (viewImage == null && img != null) {
				viewText.setCompoundDrawables(null, img, null, null);
			}
			else {
				viewText.setCompoundDrawables(null, null, null, null);
			}

			viewText.setText(item.getName());
		}

		v.setTag(item);

		return v;
	}

	@Override
	public int getItemPosition(final long id) {

		// The cast keeps only the low 16 bits, so id 65537 looks up item 1.
		return AbstractImageItem.findItemPosition((short)id, getItems());
	}
}
