/*
 * Builds and runs a form for creating a calendar event with a title, description, optional
 * picture, group, start and end times, an all-day flag and repeat rules. onCreateView inflates the
 * layout once, wires every listener and prebuilds the repeat-amount and repeat-until dialogs.
 * onResume clears the form when isResetView() asks for it and refreshes the group and creator rows
 * from mCooApp on every visit. The date and time pickers write shared fields (mStartYear through
 * mEndMin) that setTimeText renders and getCurrentEvent turns into epoch milliseconds, while
 * changes to times or repeat settings go through resetRepeatVariables, which redraws the repeat
 * summary and rebuilds the exception list. The Done menu item validates the result of
 * getCurrentEvent and passes it to DataApiManager.AddNewEvent before navigating to another page.
 */
package com.zensarix.social.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * mMainView, mCooApp, getMainActivity, closeKeyboard, setFragmentTitle and isResetView are not
 * declared in this class, so they come from basefragment or its ancestors.
 */
public class calendareventcreate extends basefragment {
 
	//ui
	EditText mEventTitle;
	TextView mEventDate;
	EditText mEventDescription;
    ImageView mEventPicture;
    Switch mRepeatSwitch;
    ImageView mEventCreatorPic;
    /**
     * Holds the local file path of the chosen picture. The empty string means no picture, and the
     * picture row, onResume and the Done handler all test for that.
     */
    String mCalendarPic = "";
    TextView mEventCreatorKnownas;
    TextView mEventCreatorName;
    ImageView mEventGroupPic;
    TextView mEventGroupName;
    TextView mEventGroupDescription;
    TextView mRepeatView;
    AlertDialog mRepeatChooser;
    LinearLayout mRepeatLayAmount;
    LinearLayout mRepeatLayUntil;
    LinearLayout mRepeatLayExceptions;
    TextView mRepeatUntil;
    TextView mRepeatExceptionsTxt;
    RadioButton mUntilNumber;
    RadioButton mUntilForever;
    RadioButton mUntilDate;
    TextView mUntilNumberValue;
    TextView mUntilDateDay;
    TextView mUntilDateMonth;
    TextView mUntilDateYear;
    Switch mAllDaySwitch;
    /**
     * Holds three views filled in onCreateView, which are shown and hidden together with the three
     * repeat rows.
     */
    View[] mGreyRepeat;
    AlertDialog mRepeatUntilChooser;
    Switch mCalendarSync;
    TextView mEventStart;
    TextView mEventEnd;
    ScrollView mScroll;
    
    LinearLayout mStartLay;
    LinearLayout mEndLay;
	
    //variables
    int mStartHour = 12;
    int mStartMin = 0;
    int mEndHour = 13;
    int mEndMin = 0;
    int mStartYear = 2016;
    int mStartMonth = 1;
    int mStartDay = 9;
    int mEndYear = 2016;
    int mEndMonth = 1;
    int mEndDay = 9;
    /**
     * True while the pickers edit the start and false for the end. The date and time callbacks
     * read this field because they fire after showDateTimePicker has returned.
     */
    boolean mStartPicker = true;
    
    public int mJumpPageAfterCreate = MainActivity.FRAG_GROUPCALENDAR;
   
    boolean mAllDay = false;

    /**
     * These are the labels shown in the exceptions dialog and their checked flags.
     * resetRepeatVariables keeps both arrays the same length, because the dialog indexes both by
     * position.
     */
    String[] mRepeatExceptions = {""};
    boolean mRepeatExcSelected[] = new boolean[1];
	 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

    	// The view is built only once and then kept. Returning it again keeps all listeners and
    	// prebuilt dialogs, and onResume handles the per-visit reset.
    	if(mMainView!=null) return mMainView;
    	
    	mMainView = inflater.inflate(R.layout.newevent, container, false);
    	setFragmentTitle("New Event");
    
