/*
 * Mirrors app events into a local device calendar through the Android Calendar provider.
 * resetLocalCalendar is the entry point: it finds the calendar by display name, creates it when
 * sync is on and it is missing, then clears events and re-adds those allowed by the event and
 * group sync flags. When sync is off, it deletes the calendar's events and then the calendar.
 * Inserts go through sync-adapter URIs so that each event can carry its group ID in SYNC_DATA1 and
 * its app calendar ID in SYNC_DATA2, the columns later deletes select on. Every added event also
 * gets a 60-minute alert reminder.
 */
package com.zensarix.social.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.util.CooLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class calendarmanager {

	public static final String ACCOUNT_NAME = "Local Calendar";
	/**
	 * This value is used as both the calendar's name and its display name. isCooCalendarInstalled
	 * finds the calendar by matching the display name against it.
	 */
	public static final String CALENDAR_NAME = "Coo";

	private static final Uri CAL_URI = Calendars.CONTENT_URI;
	private static final Uri EVENT_URI = Events.CONTENT_URI;
	
	/**
	 * The index comments match the column indices read in listAllCalendars.
	 */
	private static final String[] EVENT_PROJECTION = new String[] {
			Calendars._ID,                           // 0
			Calendars.CALENDAR_DISPLAY_NAME,         // 1
			Calendars.CALENDAR_COLOR,                 // 2
			Calendars.CALENDAR_TIME_ZONE             // 3
	};

	/**
	 * The row describes a local-account calendar with read access, set to the device's default
	 * time zone at the moment of creation.
	 */
	private static ContentValues buildNewCalContentValues() {

		ContentValues cv = new ContentValues();
		cv.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
		cv.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		cv.put(Calendars.NAME, CALENDAR_NAME);
		cv.put(Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME);
		cv.put(Calendars.CALENDAR_COLOR, 0x00EA8561);
		cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		cv.put(Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
		cv.put(Calendars.VISIBLE, 1);
		cv.put(Calendars.SYNC_EVENTS, 1);

		return cv;
	}

	/**
	 * The Calendar provider accepts calendar inserts and writes to sync columns only from a caller
	 * flagged as a sync adapter that names the account name and type, so these three query
	 * parameters are required.
	 */
	private static Uri buildCalUri() {

		return CAL_URI
				.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE,CalendarContract.ACCOUNT_TYPE_LOCAL).build();
	}

	/**
	 * There is no selection, so the query returns every calendar on the device, not just this
	 * app's.
	 */
	public static ArrayList<CalendarInfo> listAllCalendars(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = Calendars.CONTENT_URI;
		Cursor cur = cr.query(uri, EVENT_PROJECTION ,  null , null, null);
		
		ArrayList<CalendarInfo> allcinfo = new ArrayList<CalendarInfo>();

		while (cur.moveToNext()) {
			CalendarInfo cinfo = new CalendarInfo();	
			// Get the field values
			cinfo.mCalendarID = cur.getLong(0);
			cinfo.mName = cur.getString(1);
			cinfo.mColor = cur.getInt(2);
			cinfo.mTimeZone = cur.getString(3);
			allcinfo.add(cinfo);
		}
		cur.close();
		return allcinfo;
	}

	
/**
 * Returns the ID of the first calendar whose display name equals CALENDAR_NAME, or -1 when none
 * matches. Callers test for -1.
 */
public static long isCooCalendarInstalled(Context zContext) {
		ArrayList<CalendarInfo> cals = listAllCalendars(zContext);
		for (CalendarInfo cal : cals) {
			if (cal.mName.equals(CALENDAR_NAME)) {
				return cal.mCalendarID;
			}
		}
		return -1;
	}

	public static long createCalendar(Context ctx) {

		ContentResolver cr = ctx.getContentResolver();

		ContentValues cv = buildNewCalContentValues();
		Uri calUri = buildCalUri();

		Uri newUri = cr.insert(calUri, cv);

		// The provider returns the new row's URI, so a URI ending in /7 yields ID 7.
		return Long.parseLong(newUri.getLastPathSegment());

	}

	public static void deleteCalendar(Context ctx, long zCAL_ID) {

		ContentResolver cr = ctx.getContentResolver();

		// The calendar ID is appended to the sync-adapter URI, so the delete targets that one
		// calendar row.
		Uri calUri = ContentUris.withAppendedId(buildCalUri(), zCAL_ID);
		int rowsDeleted = cr.delete(calUri, null, null);
	}

	public static void addEvent(Context ctx, calendarevent zEvent, long zCAL_ID) {
				
		// The description is the event's own text, then a blank line, then a link that ends with
		// the event's app calendar ID.
		String desc = zEvent.mDescription +"\n" + "\n" + "http://calendar-app.example/calendar/" +zEvent.mCalendarID;
		ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, zCAL_ID);
        // SYNC_DATA1 holds the group ID, which resetGroupEvents deletes by. SYNC_DATA2 holds the
        // app calendar ID, which DeleteSingleEvent deletes by.
        cv.put(Events.SYNC_DATA1, zEvent.mGroupID);
        cv.put(Events.SYNC_DATA2, zEvent.mCalendarID);
        cv.put(Events.TITLE, zEvent.mName);
        cv.put(Events.DESCRIPTION, desc);
        cv.put(Events.DTSTART, zEvent.mCalendarStart);
        cv.put(Events.DTEND, zEvent.mCalendarEnd);
        
        if (zEvent.mRepeat == 1) {
        	// The trailing Z is a literal in the pattern, so the formatter is set to UTC to make
        	// the formatted times match it.
        	SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); 			       
        	dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));

        	ArrayList<calendarevent> allevents = zEvent.getRepeatDates(true);
        	// build repeat string
        	
        	String repamount = "";
        	if (zEvent.mRepeatAmount.equalsIgnoreCase("daily")) {
        		repamount = "DAILY";
        	} else if (zEvent.mRepeatAmount.equalsIgnoreCase("weekly")) {
        		repamount = "WEEKLY";
        	} else if (zEvent.mRepeatAmount.equalsIgnoreCase("monthly")) {
        		repamount = "MONTHLY";
        	} else if (zEvent.mRepeatAmount.equalsIgnoreCase("yearly")) {
        		repamount = "YEARLY";
        	}
        	
        	String runtil = "";
        	if (zEvent.mRepeatUntil.equalsIgnoreCase("number")) {
        		runtil = "COUNT=" +(int)zEvent.mRepeatExtra;
        		
        	} else if (zEvent.mRepeatUntil.equalsIgnoreCase("date")) {
        		Date drule = new Date(zEvent.mRepeatExtra);
	        	String dd = dateformat.format(drule);        	
        		runtil = "UNTIL=" + dd;
        	}
        	

        	String rrule = "FREQ=" + repamount;
        	if (!runtil.equals("")) {
        		rrule += ";" + runtil;
        	}
        	
        	
        	String rdate = "";
        	// Lists every occurrence start from getRepeatDates(true), comma separated. An empty
        	// list leaves rdate empty.
        	for (calendarevent cal : allevents) {
        		rdate += dateformat.format(new Date (cal.mCalendarStart)) + ",";
        	}

        	// Strips the trailing comma left by the loop, so "A,B," becomes "A,B".
        	if (rdate.endsWith(",")) {
        		rdate = rdate.substring(0, rdate.length() -1);
        	}
        	
        	cv.put(Events.RDATE, rdate);
        	   
	        CooLogger.log("RDATE : " + rdate);     
        }
        

       
        // DTSTART and DTEND are epoch milliseconds, and the event is tagged with the device's
        // current default time zone.
        TimeZone tz = TimeZone.getDefault();
        String tstring  = tz.getID();
        cv.put(Events.EVENT_TIMEZONE, tstring);

        // The sync-adapter URI is needed because only sync adapters may write the SYNC_DATA
        // columns set above. The new event's ID is parsed from the returned URI's last segment.
        Uri newUri = cr.insert(buildEventUri(), cv);
        long evid = Long.parseLong(newUri.getLastPathSegment());
        
        // Sets an alert 60 minutes before the event's start.
        setReminder( cr, evid, 60);

       
	}

    private static void setReminder( ContentResolver cr , long eventID , int timeBefore) {

        // Any failure is printed and swallowed, so the event stays inserted even when its reminder
        // is not.
        try{
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.MINUTES,  timeBefore );
            values.put(CalendarContract.Reminders.EVENT_ID,  eventID );
            values.put(CalendarContract.Reminders.METHOD,  CalendarContract.Reminders.METHOD_ALERT );
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


	/**
	 * Takes the same sync-adapter parameters as buildCalUri, applied to the events table.
	 */
	public static Uri buildEventUri() {

		return EVENT_URI
				.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE,CalendarContract.ACCOUNT_TYPE_LOCAL).build();

	}

	public static void getEventByID(Context ctx, long id) {

		// EVENT QUERY
		ContentResolver cr = ctx.getContentResolver();
		String[] projection = new String[] { 
				BaseColumns._ID,					// 0
				Events.TITLE,						// 1
				Events.DESCRIPTION,					// 2
				Events.EVENT_LOCATION,				// 3
				Events.DTSTART,						// 4
				Events.DTEND,						// 5
		};

		String selection = "("
				+ Calendars.OWNER_ACCOUNT + " = ?" + " AND " + BaseColumns._ID
				+ " = ?" + ")";

		String[] selectionArgs = new String[] {
				calendarmanager.ACCOUNT_NAME, id + "" };

		Cursor cursor = cr.query(buildEventUri(), projection, selection, selectionArgs,
				null);
		if (cursor.moveToFirst()) {
			long eventID = cursor.getLong(0);
			String name = cursor.getString(1);
			String desc = cursor.getString(2);
			String loc = cursor.getString(3);
			long start = cursor.getLong(4);
			long end = cursor.getLong(5);

		}

		cursor.close();
	}


	/**
	 * Deletes every event in the calendar, then re-inserts each event in zEvents that checkSync
	 * allows. The group list is loaded once, before the loop.
	 */
	public static void resetAllEvents(Context ctx, long zCalendarID, ArrayList<calendarevent> zEvents) {
		
		ContentResolver cr = ctx.getContentResolver();
		String selection = "("+ CalendarContract.Events.CALENDAR_ID + " = ?"+")";
		String[] selectionArgs = new String[] {String.valueOf(zCalendarID)};
		int del = cr.delete(Events.CONTENT_URI, selection, selectionArgs);
		CooLogger.log("Reset ALL : Calendar Database rows deleted : "+ del);

		
		ArrayList<baseobjects> groups = CooDatabase.getInstance(ctx).getAllgroups();
		for (calendarevent cal : zEvents) {			
			if (checkSync(groups, cal)) {
				addEvent(ctx, cal, zCalendarID);
			}
		}	
	}
	
	// Only sync true to local calendar
	private static boolean checkSync(ArrayList<baseobjects> zGroups, calendarevent zEvent) {
		// An event whose own flag is 0 is skipped. Otherwise the first group with a matching ID
		// decides, and an event with no matching group is skipped.
		if (zEvent.mSyncToCalendar == 0) {
			return false;
		}
		
		for (baseobjects obj : zGroups) {
			group gg = (group)obj;
			if (gg.mGroupID == zEvent.mGroupID) {
				if ( gg.mSyncToCalendar == 0) {
					return false;
				} else {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Removes every event row belonging to calendar zCalID, whatever its group.
	 */
	private static void DeleteAllEvents(Context ctx, long zCalID) {
		ContentResolver cr = ctx.getContentResolver();
		String selection = "("+ CalendarContract.Events.CALENDAR_ID + " = ?"+")";
		String[] selectionArgs = new String[] {String.valueOf(zCalID)};
		int del = cr.delete(Events.CONTENT_URI, selection, selectionArgs);
		
		CooLogger.log("MULTI : Local Calendar Database rows deleted : "+ del);
	}
	
	public static void DeleteSingleEvent(Context zContext, long zEventID) {
		
		ContentResolver cr = zContext.getContentResolver();
		// addEvent stores the app calendar ID in SYNC_DATA2, so zEventID must be that ID and not
		// the provider's event row ID.
		String selection = "("+ CalendarContract.Events.SYNC_DATA2 + " = ?"+")";
		String[] selectionArgs = new String[] {String.valueOf(zEventID)};
		int del = cr.delete(Events.CONTENT_URI, selection, selectionArgs);
		CooLogger.log("SINGLE : Local Calendar Database rows deleted : "+ del);
	}

	

	public static void resetGroupEvents(Context ctx, long zCalendarID, int zGroupID, ArrayList<calendarevent> zEvents) {
		
		ContentResolver cr = ctx.getContentResolver();
		// The delete is limited to rows in this calendar whose SYNC_DATA1 group ID equals
		// zGroupID, so other groups' events are kept.
		String selection = "("+ CalendarContract.Events.CALENDAR_ID + " = ?" +" AND "+ CalendarContract.Events.SYNC_DATA1 + " = ?" + ")";
		String[] selectionArgs = new String[] {String.valueOf(zCalendarID), String.valueOf(zGroupID)};
		int del = cr.delete(Events.CONTENT_URI, selection, selectionArgs);
		group gg = CooDatabase.getInstance().getGroup(zGroupID);
		// Events are re-added only if the group exists and has sync on. Each event in zEvents is
		// then added when its own flag is 1, without its group ID being checked against zGroupID.
		if ( gg != null &&  gg.mSyncToCalendar == 1) {
			for (calendarevent cal : zEvents ) {
				if (cal.mSyncToCalendar == 1) {
					addEvent(ctx, cal, zCalendarID);
				}
				
			}
		}
		
	}

	/**
	 * Events are deleted before the calendar row. Nothing happens when no calendar with
	 * CALENDAR_NAME is found.
	 */
	public static void DeleteWholeCalendar(Context zCTX) {
				
		// already installed?
		final long id = isCooCalendarInstalled(zCTX);
		
		if (id != -1) {
			// delete all events
			DeleteAllEvents(zCTX, id);
			// delete the calendar
			deleteCalendar(zCTX, id);
		}
	}

	/**
	 * A zGroupID of -1 means all groups. With zSyncOn false, the calendar and its events are
	 * removed no matter what zGroupID is.
	 */
	public static void resetLocalCalendar(Context zCTX, boolean zSyncOn, int zGroupID, ArrayList<calendarevent> zEvents) {

		long id = isCooCalendarInstalled(zCTX);
		if (zSyncOn) {
			// sync on			
			if (id == -1) {
				// create it
				createCalendar(zCTX);
				// The ID returned by createCalendar is not used; the calendar is looked up again
				// by name, and -1 here means it could not be found after creation.
				id = isCooCalendarInstalled(zCTX);
				if (id == -1) {
					// calendar could not be created
					return;
				}
			} 
			
			if (zGroupID == -1) {
				// global sync - do the lot
				resetAllEvents(zCTX, id, zEvents);					
			} else {
				// individual group sync
				resetGroupEvents(zCTX, id, zGroupID, zEvents);
			}
		} else  {
			// sync off			
			if ( id != -1) {
				// delete all events
				DeleteAllEvents(zCTX, id);
				// delete the calendar
				deleteCalendar(zCTX, id);	
			}
		}
		

	}
	
	

}
