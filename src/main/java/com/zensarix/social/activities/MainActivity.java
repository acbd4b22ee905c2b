/*
 * Hosts the app's single-activity interface: one container in which fragment screens are swapped
 * by integer view codes, plus a four-button bottom bar for groups, calendar, contacts and profile.
 * onCreate builds the fragments and configures the image loader, then routes the launch intent.
 * Join-group invite links are saved for after logon, calendar links open the event's message
 * thread, notification JSON extras open a group's posts or messages, and anything else shows the
 * logon or groups screen. Every screen change goes through setMainView, which drops changes that
 * come too quickly, restyles the bottom bar and commits a synchronous replace transaction. The
 * back key maps each screen to a fixed parent screen, and picked images are rescaled to JPEG files
 * on worker threads before being handed to the fragment that asked for them.
 */
package com.zensarix.social.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.fragments.aboutcoo;
import com.zensarix.social.fragments.addmembers;
import com.zensarix.social.fragments.addmembersmiddle;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.fragments.calendar;
import com.zensarix.social.fragments.calendareventcreate;
import com.zensarix.social.fragments.calendareventedit;
import com.zensarix.social.fragments.calendareventview;
import com.zensarix.social.fragments.calendarlist;
import com.zensarix.social.fragments.choosemembers;
import com.zensarix.social.fragments.groups.addgroup;
import com.zensarix.social.fragments.groups.createnewgroup;
import com.zensarix.social.fragments.groups.groupedit;
import com.zensarix.social.fragments.groups.groupinfo;
import com.zensarix.social.fragments.groups.groups;
import com.zensarix.social.fragments.groups.groupschoose;
import com.zensarix.social.fragments.groups.groupsnewcal;
import com.zensarix.social.fragments.messages;
import com.zensarix.social.fragments.newcontactswithlocal;
import com.zensarix.social.fragments.newuser;
import com.zensarix.social.fragments.posts;
import com.zensarix.social.fragments.profile;
import com.zensarix.social.fragments.startup.logon;
import com.zensarix.social.fragments.startup.signin;
import com.zensarix.social.http.CooDataUpdater;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.imageview.RoundedImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Static, so its value is shared by every instance of this activity for the life of the
	 * process; onCreate sets and clears it in the logged-in branch.
	 */
	public static boolean mStartUp = true;
	//URIs for all images required.
	
	Uri mRESULT_PROFILE_MAINPIC;
	String mFileRESULT_PROFILE_MAINPIC;
	Uri mRESULT_PROFILE_BACKPIC;
	String mFileRESULT_PROFILE_BACKPIC;
	Uri mRESULT_CREATEGROUP_ICON;
	String mFileRESULT_CREATEGROUP_ICON;
	Uri mRESULT_GROUPINFO_ICON;
	String mFileRESULT_GROUPINFO_ICON;
	Uri mRESULT_POST_ICON;
	String mFileRESULT_POST_ICON;

	
	/**
	 * The new-event picture goes to whichever create screen is in mCurrentCalendarCreate, while
	 * the edit picture always goes to mCalendarEdit.
	 */
	Uri mRESULT_CALENDAR_PIC;
	String mFileRESULT_CALENDAR_PIC;
	Uri mRESULT_CALENDAREDIT_PIC;
	String mFileRESULT_CALENDAREDIT_PIC;
	
	
	
	/**
	 * Request codes that onActivityResult switches on; the code alone decides which fragment
	 * receives the picked image.
	 */
	public static final int RESULT_MESSAGE_PIC = 1;
	public static final int RESULT_NEWUSER_MAINPIC = 2;
	public static final int RESULT_NEWUSER_BACKPIC = 3;
	public static final int RESULT_PROFILE_MAINPIC = 4;
	public static final int RESULT_PROFILE_BACKPIC = 5;
	public static final int RESULT_CREATEGROUP_ICON = 6;
	public static final int RESULT_GROUPINFO_ICON = 7;
	public static final int RESULT_POST_ICON = 8;
	public static final int RESULT_CALENDAR_PIC = 9;
	public static final int RESULT_CALENDAREDIT_PIC = 10;
	public static final int RESULT_CONTACTPAGE = 11;

    
	
	
	
	/**
	 * Screen codes accepted by setMainView and compared in onKeyDown. mCurrentView and mOldView
	 * hold these values, and -1 means that no screen has been shown yet.
	 */
	public static final int FRAG_LOGON = 0;
	public static final int FRAG_NEWUSER = 1;
	public static final int FRAG_SIGNIN = 2;
	public static final int FRAG_GROUPS = 3;
	public static final int FRAG_CALENDAR = 4;
	public static final int FRAG_CONTACTS = 5;
	
	public static final int FRAG_PROFILE = 6;
	public static final int FRAG_POSTS = 7;
	public static final int FRAG_MESSAGES = 8;
	public static final int FRAG_CONTACT = 9;
	
	public static final int FRAG_GROUPCONTACT = 10;
	public static final int FRAG_ADDGROUP = 11;
	public static final int FRAG_ADDGROUPLOGON = 12;
	public static final int FRAG_CREATEGROUP = 13;
	
	public static final int FRAG_ADDMEMBERS = 14;
	public static final int FRAG_ADDMEMBERSMID=15;
	public static final int FRAG_GROUPINFO = 16;
	public static final int FRAG_GROUPEDIT = 17;
	
	public static final int FRAG_CALEVENT = 18;
	public static final int FRAG_GROUPCALENDAR= 19;
	public static final int FRAG_NEWCALEVENT= 20;
	public static final int FRAG_EDITCALEVENT = 21;
	
	public static final int FRAG_CHOOSEGROUP = 22;
	public static final int FRAG_CALCHOOSEGROUP = 23;
	public static final int FRAG_CHOOSEMEMBERS = 24;
	public static final int FRAG_ABOUTCOO = 25;
	
	public static final int FRAG_NEWCALEVENT_POSTS = 26;
	public static final int FRAG_ADDMEMBERS_POSTS = 27;
	public static final int FRAG_CALENDAR_UPCOMING = 28;
	public static final int FRAG_GROUPCALENDAR_UPCOMING = 29;
	
	/**
	 * Time in milliseconds of the last back press on a screen with no back mapping; onKeyDown
	 * measures the two-second double-press window from it.
	 */
	long lastBackClick = 0;

	/**
	 * Set when the activity was entered through a calendar or invite link. A confirmed double back
	 * press then uses the default key handling instead of moving the task to the background.
	 */
	public boolean mFromCalendarJump = false;
	
	/**
	 * Branch's init callback can fire on every onStart; this flag makes the referring link act at
	 * most once per activity instance.
	 */
	public boolean mBranchIODone = false;
	
	//the logon fragment screens
	logon mLogon;
	/**
	 * The fragments are created in resetComponents and reused, and setMainView swaps these same
	 * instances into the container. Their state therefore lasts between visits unless resetView
	 * clears it.
	 */
	newuser mNewUser;
	signin mSignIn;
	
	//Main Menu fragments
	groups mGroups;
	calendar mCalendar;
	newcontactswithlocal mContacts;
	profile mProfile;

	//Sub phase Fragments
	posts mPosts;
	messages mMessages;
	/**
	 * Two instances of addgroup: the logon one is marked with setLogonAddgroup and is shown right
	 * after a new account is created.
	 */
	createnewgroup mNewGroup;
	addgroup  mAddGroup;
	aboutcoo mAbout;
	addgroup  mAddGroupLogon;
	addmembers mAddMembers;
	/**
	 * A second addmembers instance reached from the posts screen; back from it returns to posts
	 * rather than to group info.
	 */
	addmembers mAddMembersPosts;
	
	addmembersmiddle mAddMembersMiddle;
	choosemembers mChooseMembers;
	groupinfo mGroupInfo;
	groupedit mGroupEdit;
	groupschoose mChooseGroup;
	groupsnewcal mCalChooseGroup;
	calendareventview mCalendarEvent;
	calendar mGroupCalendar;
	calendarlist mCalendarList;
	calendarlist mGroupCalendarList;
	/**
	 * Alias for whichever of mCalendarCreate or mCalendarCreatePost setMainView last showed, so a
	 * picked calendar picture lands on the visible create screen.
	 */
	calendareventcreate mCurrentCalendarCreate;
	
	calendareventcreate mCalendarCreate;
	calendareventcreate mCalendarCreatePost;
	calendareventedit mCalendarEdit;
	/**
	 * Two profile instances for users other than the logged-in user. One is opened from group info
	 * and the other from contacts, and back from each returns to its own origin.
	 */
	profile mGroupContact;
	profile mContact;
	
	/**
	 * Cleared each time a bottom-bar button is pressed.
	 */
	LinkedList<Integer> mBackStack = new LinkedList<Integer>();
	/**
	 * Starts at -1, which equals no screen code, so the first setMainView call cannot take the
	 * same-view branch that calls resetView on a still-null mCurrentFragment.
	 */
	int mCurrentView=-1;
	int mOldView = -1;

	/**
	 * The screen that is showing; newGCMreceived forwards push messages to it.
	 */
	basefragment mCurrentFragment = null;

	/**
	 * Bottom-bar slots: 0 groups, 1 calendar, 2 contacts, 3 profile. Slot 3 has no entry in
	 * mButtonIcons because its icon is the round mProfileIcon, so code that loops over the icons
	 * only touches slots 0 to 2.
	 */
	LinearLayout[] mMainButtons;
	ImageView[] mButtonIcons;
	TextView[] mButtonText;
	TextView mGroupsUnread;
	RoundedImageView mProfileIcon;
	/**
	 * Set by the back key before it switches screens, so setMainView skips resetView and the
	 * screen you return to keeps its state. setMainView clears the flag once a switch is accepted.
	 */
	boolean mFromBack = false;
	/**
	 * Name of the profile picture now loaded into mProfileIcon; it is compared so the same picture
	 * is not loaded again.
	 */
	String mCurrentImage ="";
	/**
	 * Whether the bottom bar should be showing after the last accepted switch; slide animations
	 * run only when this value changes.
	 */
	boolean mBottomVisible = true;
	LinearLayout mBottomRow;
	Animation mSlideUp;
	Animation mSlideDown;
	/**
	 * True when the launch intent carried a join-group link with a code. The Branch referring link
	 * is then ignored, so the same launch is not routed twice.
	 */
	boolean mDataLinkFound = false;

	/**
	 * Created by logonSuccess, advanced by LogonPercent and dismissed by LogonFinished. Both
	 * updates are posted with runOnUiThread, so callers on other threads can drive it.
	 */
	ProgressDialog mLogonDialog = null;
	
	Bitmap mCroppedBitmap;
	
	/**
	 * The order of these steps matters. The database gets its context, the application is told
	 * about this activity, and the image loader is set up before any displayImage call.
	 * resetComponents then creates the fragments before the first setMainView. Only after that is
	 * the launch intent routed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hands this context to the database singleton before anything in this class queries it.
		CooDatabase.getInstance(this);
		
		mCooApp.setMainActivity(this);
		setContentView(R.layout.activity_main);

		//Set UP Animations
		mSlideUp = AnimationUtils.loadAnimation(getApplicationContext(),R.animator.slide_up);
		// Slide-up makes the bar visible only when the animation ends; slide-down hides it as soon
		// as the animation starts.
		mSlideUp.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation){}

			@Override
			public void onAnimationRepeat(Animation animation){}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				mBottomRow.setVisibility(View.VISIBLE);
			}
		});

		mSlideDown = AnimationUtils.loadAnimation(getApplicationContext(),R.animator.slide_down);
		mSlideDown.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				mBottomRow.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation){}

			@Override
			public void onAnimationEnd(Animation animation){};
		});
			
			
		
		// Four slots, one per bottom-bar button. The labels and fonts are set in code rather than
		// in the layout.
		mMainButtons =  new LinearLayout[4];
		mButtonIcons = new ImageView[4];
		mButtonText =  new TextView[4];
		mBottomRow = (LinearLayout)findViewById(R.id.main_buttons);
		
		mMainButtons[0] = (LinearLayout)findViewById(R.id.imagebutton_groups);
		mButtonText[0] = (TextView)mMainButtons[0].findViewById(R.id.imagebutton_text);
		mButtonText[0].setText("Groups");
		mButtonText[0].setTypeface(FontManager.getInstance().getAvenirRoman());
		mGroupsUnread = (TextView)mMainButtons[0].findViewById(R.id.imagebutton_unread);
		
		mButtonIcons[0] = (ImageView)mMainButtons[0].findViewById(R.id.imagebutton_icon);
		mButtonIcons[0].setImageResource(R.drawable.groups);
		mMainButtons[0].setOnClickListener(this);

		mMainButtons[1] = (LinearLayout)findViewById(R.id.imagebutton_calendar);
		mButtonText[1] = (TextView)mMainButtons[1].findViewById(R.id.imagebutton_text);
		mButtonText[1].setText("Calendar");
		mButtonText[1].setTypeface(FontManager.getInstance().getAvenirRoman());
		mButtonIcons[1] = (ImageView)mMainButtons[1].findViewById(R.id.imagebutton_icon);
		mButtonIcons[1].setImageResource(R.drawable.calendar);
		mMainButtons[1].setOnClickListener(this);

		mMainButtons[2] = (LinearLayout)findViewById(R.id.imagebutton_contacts);
		mButtonText[2] = (TextView)mMainButtons[2].findViewById(R.id.imagebutton_text);
		mButtonText[2].setText("Contacts");
		mButtonText[2].setTypeface(FontManager.getInstance().getAvenirRoman());
		mButtonIcons[2] = (ImageView)mMainButtons[2].findViewById(R.id.imagebutton_icon);
		mButtonIcons[2].setImageResource(R.drawable.contacts);
		mMainButtons[2].setOnClickListener(this);

		// The profile button is made of different views: its own label and a RoundedImageView in
		// place of an icon slot.
		mMainButtons[3] = (LinearLayout)findViewById(R.id.main_profilebutton);
		mButtonText[3] = (TextView)findViewById(R.id.main_profiletext);
		mButtonText[3].setText("Profile");
		mButtonText[3].setTypeface(FontManager.getInstance().getAvenirRoman());
		mProfileIcon = (RoundedImageView)findViewById(R.id.main_profileicon);
		mMainButtons[3].setOnClickListener(this);
		
		// Caches images on disk and in memory and applies EXIF orientation. The loader must be set
		// up before any displayImage call, such as the profile icon shown later in this method or
		// in setProfileIcon.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.considerExifParams(true)
				.cacheInMemory().build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
		
		
		// Must run before any setMainView call, because the view switch reads the fragment fields
		// it creates.
		resetComponents();
		
		CooApplication.setRefresh();


		//LOGON AFTER AUTO JOIN	
		Intent intent = getIntent();
		String action = intent.getAction();
		String data = intent.getDataString();

		CooLogger.log("Intent Action:"+action+" data:"+data+" ");

		// Takes everything after "group=" as the invite code, for example a link ending
		// "group=abc12" gives "abc12". The offset 6 is the length of "group=", and an empty code
		// is ignored. The code is stored on the application so FinalUpdateFinished can use it
		// after logon.
		if (data != null)
		{
			if (data.startsWith("https://invite.example/joingroup"))
			{
				int index = data.indexOf("group=");
				if (index != -1)
				{
					String code = data.substring(index + 6);
					if (!code.equals(""))
					{
						mDataLinkFound = true;
						//If Not logged on, should check after logon.
						mCooApp.setJoinGroup(code);
					}
				}
			}
		}

				
		// Without a logged-in user the logon screen is shown with the fast fade, and any stored
		// invite code waits until logon completes.
		if (!mCooApp.loggedIn())
		{
			
			setMainView(FRAG_LOGON,false);
			mCooApp.log("Show logon screen");
		}
		else
		{
			CooLogger.log("MAIN START");
			mStartUp = true;
			if (mStartUp)
			{
				mStartUp = false;

				//No groups .. Failed dust after upgrade..
				ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllgroups();
				if (grps.size() <1)
				{
					Toast.makeText(this, "Refresh after upgrade..", Toast.LENGTH_LONG).show();
					CooLogger.log("No groups at StartUP! UpDATE!..");
					
					
					mCooApp.OnlineUpdate("refresh",CooDataUpdater.GROUPID_REFDBUPGRADE);

				}
				// The profile picture is loaded only when it is set and differs from the one
				// already shown.
				String prof = CooApplication.getInstance().getApplicationUser().mProfilePic;
				if (!prof.equals("") && !prof.equals(mCurrentImage))
				{
					mCurrentImage=prof;
					String img =CooUtils.getImageLink(mCurrentImage);
					ImageLoader.getInstance().displayImage(img,mProfileIcon);
				}

				
				// Any data containing "http" goes to doAppLinkJump, which handles both calendar
				// and invite links. Otherwise a notification JSON extra is routed, and the return
				// skips both the groups screen and the startup refresh.
				if ((data != null) && (data.indexOf("http") != -1))
				{
					doAppLinkJump(action, data);
				}
				else
				{
					if (intent.getExtras() != null)
					{
						String json = getIntent().getExtras().getString("json");
						CooLogger.log("Intenet Extra : " + json);
						if (json != null)
						{
							doIntentJSONExtra(json);
							return;
						}
					}

					// Plain launch: the groups screen with the normal animation, followed by the
					// startup refresh.
					setMainView(FRAG_GROUPS);
					
					mCooApp.doStartUpRefresh();
			
					 
					mCooApp.log("Application started with user logged in "+mCooApp.getApplicationUser().mEmail);
				}
				
			}
		}
	}

    /**
     * Runs on every start. It registers this activity with the application again and opens a
     * Branch session with the current intent's data Uri.
     */
    @Override
    public void onStart()
	{
		super.onStart();


        CooLogger.log("MAIN ACTIVITY : On Start");
		
		mCooApp.setMainActivity(this);
		CooApplication.getInstance().setRefresh();
		
		
	
        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener()
        {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) 
	            {
	                // Acts only on a session without error and only once per instance. The latest
	                // referring link is routed as a VIEW link unless the launch intent already
	                // supplied a join link. A JSON read error is ignored.
	                if (error == null && !mBranchIODone)
	                {
	                	mBranchIODone = true;
	                    JSONObject firstParams = Branch.getInstance().getFirstReferringParams();
	                    JSONObject latestParams = Branch.getInstance().getLatestReferringParams();
	                    CooLogger.log("MAINACTIVITY BRANCH IO REFERRER : "+referringParams.toString());
	                    CooLogger.log("MAINACTIVITY BRANCH IO FIRST    : "+firstParams.toString());
	                    CooLogger.log("MAINACTIVITY BRANCH IO LATEST   : "+latestParams.toString());
	                    
	                    if (latestParams.has("~referring_link") && !mDataLinkFound)
	                    {
	                    	try 
	                    	{
								String link = latestParams.getString("~referring_link");
								CooLogger.log("App LATEST install referrer.. "+link);
								doAppLinkJump(Intent.ACTION_VIEW, link);
							} 
	                    	catch (JSONException e) {}
	                    }
	                    
	                }
	            }
	       }		
	        
	        , this.getIntent().getData(), this);
    }
    
    
	
	


	/**
	 * setIntent replaces the stored intent, so later getIntent calls, such as the Branch session
	 * in onStart, see the new one. A JSON extra takes priority, then an action with data, and
	 * otherwise the groups screen with the fast fade.
	 */
	@Override
	protected void onNewIntent(Intent zIntent)
	{
		super.onNewIntent(zIntent);
		setIntent(zIntent);
		
		CooLogger.log("ONNEWINTENT");
		
		CooApplication.setRefresh();
		
		
		String json = null;
		if (zIntent.getExtras() != null)
		{
			json=zIntent.getExtras().getString("json");
		}
	
		if (json != null)
		{
			CooLogger.log("NEW INTENT : " + zIntent.getExtras().getString("message"));
			doIntentJSONExtra(json);
		}
		else
		{
			String action = zIntent.getAction();
			String data = zIntent.getDataString();
			if ((action != null) && (data != null))
			{
				CooLogger.log("MAIN START Calendar data: " + data);
				doAppLinkJump(action, data);
			} else
				setMainView(FRAG_GROUPS, false);
		}
		
	}
    
    
    /**
     * Only ACTION_VIEW links are routed; any other action, or a VIEW link that is neither a
     * calendar link nor an invite link, shows the groups screen.
     */
    private void doAppLinkJump(String zAction, String zData)
    {
    	
		if (zAction.equals(Intent.ACTION_VIEW))
		{
			if (zData.startsWith("http://calendar-app.example/calendar"))
			{
				
				mFromCalendarJump = true;
				// The event id is the text after the last slash: a link ending "/calendar/1234"
				// gives 1234. A link ending "/calendar/" gives an empty string, which becomes 0. A
				// ten-digit number fails the pattern, so it also becomes 0 instead of overflowing
				// parseInt.
				int calstart = zData.lastIndexOf("/");
				String calid = zData.substring(calstart + 1);
				// A link whose end is no event number (a trailing slash, a query) finds no event
				int id = calid.matches("[0-9]{1,9}") ? Integer.parseInt(calid) : 0;
				CooLogger.log("Calendar Open ID " + id);
				
				// Event, then its post, then the post's group are looked up in the local database,
				// and any missing piece falls back to the groups screen. When all three are found,
				// the current event, group and post are set before the messages screen opens.
				post pp = CooDatabase.getInstance(mContext).getPostForEvent(id);
				if (pp == null)
				{
					CooLogger.log("NULL POST for calendar ID " + id);
					setMainView(FRAG_GROUPS, false);
				}
				else
				{
					int groupid = pp.mGroupID;
					mCooApp.setCurrentEvent(id);
					mCooApp.setChosenGroup(groupid);

					group gg = CooDatabase.getInstance(this).getGroup(groupid);
					if (gg == null)
					{
						CooLogger.log("NULL GROUP for calendar ID " + id);
						setMainView(FRAG_GROUPS, false);
					}
					else
					{
						mCooApp.setCurrentGroup(gg);
						mCooApp.setCurrentPost(pp);
						CooApplication.setRefresh();
						setMainView(FRAG_MESSAGES, false);
					}
				}
			}
			else if (zData.startsWith("https://invite.example/joingroup"))
			{
				// Invite links also set this flag, so a double back press on a root screen exits
				// with the default handling.
				mFromCalendarJump = true;
				int index = zData.indexOf("group=");
				if (index == -1)
				{
					if (mCooApp.loggedIn())
						setMainView(FRAG_GROUPS);
					else
						setMainView(FRAG_LOGON);
				}
				else
				{
					// When logged in, a group that is already in the local database only gets a
					// toast; otherwise a join request is sent. In both cases the stored code is
					// cleared, so FinalUpdateFinished does not act on it again.
					String code = zData.substring(index + 6);
					CooLogger.log("Auto Join Group link : " + zData + " code:" + code);
					if (!mCooApp.loggedIn())
					{
						//We will check if allready a member when we logon.
						mCooApp.setJoinGroup(code);

						setMainView(FRAG_LOGON, false);
					}
					else
					{

						group gg = CooDatabase.getInstance().getGroup(code);
						if (gg == null)
						{
							Toast.makeText(this, "Joining group..", Toast.LENGTH_SHORT).show();
							DataApiManager.joinGroup(mCooApp.getUserID(), code);
						} else
						{
							Toast.makeText(this, "Allready a member of group", Toast.LENGTH_SHORT).show();
							CooLogger.log("Allready a member of group : " + gg.mName);
						}
						mCooApp.setJoinGroup("");
						setMainView(FRAG_GROUPS);

					}

				}
			}
			else
			{
				setMainView(FRAG_GROUPS);
			}
				
			
		}
		else
			setMainView(FRAG_GROUPS);
    }
    
    
	/**
	 * Expects a JSON object with "function" and "groupid", plus "postid" for "newmessage". Bad
	 * JSON or a missing key throws and is caught below, and then no screen is set by this method.
	 */
	private void doIntentJSONExtra(String zMessage)
	{
		try
		{
			
			JSONObject json = new JSONObject(zMessage);
			CooApplication.setRefresh();
			// Clears the back flag so the target screen gets a fresh resetView.
			clearFromBack();
			
			// "function" is compared without regard to case. "newmessage" needs both the group and
			// the post in the local database and opens messages. "newpost" and any other value
			// open the group's posts.
			if (json.getString("function").equalsIgnoreCase("newmessage"))
			{
				int groupid = json.getInt("groupid");
				int postid = json.getInt("postid");
				
				group gg = CooDatabase.getInstance(this).getGroup(groupid);
				post pp = CooDatabase.getInstance(this).getPost(postid);
				
				if ((gg == null) || (pp == null))
				{
					CooLogger.log("INTENT : MESSAGE FOR NULL GROUP OR POST (One you are not a member of, or post deleted)");
					setMainView(FRAG_GROUPS, false);
				}
				else
				{
					mCooApp.setCurrentGroup(gg);
					mCooApp.setCurrentPost(pp);
					CooLogger.log("INTENT : SET MESSAGES GROUP:"+groupid+" POST:"+postid);
					setMainView(FRAG_MESSAGES, false);
				}
				
					
			}
			else if (json.getString("function").equalsIgnoreCase("newpost"))
			{
				int groupid = json.getInt("groupid");
				group gg = CooDatabase.getInstance(this).getGroup(groupid);
				
				if (gg == null)
				{
					CooLogger.log("INTENT : POST FOR NULL GROUP (One you are not a member of)");
					setMainView(FRAG_GROUPS, false);
				}
				else
				{
					mCooApp.setCurrentGroup(gg);
					setMainView(FRAG_POSTS, false);
				}
			}
			else
			{
				int groupid = json.getInt("groupid");
				group gg = CooDatabase.getInstance(this).getGroup(groupid);
				
				if (gg == null)
				{
					CooLogger.log("INTENT : GENERIC FOR NULL GROUP (One you are not a member of) "+json.toString());
					setMainView(FRAG_GROUPS, false);
				}
				else
				{
					mCooApp.setCurrentGroup(gg);
					setMainView(FRAG_POSTS, false);
				}
			}
		}
		catch(Exception exc)
		{
			CooLogger.log("Do Intent Extra error : "+exc);
		}
		
	}
	
	/**
	 * The calendar button picks the upcoming list or the calendar view from
	 * showUpcomingCalendar(0). Index 0 is used for the global calendar; onKeyDown passes 1 for
	 * group calendars.
	 */
	@Override
	public void onClick(View zView)
	{
		//Remove fragments from back list when moving around the top row. 
		mBackStack.clear();
		
		if (zView == mMainButtons[0])
		{
			setMainView(FRAG_GROUPS);
		}
		else if (zView == mMainButtons[1])
		{
			if (!CooApplication.getInstance().showUpcomingCalendar(0))
				setMainView(FRAG_CALENDAR);
			else
				setMainView(FRAG_CALENDAR_UPCOMING);
			
		}
		else if (zView == mMainButtons[2])
		{
			setMainView(FRAG_CONTACTS);
		}
		else if (zView == mMainButtons[3])
		{
			setMainView(FRAG_PROFILE);
		}
	}
	
	/**
	 * Makes new instances each time it is called, both at creation and after each logon, so
	 * fragments from before logon are dropped. mProfile is bound to whichever application user is
	 * current at that moment.
	 */
	private void resetComponents()
	{
		mNewUser = new newuser();
		mLogon = new logon();
		mSignIn = new signin();
		mGroups = new groups();
		mAddGroup = new addgroup();
		mAbout = new aboutcoo();
		mAddGroupLogon = new addgroup();
		mAddGroupLogon.setLogonAddgroup();
		mNewGroup = new createnewgroup();
		mAddMembers = new addmembers();
		mAddMembersPosts = new addmembers();
		mAddMembersMiddle = new addmembersmiddle();
		mGroupInfo = new groupinfo();
		mGroupEdit = new groupedit();
		mChooseGroup = new groupschoose();
		mCalChooseGroup = new groupsnewcal();
		mChooseMembers = new choosemembers();
		
		//Set Flag that this is the Global calendar viewer and not a group calendar.
		mCalendarList = new calendarlist();
		mCalendarList.setGlobal();
		
		mCalendar = new calendar(); 
		mCalendar.setGlobal();
		mGroupCalendar = new calendar ();
		mGroupCalendarList = new calendarlist();
		
		
		mCalendarEvent = new calendareventview();
		mCalendarCreate = new calendareventcreate();
		// Tells each create screen which view to return to once an event has been created: the
		// group calendar or the posts screen.
		mCalendarCreate.mJumpPageAfterCreate = FRAG_GROUPCALENDAR;
		
		mCalendarCreatePost = new calendareventcreate();
		mCalendarCreatePost.mJumpPageAfterCreate = FRAG_POSTS;
		
		mCalendarEdit = new calendareventedit();
		mContacts= new newcontactswithlocal();
		mPosts = new posts();
		mMessages = new messages();
		mContact = new profile();
		mContact.setMainUser(false);
		mGroupContact= new profile();
		mGroupContact.setMainUser(false);
		mProfile = new profile();
		mProfile.setUser(mCooApp.getApplicationUser());
		mProfile.setMainUser(true);
	}
	
	/**
	 * A new account goes to the add-group screen, an existing one to groups. A modal,
	 * non-cancelable progress dialog with a 0 to 100 bar and no number text is then shown, and the
	 * "logon" online update starts. The dialog stays until LogonFinished dismisses it.
	 */
	public void logonSuccess(boolean zNewAccount)
	{
		resetComponents();
		
		mCurrentImage = mCooApp.getApplicationUser().mProfilePic;
		if (!mCurrentImage.equals(""))
			CooUtils.showImageInView(mCurrentImage, mProfileIcon);
		else
			mProfileIcon.setImageResource(R.drawable.iconlarge96x96);
	
		setMainView(zNewAccount ? FRAG_ADDGROUPLOGON : FRAG_GROUPS,false);
		mLogonDialog = new ProgressDialog(this);
		mLogonDialog.setTitle("Coo Logon");
		mLogonDialog.setMessage("Logging in.. Please Wait..");
        mLogonDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mLogonDialog.setMax(100);
        mLogonDialog.setCancelable(false);
        mLogonDialog.setProgressNumberFormat(null);
        mLogonDialog.setProgressPercentFormat(null);
		mLogonDialog.show();
		mCooApp.OnlineUpdate("logon");
	}
	

	/**
	 * The dismiss is posted to the UI thread only if the dialog is showing. The field is not
	 * cleared, so later LogonPercent calls still post progress to it.
	 */
	public void LogonFinished()
	{
		//On LoggedOn.
		if (mLogonDialog != null)
		{
			if (mLogonDialog.isShowing()) 
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mLogonDialog.dismiss();
					}
				});
			}


		}
	}

	/**
	 * Uses the invite code that was saved before logon. The code is cleared first so it is used
	 * once, and a join request is sent only when the group is not already in the local database.
	 */
	public void FinalUpdateFinished()
	{
		//On LoggedOn.
		String code = mCooApp.getOnCreateJoinLink();
		if (!code.equals(""))
		{
			mCooApp.setJoinGroup("");
			group gg = CooDatabase.getInstance().getGroup(code);
			if (gg == null)
			{
				DataApiManager.joinGroup(mCooApp.getUserID(), code);
			} else
			{
				CooLogger.log("Allready a member of group : " + gg.mName);
			}
		}
	}

	/**
	 * Does nothing until logonSuccess has created the dialog; the new value is applied on the UI
	 * thread through UpdateLogon.
	 */
	public void LogonPercent(int zPercent)
	{
		//When the refresh and online status is updating the user
		if (mLogonDialog != null)
		{
			runOnUiThread(new UpdateLogon(zPercent));
		}
	}
	
	/**
	 * Carries one percent value to the UI thread, where it sets the progress dialog's bar.
	 */
	public class UpdateLogon implements Runnable
	{
		int mPercent;
		public UpdateLogon(int zPercent)
		{
			mPercent = zPercent;
		}
		@Override
		public void run()
		{
			mLogonDialog.setProgress(mPercent);
		}
	}
	
	/**
	 * Same as the two-argument form with the slower, animated fade.
	 */
	public void setMainView(int zView)
	{
		setMainView(zView,true);
	}

	/**
	 * Time of the last accepted screen change, used for the 500 ms limit below.
	 */
	long mLastViewChange = 0;
	
	/**
	 * Asking for the screen already shown only calls resetView, with no transaction and no time
	 * limit. A different screen requested within 500 ms of the last accepted change is dropped and
	 * only logged: changes at t=1000 and t=1400 keep the first, while one at t=1500 would be
	 * accepted. A dropped change leaves mFromBack as it was.
	 */
	public void setMainView(int zView,boolean zAnimate)
	{
		if (zView == mCurrentView)
		{
			mCurrentFragment.resetView();
			CooLogger.log("Current View Allready Set " + mCurrentView + " Animate:" + zAnimate);
		} else
		{
			long timenow = System.currentTimeMillis();
			
			if ((timenow - mLastViewChange) >= 500)
			{
				mLastViewChange = timenow;
				
				mOldView = mCurrentView;
				mCurrentView = zView;

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
				
				if (zAnimate)
					fragmentTransaction.setCustomAnimations(R.animator.coofadein, R.animator.coofadeout);
				else
					fragmentTransaction.setCustomAnimations(R.animator.coofadeinfast, R.animator.coofadeoutfast);
	
				// Only the four bottom-bar screens set this to true; every other screen hides the
				// bar.
				boolean bottomvisible = false;
	
				// All labels are reset to black, and the chosen root screen then colours its own
				// label. Icons are changed only in the root branches, which is harmless because
				// the bar is hidden elsewhere.
				for (int i = 0; i < 4; i++)
				{
					mButtonText[i].setTextColor(Color.BLACK);
				}
	
				// Root screens show their own icon in colour, the others grey, and paint their
				// label blue. The profile screen is shown as active through the border colour of
				// the round icon.
				if (zView == FRAG_GROUPS)
				{
					bottomvisible = true;
					mCurrentFragment = mGroups;
					mButtonIcons[0].setImageResource(R.drawable.but_groups);
					mButtonIcons[1].setImageResource(R.drawable.but_cal_grey);
					mButtonIcons[2].setImageResource(R.drawable.but_contacts_grey);
					mButtonText[0].setTextColor(Color.parseColor("#2FA1E0"));
					mProfileIcon.setBorderColor(Color.parseColor("#CCCCCC"));
				} else if (zView == FRAG_CREATEGROUP)
				{
					mCurrentFragment = mNewGroup;
				} else if (zView == FRAG_ADDGROUP)
				{
					mCurrentFragment = mAddGroup;
				} else if (zView == FRAG_ADDGROUPLOGON)
				{
					mCurrentFragment = mAddGroupLogon;
				} else if (zView == FRAG_ADDMEMBERS)
				{
					mCurrentFragment = mAddMembers;
				} else if (zView == FRAG_ADDMEMBERS_POSTS)
				{
					mCurrentFragment = mAddMembersPosts;
				} else if (zView == FRAG_ADDMEMBERSMID)
				{
					mCurrentFragment = mAddMembersMiddle;
				} else if (zView == FRAG_GROUPINFO)
				{
					mCurrentFragment = mGroupInfo;
				} else if (zView == FRAG_GROUPEDIT)
				{
					mCurrentFragment = mGroupEdit;
				} else if (zView == FRAG_CHOOSEGROUP)
				{
					mCurrentFragment = mChooseGroup;
				} else if (zView == FRAG_CALCHOOSEGROUP)
				{
					mCurrentFragment = mCalChooseGroup;
				} 
				else if (zView == FRAG_CHOOSEMEMBERS)
				{
					mCurrentFragment = mChooseMembers;
				} 
				else if (zView == FRAG_POSTS)
				{
					// Records on the application that events are now being opened from posts.
					mCooApp.setEventFromPosts();
					mCurrentFragment = mPosts;
				} else if (zView == FRAG_MESSAGES)
				{
					mCurrentFragment = mMessages;
				} else if (zView == FRAG_CALENDAR)
				{
					bottomvisible = true;
					mCurrentFragment = mCalendar;
					// Marks the global calendar as the event origin, which onKeyDown reads when
					// leaving messages or a new event. The group calendar branches below pass
					// false.
					mCooApp.setEventFromCalendar(true);
					
					mButtonIcons[0].setImageResource(R.drawable.but_groups_grey);
					mButtonIcons[1].setImageResource(R.drawable.but_cal);
					mButtonIcons[2].setImageResource(R.drawable.but_contacts_grey);
					mButtonText[1].setTextColor(Color.parseColor("#2FA1E0"));
					mProfileIcon.setBorderColor(Color.parseColor("#CCCCCC"));
				} else if (zView == FRAG_CALENDAR_UPCOMING)
				{
					bottomvisible = true;
					mCurrentFragment = mCalendarList;
					mCooApp.setEventFromCalendar(true);
					
					mButtonIcons[0].setImageResource(R.drawable.but_groups_grey);
					mButtonIcons[1].setImageResource(R.drawable.but_cal);
					mButtonIcons[2].setImageResource(R.drawable.but_contacts_grey);
					mButtonText[1].setTextColor(Color.parseColor("#2FA1E0"));
					mProfileIcon.setBorderColor(Color.parseColor("#CCCCCC"));
					
				}
				
				else if (zView == FRAG_GROUPCALENDAR)
				{
					mCurrentFragment = mGroupCalendar;
					mCooApp.setEventFromCalendar(false);
				} 
				else if (zView == FRAG_GROUPCALENDAR_UPCOMING)
				{
					mCurrentFragment = mGroupCalendarList;
					mCooApp.setEventFromCalendar(false);
					
				} 
				else if (zView == FRAG_CALEVENT)
				{
					mCurrentFragment = mCalendarEvent;
				} else if (zView == FRAG_NEWCALEVENT)
				{
					mCurrentFragment = mCalendarCreate;
					// Sets the alias that onActivityResult uses to deliver a picked calendar
					// picture to the visible create screen.
					mCurrentCalendarCreate = mCalendarCreate;
				} else if (zView == FRAG_NEWCALEVENT_POSTS)
				{
					mCurrentFragment = mCalendarCreatePost;
					mCurrentCalendarCreate = mCalendarCreatePost;
				} 
				else if (zView == FRAG_EDITCALEVENT)
				{
					mCurrentFragment = mCalendarEdit;
				} else if (zView == FRAG_CONTACTS)
				{
					bottomvisible = true;
					mCurrentFragment = mContacts;
					mButtonIcons[0].setImageResource(R.drawable.but_groups_grey);
					mButtonIcons[1].setImageResource(R.drawable.but_cal_grey);
					mButtonIcons[2].setImageResource(R.drawable.but_contacts);
					mButtonText[2].setTextColor(Color.parseColor("#2FA1E0"));
					mProfileIcon.setBorderColor(Color.parseColor("#CCCCCC"));
				} else if (zView == FRAG_CONTACT)
				{
					// Both contact screens are bound again to the application's current contact on
					// every switch, so one instance can show different people.
					mContact.setUser(mCooApp.getCurrentContact());
					mCurrentFragment = mContact;
				} else if (zView == FRAG_GROUPCONTACT)
				{
					mGroupContact.setUser(mCooApp.getCurrentContact());
					mCurrentFragment = mGroupContact;
				} else if (zView == FRAG_PROFILE)
				{
					// The profile is bound again to the application user each time, so changes
					// since the last visit are picked up.
					mProfile.setUser(mCooApp.getApplicationUser());
					bottomvisible = true;
					mCurrentFragment = mProfile;
					mButtonIcons[0].setImageResource(R.drawable.but_groups_grey);
					mButtonIcons[1].setImageResource(R.drawable.but_cal_grey);
					mButtonIcons[2].setImageResource(R.drawable.but_contacts_grey);
					mButtonText[3].setTextColor(Color.parseColor("#2FA1E0"));
					mProfileIcon.setBorderColor(Color.parseColor("#2FA1E0"));
				}
				else if (zView == FRAG_ABOUTCOO)
				{
					mCurrentFragment = mAbout;
				}
				else if (zView == FRAG_LOGON)
				{
					mCurrentFragment = mLogon;
				} else if (zView == FRAG_SIGNIN)
				{
					mCurrentFragment = mSignIn;
				} else if (zView == FRAG_NEWUSER)
				{
					mCurrentFragment = mNewUser;
				}
	
				// Screens reached with the back key keep their state; all other switches reset the
				// screen.
				if (!mFromBack)
				{
					mCurrentFragment.resetView();
				}
				clearFromBack();
	
				
				
				// An animated switch slides the bar only when its visibility changes. A fast
				// switch sets visibility directly, and mBottomVisible is then updated for the next
				// comparison.
				if (bottomvisible)
				{
					if (zAnimate)
					{
						if (!mBottomVisible)
						{
							mBottomRow.startAnimation(mSlideUp);
						}
					}
					else
						mBottomRow.setVisibility(View.VISIBLE);
					
					// The unread badge is refreshed whenever a root screen is shown.
					setGlobalUnreadCount();
					
				} else
				{
					if (zAnimate)
					{
						if (mBottomVisible)
						{
							mBottomRow.startAnimation(mSlideDown);
						}
					}
					else
						mBottomRow.setVisibility(View.GONE);
				}
				
				mBottomVisible = bottomvisible;
				// executePendingTransactions applies the replace at once, so the new fragment is
				// attached before this method returns.
				fragmentTransaction.replace(R.id.main_container, mCurrentFragment);
				
				fragmentTransaction.commit();
				fragmentManager.executePendingTransactions();
			}
			else
			{
				CooLogger.log("Not enough time to change window..!");
			}
	
		}
		
	}
	
	/**
	 * Sums unread counts from the database. A total of 3 shows "3" on the groups button, and zero
	 * or less hides the badge.
	 */
	public void setGlobalUnreadCount()
	{
		int tot = CooDatabase.getInstance().getTotalUnreadCount();
		
		if (tot > 0)
		{
			mGroupsUnread.setVisibility(View.VISIBLE);
			mGroupsUnread.setText(""+tot);
		}
		else
		{
			mGroupsUnread.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Overrides the base activity's push hook. It marks data for refresh, updates the badge and
	 * forwards the message to the current screen. Any exception from that screen, including a null
	 * screen before the first switch, is caught and printed.
	 */
	@Override
	public void newGCMreceived(String zMessage)
	{
		CooApplication.setRefresh();
		setGlobalUnreadCount();
		
		try
		{
			mCurrentFragment.update(zMessage);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Returns true only when Play services report SUCCESS. A resolvable problem shows the platform
	 * error dialog with request code 9000, and any other problem is only logged.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private boolean checkPlayServices()
	{
		boolean ans = true;
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (apiAvailability.isUserResolvableError(resultCode))
			{
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else
			{
				Log.v("CooSocial", "This device is not supported.");
			}
			ans = false;
		}
		return ans;
	}


	/**
	 * Public so other code can mark the next setMainView as a back navigation.
	 */
	public void setFromBack()
	{
		mFromBack=true;
	}

	public void clearFromBack()
	{
		mFromBack=false;
	}

	/**
	 * Back presses are consumed in every mapped case and move to a fixed parent screen with
	 * mFromBack set. Add-members screens reached from the new-group flow do nothing. Screens with
	 * no mapping use the double-press rule below, and other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setFromBack();
			if (mCurrentView == FRAG_POSTS)
			{
				setMainView(FRAG_GROUPS);
			}
			else if (mCurrentView == FRAG_SIGNIN)
			{
				setMainView(FRAG_LOGON);
			}
			else if (mCurrentView == FRAG_ADDGROUP)
			{
				setMainView(FRAG_GROUPS);
			}
			else if (mCurrentView == FRAG_ADDGROUPLOGON)
			{
				setMainView(FRAG_GROUPS);
			}
			else if (mCurrentView == FRAG_CREATEGROUP)
			{
				setMainView(FRAG_GROUPS);
			}
			else if (mCurrentView == FRAG_CHOOSEGROUP)
			{
				setMainView(FRAG_CONTACTS);
			}
			else if (mCurrentView == FRAG_CALCHOOSEGROUP)
			{
				setFromBack();
				setMainView(FRAG_NEWCALEVENT);
			}
			else if (mCurrentView == FRAG_ADDMEMBERS_POSTS)
			{
					setMainView(FRAG_POSTS);
			}
			else if (mCurrentView == FRAG_ADDMEMBERS)
			{
				// When add-members was opened from a new group, back is consumed without switching
				// screens.
				if (!mCooApp.isAddMembersFromNew())
					setMainView(FRAG_GROUPINFO);
			}
			else if (mCurrentView == FRAG_ADDMEMBERSMID)
			{	
				if (!mCooApp.isAddMembersFromNew())
					setMainView(FRAG_GROUPINFO);
			}
			else if (mCurrentView == FRAG_GROUPINFO)
			{	
					setMainView(FRAG_POSTS);
			}
			
			else if (mCurrentView == FRAG_GROUPEDIT)
			{	
				setMainView(FRAG_GROUPINFO);
			}
			else if (mCurrentView == FRAG_CHOOSEMEMBERS)
			{
				setMainView(FRAG_GROUPEDIT);
			}
			else if (mCurrentView == FRAG_MESSAGES)
			{	
				// Leaving messages returns to the calendar it was opened from: global or group,
				// shown as the upcoming list or the calendar as showUpcomingCalendar(0) or (1)
				// decides. Otherwise it returns to posts.
				if (mCooApp.isFromAnyCalendar())
				{
					if (mCooApp.isFromGlobalCalendar())
					{
						if (mCooApp.showUpcomingCalendar(0))		
							setMainView(FRAG_CALENDAR_UPCOMING);
						else
							setMainView(FRAG_CALENDAR);
					}
					else
					{
						if (mCooApp.showUpcomingCalendar(1))
							setMainView(FRAG_GROUPCALENDAR_UPCOMING);
						else
							setMainView(FRAG_GROUPCALENDAR);
					}
				}
				else
				{
					setMainView(FRAG_POSTS);
				}
			}
			else if (mCurrentView == FRAG_ABOUTCOO)
			{	
				setMainView(FRAG_PROFILE);
			}
			else if (mCurrentView == FRAG_CONTACT)
			{
					setMainView(FRAG_CONTACTS);
			}
			else if (mCurrentView == FRAG_GROUPCONTACT)
			{
				setMainView(FRAG_GROUPINFO);
			}
			else if (mCurrentView == FRAG_NEWUSER)
			{	
					setMainView(FRAG_LOGON);
			}
			
			else if (mCurrentView == FRAG_GROUPCALENDAR) 
			{	
				setMainView(FRAG_POSTS);
			}
			else if (mCurrentView == FRAG_GROUPCALENDAR_UPCOMING) 
			{	
				setMainView(FRAG_POSTS);
			}
			else if (mCurrentView == FRAG_NEWCALEVENT_POSTS)
			{	
				setMainView(FRAG_POSTS);
			}
			else if (mCurrentView == FRAG_NEWCALEVENT)
			{	
				if (mCooApp.isFromGlobalCalendar())
				{
					if (mCooApp.showUpcomingCalendar(0))		
						setMainView(FRAG_CALENDAR_UPCOMING);
					else
						setMainView(FRAG_CALENDAR);
				}
				else
				{
					if (mCooApp.showUpcomingCalendar(1))
						setMainView(FRAG_GROUPCALENDAR_UPCOMING);
					else
						setMainView(FRAG_GROUPCALENDAR);
				}
			}
			else if (mCurrentView == FRAG_EDITCALEVENT)
			{	
				setMainView(FRAG_MESSAGES);
			}
			else
			{
				// A second press within 2000 ms exits: presses at 10000 and 11500 exit, but 10000
				// then 12500 only show the toast again. Exiting after a link jump uses the default
				// handling; otherwise moveTaskToBack keeps the activity alive in the background.
				long time = System.currentTimeMillis();
				if ((time - lastBackClick) < 2000)
				{
					lastBackClick =time;
					if (mFromCalendarJump)
					{
						CooLogger.log("ANdroid BACK!");
						return super.onKeyDown(keyCode, event);
					}
					else
					{
						moveTaskToBack(true);
					}
				}
				else
				{
					lastBackClick = time;
					Toast.makeText(this, "Click back again to exit..", Toast.LENGTH_SHORT).show();
				}
				
				
				return true;
			}
			return true;
		}
		
		CooLogger.log("ANdroid BACK!");
		return super.onKeyDown(keyCode, event);
		
	}


	/**
	 * Loads any image Uri string into the bottom-bar profile icon through the image loader.
	 */
	public void setProfileIcon(String zProfilePic)
	{
		ImageLoader.getInstance().displayImage(zProfilePic,mProfileIcon);
	}
	

	/**
	 * Path fields for the message-picture request, used like the other picture pairs above.
	 */
	Uri mRESULT_MESSAGE_PIC=null;
	String mFileRESULT_MESSAGE_PIC="";
	
	/**
	 * In each image case the picked Uri goes into a field, is rescaled on a new thread so decoding
	 * stays off the UI thread, and the resulting path is posted back to the fragment. An
	 * IOException is logged and leaves the fragment unchanged. Message, profile background, post
	 * and calendar pictures use the 1024 limit; the profile picture and group icons use 512.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		CooLogger.log("Activity Result REQ:"+requestCode+" RES:"+resultCode);

		switch (requestCode)
		{
		case RESULT_MESSAGE_PIC:
				if (resultCode == RESULT_OK)
				{
					mRESULT_MESSAGE_PIC = imageReturnedIntent.getData();
					
					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{

								File mpic = convertImageToFile(mRESULT_MESSAGE_PIC,true);
								
								mFileRESULT_MESSAGE_PIC="file://"+mpic.getAbsolutePath();
							
								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										mMessages.setNewMessagePic(mFileRESULT_MESSAGE_PIC);
									}
								};
								runOnUiThread(ui);

								
							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}
								
	
	
						}
					});
					tt.start();
	
		
				}
				break;
				
		case RESULT_NEWUSER_MAINPIC:
				if (resultCode == RESULT_OK)
				{
					Uri imageUri = imageReturnedIntent.getData();
					mNewUser.setProfilePic(imageUri);
				}
				break;
	
		case RESULT_PROFILE_MAINPIC:
				if (resultCode == RESULT_OK)
				{
					mRESULT_PROFILE_MAINPIC = imageReturnedIntent.getData();
					
					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								File mpic = convertImageToFile(mRESULT_PROFILE_MAINPIC);

								mFileRESULT_PROFILE_MAINPIC="file://"+mpic.getAbsolutePath();
								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										// The new profile picture also replaces the round icon in
										// the bottom bar.
										mProfile.resetPicToFile(true, mFileRESULT_PROFILE_MAINPIC);
										ImageLoader.getInstance().displayImage(mFileRESULT_PROFILE_MAINPIC,mProfileIcon);
									}
								};
								runOnUiThread(ui);


							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}



						}
					});
					tt.start();

				}
				break;
		case RESULT_PROFILE_BACKPIC:
				if (resultCode == RESULT_OK)
				{
					mRESULT_PROFILE_BACKPIC = imageReturnedIntent.getData();
					

					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{


								File mpic = convertImageToFile(mRESULT_PROFILE_BACKPIC,true);
								mFileRESULT_PROFILE_BACKPIC="file://"+mpic.getAbsolutePath();
								
								
								

								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										mProfile.resetPicToFile(false, mFileRESULT_PROFILE_BACKPIC);
									}
								};
								runOnUiThread(ui);


							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}

						}
					});
					tt.start();
				}
				break;
		case RESULT_CREATEGROUP_ICON:
				if (resultCode == RESULT_OK)
				{
					mRESULT_CREATEGROUP_ICON = imageReturnedIntent.getData();
					

					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{


								File mpic = convertImageToFile(mRESULT_CREATEGROUP_ICON);
								mFileRESULT_CREATEGROUP_ICON="file://"+mpic.getAbsolutePath();
								
								
								

								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										mNewGroup.resetPicToFile(mFileRESULT_CREATEGROUP_ICON);
									}
								};
								runOnUiThread(ui);


							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}

						}
					});
					tt.start();
				

				}
				break;
				
		case RESULT_GROUPINFO_ICON:
				if (resultCode == RESULT_OK)
				{
					mRESULT_GROUPINFO_ICON = imageReturnedIntent.getData();
					

					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{


								File mpic = convertImageToFile(mRESULT_GROUPINFO_ICON);
								mFileRESULT_GROUPINFO_ICON="file://"+mpic.getAbsolutePath();
								
								
								

								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										mGroupEdit.resetPicToFile(mFileRESULT_GROUPINFO_ICON);
									
									}
								};
								runOnUiThread(ui);


							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}

						}
					});
					tt.start();

				}
				break;
				
			case RESULT_POST_ICON:
				if (resultCode == RESULT_OK)
				{
					mRESULT_POST_ICON = imageReturnedIntent.getData();
					

					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{


								File mpic = convertImageToFile(mRESULT_POST_ICON,true);
								mFileRESULT_POST_ICON="file://"+mpic.getAbsolutePath();
									
								

								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										mPosts.setNewPostPic(mFileRESULT_POST_ICON);
									}
								};
								runOnUiThread(ui);

								
							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}

						}
					});
					tt.start();

				}
				break;
				
				
			case RESULT_CALENDAR_PIC:
			
				
				if (resultCode == RESULT_OK)
				{
					mRESULT_CALENDAR_PIC = imageReturnedIntent.getData();
					CooLogger.log("Image selected "+mRESULT_CALENDAR_PIC);
					
					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								File mpic = convertImageToFile(mRESULT_CALENDAR_PIC,true);
								mFileRESULT_CALENDAR_PIC="file://"+mpic.getAbsolutePath();
								
								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										// Delivered to whichever create screen setMainView last
										// showed.
										mCurrentCalendarCreate.setCalendarPic(mFileRESULT_CALENDAR_PIC);
									}
								};
								runOnUiThread(ui);

								
							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}

						}
					});
					tt.start();

				}
				break;
			
			case RESULT_CALENDAREDIT_PIC:
				if (resultCode == RESULT_OK)
				{
					mRESULT_CALENDAREDIT_PIC = imageReturnedIntent.getData();
					Thread tt = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								File mpic = convertImageToFile(mRESULT_CALENDAREDIT_PIC,true);
								mFileRESULT_CALENDAREDIT_PIC="file://"+mpic.getAbsolutePath();
								
								Runnable ui = new Runnable()
								{
									@Override
									public void run()
									{
										mCalendarEdit.setCalendarPic(mFileRESULT_CALENDAREDIT_PIC);
									}
								};
								runOnUiThread(ui);

								
							} catch (IOException e)
							{
								CooLogger.log("ERROR on image convert : " + e);
								e.printStackTrace();
							}

						}
					});
					tt.start();

				}
				break;	
				
			// This request checks for result code 1, not RESULT_OK, which is -1. On a match it
			// refreshes and opens the current group's posts.
			case RESULT_CONTACTPAGE:
				if (resultCode == 1)
				{
					CooLogger.log("Contact Group "+mCooApp.getCurrentGroup().mName);
					CooApplication.setRefresh();
					
					setMainView(FRAG_POSTS,false);
				
					
				}
				break;

		default:
                break;
		}
	}
	

    /**
     * Uses the smaller limit of 512 pixels.
     */
    public File convertImageToFile(Uri zImage)throws IOException
    {
    	return convertImageToFile(zImage,false);
    }
    
    /**
     * Decodes the whole image, fits its longer side to the limit and keeps the aspect ratio. With
     * limit 1024, 2048x1536 becomes 1024x768. With 512, 600x1600 becomes 192x512. An image under
     * the limit on both sides, such as 300x200, keeps its size. Sizes are truncated to int.
     */
    public File convertImageToFile(Uri zImage,boolean zLarge)throws IOException
    {
    	 InputStream imageStream;
    	 imageStream = getContentResolver().openInputStream(zImage);
		 Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
		 imageStream.close();
		 // A stream that does not decode to a bitmap is reported as an IOException, which the
		 // callers' catch blocks already log.
		 if (selectedImage == null)
			 throw new IOException("Not an image: " + zImage);

		 float w = selectedImage.getWidth();
		 float h = selectedImage.getHeight();
		 
		 float max=512;
		 if (zLarge)
			 max = 1024;
		 float newwidth = max;
		 float newheight = max*(h/w);
		 // A picture taller than wide is capped by its height instead
		 if (h > w)
		 {
			 newwidth = max*(w/h);
			 newheight = max;
		 }
		 
		 if ((w < max) && (h < max))
		 {
			 newwidth = w;
			 newheight = h;
		 }
		 Bitmap scaledImage = Bitmap.createScaledBitmap(selectedImage,(int) newwidth,(int) newheight, true);

		 // The name is a random 128-bit number written in base 32 plus ".jpg". The file is kept in
		 // a temp_images folder under the app's internal files directory, which is created if
		 // missing, and written as JPEG at quality 95.
		 String rand = new BigInteger(128, new Random()).toString(32).concat(".jpg");
		 File images = new File(getFilesDir(), "temp_images");
		 images.mkdirs();
		 File imagefile = new File(images, rand);
		 FileOutputStream fOutputStream = new FileOutputStream(imagefile);
		 scaledImage.compress(Bitmap.CompressFormat.JPEG, 95, fOutputStream);
		 fOutputStream.flush();
		 fOutputStream.close();
		 return imagefile;
    }

    /**
     * Writes the given bitmap with the same random naming, folder and JPEG quality as
     * convertImageToFile, but without any scaling.
     */
    public File saveImage(Bitmap zImage)throws IOException
    {



            String rand = new BigInteger(128, new Random()).toString(32).concat(".jpg");
            File images = new File(getFilesDir(), "temp_images");
            images.mkdirs();
            File imagefile = new File(images, rand);

            FileOutputStream fOutputStream = new FileOutputStream(imagefile);
            zImage.compress(Bitmap.CompressFormat.JPEG, 95, fOutputStream);
            fOutputStream.flush();
            fOutputStream.close();

            return imagefile;

    }



/**
 * Builds a resource Uri from the resource scheme, the package name, the type name and the entry
 * name, joined by slashes; for example a drawable named icon ends in "/drawable/icon". An unknown
 * id throws Resources.NotFoundException.
 */
public static final Uri getUriToResource(Context context, int resId)
    throws Resources.NotFoundException 
{
    Resources res = context.getResources();
    Uri resUri = Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
            res.getResourcePackageName(resId) + '/' +
            res.getResourceTypeName(resId) + '/' +
            res.getResourceEntryName(resId));
    return resUri;
}
}
