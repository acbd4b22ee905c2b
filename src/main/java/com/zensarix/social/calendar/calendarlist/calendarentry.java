/*
 * Wraps one calendarevent as an event row of the calendar list, reporting the event view type and
 * drawing it as a calendarview.
 */
package com.zensarix.social.calendar.calendarlist;

import android.content.Context;
import android.view.View;

import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.fragments.components.calendarview;

import java.util.Date;

public class calendarentry implements calendaritem
{
	calendarevent mCalendarEvent;
	
	public calendarentry(calendarevent zEvent)
	{
		mCalendarEvent = zEvent;
	}
	
	public calendarevent getCalendarEvent()
	{
		return mCalendarEvent;
	}
	
	@Override
	public int getViewType()
	{
		return CALENDARITEM_EVENT;
	}

	@Override
	public View getView(Context zContext, View convertView)
	{
		// A new view is built on each call, ignoring convertView, and is dated by the event's
		// start time.
		calendarview cv = new calendarview(zContext, mCalendarEvent, new Date(mCalendarEvent.mCalendarStart), true);
		return cv;
	}

}
