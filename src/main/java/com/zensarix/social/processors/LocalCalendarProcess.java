/*
 * Applies calendar changes carried by messages to the device calendar through calendarmanager,
 * then tells the app to refresh. UPDATE_LOCAL_CALENDAR rebuilds the local calendar for a group
 * from a list of events and a sync flag. INSERT_CALENDAR_EVENT adds one event to the calendar id
 * returned by isCooCalendarInstalled.
 */
package com.zensarix.social.processors;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zensarix.social.CooApplication;
import com.zensarix.social.calendar.calendarmanager;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.gcm.CooSocialPreferences;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;

import java.util.ArrayList;

public class LocalCalendarProcess extends MessageProcessor {

	Context mContext;
	
	
	public static final String UPDATE_CALENDAR = "UPDATE_LOCAL_CALENDAR"; 
	public static final String INSERT_CALENDAR_EVENT = "INSERT_CALENDAR_EVENT"; 
	public static final String DELETE_CALENDAR_EVENT = "DELETE_CALENDAR_EVENT"; 
	
	public LocalCalendarProcess( Context zContext ){
		mContext = zContext;
	}
	
	@Override
	protected void processMessage(Message zMessage) throws Exception {
	
		if( zMessage.getMessageType().equals( UPDATE_CALENDAR )){
			
			int groupid = zMessage.getInteger("groupid");
			boolean sync = zMessage.getBoolean("synctocalendar");
			// The "events" object must be a non-null list, because its size is read in the log
			// line below.
			ArrayList<calendarevent> events = (ArrayList<calendarevent>) zMessage.getObject("events");
			
			CooLogger.log("Updating local calendar!.. groupid:" + groupid + " sync:" + sync + " Events:" + events.size() );
			// A groupid of zero or less becomes -1 before the reset: 0 becomes -1, while 7 stays
			// 7.
			if( groupid <= 0 ){ groupid = -1; }
	
			calendarmanager.resetLocalCalendar(mContext, sync, groupid, events );
			CooLogger.log("Calendar Update finished..");
			
		}else
		if( zMessage.getMessageType().equals( INSERT_CALENDAR_EVENT )){
			
			calendarevent singleevent = (calendarevent) zMessage.getObject("event");
			long id = calendarmanager.isCooCalendarInstalled(mContext);
			calendarmanager.addEvent(mContext, singleevent, id );
			CooLogger.log("Single Event Added : " + singleevent.getJSON().toString() );
	
		}else
		if( zMessage.getMessageType().equals( DELETE_CALENDAR_EVENT )){
			
			
			
		}
	
		// This runs after every message type, including unrecognised ones, so a refresh broadcast
		// is sent each time a message is processed.
		updateMyActivity();
	
	
	}

	/**
	 * Marks the application for refresh and sends a NEW_GCM_MESSAGE intent through
	 * LocalBroadcastManager, so only receivers registered with it in this app get the notice.
	 */
	protected void updateMyActivity(){
		CooApplication.setRefresh();
		Intent ii = new Intent(CooSocialPreferences.NEW_GCM_MESSAGE);
		ii.putExtra("message", "Calendar Update Done..");
		LocalBroadcastManager.getInstance( CooApplication.getInstance().getApplicationContext() ).sendBroadcast(ii);
	}
}
