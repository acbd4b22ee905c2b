/*
 * Adapter that shows calendar events as calendarview rows for one chosen date, building a new row
 * on every getView call without using the cache or convertView. setDateToShow affects only rows
 * built after it is called.
 */
package com.zensarix.social.fragments.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.calendarevent;

import java.util.ArrayList;
import java.util.Date;

public class calendaradapter extends baseadapter
{
	Date mDateToShow = new Date();
	/**
	 * When true, rows use the layout that includes the event's group picture.
	 */
	public boolean mShowGroupIcon = false;
	
	public calendaradapter(Context zContext, ArrayList<baseobjects> zEvents) 
	{
		super(zContext, zEvents);
	}

	public void setDateToShow(Date zDate)
	{
		mDateToShow = zDate;
	}
	
	@Override
	public long getItemId(int position)
	{
		// The row id is the event's calendar id rather than its position.
		calendarevent ce = ((calendarevent)getItem(position));
		return ce.mCalendarID;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		calendarevent ce = ((calendarevent)getItem(position));
		
		calendarview cv = new calendarview(mContext,ce, mDateToShow, mShowGroupIcon);
		return cv;
	}
}
