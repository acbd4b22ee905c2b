/*
 * Shows one post or calendar event with its comment thread, lets the user send text or picture
 * comments, and offers post actions from the options menu. The header and thread are rebuilt by
 * update(json), which does one of three things: it appends a pushed "newmessage" if it belongs to
 * the open post, it reloads only the thread, or it redraws the whole header before reloading. A
 * sent comment appears at once as a local placeholder named "sending..", and the next message
 * added from the server or database removes every placeholder. The application object's current
 * group and post are read throughout, so they must be set before the view is built or updated.
 */
package com.zensarix.social.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.ImageGallery;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.contacts.contactmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.components.messagelayout;
import com.zensarix.social.fragments.groups.groupview;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.ImageViewDialog;
import com.zensarix.social.util.groups.groupchooser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu actions are matched by item title, so a title in onCreateOptionsMenu must match the string
 * tested in onOptionsItemSelected (case is ignored).
 */
public class messages extends basefragment
{
	EditText mInput;
	ImageView mPostPic;
	ImageView mPostUserPic;
	TextView mPostName;
	TextView mPostTitle;
	LinearLayout mPostLay;
	LinearLayout mCalendarEvent;
	LinearLayout mCalendarEventCreator;
	LinearLayout mCalendarEventGroup;
	View mGrey;
	/**
	 * Reset to "***" in onStart and on a reset resume.
	 */
	String mLastSenderName = "***";
	LinearLayout mMessagesBottomrow;
	/**
	 * Post whose header was last drawn by update; -1 means none yet, so the first update always
	 * draws the full header unless a post has ID -1.
	 */
	int mCurrentPostID = -1;
	TextView mPostDate;
	LinearLayout mMessageView;
	ScrollView mScroll;
	Switch mEventSwitch;
	AlertDialog mConfirmReport;
	AlertDialog mConfirmDeleteEvent;
	ImageView mMessagePicture;
	ImageView mEventCreatorPic, mEventGroupPic;
	TextView mEventCreatorKnownas, mEventCreatorName, mEventGroupKnownas, mEventGroupName;
	TextView mEventTitle, mEventDescription;
	TextView mEventDate;
	message mLastMessage;
	ImageView mEventPic;
	/**
	 * Local path of the attached picture with the scheme removed; empty means nothing is attached,
	 * which the send button checks.
	 */
	String mMessagePicFile = "";
	/**
	 * Full URI of the same picture, shown in the placeholder so the image loader can read it.
	 */
	String mMessagePicURI = "";
	/**
	 * Placeholder views for comments sent but not yet confirmed; addMessage removes them all from
	 * the thread when a non-local message arrives.
	 */
	ArrayList<View> mLocalMessages = new ArrayList<View>(); 
	/**
	 * Created only for calendar posts; the "Sync to Coo Calendar" branch reads and toggles it.
	 */
	MenuItem mSyncEvent;

