package com.zensarix.social.calendar.calendarlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;

import java.util.ArrayList;
import java.util.Calendar;

public class calendarlistadapter extends ArrayAdapter<calendaritem>
{

	public calendarlistadapter(Context context, ArrayList<calendaritem> objects)
	{
		// Resource id 0 is passed because each item builds its own view in getView.
		super(context, 0, objects);
		
	}
	
	  /**
	   * Must equal the number of CALENDARITEM_ constants, since getItemViewType values have to
	   * stay within 0 to count-1.
	   */
	  @Override
	  public int getViewTypeCount() 
	  {
	    // Count of views in the list
	    return 2;
	  }

	  @Override
	  public int getItemViewType(int position) 
	  {
	    return getItem(position).getViewType();
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
	    return getItem(position).getView(getContext(), convertView);
	  }
	  
	  /** Converts a list of calendarevents into a list of calendar items.
	   * 
	   * This takes a list of events, and adds dates in between them. It can also filter the list so that it only
	   * shows events which have been marked for automatic sync with phone.
	   * 
	   * @param zEvents	The list of events to parse.
	   * @param zIsGlobal	Whether this list of events are global or group events. If group events, their sync will be ignored.
	   * @return			The list of calendar items.
	   */
	  public static ArrayList<calendaritem> convertEventsList(ArrayList<calendarevent> zEvents, boolean zIsGlobal)
	  {
		  ArrayList<calendaritem> ret = new ArrayList<calendaritem>();
		  // -1 matches no real year or day, so the first kept event always gets a date header.
		  int oldyear = -1;
		  int oldday = -1;
		  
		  for (calendarevent event : zEvents)
		  {
			  if (zIsGlobal)
			  {			  	
				  // depending on the level (Global, group), sync the event based on the event details and possibly the
				  // group's sync settings. If they are not allowed to sync, ignore the event.
				  group calgroup = CooDatabase.getInstance().getGroup(event.mGroupID);
				  // In the global list, a group whose mSyncToCalendar is 0 hides all its events,
				  // even ones set to sync themselves.
				  if (event.mSyncToCalendar == 0 || calgroup.mSyncToCalendar == 0)
				  {
					  continue;
				  }
			  }
			  // get the event start time
			  long startdate = event.mCalendarStart;			  
			  Calendar cal = Calendar.getInstance();
			  cal.setTimeInMillis(startdate);
			  // get the event start day and year
			  int year = cal.get(Calendar.YEAR);
			  int day = cal.get(Calendar.DAY_OF_YEAR);
			  // A header is added only when the day differs from the previous kept event, so
			  // events should arrive sorted by start time. Days 5, 6, 5 give three headers. An
			  // empty input gives an empty list.
			  if (year != oldyear || day != oldday)
			  {
				  // if in a new day/year, add a date entry
				  dateentry de = new dateentry(startdate);
				  ret.add(de);
			  }
			  // add the even to the list
			  calendarentry calentry = new calendarentry(event);
			  ret.add(calentry);
			  oldyear = year;
			  oldday = day;
		  }
		  return ret;
	  }
}
