/*
 * Row view for one calendar event on a given day: it inflates one of two layouts, sets fonts,
 * optionally loads the group icon and fills the start and end labels by comparing the event's
 * epoch-millisecond times with that day's local bounds.
 */
package com.zensarix.social.fragments.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.social.R;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class calendarview extends LinearLayout
{
	calendarevent mEvent;
	TextView mEventStart, mEventEnd, mEventTitle, mEventLocation;
	Date mDate;
	
	/**
	 * Defaults to the layout without the group picture.
	 */
	public calendarview(Context context, calendarevent zEvent, Date zDate)
	{
		this( context, zEvent, zDate, false );
	}
	
	public calendarview(Context context, calendarevent zEvent, Date zDate, boolean zShowGroup)
	{
		super(context);
		
		mDate = zDate;
		
		// The group branch below looks up event_grouppic, so it runs only when this same flag
		// chose the upcoming layout.
		if( zShowGroup )
			LayoutInflater.from(context).inflate(R.layout.eventupcoming, this);
		else
			LayoutInflater.from(context).inflate(R.layout.event, this);
		mEvent = zEvent;
		
		mEventStart = (TextView)findViewById(R.id.event_start);
		mEventStart.setTypeface(FontManager.getInstance().getAvenirRoman());
		mEventEnd = (TextView)findViewById(R.id.event_end);
		mEventEnd.setTypeface(FontManager.getInstance().getAvenirRoman());
		mEventTitle = (TextView)findViewById(R.id.event_title);
		mEventTitle.setTypeface(FontManager.getInstance().getAvenirBook());
		mEventLocation = (TextView)findViewById(R.id.event_location);
		mEventLocation.setTypeface(FontManager.getInstance().getAvenirRoman());
		
		if( zShowGroup )
		{
			// The group is looked up by the event's group id each time a row is built.
			group gg= CooDatabase.getInstance().getGroup(mEvent.mGroupID);
			ImageView im = (ImageView)findViewById(R.id.event_grouppic); 
			CooUtils.showImageInView(gg.mIcon, im);
		}
		
		// Day, month and year are read in the device's default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDate.getTime());
		
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH);
		int year= cal.get(Calendar.YEAR);
		
		// Day window runs from 00:00:00.000 to 23:59:59.999 local time on mDate's date.
		Calendar startday = Calendar.getInstance();
		startday.set(year, mon, day, 0,0);
		startday.set(Calendar.SECOND, 0);
		startday.set(Calendar.MILLISECOND, 0);
		long smilli = startday.getTimeInMillis();
		
		Calendar endday = Calendar.getInstance();
		endday.set(year, mon, day, 23,59);
		endday.set(Calendar.SECOND, 59);
		endday.set(Calendar.MILLISECOND, 999);
		long emilli = endday.getTimeInMillis();
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		// Tests run in order: the all-day flag wins, then spanning the whole day, then starting
		// today, then ending today, and everything else shows both times.
		if( mEvent.mAllDay == 1 )
		{
			mEventStart.setText("All Day");
			mEventEnd.setText("");
		}
		else if( mEvent.mCalendarStart < smilli && mEvent.mCalendarEnd > emilli )
		{
			mEventStart.setText("All Day");
			mEventEnd.setText("");
		}
		else if( mEvent.mCalendarStart > smilli && mEvent.mCalendarStart < emilli && mEvent.mCalendarEnd > emilli )
		{
			mEventStart.setText("Starts");
			mEventEnd.setText(sdf.format(new Date(mEvent.mCalendarStart)));
		}
		else if( mEvent.mCalendarStart < smilli && mEvent.mCalendarEnd > smilli && mEvent.mCalendarEnd < emilli )
		{
			mEventStart.setText("Ends");
			mEventEnd.setText(sdf.format(new Date(mEvent.mCalendarEnd)));
		}
		else
		{
			mEventStart.setText(sdf.format(new Date(mEvent.mCalendarStart)));
			mEventEnd.setText(sdf.format(new Date(mEvent.mCalendarEnd)));
		}
		mEventTitle.setText(mEvent.mName);
		mEventLocation.setText(mEvent.mDescription);
	}
	
	public calendarevent getEvent()
	{
		return mEvent;
	}
}