    public messages()
    {
    	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
    	// The inflated view and its listeners are built once per fragment instance; later calls
    	// return the cached view without reloading messages, and update refreshes the content.
    	if (mMainView != null ) return mMainView;
    	
        mMainView = inflater.inflate(R.layout.messagesmulti, container, false);
	    
	    setFragmentTitle("Comments");
	    
	    mPostUserPic = (ImageView) mMainView.findViewById(R.id.postview_userpic);	    
	    mPostName = (TextView) mMainView.findViewById(R.id.postview_postername);
	    mPostName.setTypeface(FontManager.getInstance().getAvenirBook());
	    
	    mPostDate = (TextView) mMainView.findViewById(R.id.postview_date);
	    mPostDate.setTypeface(FontManager.getInstance().getAvenirBook());
	    
	    mPostTitle = (TextView) mMainView.findViewById(R.id.postview_title);
	    mPostTitle.setTypeface(FontManager.getInstance().getAvenirBook());
	    
	    mPostPic = (ImageView) mMainView.findViewById(R.id.postview_image);
	    mMessagesBottomrow = (LinearLayout) mMainView.findViewById(R.id.messages_bottomrow);
	    // The dialog shows whatever drawable the image view holds when tapped, so it follows the
	    // most recently loaded post picture.
	    mPostPic.setOnClickListener(new View.OnClickListener()
	    {
	    		public void onClick(View v)
	    		{
	    			ImageViewDialog id = new ImageViewDialog();
					id.getImageDialog(mActivity, mPostPic.getDrawable()).show();
	    		}
	    });
	    mPostLay = (LinearLayout) mMainView.findViewById(R.id.messages_post);
	    LinearLayout poster = (LinearLayout) mMainView.findViewById(R.id.postview_poster);
	    poster.setOnClickListener(new View.OnClickListener()
	    {
	    		public void onClick(View v)
	    		{
	    			// The post is read at click time, so this follows the post that is currently
	    			// shown rather than the one shown when the listener was set.
	    			contactmanager.startContactPage(mActivity, mCooApp.getCurrentPost().mPosterName, mCooApp.getCurrentPost().mUserID, "", "");
	    		}
	    });
	    
	    mCalendarEvent = (LinearLayout) mMainView.findViewById(R.id.messages_event);
	    // The event sections start hidden; update shows them only for posts of type "calendar".
	    mCalendarEvent.setVisibility(View.GONE);
	    mCalendarEventCreator = (LinearLayout) mMainView.findViewById(R.id.event_laycreator);
	    mCalendarEventCreator.setVisibility(View.GONE);
	    mCalendarEventGroup = (LinearLayout) mMainView.findViewById(R.id.event_laygroup);
	    mCalendarEventGroup.setVisibility(View.GONE);
	    
	    mEventSwitch = (Switch) mMainView.findViewById(R.id.messages_event_synccalendar);
	    // update hides this switch in both of its branches, so the sync toggle is normally reached
	    // through the options menu instead.
	    mEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				boolean sync = mEventSwitch.isChecked();
				post pp = mCooApp.getCurrentPost();
				int evid = pp.mTypeID;
				calendarevent cal = CooDatabase.getInstance().getEvent(pp.mTypeID);

				// Comparing with the stored flag stops a change that matches the database from
				// being written or sent again.
				if (cal.mSyncToCalendar == 1 && sync == true) return; // no changes
				if (cal.mSyncToCalendar == 0 && sync == false) return; // no changes
			
				// The local flag is written first, then the server is told, then the group's local
				// calendar is rebuilt, and the refresh flag is raised last so other screens
				// reload.
				CooDatabase.getInstance().eventSync(evid, sync);
				DataApiManager.EventSync("event", evid, mCooApp.getUserID(), sync);
				mCooApp.UpdateLocalcalendar(pp.mGroupID);
				CooApplication.setRefresh();
			}
	    	
	    });
	    
	    // The creator and group rows reuse the message-line layout; its picture slot is hidden,
	    // the name view holds the name, and the message view holds the known-as or descriptor
	    // text.
	    LinearLayout creatorlay = (LinearLayout) mMainView.findViewById(R.id.messages_event_creator);
	    ImageView ee = (ImageView) creatorlay.findViewById(R.id.messageline_pic);
	    ee.setVisibility(View.GONE);
	    mEventCreatorPic = (ImageView) creatorlay.findViewById(R.id.messageline_userpic);
	    mEventCreatorName = (TextView) creatorlay.findViewById(R.id.messageline_name);
	    mEventCreatorKnownas = (TextView) creatorlay.findViewById(R.id.messageline_message);

	    LinearLayout grouplay = (LinearLayout) mMainView.findViewById(R.id.messages_event_group);
	    ee = (ImageView) grouplay.findViewById(R.id.messageline_pic);
	    ee.setVisibility(View.GONE);
	    mEventGroupPic = (ImageView) grouplay.findViewById(R.id.messageline_userpic);
	    mEventGroupName = (TextView) grouplay.findViewById(R.id.messageline_name);
	    mEventGroupKnownas = (TextView) grouplay.findViewById(R.id.messageline_message);
	    
	    mEventTitle = (TextView) mMainView.findViewById(R.id.event_titlex);
	    mEventDate = (TextView) mMainView.findViewById(R.id.event_datetime);
	    mEventDescription = (TextView) mMainView.findViewById(R.id.event_description);
	    
	    mEventPic = (ImageView) mMainView.findViewById(R.id.event_picture);
	    mEventPic.setOnClickListener(new View.OnClickListener()
	    {
	    		public void onClick(View v)
	    		{
	    			ImageViewDialog id = new ImageViewDialog();
					id.getImageDialog(mActivity, mEventPic.getDrawable()).show();
	    		}
	    });
	    
	    mGrey = mMainView.findViewById(R.id.postview_greyline);
	    mGrey.setVisibility(View.GONE);
	    
	    
	    // The post header layout has its own message and count widgets, which are hidden here
	    // because the comments are listed below.
	    LinearLayout mess = (LinearLayout) mMainView.findViewById(R.id.postview_message);
	    mess.setVisibility(View.GONE);
	    TextView cc = (TextView) mMainView.findViewById(R.id.postview_count);
	    cc.setVisibility(View.GONE);
	    
	    mMessageView = (LinearLayout) mMainView.findViewById(R.id.messages_mainview);
	    mScroll = (ScrollView) mMainView.findViewById(R.id.messages_scrollview);
	    
	    mInput = (EditText) mMainView.findViewById(R.id.messages_inputtext);
	    mInput.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
	   
	    ImageView imgbut = (ImageView) mMainView.findViewById(R.id.messages_pic);
	    imgbut.setOnClickListener(new View.OnClickListener()
	    {

			@Override
			public void onClick(View v) 
			{
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// RESULT_MESSAGE_PIC goes to the activity's result handler, not this fragment's,
				// because the activity starts the picker.
				getActivity().startActivityForResult(photoPickerIntent,MainActivity.RESULT_MESSAGE_PIC);

			}
	    });
	    
	    ImageView im = (ImageView) mMainView.findViewById(R.id.messages_send);
	   
	    im.setOnClickListener(new View.OnClickListener()
	    {
			
			@Override
			public void onClick(View v) 
			{
				    // Trimming means input with only whitespace counts as empty, so it is sent
				    // only if a picture is attached.
				    String newdata = mInput.getText().toString().trim();
	    	
	    			mInput.setText("");
	    			closeKeyboard(mInput);
	    			
	    			if (newdata.equals("")==false || mMessagePicFile.equals("")==false)
	    			{
	    				message  msg = new message();
	    				msg.mUserID = mCooApp.getUserID();
	    				msg.mPostID = mCooApp.getCurrentPost().mPostID;
	    				msg.mGroupID = mCooApp.getCurrentGroup().mGroupID;
	    				msg.mSenderName = mCooApp.getApplicationUser().mFirstName;
	    				msg.mSenderPic = mCooApp.getApplicationUser().mProfilePic;
	    				msg.mMessage = newdata;
	    				// The message sent to the server carries the local file path; the
	    				// displayed copy below swaps in the URI.
	    				msg.mPicture = new String(mMessagePicFile);// add image local path..
	    				
	    				mMessagePicture.setVisibility(View.GONE);
	    				
	    				message copy;
	    				
						// Building the copy can throw JSONException; in that case nothing is shown
						// or sent and the picture fields keep their values.
						try {
							copy = new message(msg);
							if (msg.mPicture.equals("") == false) copy.mPicture = mMessagePicURI;
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
	    				// The attachment is cleared only after the copy exists, so the next send
	    				// starts without a picture.
	    				mMessagePicFile = "";
	    				mMessagePicURI = "";
	    				
	    				copy.mSenderName = "sending..";
	    				// Added as local, so the placeholder stays in mLocalMessages until a
	    				// server message or a full reload replaces it.
	    				addMessage(copy, true,true);
	    				// The placeholder is already visible before this network call is made.
	    				DataApiManager.AddNewMessageImage(msg);	    				
	    			}
			}
	    });
	    
	    mMessagePicture = (ImageView) mMainView.findViewById(R.id.messages_messagespic);
	    mMessagePicture.setVisibility(View.GONE);
	    mMessagePicFile = "";
	    mMessagePicURI = "";
	    
	    
	    // The positive button reports the current post by ID; the negative button only closes the
	    // dialog.
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            switch (which) 
	            {
	            case DialogInterface.BUTTON_POSITIVE:
	            {
	            		int postid = mCooApp.getCurrentPost().mPostID;
	            	    int userid = mCooApp.getUserID();
	            	    
	            	    DataApiManager.ReportPost(userid, postid);
	            	    
	            	    Toast.makeText(getActivity(), "Report sent to Group Moderators.", Toast.LENGTH_SHORT).show();
	            }
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };
	    
	    // Built once and shown from the "Report" menu action.
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage("Are you sure you wish to report this post ?")
	        .setPositiveButton("Yes", dialogClickListener)
	        .setNegativeButton("No", dialogClickListener);
	     mConfirmReport = builder.create();
	    
	    
	    // Shown only for repeating events; Yes deletes the whole series on the server, then the
	    // local post and event, and returns to the screen that led here.
	    DialogInterface.OnClickListener eventClickListener = new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            switch (which) 
	            {
	            case DialogInterface.BUTTON_POSITIVE:
	            		int groupid = mCooApp.getCurrentGroup().mGroupID;
	            		int postid = mCooApp.getCurrentPost().mPostID;
            			int calendarid = mCooApp.getCurrentPost().mTypeID;
            			DataApiManager.DeleteCalendar(groupid,calendarid);
            			CooDatabase.getInstance().deletePost(postid);
            			CooDatabase.getInstance().deleteEvent(calendarid);
            			CooApplication.setRefresh();
            			Toast.makeText(getActivity(), "Event deleted..", Toast.LENGTH_SHORT).show();
	            		// Navigation back goes to the global calendar, then posts, and otherwise
	            		// the group calendar, in that order of checks.
	            		if (mCooApp.isFromGlobalCalendar())
	            		{
	            			getMainActivity().setMainView(MainActivity.FRAG_CALENDAR);
	            		}
	            		else
	            		{
	            			if (mCooApp.isFromPosts())
                    		{
                    			getMainActivity().setMainView(MainActivity.FRAG_POSTS);
                    		}
	            			else
	            			{
	            				getMainActivity().setMainView(MainActivity.FRAG_GROUPCALENDAR);
	            			}
	            		}
                    	// Ends the handler after navigation; it has the same effect as a break
                    	// here.
                    	return;
	                
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };
	    
	    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
	    builder2.setMessage("This is a repeat event. Do you wish to delete this entire series ?\n\nIf you want to delete just part of this series, edit the event exceptions.")
	        .setPositiveButton("Yes", eventClickListener)
	        .setNegativeButton("No", eventClickListener);
	    mConfirmDeleteEvent = builder2.create();    
	    
	    setAllMessages();
	    
	    return mMainView;   	
    }

    public void setNewMessagePic(String imageFileUri)
    {
    		mMessagePicURI = imageFileUri;
    		mMessagePicture.setVisibility(View.VISIBLE);
    		// strip the "file://" scheme to get the local path
    		mMessagePicFile = imageFileUri.substring(7);
    		ImageLoader.getInstance().displayImage(imageFileUri, mMessagePicture);
    }
    

	public static String cleanInvalidCharacters(String in) 
	{
	    StringBuilder out = new StringBuilder();

	    if (in == null || ("".equals(in))) return "";

	    for (int i = 0; i < in.length(); i++) 
	    {
	        char current = in.charAt(i);
	        if ((current == 0x9) || (current == 0xA) || (current == 0xD)
	                || ((current >= 0x20) && (current <= 0xD7FF))
	                || ((current >= 0xE000) && (current <= 0xFFFD))
	                || ((current >= 0x10000) && (current <= 0x10FFFF))) 
	            out.append(current);
	    }
	    
	    String nn = out.toString();
	    
	    nn = nn.replaceAll("\\s", " ");
	    
	    return nn;
	}
	
	/**
	 * Scales by the display density: 10 dp on a screen with density 2.0 gives 20 px.
	 */
	public static float dipToPixels(Context context, float dipValue)
	{
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
	
	/**
	 * Adds only a local "sending.." placeholder for the picture and does not send anything; it is
	 * removed like the other placeholders.
	 */
	public void addImage(String image)
	{
		message msg = new message();
		msg.mUserID = mCooApp.getUserID();
		msg.mPostID = mCooApp.getCurrentPost().mPostID;
		msg.mGroupID = mCooApp.getCurrentGroup().mGroupID;
		msg.mSenderName = "sending..";
		msg.mSenderPic = mCooApp.getApplicationUser().mProfilePic;
		msg.mMessage = "";
		msg.mPicture = image;
		
		addMessage(msg,true,true);		
	}
	
    /**
     * Runs each time the fragment starts, so any leftover draft text is cleared even when the
     * cached view is reused.
     */
    public void onStart()
    {
    		super.onStart();
    		mInput.setText("");
    		mLastSenderName = "***";
    		
    }
    
    public void onResume()
    {
    		super.onResume();
    		    		
    		// With resize mode the window shrinks for the keyboard, which keeps the bottom input
    		// row visible above it.
    		getMainActivity().setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    		
    		// On a reset, the draft text and any attached picture are dropped, including both
    		// picture fields, so a stale attachment is not sent later.
    		if (isResetView())
    		{
    			mInput.setText("");
    			mLastSenderName = "***";
    			mMessagePicture.setVisibility(View.GONE);
    		    mMessagePicFile = "";
    		    mMessagePicURI = "";
    		}
    }
    
    /**
     * Treated as non-local, so any waiting placeholders are removed before this message is added.
     */
    public void addMessage(message  newMessage, boolean scrollToBottom)
    {
    		addMessage(newMessage, scrollToBottom,false);
    }
    
    public void addMessage(message  newMessage, boolean scrollToBottom, boolean isLocal)
    {
	    	boolean leftside;
	    	
	    	// leftside is true for other users' messages and false for the device user's own.
	    	if (newMessage.mUserID != mCooApp.getUserID())
	    	{
	    		leftside=true;
	    	}
	    	else
	    	{
	    		leftside = false;
	    	}
	    		
	    	messagelayout ml = new messagelayout(getActivity(), newMessage,leftside);
	    	
	    	// Any confirmed message removes all placeholders at once. For example, if two sends
	    	// are pending and one server message arrives, both placeholders go.
	    	if (isLocal==false) // remove local messages
	    	{
	    		for (View vv : mLocalMessages)
	    		{
	    			mMessageView.removeView(vv);
	    		}
	    		mLocalMessages.clear();
	    	}
	    	else
	    	{
	    		mLocalMessages.add(ml);
	    	}
	    	mMessageView.addView(ml);	    		
	    						
	    	if (scrollToBottom == true)
	    	{
	    		// The 500 ms delay lets the new row be laid out first; the large y value is
	    		// clamped by the scroll view to its bottom.
	    		mScroll.postDelayed(new Runnable(){
	    		    public void run(){
	    		    	mScroll.smoothScrollTo(0,10000000);
	    		    }
	    		}, 500);
	    	}
    }
    
    /**
     * Clears the thread and re-adds every stored message for the current post as non-local, which
     * also clears placeholders. update calls this before setAllReadForPost, so the unread count
     * here still decides whether to scroll to the newest message or to the top.
     */
    public void setAllMessages()
    {
	    mMessageView.removeAllViews();
	    post cp = mCooApp.getCurrentPost();
	    
	    int postid = cp.mPostID;
		ArrayList<message> messages = CooDatabase.getInstance().getAllMessages(postid);
		
		for (message mm : messages)
		{
			    	addMessage(mm, false);
		}
						
		int unread = CooDatabase.getInstance().getUnreadMessagesForPost(cp.mPostID);

		if (unread > 0)
		{
			mScroll.postDelayed(new Runnable(){
			    public void run(){
			       mScroll.smoothScrollTo(0,10000000);
			    }
			}, 500);
		}
		else
		{
			mScroll.postDelayed(new Runnable(){
			    public void run(){
			       mScroll.smoothScrollTo(0,0);
			    }
			}, 500);
		}
    }
    
    /**
     * The JSON must contain "function", and "newmessage" payloads also need "postid" and
     * "groupid". Without a current group the view switches to the groups screen and nothing else
     * runs.
     */
    public void update(String json) throws Exception
	{
    	group currentgroup = mCooApp.getCurrentGroup();
    	
    	if (currentgroup == null )
    	{
    		CooLogger.log("NULL GROUP");
    		getMainActivity().setMainView(MainActivity.FRAG_GROUPS);
    	}
    	else
    		{
		    	post pp = mCooApp.getCurrentPost();
		    		    	
		        // A screen view is sent to analytics on every update, including pushed-message
		        // updates.
		        Tracker t = mCooApp.getDefaultTracker();
		        t.setScreenName("Messages");
		        t.send(new HitBuilders.ScreenViewBuilder().build());
		        
		        JSONObject msg = new JSONObject(json);	
		    	
				String function = msg.getString("function"); // header
								
				// A pushed message is appended only when both its group and its post match the
				// ones open; otherwise it is ignored here.
				if (function.equalsIgnoreCase("newmessage"))
				{					
						int postid = msg.getInt("postid");
						int groupid = msg.getInt("groupid");
						
						// add message if on the right page..
						if (groupid == mCooApp.getCurrentGroup().mGroupID)
						{
							if (postid == mCooApp.getCurrentPost().mPostID)
							{
								message mm = new message(msg);
								addMessage(mm, true);
							}
						}
				}
				else if (CooApplication.isRefresh(CooApplication.REFRESH_MESSAGES) == false && mCurrentPostID == pp.mPostID)
				{
					setAllMessages();
				}
				else
				{
					// Recording the post lets later updates for it take the lighter reload path
					// above.
					mCurrentPostID = pp.mPostID;
					
					
					CooUtils.showImageInView(pp.mPosterPic, mPostUserPic);
									
				    mPostName.setText(pp.mPosterName);
				    
				    mPostTitle.setText(pp.mDataString);
				        
				    // An empty picture string hides the image view, so the previous post's picture
				    // does not remain.
				    if (pp.mPicture.equals("") == false)
						{
				    		CooLogger.log("Post Picture : " + pp.mPicture);
				    		
							mPostPic.setVisibility(View.VISIBLE);
							CooUtils.showImageInView(pp.mPicture, mPostPic);
						}
					else
					{
						mPostPic.setVisibility(View.GONE);
					}
				
				    String dd = groupview.getDurationAsTime(mCooApp.getCurrentPost().mDateCreated);
				    mPostDate.setText(dd);
				    
				    if (pp.mType.equals("calendar"))
				    {
				    	setFragmentTitle("Calendar Event");
				    	
				    	// The event and its group must exist locally; both are dereferenced below.
				    	calendarevent cal = CooDatabase.getInstance().getEvent(pp.mTypeID);
				    	group gg = CooDatabase.getInstance().getGroup(cal.mGroupID);
				    	
				    	mCalendarEvent.setVisibility(View.VISIBLE);
				    	mCalendarEventCreator.setVisibility(View.VISIBLE);
				    	
				    	// The group row appears only when the event was opened from the global
				    	// calendar.
				    	if (mCooApp.isFromGlobalCalendar())
				    	{
				    		mCalendarEventGroup.setVisibility(View.VISIBLE);
				    	}
				    	else
				    	{
				    		mCalendarEventGroup.setVisibility(View.GONE);
				    	}

				    	
				    	mEventSwitch.setVisibility(View.GONE);
				    	mEventTitle.setText(cal.mName);
				    	mEventDescription.setText(cal.mDescription);
				    	 user creator;			    	
					    int id = cal.mCreator;
	
					    creator = CooDatabase.getInstance().getUser(id);
					    // If the creator is not stored locally, the creator row keeps whatever
					    // text it showed before.
					    if (creator != null)
					    {
						    String cname = creator.mFirstName + " " + creator.mLastName;
						    mEventCreatorName.setText(cname);
	
						    mEventCreatorKnownas.setText(creator.mKnownAs);
						    
					        CooUtils.showImageInView(creator.mProfilePic,mEventCreatorPic);
					    }
				    	
				    	mEventGroupName.setText(gg.mName);
				    	mEventGroupKnownas.setText(gg.mDescriptor);
				    	CooUtils.showImageInView(gg.mIcon,mEventGroupPic);
				    	
				        // Dates use full weekday, two-digit day, full month name and four-digit
				        // year; times below use 24-hour HH:mm.
				        SimpleDateFormat dateFormat =  new SimpleDateFormat("EEEE, dd MMMM yyyy");

				        String start = dateFormat.format(new Date(cal.mCalendarStart));
				        String end = dateFormat.format(new Date(cal.mCalendarEnd));
				        
				        dateFormat = new SimpleDateFormat("HH:mm");
				        String time1 = dateFormat.format(new Date(cal.mCalendarStart)); 
				        String time2 = dateFormat.format(new Date(cal.mCalendarEnd));
				        
				        String repeater = "";

				        if (cal.mRepeat == 1)
				        {
				        	// A repeating event adds its repeat amount on a new line after the
				        	// date text.
				        	repeater = "\nRepeat " + cal.mRepeatAmount;
				        }
				        
				        // All-day events show only the start date; multi-day events show both
				        // dates with times; same-day events show the date, then the start and end
				        // times.
				        if (cal.mAllDay == 1)
				        {
				        	mEventDate.setText(start + repeater);
				        }
				        else 
				        {
				        	if (cal.isMultiDay())
				        	{
				        		mEventDate.setText(start + " at " + time1 + "\n to " + end + " at " + time2 + repeater);
				        	}
				        	else
				        	{
				        		mEventDate.setText(start + "\n" + time1 + " to " + time2 + repeater);
				        	}
				        }

					    if (cal.mPicture.equals("") == false)
						{
					    		// The placeholder icon is set first so an earlier event's picture
					    		// is not shown while the new one loads.
					    		mEventPic.setImageResource(R.drawable.iconlarge);
							mEventPic.setVisibility(View.VISIBLE);
							CooUtils.showImageInView(cal.mPicture,mEventPic);
						}
						else
						{
							mEventPic.setVisibility(View.GONE);
						}
				    	
				    	// For events the post header is hidden and only the event block is shown.
				    	mPostLay.setVisibility(View.GONE);
				    	mInput.setHint("Add a comment to this Event..");
				    }
				    else
				    {
				    	setFragmentTitle("Comments");
				    	mInput.setHint("Add a comment to this Post..");
				    	mPostLay.setVisibility(View.VISIBLE);
				    	mCalendarEvent.setVisibility(View.GONE);
				    	mCalendarEventCreator.setVisibility(View.GONE);
				    	mCalendarEventGroup.setVisibility(View.GONE);
				    	mEventSwitch.setVisibility(View.GONE);
				    }

				    setAllMessages();
				}

				
				int curuser = CooApplication.getInstance().getUserID();
				
				// In a broadcast group only moderators get the input row; other members can read
				// comments but not add them.
				if (currentgroup.isBroadCast() && currentgroup.isModerator(curuser) == false)
				{
					mMessagesBottomrow.setVisibility(View.GONE);
				}
				else
					mMessagesBottomrow.setVisibility(View.VISIBLE);
				
				// Marked read only after setAllMessages has used the unread count to choose the
				// scroll position.
				CooDatabase.getInstance().setAllReadForPost(mCooApp.getCurrentPost().mPostID);
				
				// The refresh flag is raised and then queried for REFRESH_MESSAGES, with the query
				// result discarded.
				CooApplication.setRefresh();
				CooApplication.isRefresh(CooApplication.REFRESH_MESSAGES);
				
				CooApplication.getInstance().checkUnreadmessages();

    		}
	}

	/**
	 * Items are added only when a current group exists. Save Pictures, Forward and Report are
	 * always added; edit and delete items appear for moderators or the post's author.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		group gg = mCooApp.getCurrentGroup();
		
		if (gg != null)
		{
			post pp = mCooApp.getCurrentPost();
			
			boolean admin = false;
			
			
			admin = gg.isModerator(mCooApp.getUserID());
			
			if (pp.mType.equals("calendar"))
			{
		    	calendarevent cal = CooDatabase.getInstance().getEvent(pp.mTypeID);
		    	group calg = CooDatabase.getInstance().getGroup(cal.mGroupID); 

				// The checked state comes from the event's own flag; the item is disabled when the
				// event's group has calendar sync turned off.
				mSyncEvent = menu.add("Sync to Coo Calendar");
				mSyncEvent.setCheckable(true);
				mSyncEvent.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				mSyncEvent.setChecked(cal.mSyncToCalendar == 1);	
				
				if (calg.mSyncToCalendar == 0) mSyncEvent.setEnabled(false); // event's group calendar not synced
			}

			MenuItem savpic = menu.add("Save Pictures");
			savpic.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			
			MenuItem forward = menu.add("Forward");
			forward.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			if (admin || mCooApp.getCurrentPost().mUserID== mCooApp.getUserID())
			{		
				if (pp.mType.equals("calendar"))
				{
					MenuItem editevent = menu.add("Edit Event");
					editevent.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
					MenuItem deleteevent = menu.add("Delete Event");
					deleteevent.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				else
				{
		            MenuItem deletepost = menu.add("Delete Post");
		            deletepost.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
	        
			MenuItem report = menu.add("Report");
			report.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}
	
	/**
	 * Reads the current group and post before dispatching, so both must be set or this throws.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int groupid = mCooApp.getCurrentGroup().mGroupID;
		int postid = mCooApp.getCurrentPost().mPostID;
		mCooApp.getUserID();
	    
		String action = (String) item.getTitle();
        
        if (action.equalsIgnoreCase("report")) 
        {
        		mConfirmReport.show();
        		return true;
        }
        if (action.equalsIgnoreCase("Forward")) 
        {
        		// After the user picks a group, the post is copied into that group as if posted by
        		// the current user.
        		groupchooser.groupchooselistener listen = new groupchooser.groupchooselistener()
        		{

    				@Override
    				public void groupChosen(int groupId) 
    				{
    					try
    					{
    						// The toast appears once the copy is sent; an exception while forwarding
    						// shows an error instead.
    						post copypost;
    						calendarevent ev;
    							    						
    						user uu = CooApplication.getInstance().getApplicationUser();
	    					
		    	    		post pp = CooApplication.getInstance().getCurrentPost();
					    	
		    	    		// Only "standard" posts are copied as posts; every other type is
		    	    		// forwarded as a copy of the current event.
		    	    		if (pp.mType.equalsIgnoreCase("standard"))
		    	    		{
				    	    		copypost = new post(pp);
				        		 
				    	    		copypost.mGroupID = groupId;
				        			copypost.mUserID = uu.mUserID;
				        			// The name is built from the user's first name and the
				        			// application user's last name.
				        			copypost.mPosterName = uu.mFirstName + " " + mCooApp.getApplicationUser().mLastName;
				        			copypost.mPosterPic = uu.mProfilePic;
				        			copypost.mDateCreated = System.currentTimeMillis();
				        			DataApiManager.AddNewPostFull(copypost,true);		    	    			
		    	    		}
		    	    		else
		    	    		{
	    	    				ev = CooApplication.getInstance().getCurrentEvent();
	    	    				
	    	    				calendarevent copyev = new calendarevent(ev);
	    	    				
	    	    				copyev.mGroupID = groupId;
	    	    				copyev.mCreator= uu.mUserID;
	    	    				copyev.mDateCreated = System.currentTimeMillis();	    	    				
	    	    				DataApiManager.AddNewEventFull(copyev);
		    	    		}

    						Toast.makeText(getActivity(), "Post Forwarded..", Toast.LENGTH_SHORT).show();
    					}
    					catch(Exception e)
    					{
    						Toast.makeText(getActivity(), "Error forwarding post!", Toast.LENGTH_SHORT).show();
    					}					
    				}
        		};
        		
        		groupchooser gc = new groupchooser();
        		gc.getGroupChooser(getActivity(),listen).show();
				// The chooser dialog is asynchronous, so this returns before anything is
				// forwarded.
				return super.onOptionsItemSelected(item);        		
        		
        }
        
		if (action.equalsIgnoreCase("Sync to Coo Calendar"))
		{
			// A checkable menu item does not toggle itself, so the new state is computed from the
			// old one and set by hand before comparing with the database.
			boolean sync = !mSyncEvent.isChecked();
			mSyncEvent.setChecked(sync);
			
			post pp = mCooApp.getCurrentPost();
			int evid = pp.mTypeID;
			calendarevent cal = CooDatabase.getInstance().getEvent(pp.mTypeID);

			// Returns true when the new state already matches the stored flag, so nothing is
			// written or sent.
			if (cal.mSyncToCalendar == 1 && sync == true) return true; // no changes
			if (cal.mSyncToCalendar == 0 && sync == false) return true; // no changes
		
			CooDatabase.getInstance().eventSync(evid, sync);
			DataApiManager.EventSync("event", evid, mCooApp.getUserID(), sync);
			
			mCooApp.UpdateLocalcalendar(pp.mGroupID);
			
			return super.onOptionsItemSelected(item);
		}
		
		// Collects the post's or event's picture first, then each comment picture in stored order.
		// equalsIgnoreCase lets "Calendar" match the "calendar" type used elsewhere.
		if (action.equalsIgnoreCase("Save Pictures")) 
        	{
			post cp = mCooApp.getCurrentPost();
			
			ArrayList<message> messages = CooDatabase.getInstance().getAllMessages(postid);
			
			ArrayList<String> imgs = new ArrayList<String>();
			
			if (cp.mType.equalsIgnoreCase("Calendar"))
			{
				calendarevent cal = CooDatabase.getInstance().getEvent(cp.mTypeID);
				
				if (cal.mPicture.equals("") == false)
				{
					imgs.add(cal.mPicture);
				}
			}
			else
			{
				if (cp.mPicture.equals("") == false)
				{
					imgs.add(cp.mPicture);
				}
			}
			
			for (message mm : messages)
			{
				if (mm.mPicture.equals("") == false)
				{
					imgs.add(mm.mPicture);
				}
			}
			
			// The paths are passed to the gallery under the "imagelist" key; with no pictures,
			// only a toast is shown.
			if (imgs.size() > 0)
			{
				Bundle b = new Bundle();
				String im[] = imgs.toArray(new String[0]);
				b.putStringArray("imagelist", im);
				
				Intent imggal = new Intent(getActivity(),ImageGallery.class);
				imggal.putExtras(b);
				startActivity(imggal);
			}
			else
			{
				Toast.makeText(getActivity(), "No Images to save..", Toast.LENGTH_SHORT).show();
			}
    		return super.onOptionsItemSelected(item);
    	}
		// The server is told first, then the local copy is removed and other screens are flagged
		// to refresh before the posts screen is shown.
		if (action.equalsIgnoreCase("Delete Post"))
        {
     	   	DataApiManager.DeletePost(groupid,postid);
     	   	CooDatabase.getInstance().deletePost(postid);
     	   	
     	   	CooApplication.setRefresh();
     	   	
    	    Toast.makeText(getActivity(), "Post deleted..", Toast.LENGTH_SHORT).show();
    	  
    	    getMainActivity().setMainView(MainActivity.FRAG_POSTS);
    	    return true;
        }
		
		if (action.equalsIgnoreCase("Edit Event"))
        {
    	    	getMainActivity().setMainView(MainActivity.FRAG_EDITCALEVENT);         	   
    	    return true;
        }
		// A repeating event asks for confirmation before the whole series is deleted; a single
		// event is deleted at once with the same steps as the dialog's Yes button.
		if (action.equalsIgnoreCase("Delete Event"))
        {
        	int calendarid = mCooApp.getCurrentPost().mTypeID;
        	calendarevent ev = CooDatabase.getInstance().getEvent(calendarid);
			
        	if (ev.mRepeat == 1)
        	{
        		mConfirmDeleteEvent.show();
        	}
        	else
        	{
        		
        		DataApiManager.DeleteCalendar(groupid,calendarid);
        		CooDatabase.getInstance().deletePost(postid);
        		CooDatabase.getInstance().deleteEvent(calendarid);
        		CooApplication.setRefresh();

        		Toast.makeText(getActivity(), "Event deleted..", Toast.LENGTH_SHORT).show();
        		
        		if (mCooApp.isFromGlobalCalendar())
        		{
        			getMainActivity().setMainView(MainActivity.FRAG_CALENDAR);
        		}
        		else
    	    		{
    	    			if (mCooApp.isFromPosts())
    	    			{
    	    				getMainActivity().setMainView(MainActivity.FRAG_POSTS);
    	    			}
    	    			else
    	    			{
    	    				getMainActivity().setMainView(MainActivity.FRAG_GROUPCALENDAR);
    	    			}
    	    		}	        		
        	}
        	return true;
        }
        
	    // Titles that match no branch are passed to the base class.
	    return super.onOptionsItemSelected(item);

	}

}
