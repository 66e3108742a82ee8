/*
 * Choices for remembering a broadcast, each with a display label, a remember flag and a lead time
 * in minutes, where -1 means no alert. valueByMinutes maps a stored lead time back to a constant.
 */
package de.evlator.klack.model;

public enum RememberType {

	DontRemember("nicht merken", false, -1),
	RememberWithoutNotificaton("ohne Erinnerung", true, -1),
	RememberWithNotificationAtBegin("Erinnerung bei Beginn", true, 0),
	RememberWithNotification5MinutesBeforeBegin("5 min vorher", true, 5),
	RememberWithNotification15minutesBeforeBegin("15 min vorher", true, 15),
	RememberWithNotification30MinutesBeforeBegin("30 min vorher", true, 30),
	RememberWithNotification60MinutesBeforeBegin("1 Stunde vorher", true, 60),
	RememberWithNotification24HoursBeforeBegin("24 Stunden vorher", true, 60 * 24);
	
	private final String mText;
	private final boolean mRemember;
	private final int mMinutes;
	
	private RememberType(String text, boolean remember, int minutes) {
		mText = text;
		mRemember = remember;
		mMinutes = minutes;
	}
	
	public boolean remember() {
		return mRemember;
	}
	
	public boolean alert() {
		// False for DontRemember and RememberWithoutNotificaton, the two constants with -1.
		return mMinutes != -1;
	}
	
	public int minutes() {
		return mMinutes;
	}
	
	@Override
	public String toString() {
		return mText;
	}
	
	/**
	 * Skips DontRemember because its remember flag is false. Example: 15 returns the 15-minute
	 * entry, 10 matches nothing and falls back to RememberWithoutNotificaton, and -1 also yields
	 * RememberWithoutNotificaton.
	 */
	public static RememberType valueByMinutes(int minutes) {
		for (RememberType type : values()) {
			if (type.mRemember && type.mMinutes == minutes) {
				return type;
			}
		}
		
		return RememberWithoutNotificaton;
	}
	
}
