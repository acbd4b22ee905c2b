package com.zensarix.social.calendar.calendarlist;

import android.content.Context;
import android.view.View;

/** A calendar item. 
 * 
 * This is the generic container for a Scheduler list item. The list item may be either a 
 * event or a date.
 * 
 */
public interface calendaritem 
{
	// identifies a date
	public static final int CALENDARITEM_DATE = 0;
	// identifies a event
	public static final int CALENDARITEM_EVENT = 1;

	/**
	 * Must return CALENDARITEM_DATE or CALENDARITEM_EVENT; the adapter uses this as a view type
	 * index.
	 */
	public int getViewType();
	public View getView(Context zContext, View zConvertView);

}
