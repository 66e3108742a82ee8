package de.evlator.klack.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import evlator.klack.tablet.R;

/**
 * The fixed choices of the time list. A click hands the {@link Time} item to
 * onTimeSelected(Time), so the items are plain Time constants. Of the two "Gleich" constants Soon
 * is offered, because only Soon is shown as "Gleich" afterwards.
 */
public class TimeAdapter extends BaseAdapter {

	private final Time[] aItems;

	public TimeAdapter() {

		this(Time.Now, Time.Soon, Time.PrimeTime, Time.NightTime,
				Time.Yesterday, Time.Tomorrow, Time.DayAfterTomorrow, Time.OtherDateTime);
	}

	TimeAdapter(final Time... items) {

		aItems = items;
	}

	@Override
	public int getCount() {

		return aItems.length;
	}

	@Override
	public Time getItem(final int position) {

		return aItems[position];
	}

	@Override
	public long getItemId(final int position) {

		return aItems[position].ordinal();
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {

		if (v == null) {
			// A recycled view keeps the previous item's content, so the title and tag are set
			// again on every call.
			v = View.inflate(parent.getContext(), R.layout.item, null);
		}

		final Time item = getItem(position);

		View viewTitle = v.findViewById(evlator.klack.base.R.id.item_title);
		if (viewTitle instanceof TextView) {
			((TextView)viewTitle).setText(item.toString());
		}

		// The item is stored on the view so it can be read back from the view.
		v.setTag(item);

		return v;
	}

}
