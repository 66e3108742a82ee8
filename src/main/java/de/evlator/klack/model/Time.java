/*
 * Time choices shown to the user, each returning its display label from toString, plus a shared
 * time format pattern.
 */
package de.evlator.klack.model;

public enum Time {

	Now("Jetzt"),
	After("Gleich"),
	Soon("Gleich"),
	PrimeTime("20:15"),
	NightTime("22:00") ,
	OtherTime("Andere Zeit"),
	Date("Datum"),
	OtherDateTime("Tag, Zeit"),
	Tomorrow("Morgen"),
	DayAfterTomorrow("Übermorgen"),
	Yesterday("Gestern"),
	Today("Heute"),
	OtherDate("Tag");
	
	private String mText;
	
	private Time(String text) {
		mText = text;
	}
	
	@Override
	public String toString() {
		return mText;
	}
	
	public static final String TIME_FORMAT = "kk:mm";
}
