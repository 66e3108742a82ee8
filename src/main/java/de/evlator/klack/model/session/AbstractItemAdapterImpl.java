/*
 * Builds a plain list row for a session item: a recycled view is reused or the item layout is
 * inflated, the title is set to the item's name and the view is tagged with the item.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.klack.model.AbstractItem;
import de.evlator.util.Helper;

import evlator.klack.tablet.R;

abstract class AbstractItemAdapterImpl<T extends AbstractItem<T>> extends AbstractItemAdapter<T> {

	AbstractItemAdapterImpl(final AbstractSession session, final DataSetObservable observerable) {

		super(session, observerable);
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {

		if (v == null) {
			v = View.inflate(parent.getContext(), R.layout.item, null);
		}

		final T item = getItem(position);

		View viewTitle = v.findViewById(evlator.klack.base.R.id.item_title);
		// Passing an empty string after the name gives selectNotNull a fallback entry for the
		// title.
		if (viewTitle instanceof TextView) {
			((TextView)viewTitle).setText(Helper.selectNotNull(new String[]{item.getName(), ""}));
		}

		v.setTag(item);

		return v;
	}

}
