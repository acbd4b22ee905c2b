/*
 * Holds a millisecond timestamp for a date header row in the calendar list and draws it as a
 * styled TextView showing the weekday, month and day.
 */
package com.zensarix.social.calendar.calendarlist;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zensarix.social.R;
import com.zensarix.social.util.FontManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class dateentry implements calendaritem
{
	long mDateMilli = 0;
	
	public dateentry(long zTimeMilli)
	{
		mDateMilli = zTimeMilli;
	}
	
	@Override
	public int getViewType()
	{
		return CALENDARITEM_DATE;
	}

	@Override
	public View getView(Context zContext, View convertView)
	{
		Date dd = new Date(mDateMilli);
		// The pattern uses the default locale; for example, a timestamp on Tuesday 5 March formats
		// as Tue March 05 in English.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMMM dd");
		String datetext = dateFormat.format(dd);
		
		TextView tv = new TextView(zContext);
		tv.setText(datetext);
		tv.setBackgroundResource(R.drawable.plainroundbordergrey);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(18);
		tv.setTypeface(FontManager.getInstance().getAvenirBook());
		
		return tv;
	}

}
