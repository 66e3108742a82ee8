/*
 * Dialog that shows a DateTimePickerView and reports a time in milliseconds. aTimeSelected holds
 * the time while the view does not exist, and after a pick; -1 means the view holds the current
 * value. The picker calls back onDateTimePicked, which stores the time and dismisses the dialog.
 */
package de.evlator.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import evlator.klack.base.R;

/**
 * Popup dialog wrapping the {@link DateTimePickerView} view for date and time
 * selection.
 * 
 */
public class DateTimePicker extends Dialog implements DateTimePickerView.OnDateTimePickedListener {

	/**
	 * A pending or picked time; -1 when the view holds the value.
	 */
	private long				aTimeSelected;
	private boolean				aCreated;
	private DateTimePickerView	aView;

	public DateTimePicker(final Context context) {
		super(context, R.style.Theme_Dialog_DateTime);
		// Defaults to the current time, which onCreate pushes into the view.
		aTimeSelected = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aView = new DateTimePickerView(getContext());
		aView.setOnDateTimePickedListener(this);
		setContentView(aView);
		aCreated = true;
		// Moves a time set before creation into the new view; setSelectedTimeInMillis then sets
		// the field to -1.
		if (aTimeSelected != -1) {
			setSelectedTimeInMillis(aTimeSelected);
		}
	}

	/**
	 * @return Selected time in milliseconds.
	 */
	public long getSelectedTimeInMillis() {
		// Before creation, or after a pick, the stored time is returned; otherwise the view is
		// read.
		return aTimeSelected != -1 ? aTimeSelected : aView.getSelectedTimeInMillis();
	}

	/**
	 * @param time
	 *            Selected time in milliseconds.
	 */
	public void setSelectedTimeInMillis(final long time) {
		// Before onCreate the time is only stored, because aView does not exist yet.
		if (aCreated) {
			aView.setSelectedTimeInMillis(time);
			aTimeSelected = -1;
		} else {
			aTimeSelected = time;
		}
	}

	@Override
	public void onDateTimePicked(final DateTimePickerView view, final long time) {
		// Kept in the field so getSelectedTimeInMillis returns the picked time after dismissal.
		aTimeSelected = time;
		dismiss();
	}

}
