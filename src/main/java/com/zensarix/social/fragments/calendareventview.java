/*
 * Shows the application's current calendar event in full: picture, title, date and times,
 * description, creator, group and a calendar-sync switch. onCreateView binds the views, and update
 * fills them and records the event's sync flag. onPause compares the switch with that flag; if it
 * has changed, it sends the change to the server, the local database and the event object, then
 * updates the local calendar. The menu offers deletion to the group's moderators and to the
 * event's creator. Deleting removes the event locally and remotely, sets a refresh, and returns to
 * the global or group calendar. update has to run before onPause so the recorded flag matches the
 * event.
 */
package com.zensarix.social.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class calendareventview extends basefragment
{
	ImageView mPicture;
	TextView mEventTitle;
	TextView mEventDate;
	TextView mEventDescription;
	ImageView mEventCreatorPic;
	TextView mEventCreatorName;
	TextView mEventCreatorKnownas;
	LinearLayout mEventCreatorLayout;
	ImageView mEventGroupPic;
	TextView mEventGroupName;
	/**
	 * Set by update and read when the group panel is tapped.
	 */
	int mGroupID;
	Switch mCalendarSync;
	/**
	 * The sync value seen at the last update, used by onPause to spot a change made by the user.
	 */
	int mOriginalSync;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View mainview = inflater.inflate(R.layout.eventfullview, container, false);
		
		setFragmentTitle("Calendar Event");
		
		mEventTitle = (TextView)mainview.findViewById(R.id.event_title);
		mEventDate = (TextView)mainview.findViewById(R.id.event_datetime);
		mEventDescription = (TextView)mainview.findViewById(R.id.event_description);
		mPicture = (ImageView)mainview.findViewById(R.id.event_picture);
		mEventGroupName = (TextView)mainview.findViewById(R.id.event_groupname);
		mEventGroupPic = (ImageView)mainview.findViewById(R.id.event_grouppic);
		mCalendarSync = (Switch)mainview.findViewById(R.id.event_synccalendar);
		
		LinearLayout ginfo = (LinearLayout)mainview.findViewById(R.id.event_groupinfo);
		// Tapping the group panel makes the event's group current and opens its posts.
		ginfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				group gg = CooDatabase.getInstance().getGroup(mGroupID);
				mCooApp.setCurrentGroup(gg);
				((MainActivity)getActivity()).setMainView(MainActivity.FRAG_POSTS);
				
			}
		});
		
		mEventCreatorPic = (ImageView)mainview.findViewById(R.id.messageline_userpic);
		mEventCreatorName = (TextView)mainview.findViewById(R.id.messageline_name);
		mEventCreatorKnownas = (TextView)mainview.findViewById(R.id.messageline_message);
		mEventCreatorLayout = (LinearLayout)mainview.findViewById(R.id.event_laycreator);
		ImageView pic = (ImageView)mainview.findViewById(R.id.messageline_pic);
		// The creator row reuses a message-line layout, and its extra picture is hidden.
		pic.setVisibility(View.GONE);
		return mainview;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Now check calendar sync
		final boolean sync = mCalendarSync.isChecked();
		boolean oldsync = mOriginalSync==1;
		// Nothing is sent unless the switch differs from the value recorded by update.
		if (sync != oldsync)
		{
			final calendarevent ev = mCooApp.getCurrentEvent();
			DataApiManager.EventSync("event", ev.mCalendarID, mCooApp.getUserID(), sync);
			CooDatabase.getInstance().eventSync(ev.mCalendarID, sync);
			// The cached event object is updated as well, so later reads of getCurrentEvent see
			// the new value.
			if (sync)
				ev.mSyncToCalendar = 1;
			else
				ev.mSyncToCalendar = 0;
			mCooApp.UpdateLocalcalendar(ev.mGroupID);
		}
	}
	
	@Override
	public void update(String message) throws Exception 
	{
		calendarevent event = mCooApp.getCurrentEvent();
		mOriginalSync = event.mSyncToCalendar;
		mCalendarSync.setChecked(event.mSyncToCalendar == 1);
		
		int id = event.mCreator;
		user creator = CooDatabase.getInstance().getUser(id);
		if (creator != null)
		{
			mEventCreatorLayout.setVisibility(View.VISIBLE);
			mEventCreatorName.setText(creator.mFirstName + " " + creator.mLastName);
			mEventCreatorKnownas.setText(creator.mKnownAs);
			CooUtils.showImageInView(creator.mProfilePic, mEventCreatorPic);
		}
		else
			mEventCreatorLayout.setVisibility(View.GONE);
		
		mGroupID = event.mGroupID;
		group gg = CooDatabase.getInstance().getGroup(mGroupID);
		
		// An empty string means the event has no picture, and the view is hidden; mPicture must
		// not be null.
		if (!event.mPicture.equals(""))
		{
			mPicture.setVisibility(View.VISIBLE);
			CooUtils.showImageInView(event.mPicture, mPicture);
		}
		else
			mPicture.setVisibility(View.GONE);
		
		mEventTitle.setText(event.mName);
		mEventDescription.setText(event.mDescription);
		
		// Shows only the start date, with the full weekday, two-digit day, full month name and
		// four-digit year, followed by the start and end times in 24-hour HH:mm on the next line.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
		String start = dateFormat.format(new Date(event.mCalendarStart));
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String time1 = timeFormat.format(new Date(event.mCalendarStart));
		String time2 = timeFormat.format(new Date(event.mCalendarEnd));
		mEventDate.setText(start + "\n" + time1 + " to " + time2);
		
		mEventGroupName.setText(gg.mName);
		CooUtils.showImageInView(gg.mIcon, mEventGroupPic);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	    
	    calendarevent event = mCooApp.getCurrentEvent();
		
		group gg = CooDatabase.getInstance().getGroup(event.mGroupID);
	    
		// getGroup must return a group here, or the menu build throws.
		boolean moderator = gg.isModerator(mCooApp.getUserID());
		
		// A moderator or the creator can delete an event
		if (moderator || (mCooApp.getCurrentEvent().mCreator == mCooApp.getUserID()))
			menu.add("Delete Event").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		int eventid = mCooApp.getCurrentEvent().mCalendarID;
		int groupid = mCooApp.getCurrentEvent().mGroupID;
		String action = (String)item.getTitle();
		if (action.equalsIgnoreCase("Delete Event"))
		{
			// The event is removed locally and a refresh is flagged before the server delete, so
			// the calendar opened next rebuilds without it.
			CooDatabase.getInstance().deleteEvent(eventid);
			CooApplication.setRefresh();
			DataApiManager.DeleteCalendar(groupid, eventid);
			Toast.makeText(getActivity(), "Event deleted..", Toast.LENGTH_SHORT).show();
			getMainActivity().setFromBack();
			// The calendar to return to depends on whether this event was opened from the global
			// calendar.
			if (mCooApp.isFromGlobalCalendar()) 
				getMainActivity().setMainView(MainActivity.FRAG_CALENDAR);
			else
				getMainActivity().setMainView(MainActivity.FRAG_GROUPCALENDAR);
			ret = true;
		}
		
		if (!ret)
			ret = super.onOptionsItemSelected(item);
		
		return ret;
	}
}
