/*
 * Converts epoch times into Monday-first weekday and zero-based month indexes, and formats a time
 * in seconds as a German label relative to today. The three formatters share daysDiff, which
 * counts calendar-day boundaries from now to the target, and they pick a word such as "Heute" or
 * "Morgen" for small offsets. Any other offset falls back to a short weekday name from a
 * string-array resource plus the day and month. The lookup tables are filled in static blocks
 * before any method runs.
 */
package de.evlator.util;

import android.content.Context;

import de.evlator.klack.model.Time;

import java.util.Calendar;
import java.util.Locale;

import evlator.klack.base.R;

/**
 * Utility functions for Date, Time, and Calendar
 * 
 */

public class CalendarUtil {

	private CalendarUtil() {
	}
	
	/**
	 * Maps a Calendar.DAY_OF_WEEK value to a Monday-first index 0 to 6; unused slots hold -1. For
	 * example, Calendar.SUNDAY (1) maps to 6.
	 */
	private static final int[] DAY_OF_WEEK;
	
	static {
		// Sized by the largest weekday constant so every constant is a valid index whatever its
		// value.
		DAY_OF_WEEK = new int[Helper.max(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY) + 1];
		for (int i = 0; i < DAY_OF_WEEK.length; i++) DAY_OF_WEEK[i] = -1;
		DAY_OF_WEEK[Calendar.MONDAY] = 0;
		DAY_OF_WEEK[Calendar.TUESDAY] = 1;
		DAY_OF_WEEK[Calendar.WEDNESDAY] = 2;
		DAY_OF_WEEK[Calendar.THURSDAY] = 3;
		DAY_OF_WEEK[Calendar.FRIDAY] = 4;
		DAY_OF_WEEK[Calendar.SATURDAY] = 5;
		DAY_OF_WEEK[Calendar.SUNDAY] = 6;
	}
	
	/**
	 * Uses the default time zone of Calendar.getInstance, so the same instant can give different
	 * days in different zones.
	 */
	public static int getDayOfWeekStartingMonday(long timeInMillies) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillies);

		return DAY_OF_WEEK[c.get(Calendar.DAY_OF_WEEK)];
	}
	
	/**
	 * Maps a Calendar.MONTH value to a zero-based month index 0 to 11, with -1 in any unused slot.
	 */
	private static final int[] MONTH;
	
	static {
		MONTH = new int[Helper.max(Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL, Calendar.MAY, Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER) + 1];
		for (int i = 0; i < MONTH.length; i++) MONTH[i] = -1;
		MONTH[Calendar.JANUARY] = 0;
		MONTH[Calendar.FEBRUARY] = 1;
		MONTH[Calendar.MARCH] = 2;
		MONTH[Calendar.APRIL] = 3;
		MONTH[Calendar.MAY] = 4;
		MONTH[Calendar.JUNE] = 5;
		MONTH[Calendar.JULY] = 6;
		MONTH[Calendar.AUGUST] = 7;
		MONTH[Calendar.SEPTEMBER] = 8;
		MONTH[Calendar.OCTOBER] = 9;
		MONTH[Calendar.NOVEMBER] = 10;
		MONTH[Calendar.DECEMBER] = 11;
	}
	
	public static int getMonth(long timeInMillies) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillies);

		return MONTH[c.get(Calendar.MONTH)];
	}
	
	// days from c1 to c2; negative when c2 lies before c1
	private static int daysDiff(Calendar c1, Calendar c2) {
		// A later-year c1 is handled by swapping the arguments and negating, so the loop below
		// only counts forward.
		if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) return -daysDiff(c2, c1);
		// Counts calendar-day boundaries, not 24-hour spans. Across year ends, the length of each
		// year from c1's year up to c2's year is added to the day-of-year difference. For example,
		// Dec 31 to Jan 1 in a non-leap year gives 1 - 365 + 365 = 1.
		int days = c2.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);
		// Cloned so that stepping the year does not alter the caller's c1.
		Calendar c = (Calendar) c1.clone();
		while (c.get(Calendar.YEAR) < c2.get(Calendar.YEAR)) {
			days += c.getActualMaximum(Calendar.DAY_OF_YEAR);
			c.add(Calendar.YEAR, 1);
		}
		return days;
	}
	
	public static String formatDayTimeSelection(Context context, int timeInSeconds) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		// Multiplying by a long avoids int overflow, which would occur for any value above
		// 2,147,483 seconds.
		c2.setTimeInMillis(timeInSeconds * 1000L);

		String s;
		// Offsets -1, 0 and 1 give relative words; all others use the weekday-and-date form.
		switch (daysDiff(c1, c2)) {
		case -1: s = String.format(Locale.GERMAN, "Gestern %02d:%02d", c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		case 0: s = String.format(Locale.GERMAN, "Heute %02d:%02d", c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		case 1: s = String.format(Locale.GERMAN, "Morgen %02d:%02d", c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		// The resource array is indexed Monday-first, and the month is shown 1-based, so 5
		// December at 14:30 gives "<day> 05.12. 14:30".
		default: s = String.format(Locale.GERMAN, "%s %02d.%02d. %02d:%02d", context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[c2.get(Calendar.DAY_OF_WEEK)]], c2.get(Calendar.DAY_OF_MONTH), c2.get(Calendar.MONTH) - Calendar.JANUARY + 1, c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		}
		return s;
	}
	
	/**
	 * Extends the plain variant with "Übermorgen" for two days ahead and lets the time hint
	 * replace today's clock time.
	 */
	public static String formatDayTimeSelection(Context context, int timeInSeconds, Time timeHint) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(timeInSeconds * 1000L);
            
		String s;
		switch (daysDiff(c1, c2)) {
		case -1: s = String.format(Locale.GERMAN, "Gestern %02d:%02d", c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		case 0:
			// The break after the else chain ends the case whichever of the three branches set s.
			if (timeHint == Time.Now) s = "Jetzt"; 
			else if (timeHint == Time.Soon) s = "Gleich";
			else s = String.format(Locale.GERMAN, "Heute %02d:%02d", c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		case 1: s = String.format(Locale.GERMAN, "Morgen %02d:%02d", c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		case 2: s = String.format(Locale.GERMAN, "Übermorgen %02d:%02d", c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		default: s = String.format(Locale.GERMAN, "%s %02d.%02d. %02d:%02d", context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[c2.get(Calendar.DAY_OF_WEEK)]], c2.get(Calendar.DAY_OF_MONTH), c2.get(Calendar.MONTH) - Calendar.JANUARY + 1, c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE)); break;
		}
		return s;
	}

	/**
	 * Gives the same relative words as the variant above, but without the time of day.
	 */
	public static String formatDaySelection(Context context, int timeInSeconds, Time timeHint) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(timeInSeconds * 1000L);

		String s;
		switch (daysDiff(c1, c2)) {
		case -1: s = String.format(Locale.GERMAN, "Gestern"); break;
		case 0: s = "Heute"; break;
		case 1: s = "Morgen"; break;
		case 2: s = "Übermorgen"; break;
		// Produces e.g. "<day> 05.12." for 5 December.
		default: s = String.format(Locale.GERMAN, "%s %02d.%02d.", context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[c2.get(Calendar.DAY_OF_WEEK)]], c2.get(Calendar.DAY_OF_MONTH), c2.get(Calendar.MONTH) - Calendar.JANUARY + 1); break;
		}
		return s;
	}
}
