/*
 * Models one group calendar event and expands repeating events into their concrete occurrences.
 * Instances are filled from an SQLite Cursor, from JSON or by copying, and are written back with
 * insertSQLite or getJSON. getRepeatDates turns a repeating event into copies with mRepeat cleared
 * and shifted times. The exception helpers index into that same full occurrence list, so
 * mRepeatExceptions holds comma-separated positions in it. getAllEventsWithRepeated loads a
 * group's events through CooDatabase and flattens them with exceptions removed.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.util.CooLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class calendarevent extends baseobjects
{
	public int mCalendarID=0;
	public int mGroupID=0;
	public int mCreator=0;
	public String mUniqueID="";
	public String mName="";
	public String mDescription="";
	public String mPicture="";
	public int mAllDay=0;
	public long mCalendarStart=0;
	public long mCalendarEnd=0;
	public long mDateCreated=0;
	/**
	 * Milliseconds in 24 hours (86,400,000), the threshold used by isMultiDay.
	 */
	long oneday=24*60*60*1000;
	
	public int mRepeat=0;
	public String mRepeatAmount="Weekly";
	public String mRepeatUntil="forever";
	public long mRepeatExtra=0;
	public String mRepeatExceptions="";
	/**
	 * getRepeatDates compares mRepeatAmount trimmed and lowercased, so these labels match its
	 * daily, weekly, monthly and yearly branches; it also accepts "weekdays", which is not listed
	 * here.
	 */
	public static String[] REPEATER_AMOUNTS={"Daily","Weekly","Monthly","Yearly"};
	
	
	public int mSyncToCalendar=1;
	
	public calendarevent()
	{
		
	}
	/**
	 * Most columns are read directly with no catch; only repeatevent, repeatamount, repeatuntil
	 * and repeatexceptions go through the base helpers, which fall back to 0 or "" if the column
	 * is missing or unreadable.
	 */
	public calendarevent(Cursor zCursor)
	{
		mCalendarID=zCursor.getInt(zCursor.getColumnIndex("idcalendar"));
		mGroupID=zCursor.getInt(zCursor.getColumnIndex("groupid"));
		mCreator=zCursor.getInt(zCursor.getColumnIndex("creator"));
	    mAllDay=zCursor.getInt(zCursor.getColumnIndex("allday"));
		mUniqueID=zCursor.getString(zCursor.getColumnIndex("uniqueid"));
		mName=zCursor.getString(zCursor.getColumnIndex("name"));
		mDescription=zCursor.getString(zCursor.getColumnIndex("description"));
		mPicture=zCursor.getString(zCursor.getColumnIndex("picture"));
		mCalendarStart=zCursor.getLong(zCursor.getColumnIndex("calendarstart"));
		mCalendarEnd=zCursor.getLong(zCursor.getColumnIndex("calendarend"));
		mDateCreated=zCursor.getLong(zCursor.getColumnIndex("datecreated"));
		mSyncToCalendar=zCursor.getInt(zCursor.getColumnIndex("synctocalendar"));
		mRepeat=getIntCheckNULL(zCursor,"repeatevent");
		mRepeatAmount=getStringCheckNULL(zCursor,"repeatamount");
		mRepeatUntil=getStringCheckNULL(zCursor,"repeatuntil");
		mRepeatExtra=zCursor.getLong(zCursor.getColumnIndex("repeatextra"));
		mRepeatExceptions=getStringCheckNULL(zCursor,"repeatexceptions");
	}	
	
	/**
	 * Copies by round-tripping through getJSON and fromJSON, so only fields both methods carry are
	 * copied; getRepeatDates relies on this to stamp out occurrences.
	 */
	public calendarevent(calendarevent zCopy)
	{
		try {
			fromJSON(zCopy.getJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public calendarevent(JSONObject zJson) throws JSONException
	{ this();
	  fromJSON(zJson);
	}
	
	public void fromJSON(JSONObject zJson) throws JSONException
	{
		mCalendarID=getIntCheckNULL(zJson,"idcalendar");
		mGroupID=getIntCheckNULL(zJson,"groupid");
		mCreator=getIntCheckNULL(zJson,"creator");
	    mAllDay=getIntCheckNULL(zJson,"allday");
		// The key is "uniqeid" here and in getJSON, unlike the "uniqueid" column, so the two must
		// change together for copies to keep the ID.
		mUniqueID=getStringCheckNULL(zJson,"uniqeid");
		mName=getStringCheckNULL(zJson,"name");
		mDescription=getStringCheckNULL(zJson,"description");
		mPicture=getStringCheckNULL(zJson,"picture");
		mCalendarStart=getLongCheckNULL(zJson,"calendarstart");
		mCalendarEnd=getLongCheckNULL(zJson,"calendarend");
		mDateCreated=getLongCheckNULL(zJson,"datecreated");
		
		mRepeat=getIntCheckNULL(zJson,"repeatevent");
		mRepeatAmount=getStringCheckNULL(zJson,"repeatamount");
		mRepeatUntil=getStringCheckNULL(zJson,"repeatuntil");
		mRepeatExceptions=getStringCheckNULL(zJson,"repeatexceptions");
		mRepeatExtra=getLongCheckNULL(zJson,"repeatextra");
		
		
		mSyncToCalendar=getIntCheckNULL(zJson,"synctocalendar");
	}
	public JSONObject getJSON() throws JSONException
	{
		JSONObject json=new JSONObject();
		json.put("idcalendar",mCalendarID);
		json.put("groupid",mGroupID);
		json.put("creator",mCreator);
		json.put("allday",mAllDay);
		json.put("uniqeid",mUniqueID);
		json.put("name",mName);
		json.put("description",mDescription);
		json.put("picture",mPicture);
		json.put("calendarstart",mCalendarStart);
		json.put("calendarend",mCalendarEnd);
		json.put("datecreated",mDateCreated);
		
		json.put("repeatevent",mRepeat);
		json.put("repeatamount",mRepeatAmount);
		json.put("repeatextra",mRepeatExtra);
		json.put("repeatuntil",mRepeatUntil);
		json.put("repeatexceptions",mRepeatExceptions);
		
		json.put("synctocalendar",mSyncToCalendar);
		return json;
	}
	
	/**
	 * Binds fields by position in the column list above; every string field must be non-null
	 * because bindString rejects null. Returns the new row ID from executeInsert.
	 */
	public long insertSQLite(SQLiteDatabase zDB)
	{
		String sql="INSERT INTO calendar(idcalendar,groupid,creator,name,description,picture,calendarstart,calendarend,datecreated,synctocalendar,uniqueid,repeatevent,repeatamount,repeatuntil,repeatextra,repeatexceptions,allday) "+
		           "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
		SQLiteStatement statement=zDB.compileStatement(sql);
		statement.bindLong(1, mCalendarID);
		statement.bindLong(2, mGroupID);
		statement.bindLong(3, mCreator);
		statement.bindString(4, mName);
		statement.bindString(5, mDescription);
		statement.bindString(6, mPicture);
		statement.bindLong(7, mCalendarStart);
		statement.bindLong(8, mCalendarEnd);
		statement.bindLong(9, mDateCreated);
		statement.bindLong(10,mSyncToCalendar);
		statement.bindString(11, mUniqueID);
		statement.bindLong(12,mRepeat);
		statement.bindString(13, mRepeatAmount);
		statement.bindString(14,mRepeatUntil );
		statement.bindLong(15, mRepeatExtra);
		statement.bindString(16, mRepeatExceptions);
		statement.bindLong(17,mAllDay);
		long id=statement.executeInsert();
		statement.close();
		return id;
	}
	
	public boolean isMultiDay()
	{
		// Only strictly more than 24 hours counts: an event lasting exactly 86,400,000 ms is not
		// multi-day.
		long total=mCalendarEnd-mCalendarStart;
		if (total>oneday) return true;
		return false;
	}
	public boolean isAllDay()
	{
		if (mAllDay==1) return true;
		return false;
	}
	public int[] getHourMinTime()
	{
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(mCalendarStart);
		int hour=cal.get(Calendar.HOUR_OF_DAY);
		int min=cal.get(Calendar.MINUTE);
		int[] time={hour,min};
		return time;
	}
	
	public ArrayList<Integer> getNumberedExceptionList()
	{   ArrayList<Integer> exclist= new ArrayList<Integer>();
		// Empty exceptions give an empty list; a token that is not an integer makes
		// Integer.valueOf throw.
		StringTokenizer strtok=new StringTokenizer(mRepeatExceptions,",");
		while (strtok.hasMoreElements()) 
		{
			String exc=strtok.nextToken();
			exclist.add(Integer.valueOf(exc));
		}
		return exclist;
	}
	//if zremoveexceptions is true, then we will only retrieve events that have not been found in exception list
	public ArrayList<calendarevent> getRepeatDates(boolean zRemoveExceptions)
	{
		ArrayList<calendarevent> finalEvents=new ArrayList<calendarevent>();
		long milPerDay=24*60*60*1000;
		// A non-repeating event returns a one-element list holding this same object, not a copy.
		if (mRepeat==1)
		{
			ArrayList<Integer> excs=new ArrayList<Integer>();
			if (zRemoveExceptions)
			{
				// An exception is a position in the full occurrence list, the list the exception
				// chooser shows (getExceptionList), so the occurrences at those positions are dropped.
				ArrayList<calendarevent> all=getRepeatDates(false);
				// Example: three weekly occurrences with exceptions "1" keep positions 0 and 2.
				excs=getNumberedExceptionList();
				for (int p=0;p<all.size();p++) if (!excs.contains(p)) finalEvents.add(all.get(p));
				return finalEvents;
			}
			// Without exceptions to remove, excs stays empty, so the contains checks below never
			// skip an index.
			String repamount=mRepeatAmount.trim().toLowerCase();
			// repnum is the number of steps: "number" lowers it to mRepeatExtra (12 gives 12, 250
			// stays 100, 0 gives no occurrences); "date" and any other value keep 100.
			int repnum=100; //default is 100
			// Only meaningful in "date" mode, where mRepeatExtra is the end time in milliseconds.
			long repmax=mRepeatExtra;
			boolean datemax=false;
			 
			if (mRepeatUntil.equalsIgnoreCase("number")) 
			{
				int temprepnum=(int)mRepeatExtra;
				if (temprepnum<repnum) repnum=temprepnum;
			}
			// repeating until a given date: repmax holds that date
			else if (mRepeatUntil.equalsIgnoreCase("date")) datemax=true;
			
			//cap the end date at one year from now
			if (datemax)
			{
				// Example: an end time three years away is cut to this moment next year; an
				// occurrence is kept only while its start is at or before repmax, and the 100-step
				// limit still applies.
				Calendar today=Calendar.getInstance();
				today.set(Calendar.YEAR, today.get(Calendar.YEAR)+1);
				long tmilli=today.getTimeInMillis();
				if (repmax>tmilli) repmax=tmilli;
			}
			if (repamount.equals("daily"))
			{
				// Daily returns here; the other branches fall through to the shared return at the
				// end.
				for (long i=0;i<repnum;i++)
				{
					Integer ii=(int)i;
					if (!excs.contains(ii))
					{	
						long timediff=(i*milPerDay);
						calendarevent dailyrep=new calendarevent(this);
						dailyrep.mCalendarStart+=timediff;
						dailyrep.mCalendarEnd+=timediff;
						dailyrep.mRepeat=0;
						//if datemax is true, then we need to check if we hit the max..
						if (datemax)
						{
							if (dailyrep.mCalendarStart<=repmax)	finalEvents.add(dailyrep);	
						}
						else finalEvents.add(dailyrep);
					}		
				}
				return finalEvents;
			} // ----- END DAILY
			if (repamount.equals("weekdays"))
			{
				for (long i=0;i<repnum;i++)
				{
					// i counts calendar days, weekends included; Saturday and Sunday produce no
					// event.
					Integer ii=(int)i;
					if (!excs.contains(ii))
					{
				    long timediff=(i*milPerDay);
					long start=this.mCalendarStart+timediff;
					Calendar cal=Calendar.getInstance();
					cal.setTimeInMillis(start);
					// The day of week is taken in the default time zone from the shifted start.
					// Example: 100 steps span 14 weeks and 2 days, giving 70 to 72 events.
					int day=cal.get(Calendar.DAY_OF_WEEK);
					
					if (!(day==Calendar.SATURDAY || day==Calendar.SUNDAY))
					{
					
				
					calendarevent dailyrep=new calendarevent(this);
					dailyrep.mCalendarStart+=timediff;
					dailyrep.mCalendarEnd+=timediff;
					dailyrep.mRepeat=0;
					//if datemax is true, then we need to check if we hit the max..
					if (datemax)
					{
						if (dailyrep.mCalendarStart<=repmax)	finalEvents.add(dailyrep);	
	
					}
					else finalEvents.add(dailyrep);
					}}
				}
			} //------- END WEEKDAYS
			else if (repamount.equals("weekly"))
			{
				for (long i=0;i<repnum;i++)
				{
					Integer ii=(int)i;
					if (!excs.contains(ii))
					{
						// Fixed 7-day steps in milliseconds, so an occurrence across a
						// daylight-saving change keeps the same elapsed offset rather than the
						// same wall-clock hour.
						long timediff=7*i*(milPerDay);
						calendarevent rep=new calendarevent(this);
						rep.mCalendarStart+=timediff;
						rep.mCalendarEnd+=timediff;
						rep.mRepeat=0;
						if (datemax)
						{
							if (rep.mCalendarStart<=repmax)	finalEvents.add(rep);
						}
						else finalEvents.add(rep);
					}
				}	
				
			} //--------- END WEEKLY
			else if (repamount.equals("monthly"))
			{
				// The duration is kept so each occurrence ends the same length of time after its
				// new start.
				long timediff=(this.mCalendarEnd-this.mCalendarStart);
				Calendar cal=Calendar.getInstance();
				cal.setTimeInMillis(this.mCalendarStart);
				int min=cal.get(Calendar.MINUTE);
				int hour=cal.get(Calendar.HOUR_OF_DAY);
				int day=cal.get(Calendar.DAY_OF_MONTH);
				int month=cal.get(Calendar.MONTH);
				int year=cal.get(Calendar.YEAR);
				
				
				for (int i=0;i<repnum;i++)
				{
					
					Integer ii=i;
					if (!excs.contains(ii))
					{
					// newmonth may exceed 11; GregorianCalendar and Calendar.set are lenient by
					// default and roll it into later years, so month 0 plus 13 becomes February of
					// the next year.
					int newmonth=month+i;
					boolean okdate=true;
					
					// Builds the first of the target month only to learn its length; a start on
					// the 31st is skipped in 30-day months and February, and skipped months still
					// use up a step of repnum.
					GregorianCalendar mycal=new GregorianCalendar(year,newmonth,1);
					int daysInMonth=mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
					//we need to check if the day exists in the month. 
					if (day>daysInMonth)  okdate=false;

					if (okdate)
					{
						// Cloning keeps the start's time zone, seconds and milliseconds; setting
						// YEAR back to the original year after MONTH still lets the lenient month
						// carry the year forward.
						Calendar newcal=(Calendar)cal.clone();
						newcal.set(Calendar.MINUTE, min);
						newcal.set(Calendar.HOUR_OF_DAY, hour);
						newcal.set(Calendar.DAY_OF_MONTH, day);
						
						newcal.set(Calendar.MONTH, newmonth);
						newcal.set(Calendar.YEAR, year);
						long timestart=newcal.getTimeInMillis();
						long timeend=timestart+timediff;
						
						calendarevent rep=new calendarevent(this);
						rep.mCalendarStart=timestart;
						rep.mCalendarEnd=timeend;
						rep.mRepeat=0;
						if (datemax)
						{
							if (rep.mCalendarStart<=repmax)	finalEvents.add(rep);
						}
						else finalEvents.add(rep);		
					}
				}}
			} //--------- END MONTHLY
			else if (repamount.equals("yearly"))
			{
				long timediff=(this.mCalendarEnd-this.mCalendarStart);
				Calendar cal=Calendar.getInstance();
				cal.setTimeInMillis(this.mCalendarStart);
				int min=cal.get(Calendar.MINUTE);
				int hour=cal.get(Calendar.HOUR_OF_DAY);
				int day=cal.get(Calendar.DAY_OF_MONTH);
				int month=cal.get(Calendar.MONTH);
				int year=cal.get(Calendar.YEAR);
				
				
				for (int i=0;i<repnum;i++)
				{
					Integer ii=i;
					
					if (!excs.contains(ii))
					{
					
					int newyear=year+i;
					boolean okdate=true;
					// Checks the start month's length in the target year: a start on the last day
					// of a leap-year February appears only in leap years, so of five steps from a
					// leap year only the first and fifth are kept.
					GregorianCalendar mycal=new GregorianCalendar(newyear,month,1);
					int daysInMonth=mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
					//we need to check if the day exists in the month. 
					if (day>daysInMonth)  okdate=false;

					if (okdate)
					{
						Calendar newcal=(Calendar)cal.clone();
						newcal.set(Calendar.MINUTE, min);
						newcal.set(Calendar.HOUR_OF_DAY, hour);
						newcal.set(Calendar.DAY_OF_MONTH, day);
						newcal.set(Calendar.MONTH, month);
						newcal.set(Calendar.YEAR, newyear);
						long timestart=newcal.getTimeInMillis();
						long timeend=timestart+timediff;
						
						calendarevent rep=new calendarevent(this);
						rep.mCalendarStart=timestart;
						rep.mCalendarEnd=timeend;
						rep.mRepeat=0;
						if (datemax) //true means its until a certain date
						{
							if (rep.mCalendarStart<=repmax)	finalEvents.add(rep);
						}
						else finalEvents.add(rep);
					}
				}}
			} //------- END YEARLY
		}
		else finalEvents.add(this);
		return finalEvents;
	}
	
	public String[] getExceptionList()
	{
		// Labels each full occurrence with its start date; a label's position is the number stored
		// in mRepeatExceptions to exclude that occurrence.
		ArrayList<String> exceptions=new ArrayList<String>();
		ArrayList<calendarevent> events=getRepeatDates(false);
		SimpleDateFormat dateFormat=new SimpleDateFormat("EEE, dd MMM yyyy");
		for (calendarevent cal:events)
		{
			String date=dateFormat.format(cal.mCalendarStart);
			exceptions.add(date);
		}

		return exceptions.toArray(new String[exceptions.size()]);
	}
	
	
	//this method returns a list that will show the items that are currently selected, and the items that are excluded
	public boolean[] getSelectedExceptionList()
	{
		// Uses the same occurrence list as getExceptionList, so index k of this array lines up
		// with label k there.
		ArrayList<calendarevent> events=getRepeatDates(false);
		int repnum=events.size();
		boolean[] exc=new boolean[repnum];
		StringTokenizer strtok=new StringTokenizer(mRepeatExceptions,",");
		while (strtok.hasMoreElements()) 
		{
			String next=strtok.nextToken();
			// Each token marks its position true; an index past the list is logged and skipped,
			// while a non-numeric token makes parseInt throw.
			int tok=Integer.parseInt(next);
			if (tok>=repnum) CooLogger.log("SERIOUS ERROR in repeat exceptions..");
			else exc[tok]=true;	
		}	
		return exc;
	}
	
	//includes repeated ones
	public static ArrayList<calendarevent> getAllEventsWithRepeated(int zGroupID)
	{
		// Every stored event of the group is expanded with exceptions removed; non-repeating
		// events are added as the same objects that getAllEvents returned.
		ArrayList<calendarevent> events=CooDatabase.getInstance().getAllEvents(zGroupID);
		ArrayList<calendarevent> finalEvents=new ArrayList<calendarevent>();
		for (calendarevent event:events)
		{
			ArrayList<calendarevent> reps=event.getRepeatDates(true);
			finalEvents.addAll(reps);
		}
		
		return finalEvents;
	}
}
