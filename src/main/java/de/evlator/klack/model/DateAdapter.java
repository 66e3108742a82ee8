package de.evlator.klack.model;

/**
 * The fixed choices of the day list, shown where only the day counts (Highlights). "Jetzt"
 * returns to today; "Tag" opens the date picker without the time.
 */
public class DateAdapter extends TimeAdapter {

	public DateAdapter() {

		super(Time.Yesterday, Time.Now, Time.Tomorrow, Time.DayAfterTomorrow, Time.OtherDate);
	}

}
