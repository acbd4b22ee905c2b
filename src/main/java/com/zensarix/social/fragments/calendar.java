/*
 * Shows a month calendar with a marker on each day that has events, and below it a list of the
 * chosen day's events, for either the current group or, after setGlobal, every group. update
 * rebuilds the event set from calendarevent.getAllEventsWithRepeated when a refresh flag is set or
 * the group id has changed. It then loads the day markers into the CompactCalendarView and calls
 * onDayClick, which stores the date in the application and fills the adapter with the events that
 * overlap that day. Tapping a list row stores the event's group, post and id in the application
 * and opens the messages view. setGlobal has to be called before update, because the mode decides
 * both the group id and the filtering.
 */
package com.zensarix.social.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.calendar.CalendarDayEvent;
import com.zensarix.social.calendar.CompactCalendarView;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.fragments.components.calendaradapter;
import com.zensarix.social.fragments.components.calendarview;
import com.zensarix.social.util.CooLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class calendar extends basefragment implements CompactCalendarView.CompactCalendarViewListener
{
	/**
	 * Global mode filters events by their sync flags and uses group id -1.
	 */
	boolean mIsGlobal = false;
	/**
	 * Holds the day markers built in mFinalEvents.
	 */
	CompactCalendarView mCalendar;
	calendaradapter mAdapter;
	ListView mCalendarList;
	/**
	 * Holds one marker per day covered by each event, built by createFinalEvents.
	 */
	ArrayList<CalendarDayEvent> mFinalEvents = new ArrayList<CalendarDayEvent>();
	/**
	 * Holds the raw events, including repeats, from the last full rebuild; getAllDayEvents
	 * searches these.
	 */
	ArrayList<calendarevent> mCalEvents = new ArrayList<calendarevent>();
	/**
	 * Starts at -2, which differs from the global id -1, so the first update always sees a group
	 * change and rebuilds.
	 */
	int mOldGroupID = -2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View mainview = null;
		// The view is kept after the first inflate, so listeners and the adapter are set up only
		// once and later calls reuse them.
		if (mMainView != null)
			mainview =  mMainView;
		else
		{
			mMainView = inflater.inflate(R.layout.calendar, container, false);
			mCalendar = (CompactCalendarView) mMainView.findViewById(R.id.calendar_main);
			mCalendar.drawSmallIndicatorForEvents(true);
			mCalendar.setListener(this);
			mCalendar.setCurrentDate(mCooApp.getChosenDate());
			
			// Will run the onMonthscroll event which sets the title of the fragment
			onMonthScroll(mCooApp.getChosenDate());
			
			mAdapter = new calendaradapter(getActivity(), new ArrayList<baseobjects>());
			
			mCalendarList = (ListView) mMainView.findViewById(R.id.calendar_list);
			mCalendarList.setEmptyView(mMainView.findViewById(R.id.calendar_empty));
			mCalendarList.setAdapter(mAdapter);
			mCalendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				 public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
				 {
					 // The cast assumes the adapter builds every row as a calendarview.
					 calendarview cv = (calendarview)v;
					 calendarevent event = cv.getEvent();
					 
					 group gg = CooDatabase.getInstance().getGroup(event.mGroupID);
					 
					 post pp = CooDatabase.getInstance().getPostForEvent(event.mCalendarID);
					 // With no post for the event, only a toast is shown and no application state
					 // changes.
					 if (pp == null)
						 Toast.makeText(getActivity(), "Post for event not found!", Toast.LENGTH_SHORT).show();
					 else
					 {
						 // These values are stored before the view switch so the messages screen
						 // can read them.
						 mCooApp.setCurrentGroup(gg);
						 mCooApp.setCurrentPost(pp);
						 mCooApp.setCurrentEvent(event.mCalendarID);
						 mCooApp.setEventFromCalendar(mIsGlobal);
						 getMainActivity().setMainView(MainActivity.FRAG_MESSAGES);
					 }
				 }
			 });
			
			mainview = mMainView;
		}
		return mainview;
	}
	
	public CompactCalendarView getCalendarView()
	{
		return mCalendar;
	}

	public void setGlobal() 
	{
		mIsGlobal = true;
	}

	public int getCurrentGroupID() {
		// In group mode a current group must be set, or this throws.
		return mIsGlobal? -1 : mCooApp.getCurrentGroup().mGroupID;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
	    // Clearing first removes items added by other code, so the title checks in
	    // onOptionsItemSelected only see these items.
	    menu.clear();
	    
	    
	    MenuItem upcoming  = menu.add("Upcoming Events");
		upcoming.setIcon(R.drawable.calendarupcoming).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    if (mIsGlobal)
	    {
			MenuItem newevent = menu.add("New Event");
			newevent.setIcon(R.drawable.addeventnew).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
	    else
	    {
	    	group grp = CooApplication.getInstance().getCurrentGroup();
	    	// This amounts to: the group is not broadcast, or the user moderates it.
	    	if ((!grp.isBroadCast()) || (grp.isBroadCast() && grp.isModerator(CooApplication.getInstance().getUserID())))
	    	{
    			CooLogger.log("SHow Add Event! " + grp.isBroadCast() + " " + grp.isModerator(CooApplication.getInstance().getUserID()));
    			MenuItem newevent = menu.add("New Event");
    			newevent.setIcon(R.drawable.addeventnew).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		// The items have no ids, so they are matched by title, ignoring case; these strings must
		// match the ones passed to menu.add.
		String action = (String)item.getTitle();
		if (action.equalsIgnoreCase("new event"))
		{
			if (mIsGlobal)
			{
				mCooApp.setEventFromCalendar(true);
				mCooApp.setChosenGroup(-1);
			}
			else
			{
				mCooApp.setEventFromCalendar(false);
				mCooApp.setChosenGroup(mCooApp.getCurrentGroup().mGroupID);
			}
			((MainActivity)getActivity()).setMainView(MainActivity.FRAG_NEWCALEVENT);
			ret = true;
		}
		else if (action.equalsIgnoreCase("upcoming events"))
		{
		    if (mIsGlobal)
		    {
		    	CooApplication.getInstance().setShowUpcomingCalendar(0, true);
		    	getMainActivity().setMainView(MainActivity.FRAG_CALENDAR_UPCOMING);
		    }
		    else
		    {
		    	CooApplication.getInstance().setShowUpcomingCalendar(1, true);
		    	getMainActivity().setMainView(MainActivity.FRAG_GROUPCALENDAR_UPCOMING);
		    }
		}
		
		if (!ret)
			ret = super.onOptionsItemSelected(item);
		
		return ret;
	}

	@Override
	public void update(String message) throws Exception 
	{
		// Each mode reads its own refresh flag.
		boolean fullreset;
		if (mIsGlobal)
			fullreset = CooApplication.getInstance().isRefresh(CooApplication.REFRESH_CALENDAR);
		else
			fullreset = CooApplication.getInstance().isRefresh(CooApplication.REFRESH_GROUPCALENDAR);
		
		int groupid = getCurrentGroupID();
		// Switching group forces a rebuild even when no refresh flag is set.
		if (mOldGroupID != groupid)
			fullreset = true;
		mOldGroupID = groupid;
		
		if (fullreset)
		{
			createFinalEvents();
		}

		// A view reset also moves the calendar to the chosen date and updates the title; otherwise
		// markers are only repainted after a rebuild, and with neither the display stays as it is.
		if (isResetView())
		{
			Date dd = CooApplication.getInstance().getChosenDate();
			mCalendar.setCurrentDate(dd);
			onMonthScroll(dd);
			mCalendar.removeAllEvents();
			mCalendar.addEvents(mFinalEvents);
			onDayClick(mCooApp.getChosenDate());
		}
		else if (fullreset)
		{
			mCalendar.removeAllEvents();
			mCalendar.addEvents(mFinalEvents);
			onDayClick(mCooApp.getChosenDate());
		}
	}

	@Override
	public void onDayClick(Date dateClicked) 
	{
		CooApplication.getInstance().setChosenDate(dateClicked);
		long dmilli = dateClicked.getTime();
		ArrayList<baseobjects> events = getAllDayEvents(dmilli);
		
		ArrayList<baseobjects> finalevents = events;
		// Keeps only events whose own and whose group's sync flags are both 1, the same rule
		// createFinalEvents uses for markers.
		if (mIsGlobal)
		{
			// Global calendar only shows events synced to the calendar
			finalevents = new ArrayList<baseobjects>();
			for (baseobjects objev : events)
			{
				calendarevent cal = (calendarevent)objev;
				group calgroup = CooDatabase.getInstance().getGroup(cal.mGroupID);
				if ((calgroup != null) && (cal.mSyncToCalendar == 1) && (calgroup.mSyncToCalendar == 1))
					finalevents.add(objev);
			}
		}
		
		mAdapter.mShowGroupIcon = true;
		mAdapter.setDateToShow(dateClicked);
		mAdapter.setObjects(finalevents);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Day bounds come from the device's default time zone, from midnight through 23:59:59.999.
	 */
	public ArrayList<baseobjects> getAllDayEvents(long milli)
	{
		ArrayList<baseobjects> events = new ArrayList<baseobjects>();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milli);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		
		// Set start time (midnight)
		Calendar startday = Calendar.getInstance();
		startday.set(year, mon, day, 0, 0);
		startday.set(Calendar.SECOND, 0);
		startday.set(Calendar.MILLISECOND, 0);
		long smilli = startday.getTimeInMillis();
		
		// Set end time
		Calendar endday = Calendar.getInstance();
		endday.set(year, mon, day, 23, 59);
		endday.set(Calendar.SECOND, 59);
		endday.set(Calendar.MILLISECOND, 999);
		long emilli = endday.getTimeInMillis();

		for (calendarevent calev : mCalEvents)
		{
			// Overlap test: the event spans the whole day, ends inside it, or starts inside it.
			// For example, an event from 22:00 the previous day to 01:00 ends inside the day and
			// is listed.
			if (((calev.mCalendarStart <= smilli) && (calev.mCalendarEnd >= emilli)) || 
				((calev.mCalendarEnd >= smilli) && (calev.mCalendarEnd <= emilli)) || 
				((calev.mCalendarStart >= smilli) && (calev.mCalendarStart <= emilli)))
				events.add(calev);
		}
		
		// Sort list based on 1 all day events 2 time
		Collections.sort	(events, new Comparator<baseobjects>() 
		{
					
			@Override
			public int compare(baseobjects o1, baseobjects o2) 
			{
				// All-day events come first; the rest are ordered by the hour and then the minute
				// from getHourMinTime, and equal times return 0.
				int ret = -1;
				calendarevent ev1 = (calendarevent)o1;
				calendarevent ev2 = (calendarevent)o2;
				if (ev1.isAllDay() && !ev2.isAllDay())
					ret = -1;
				else if (!ev1.isAllDay() && ev2.isAllDay())
					ret = 1;
				else
				{
					int[] t1 = ev1.getHourMinTime();
					int[] t2 = ev2.getHourMinTime();
					
					if (t1[0] < t2[0])
						ret = -1;
					else if (t1[0] > t2[0])
						ret = 1;
					else
					{
						if (t1[1] < t2[1])
							ret = -1;
						else if (t1[1] > t2[1])
							ret = 1;
						else
							ret = 0;
					}
				}
				return ret;
			}
		});
		
		return events;
	}

	/**
	 * Reloads the events, then adds one marker per day the event covers. For example, Monday 10:00
	 * to Wednesday 09:00 is 47 hours, so numOfDays is 1 and markers go on Monday and Tuesday; the
	 * end falls on another day, so a third marker is added at the end time on Wednesday. A
	 * same-day event gets only one marker.
	 */
	private void createFinalEvents() {
		mCalEvents = calendarevent.getAllEventsWithRepeated(getCurrentGroupID());

		// Final array of events
		long milPerDay = 86400000;
		mFinalEvents = new ArrayList<CalendarDayEvent>();
		for (calendarevent calev : mCalEvents)
		{
			// Each event to display needs to be put across the duration of the event (multi days)
			int numOfDays = (int) ((calev.mCalendarEnd - calev.mCalendarStart) / milPerDay);
			long startdate = calev.mCalendarStart;
			long enddate = calev.mCalendarEnd;
			for (int day = 0 ; day < numOfDays+1; day++)
			{
				CalendarDayEvent ev = new CalendarDayEvent(startdate, Color.BLUE);
				group calgroup = CooDatabase.getInstance().getGroup(calev.mGroupID);
				// In global mode markers follow the same sync rule as onDayClick.
				if (mIsGlobal)
				{
					if ((calgroup != null) && (calev.mSyncToCalendar == 1) && (calgroup.mSyncToCalendar == 1))
						mFinalEvents.add(ev);
				}
				else
					mFinalEvents.add(ev);
				startdate += milPerDay;
			}
			
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTime(new Date(calev.mCalendarStart));
			cal2.setTime(new Date(calev.mCalendarEnd));
			boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
			
			if (!sameDay)
			{
				CalendarDayEvent ev = new CalendarDayEvent(enddate, Color.BLUE);
				group calgroup = CooDatabase.getInstance().getGroup(calev.mGroupID);
				if (mIsGlobal)
				{
					if ((calgroup != null) && (calev.mSyncToCalendar == 1) && (calgroup.mSyncToCalendar == 1))
						mFinalEvents.add(ev);
				}
				else
					mFinalEvents.add(ev);
			}
		}
	}

	@Override
	public void onMonthScroll(Date firstDayOfNewMonth) 
	{
		Calendar dd = Calendar.getInstance();
		dd.setTime(firstDayOfNewMonth);
		String month = dd.getDisplayName(Calendar.MONTH, Calendar.LONG,Locale.getDefault());
		// Date.getYear counts years from 1900, so 1900 is added.
		int year = firstDayOfNewMonth.getYear() + 1900;
		String title = month + " " + year;
		setFragmentTitle(title);
		getActivity().setTitle(title);
	}
}