    	mScroll = (ScrollView)mMainView.findViewById(R.id.newevent_scroll);
    	mEventTitle = (EditText)mMainView.findViewById(R.id.event_title);
    	mEventDate = (TextView)mMainView.findViewById(R.id.event_datetime);
    	mEventStart = (TextView)mMainView.findViewById(R.id.event_startdate);
    	mEventEnd = (TextView)mMainView.findViewById(R.id.event_enddate);
    	mEventDescription = (EditText)mMainView.findViewById(R.id.event_description);
    	mEventPicture = (ImageView)mMainView.findViewById(R.id.newevent_picture);
    	

    	LinearLayout addimg = (LinearLayout)mMainView.findViewById(R.id.newevent_laypicture);
    	addimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With no picture, a tap goes straight to the image picker. With a picture already
				// set, a dialog offers to change it, remove it or cancel.
				if(mCalendarPic.equals("")) {
	    			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    			photoPickerIntent.setType("image/*");
	    			// This is started from the activity, so the result (RESULT_CALENDAR_PIC) arrives in
	    			// the activity's onActivityResult, not this fragment's.
	    			getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_CALENDAR_PIC);
				} else {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    			    @Override
	    			    public void onClick(DialogInterface dialog, int which) {
	    			        switch (which){
	    			        case DialogInterface.BUTTON_NEUTRAL:
	    			            // Clearing the path makes the Done handler send the event with no
	    			            // file.
	    			            mCalendarPic = "";
	    			            mEventPicture.setVisibility(View.GONE);
	    			            break;

	    			        case DialogInterface.BUTTON_POSITIVE:
	    			        	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				    			photoPickerIntent.setType("image/*");
				    			getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_CALENDAR_PIC);
	    			            break;
	    			        }
	    			    }
	    			};

	    			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
	    			builder.setMessage("Change or Remove the Image ?").setPositiveButton("Change", dialogClickListener)
	    			    .setNeutralButton("Remove", dialogClickListener).setNegativeButton("Cancel", dialogClickListener).show();

				}

			}
    		
    	});
    	
    	// The group row opens the group chooser page. The chosen group is read back through
    	// mCooApp in onResume.
    	LinearLayout group = (LinearLayout)mMainView.findViewById(R.id.newevent_group);
    	group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				((MainActivity)getActivity()).setMainView(MainActivity.FRAG_CALCHOOSEGROUP);
				
			}
    		
    	});
    	mEventGroupName = (TextView)group.findViewById(R.id.messageline_name);
    	mEventGroupDescription = (TextView)group.findViewById(R.id.messageline_message);
    	mEventGroupPic = (ImageView)group.findViewById(R.id.messageline_userpic);
    	// The group and creator rows reuse a message-line layout, so its extra icon is hidden.
    	ImageView unread = (ImageView)group.findViewById(R.id.messageline_pic);
    	unread.setVisibility(View.GONE);
    	
    	mStartLay = (LinearLayout)mMainView.findViewById(R.id.event_laystartdate);
    	mStartLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateTimePicker(true);
			}
    		
    	});
    	mEndLay = (LinearLayout)mMainView.findViewById(R.id.event_layenddate);
    	mEndLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateTimePicker(false);
			}
    		
    	});
    	
    	LinearLayout creator = (LinearLayout)mMainView.findViewById(R.id.newevent_creator);
    	mEventCreatorPic = (ImageView)creator.findViewById(R.id.messageline_userpic);
    	mEventCreatorName = (TextView)creator.findViewById(R.id.messageline_name);
    	mEventCreatorKnownas = (TextView)creator.findViewById(R.id.messageline_message);
    	ImageView unreadcreator = (ImageView)creator.findViewById(R.id.messageline_pic);
    	unreadcreator.setVisibility(View.GONE);
  
    	mRepeatSwitch = (Switch)mMainView.findViewById(R.id.event_repeat);
    	mRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning repeat on shows the three rows and their grey views and recomputes the
				// summary. Turning it off only hides them, so getCurrentEvent still reads the
				// hidden values but sets mRepeat to 0.
				if(mRepeatSwitch.isChecked()) {
					mRepeatLayAmount.setVisibility(View.VISIBLE);
					mRepeatLayUntil.setVisibility(View.VISIBLE);
					mRepeatLayExceptions.setVisibility(View.VISIBLE);
					
					mGreyRepeat[0].setVisibility(View.VISIBLE);
					mGreyRepeat[1].setVisibility(View.VISIBLE);
					mGreyRepeat[2].setVisibility(View.VISIBLE);
					
					resetRepeatVariables();
					
				} else {
					mRepeatLayAmount.setVisibility(View.GONE);
					mRepeatLayUntil.setVisibility(View.GONE);
					mRepeatLayExceptions.setVisibility(View.GONE);
					
					mGreyRepeat[0].setVisibility(View.GONE);
					mGreyRepeat[1].setVisibility(View.GONE);
					mGreyRepeat[2].setVisibility(View.GONE);
				}

			}
    	});
    	mRepeatView = (TextView)mMainView.findViewById(R.id.event_repeatamount);
    	mRepeatUntil = (TextView)mMainView.findViewById(R.id.event_repeatuntil);
    	mRepeatExceptionsTxt = (TextView)mMainView.findViewById(R.id.event_repeatexceptions);
    	
    
    	// The repeat-amount dialog is built once here as a plain list of
    	// calendarevent.REPEATER_AMOUNTS. A tap writes the chosen label to mRepeatView, which
    	// getCurrentEvent later stores as mRepeatAmount.
    	ListView lv = new ListView(getActivity()); 
    	
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, calendarevent.REPEATER_AMOUNTS);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mRepeatView.setText(calendarevent.REPEATER_AMOUNTS[position]);
					
					// mOldRepeatAmount was captured when the row was tapped, so picking the same
					// amount again skips the reset and keeps the chosen exceptions.
					if(!mOldRepeatAmount.equals(calendarevent.REPEATER_AMOUNTS[position])) {
						resetRepeatVariables();
					}
					
					mRepeatChooser.dismiss();
					
				}
        	});
            
            AlertDialog.Builder infobuilder = new AlertDialog.Builder(getActivity());
			infobuilder.setTitle("Repeat Amount");
			infobuilder.setView(lv);	     
		    mRepeatChooser = infobuilder.create();
		    
    	mRepeatLayAmount = (LinearLayout)mMainView.findViewById(R.id.event_layrepeatamount);
    	mRepeatLayAmount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mOldRepeatAmount = mRepeatView.getText().toString().trim();
				mRepeatChooser.show();
				
			}
    		
    	});
    	
    	// The repeat-until content is a separate layout inflated here and held by its dialog. The
    	// fields assigned below keep its views so other methods can read them later.
    	View v = inflater.inflate(R.layout.repeat, container, false);
    	
    	mUntilForever = (RadioButton)v.findViewById(R.id.repeat_forever);
    	mUntilForever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

    		@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
    			
    			// When any of the three until buttons becomes checked, it unchecks the other two,
    			// so at most one is selected at a time.
    			if(isChecked) {
    				mUntilNumber.setChecked(false);
    				mUntilDate.setChecked(false);
    			}
				
			}
    		
    	});
    	mUntilNumberValue = (TextView)v.findViewById(R.id.repeat_value);
    	
    	mUntilNumber = (RadioButton)v.findViewById(R.id.repeat_occurrences);
    	mUntilNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

    		@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
    			
    			if(isChecked) {
    				mUntilForever.setChecked(false);
    				mUntilDate.setChecked(false);
    			}
				
			}
    		
    	});

    	mUntilDate = (RadioButton)v.findViewById(R.id.repeat_todate);
    	mUntilDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

    		@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
    			if(isChecked) {
    				mUntilNumber.setChecked(false);
    				mUntilForever.setChecked(false);
    			}
    			
				
			}
    		
    	}); 
    	mUntilDateDay = (TextView)v.findViewById(R.id.repeat_dateday);
    	mUntilDateMonth = (TextView)v.findViewById(R.id.repeat_datemonth);
    	mUntilDateYear = (TextView)v.findViewById(R.id.repeat_dateyear);
    	
    	AlertDialog.Builder infobuilder1 = new AlertDialog.Builder(getActivity());
		infobuilder1.setTitle("Repeat Until");
		infobuilder1.setView(v);
		
		infobuilder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {   
		    	
		    	// Compares the dialog state captured when the row was tapped with the state now.
		    	// Only a real change recomputes the summary and clears the exception choices.
		    	String newuntil = CalculateUntilRepeatString();
		    	if(!newuntil.equals(mOldRepeatUntil)) {
		    		resetRepeatVariables();
		    	}
		    	mRepeatUntilChooser.dismiss();
		        
		    }
			});
		
		mRepeatUntilChooser = infobuilder1.create();
		
		 mGreyRepeat = new View[3];
		 mGreyRepeat[0] = mMainView.findViewById(R.id.event_layrepeatamountgrey);
		 mGreyRepeat[1] = mMainView.findViewById(R.id.event_layrepeatuntilgrey);
		 mGreyRepeat[2] = mMainView.findViewById(R.id.event_layrepeatexceptionsgrey);
		
    	mRepeatLayUntil = (LinearLayout)mMainView.findViewById(R.id.event_layrepeatuntil);
    	mRepeatLayUntil.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mOldRepeatUntil = CalculateUntilRepeatString();
				
				mRepeatUntilChooser.show();
				
			}
    		
    	});
    	
    	mRepeatLayExceptions = (LinearLayout)mMainView.findViewById(R.id.event_layrepeatexceptions);
    	mRepeatLayExceptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The dialog is built fresh on each tap so it shows the current mRepeatExceptions.
				// The checked array is passed in and updated in place as items are toggled.
				AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
				build.setTitle("Choose Exceptions");
				build.setMultiChoiceItems(mRepeatExceptions, mRepeatExcSelected, new DialogInterface.OnMultiChoiceClickListener() {

				    @Override
				    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				       
				    	mRepeatExcSelected[which] = isChecked;
				    	
				    }
				});
				build.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
				        // Counts the checked items for the summary line, so three checked items
				        // make the row read "3 exceptions".
				        int exc = 0;
				        for(int i=0;i<mRepeatExceptions.length;i++) {
				        	if(mRepeatExcSelected[i]) exc++;
				        }
				        
				        
				        if(exc==0) {
				        	mRepeatExceptionsTxt.setText("no exceptions");
				        } else {
				        	mRepeatExceptionsTxt.setText(exc+" exceptions");
				        }
				        
				        dialog.dismiss();		        
				    }});
		        
				AlertDialog alert = build.create();
				alert.show();
				
			}
    		
    	});
    	
    	// All repeat rows start hidden to match the repeat switch being off.
    	mRepeatLayAmount.setVisibility(View.GONE);
    	mRepeatLayUntil.setVisibility(View.GONE);
    	mRepeatLayExceptions.setVisibility(View.GONE);
    	
    	mGreyRepeat[0].setVisibility(View.GONE);
		mGreyRepeat[1].setVisibility(View.GONE);
		mGreyRepeat[2].setVisibility(View.GONE);
    	
		mAllDaySwitch = (Switch)mMainView.findViewById(R.id.event_allday);
		mAllDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
				// All-day disables the start and end rows. getCurrentEvent then uses fixed times
				// of 8:00 and 17:00, and setTimeText shows only the start date with "All Day".
				if(mAllDaySwitch.isChecked()) {
					mAllDay = true;
					mStartLay.setEnabled(false);
					mEndLay.setEnabled(false);
				} else {
					mAllDay = false;
					mStartLay.setEnabled(true);
					mEndLay.setEnabled(true);
				}
				setTimeText();

				
			}
    		
    	});
		return mMainView;
    }
 
    private String CalculateUntilRepeatString() {
    	// Joins the until-dialog state into one space-separated string: the three button states,
    	// the count text and the three date fields. It is used only for equality checks, so the
    	// format just has to stay stable; for example, forever checked with a count of 5 starts
    	// with "true false 5 false".
    	return ""+mUntilForever.isChecked()+ " " +mUntilNumber.isChecked()+" "+mUntilNumberValue.getText().toString()+" "+mUntilDate.isChecked() + " " + mUntilDateDay.getText() +" "+mUntilDateMonth.getText() + " " + mUntilDateYear.getText();
    	
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Clearing first leaves only this fragment's Done action in the bar. The item is later
        // recognised by its title, not by an id.
        menu.clear();
        MenuItem done = menu.add("Done");
        done.setIcon(R.drawable.tick);
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Checks run in the order title, group, then time, and only the first failure is shown.
    	// Nothing is sent until all three pass.
    	if(((String)item.getTitle()).equalsIgnoreCase("Done")) {
    		closeKeyboard(mEventTitle);
    		
    		calendarevent event = getCurrentEvent();
    		if(event.mName.equals("")) {
    			Toast.makeText(getActivity(), "Cannot have a blank title", Toast.LENGTH_SHORT).show();
    		} else if(event.mGroupID==-1) {
    			Toast.makeText(getActivity(), "Must choose a group!", Toast.LENGTH_SHORT).show();
    		} else if(event.mCalendarEnd<event.mCalendarStart) {
    			Toast.makeText(getActivity(), "Cannot End before you have Started!", Toast.LENGTH_SHORT).show();
    		} else {
    			Toast.makeText(getActivity(), "Creating Event..", Toast.LENGTH_SHORT).show();
    			if(mCalendarPic.equals("")) {
    				// A null file means the event is created without a picture.
    				DataApiManager.AddNewEvent(event, null);
    			} else {
    				DataApiManager.AddNewEvent(event, new File(mCalendarPic));
    			}
    			
    			getMainActivity().setFromBack();
    			// By default, after creating, the app navigates to mJumpPageAfterCreate. When
    			// entered from the global calendar it goes to FRAG_CALENDAR instead.
    			if(!mCooApp.isFromGlobalCalendar()) {
    				CooLogger.log("Calendar Jump : "+mJumpPageAfterCreate);
    				getMainActivity().setMainView(mJumpPageAfterCreate);
    			} else {
    				getMainActivity().setMainView(MainActivity.FRAG_CALENDAR);
    			}
    			
    		}
    	}
		// Returns true for every item, so each selection counts as handled here, including ones
		// other than Done.
		return true;
    }


	@Override
	public void update(String message) throws Exception {

		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The form is cleared only when isResetView() says so; otherwise earlier input stays. The
		// group and creator rows further down are refreshed on every resume either way.
		if(isResetView()) {
			mEventTitle.setText("");
			mEventDescription.setText("");
			mEventPicture.setVisibility(View.GONE);
			
			Calendar cal = Calendar.getInstance();
			// Start and end both take the day from mCooApp.getChosenDate(), with a default slot of
			// 12:00 to 13:00.
			cal.setTime(mCooApp.getChosenDate());
			
			mStartYear = cal.get(Calendar.YEAR);
			mStartMonth = cal.get(Calendar.MONTH);
			mStartDay = cal.get(Calendar.DAY_OF_MONTH);
			mEndYear = cal.get(Calendar.YEAR);
			mEndMonth = cal.get(Calendar.MONTH);
			mEndDay = cal.get(Calendar.DAY_OF_MONTH);
			
		    mStartHour = 12;
		    mStartMin = 0;
		    mEndHour = 13;
		    mEndMin = 0;
		    
		    mCalendarPic = "";
		    setTimeText();
		    
		    // These setChecked calls fire the listeners set in onCreateView when the state
		    // changes, which hides the repeat rows and redraws the time text.
		    mRepeatSwitch.setChecked(false);
			mRepeatView.setText("Weekly");
			mRepeatUntil.setText("Forever");
			mRepeatExceptionsTxt.setText("no exceptions");
			
			mUntilForever.setChecked(true);
			mUntilNumber.setChecked(false);
			mUntilDate.setChecked(false);
			// The until-date fields are prefilled with the start day. Calendar months are
			// zero-based, so the month is shown plus one, and month index 0 appears as 1.
			mUntilDateDay.setText(""+mStartDay);
			mUntilDateMonth.setText(""+(mStartMonth+1));
			mUntilDateYear.setText(""+mStartYear);
			
			mAllDay = false;
			mAllDaySwitch.setChecked(false);
			
			// The scroll runs 500 ms later on the UI thread, after onResume has returned.
			mScroll.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mScroll.smoothScrollTo(0, 0);
					
				}
			}, 500);
		}
		
		CooLogger.log("Chosen Group "+mCooApp.getChosenGroupID());
		// A group ID of -1 means no group is chosen, and the Done handler refuses to create an
		// event in that state.
		if(mCooApp.getChosenGroupID()==-1) {
			mEventGroupName.setText("No group chosen yet..");
			mEventGroupDescription.setText("Please choose a group");
			mEventGroupPic.setImageResource(R.drawable.newicon_256);
		} else {
			group gg = mCooApp.getChosenGroup();
			mEventGroupName.setText(gg.mName);
			mEventGroupDescription.setText(gg.mDescriptor);
			CooUtils.showImageInView(gg.mIcon,mEventGroupPic);
		}
		
		user creator = mCooApp.getApplicationUser();
		mEventCreatorName.setText(creator.mFirstName + " " + creator.mLastName);
		mEventCreatorKnownas.setText(creator.mKnownAs);
		CooUtils.showImageInView(creator.mProfilePic,mEventCreatorPic);
	}
	
	private void setTimeText() {
		// Builds the start and end Calendars from the fields for display only. getCurrentEvent
		// builds its own Calendars and applies the all-day override there.
		Calendar scal = Calendar.getInstance();
		scal.set(Calendar.YEAR, mStartYear);
		scal.set(Calendar.MONTH, mStartMonth);
		scal.set(Calendar.DAY_OF_MONTH, mStartDay);
		scal.set(Calendar.HOUR_OF_DAY, mStartHour);
		scal.set(Calendar.MINUTE, mStartMin);
		
		Calendar ecal = Calendar.getInstance();
		ecal.set(Calendar.YEAR, mEndYear);
		ecal.set(Calendar.MONTH, mEndMonth);
		ecal.set(Calendar.DAY_OF_MONTH, mEndDay);
		ecal.set(Calendar.HOUR_OF_DAY, mEndHour);
		ecal.set(Calendar.MINUTE, mEndMin);
		
		// The date pattern gives weekday, two-digit day, short month and four-digit year. Times
		// use 24-hour HH:mm, so one in the afternoon shows as 13:00.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
		String start = dateFormat.format(scal.getTime());
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String end = dateFormat.format(ecal.getTime());
		String time1 = timeFormat.format(scal.getTime());
		String time2 = timeFormat.format(ecal.getTime());
	
		mEventDate.setText(start + "\n" +time1 +" to " + time2);
		mEventDate.setVisibility(View.GONE);
		
		if(mAllDay) {
			mEventStart.setTextColor(Color.GRAY);
			mEventEnd.setTextColor(Color.GRAY);
			mEventStart.setText(start);
			mEventEnd.setText("All Day");
		} else {
			mEventStart.setTextColor(Color.parseColor("#2FA1E0"));
			mEventEnd.setTextColor(Color.parseColor("#2FA1E0"));
			mEventStart.setText(start + " " +time1);
			mEventEnd.setText(end + " " +time2);
		}
	}
	
	public void setCalendarPic(String imageFileUri){
	
		mCalendarPic = imageFileUri.substring(7);
		
		if(mEventPicture==null) {
			CooLogger.log("2 ERROR : NULL PICTURE!!");
		}
		mEventPicture.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(imageFileUri, mEventPicture);
			
	}
	
	public void showDateTimePicker(boolean start) {
		
		// The choice is stored in a field because the date and time callbacks fire later and read
		// it from there.
		mStartPicker = start;
		
		// Setting a date stores it at once, then opens a 24-hour time dialog seeded with the
		// current start or end time.
		final DatePickerDialog.OnDateSetListener datelisten = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            	if(mStartPicker) {
            		mStartYear = year;
            		mStartMonth = monthOfYear;
            		mStartDay = dayOfMonth;
            	} else {
            		mEndYear = year;
            		mEndMonth = monthOfYear;
            		mEndDay = dayOfMonth;
            	}
            	TimePickerDialog.OnTimeSetListener listen = new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						
						if(mStartPicker) {
		            		mStartHour = hourOfDay;
		            		mStartMin = minute;
		            	} else {
		            		mEndHour = hourOfDay;
		            		mEndMin = minute;
		            	}
						

						// The repeat summary and time labels are recomputed only after a time is
						// set, so they then reflect both the new date and the new time.
						resetRepeatVariables();
						
						setTimeText();
					}
            	};
    				
    			if(mStartPicker) {
    				TimePickerDialog tp = new TimePickerDialog(getActivity(), listen, mStartHour, mStartMin, true);
    				tp.show();
    			} else {
    				TimePickerDialog tp = new TimePickerDialog(getActivity(), listen, mEndHour, mEndMin, true);
    				tp.show();
    			}
    			
            }
            
        };
        
        if(mStartPicker) {
        	DatePickerDialog dpd = new DatePickerDialog(getActivity(), datelisten, mStartYear, mStartMonth, mStartDay);
        	dpd.show();
		} else {
			DatePickerDialog dpd = new DatePickerDialog(getActivity(), datelisten, mEndYear, mEndMonth, mEndDay);
        	dpd.show();
		}
     
		
	}
	
	/**
	 * Assembles an event from the current form state without validating it. The Done handler
	 * checks title, group and order afterwards, and resetRepeatVariables calls this method only to
	 * derive the exception list.
	 */
	public calendarevent getCurrentEvent() {
		calendarevent event = new calendarevent();
		
		event.mGroupID = mCooApp.getChosenGroupID();
		event.mCreator = mCooApp.getUserID();
		event.mName = messages.cleanInvalidCharacters(mEventTitle.getText().toString().trim());
		event.mDescription = mEventDescription.getText().toString().trim();
		
		// Calendar.getInstance starts from the current moment, so only the fields set here change,
		// while seconds and milliseconds are taken from now.
		Calendar scal = Calendar.getInstance();
		scal.set(Calendar.YEAR, mStartYear);
		scal.set(Calendar.MONTH, mStartMonth);
		scal.set(Calendar.DAY_OF_MONTH, mStartDay);
		if(mAllDay) {
			scal.set(Calendar.HOUR_OF_DAY, 8);
			scal.set(Calendar.MINUTE, 0);
		} else {
			scal.set(Calendar.HOUR_OF_DAY, mStartHour);
			scal.set(Calendar.MINUTE, mStartMin);
		}
		
		
		Calendar ecal = Calendar.getInstance();
		ecal.set(Calendar.YEAR, mEndYear);
		ecal.set(Calendar.MONTH, mEndMonth);
		ecal.set(Calendar.DAY_OF_MONTH, mEndDay);
		if(mAllDay) {
			ecal.set(Calendar.HOUR_OF_DAY, 17);
			ecal.set(Calendar.MINUTE, 0);
		} else {
			ecal.set(Calendar.HOUR_OF_DAY, mEndHour);
			ecal.set(Calendar.MINUTE, mEndMin);
		}
		
		
		// Times are stored as epoch milliseconds in the device time zone. For example, an all-day
		// event on a single day spans 8:00 to 17:00, which is nine hours or 32,400,000 ms.
		event.mCalendarStart = scal.getTime().getTime();
		event.mCalendarEnd = ecal.getTime().getTime();
		
		if(mRepeatSwitch.isChecked()) {
			event.mRepeat = 1;
		} else {
			event.mRepeat = 0;
		}
		event.mRepeatAmount = mRepeatView.getText().toString().trim();
		
		if(mUntilForever.isChecked()) {
			event.mRepeatUntil = "forever"; //forever//number//date
			event.mRepeatExtra = 0;
		} else if(mUntilNumber.isChecked() && mUntilNumberValue.getText().toString().matches("[0-9]{1,9}")) {
			event.mRepeatUntil = "number";
			// Only a count of digits gets here; any other count leaves the event repeating
			// forever. The count is capped at 100 occurrences.
			event.mRepeatExtra = Integer.parseInt(mUntilNumberValue.getText().toString());
			if(event.mRepeatExtra>100) event.mRepeatExtra=100;
		} else if(mUntilDate.isChecked()) {
			event.mRepeatUntil = "date";
			// mUntilDateMilli holds the last value computed by resetRepeatVariables, which is
			// 23:59 on the chosen day.
			event.mRepeatExtra = mUntilDateMilli;
		}
		// Selected exception positions are joined with a trailing comma, so choosing items 0 and 2
		// gives "0,2,", and selecting none gives the empty string.
		event.mRepeatExceptions = "";
		for(int i=0;i<mRepeatExcSelected.length;i++) {
			if(mRepeatExcSelected[i]) {
				event.mRepeatExceptions += i+",";
			}
		}
		
		event.mAllDay = 0;
		if(mAllDay) event.mAllDay = 1;
		
		return event;
	}
	
	//DATA VARIABLES
	
	long mUntilDateMilli;

	String mOldRepeatUntil = "";
	String mOldRepeatAmount = "";
	
	
	/**
	 * Redraws the until summary from the dialog state, falling back to Forever on bad input. It
	 * then rebuilds the exception list for the new settings and clears every exception choice.
	 */
	public void resetRepeatVariables() {
		if(mUntilForever.isChecked()) {
			mRepeatUntil.setText("Forever");
		} else if(mUntilNumber.isChecked() && !mUntilNumberValue.getText().toString().matches("[0-9]{1,9}")) {
			Toast.makeText(getActivity(), "Invalid number!", Toast.LENGTH_SHORT).show();
			mRepeatUntil.setText("Forever");
			mUntilForever.setChecked(true);
			mUntilNumber.setChecked(false);
		} else if(mUntilNumber.isChecked()) {
			mRepeatUntil.setText("Repeat " + mUntilNumberValue.getText() + " times");
		} else if(mUntilDate.isChecked()) {
			
			String day = mUntilDateDay.getText().toString().trim();
			String month = mUntilDateMonth.getText().toString().trim();
			String year = mUntilDateYear.getText().toString().trim();
			
			try {
				int dday = Integer.parseInt(day);
				// The month field is one-based as typed, while Calendar.MONTH is zero-based.
				int dmonth = Integer.parseInt(month)-1;
				int dyear = Integer.parseInt(year);
				
				CooLogger.log("dday:"+dday+" dmonth:"+dmonth+" dyear:"+dyear);
				Calendar cal = Calendar.getInstance();
				// Setting 23:59 keeps the whole final day inside the range. Calendar is lenient by
				// default, so day 31 with month 2 rolls into the next month instead of failing;
				// only non-numeric or empty text reaches the catch.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.DAY_OF_MONTH, dday);
				cal.set(Calendar.MONTH, dmonth);
				cal.set(Calendar.YEAR, dyear);
				
				mUntilDateMilli = cal.getTimeInMillis();
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
				String date = dateFormat.format(mUntilDateMilli);
				
				mRepeatUntil.setText("Until " + date);
				
				CooLogger.log("Date FInish : "+mUntilDateMilli);
				
			} catch(Exception e) {
				Toast.makeText(getActivity(), "Invalid date!", Toast.LENGTH_SHORT).show();
				mRepeatUntil.setText("Forever");
				mUntilForever.setChecked(true);
				mUntilNumber.setChecked(false);
				mUntilDate.setChecked(false);
			}
			
			
		}
		
		// The list comes from an event built from the current form, so it reflects the new times
		// and repeat settings. The new all-false array matches its length, which the exceptions
		// dialog relies on.
		mRepeatExceptions = getCurrentEvent().getExceptionList();
		mRepeatExcSelected = new boolean[mRepeatExceptions.length];
		mRepeatExceptionsTxt.setText("no exceptions");
		
		
	}
	
  
    
}
