/*
 * Holds one row read from the device's calendar list.
 */
package com.zensarix.social.calendar;

public class CalendarInfo {

	public long mCalendarID;
	public String mName;
	public int mColor;
	public String mTimeZone;

}
