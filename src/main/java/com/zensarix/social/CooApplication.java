/*
 * Holds process-wide app state and routes work to background message processors. onCreate must run
 * first: it sets the static instance, installs a crash handler that schedules a restart, restores
 * the logged-in user, sync setting, sponsor and unread list from shared preferences, and builds
 * the calendar, contacts, pager, log, SMS and subscription processors. Most public methods either
 * post a Message to one of those processors or keep screen-to-screen selections in memory. Push
 * messages and local refresh requests both pass through processNewGCM, which drops repeats before
 * they reach the lazily created GCMProcessStack.
 */
package com.zensarix.social;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.calendar.calendarmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.groups.sponsorgroup;
import com.zensarix.social.gcm.CooSocialPreferences;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.http.GCMProcessStack;
import com.zensarix.social.processors.GCMSubscriber;
import com.zensarix.social.processors.LocalCalendarProcess;
import com.zensarix.social.processors.LocalContacts;
import com.zensarix.social.processors.LogsProcessor;
import com.zensarix.social.processors.PagerProcessor;
import com.zensarix.social.processors.SMSProcessor;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.messages.Message;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CooApplication extends Application
{
    /**
     * Returns the instance stored by onCreate, so it is null until the application has been
     * created.
     */
    public static CooApplication getInstance() { return mCooApplication; }



    ////////////////////////////////////////////////////////////////
    // Pager Functions
    ////////////////////////////////////////////////////////////////
    int mGroupsPager = 0;
    /**
     * Page counter for the groups list: callers read it, step it once per page and reset it to 0
     * to start over.
     */
    public int getGroupsPager() { return mGroupsPager; }
    public void incrementGroupPager() { mGroupsPager++; }
    public void resetGroupPager() { mGroupsPager = 0; }


    // location to store phone contacts
    ArrayList<baseobjects> mPhoneContacts = new ArrayList<baseobjects>();

    /**
     * Clears the selection both in the database and in the in-memory phone contact list. Every
     * element of mPhoneContacts must be a user, because each one is cast before mSelected is
     * cleared.
     */
    public void setAllUserNotSelected()
    {
        CooDatabase.getInstance().setAllDatabaseUsersNotSelected();
        for ( baseobjects res : mPhoneContacts ) {
            ((user) res).mSelected = 0;
        }
    }



    // GOOGLE ANALYTICS TRACKER
    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created on first use and then reused; the method is synchronized so two threads cannot
        // each build a tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }

        return mTracker;
    }

    // Refresh Variables
    public static int REFRESH_GROUP = 0;
    public static int REFRESH_CALENDAR = 1;
    public static int REFRESH_GROUPCALENDAR = 2;
    public static int REFRESH_CALENDAR_LIST = 3;
    public static int REFRESH_GROUPCALENDAR_LIST = 4;
    public static int REFRESH_CONTACTS = 5;
    public static int REFRESH_POSTS = 6;
    public static int REFRESH_MESSAGES = 7;
    public static int REFRESH_PROFILE = 8;
    /**
     * One flag per REFRESH_ constant, so its size of 9 must grow with any new constant from 9
     * upward.
     */
    static boolean [] mRefreshCounter = new boolean[9];

    /**
     * Filter choices for adding members, stored through setAddMemberType.
     */
    public static int ADD_MEMBERS_ALL = 0;
    public static int ADD_MEMBERS_NOT_IN_GROUP = 1;
    public static int ADD_MEMBERS_NOT_IN_MODS = 2;

    /**
     * Reads and clears the flag in one call, so each screen sees a pending refresh once. For
     * example, after setRefresh, isRefresh(REFRESH_POSTS) returns true and a second call returns
     * false. The index must lie from 0 to 8.
     */
    public static boolean isRefresh( int zRefresh ) {
        boolean ret = mRefreshCounter[zRefresh];
        mRefreshCounter[zRefresh] = false;
        return ret;
    }

    /**
     * Marks every screen as needing a refresh; each flag then stays set until isRefresh consumes
     * it.
     */
    public static void setRefresh()
    {
        CooLogger.log("RFERESH COOAPP!!");
        for ( int i=0; i<mRefreshCounter.length; i++ )
            mRefreshCounter[i] = true;
    }


    /*
     * Send an SMS Via Coo
     */
    public void sendSMS(String zPhone, String zMessage )
    {
        // The send runs asynchronously in SMSProcessor; this method only queues the request and
        // returns.
        Message msg = new Message(SMSProcessor.SMS_SENDMESSAGE);
        msg.addString("phone", zPhone);
        msg.addString("message", zMessage);

        mSMS.PostMessage(msg);
    }

    /*
     * Log To Coo
     */
    public void log( String zmessage )
    {
        // The current user id is read when the message is built, so a log made before login
        // carries the id of the default user object.
        Message msg = new Message(LogsProcessor.LOGS_MESSAGE);
        msg.addInteger("userid", getUserID() );
        msg.addString("message", zmessage);

        mLogsProcessor.PostMessage(msg);
    }


    /**
     * Static, so the current user, token and login state are shared across the process and
     * restored by onCreate.
     */
    public static user mApplicationUser = new user();
    public static String mGCMRegistrationToken = "";
    public static boolean mLoggedIn = false;

    //////////////////////////////////////////////////////////////////////////////
    // Sending data to local calendar
    public void UpdateLocalcalendar( int zGroupID )
    {
        // All events of the group are sent along with the user's sync choice, leaving the calendar
        // processor to decide what to write when sync is off.
        ArrayList<calendarevent> events = CooDatabase.getInstance().getAllEvents(zGroupID);

        boolean syncToCalendar = getApplicationUser().mSyncToCalendar == 1;

        Message cal = new Message(LocalCalendarProcess.UPDATE_CALENDAR);
        cal.addInteger("groupid", zGroupID);
        cal.addBoolean("synctocalendar", syncToCalendar);
        cal.addObject("events", events);

        mLocalCalendar.PostMessage(cal);
    }

    public void UpdateLocalcalendarAddEvent( calendarevent zEvent )
    {
        // Unlike UpdateLocalcalendar, nothing is queued at all when the user has calendar sync
        // turned off.
        boolean syncToCalendar = getApplicationUser().mSyncToCalendar == 1;
        if ( syncToCalendar ) {
            Message cal = new Message(LocalCalendarProcess.INSERT_CALENDAR_EVENT);
            cal.addObject("event", zEvent);

            mLocalCalendar.PostMessage(cal);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    public void subscribeToTopic( String zToken, String zTopic )
    {
        // Both subscribe and unsubscribe queue the token and topic for GCMSubscriber and return at
        // once.
        Message sub = new Message(GCMSubscriber.GCM_SUBSCRIBE);
        sub.addString("token", zToken );
        sub.addString("topic", zTopic);
        mGCMSubscribe.PostMessage(sub);
    }
    public void unsubscribeToTopic( String zToken, String zTopic )
    {
        Message sub = new Message(GCMSubscriber.GCM_UNSUBSCRIBE);
        sub.addString("token", zToken );
        sub.addString("topic", zTopic);
        mGCMSubscribe.PostMessage(sub);
    }

    public void scrapeLocalContacts()
    {
        Message sub = new Message(LocalContacts.LOCAL_CONTACTS_SCRAPE);
        mLocalContacts.PostMessage(sub);
    }

    public ArrayList<baseobjects> getPhoneContacts() { return mPhoneContacts; }

    public void setPhoneContacts( ArrayList<baseobjects> zPhoneContacts ){ mPhoneContacts = zPhoneContacts; }

    public LocalContacts getLocalContactManager() { return mLocalContacts; }

    /**
     * Defaults to the global setting, which is the one that is also persisted.
     */
    public void setSyncLocalContacts( boolean zSync )  { setSyncLocalContacts(zSync,true); }
    /**
     * Only the global setting is stored, under its preference key, and onCreate restores it from
     * there; the group setting is kept in memory.
     */
    public void setSyncLocalContacts( boolean zSync, boolean zGlobal )
    {
        // Only one of the two flags changes; the other keeps its value.
        if ( zGlobal ) mLocalContacts.mSyncLocalContactsGlobal = zSync;
        else           mLocalContacts.mSyncLocalContactsGroup  = zSync;

        SharedPreferences prefs = getSharedPrefs();
        // commit writes synchronously, so the setting is on disk before this method returns.
        if ( zGlobal ) prefs.edit().putBoolean(SP_SYNCCONTACTS, zSync).commit();
    }

    /*
     * Pager Function - send to message queue
     */
    public void PagerPosts( int zGroupID, int zStartNum )
    {
        // Asynchronous paging starts from empty post and message lists; use synchronousPagerPosts
        // to pass earlier results in.
        Message sub = new Message(PagerProcessor.PAGER_REFRESHPOSTS);
        sub.addInteger("groupid", zGroupID);
        sub.addInteger("startnum", zStartNum);
        sub.addObject("oldposts", new ArrayList<post>() );
        sub.addObject("oldmessages", new ArrayList<message>() );
        mPagerProcessor.PostMessage(sub);
    }

    /**
     * Runs paging on the caller's thread rather than through the queue. Any exception is logged
     * and swallowed, so the caller gets no signal of failure.
     */
    public void synchronousPagerPosts( int zGroupID, int zStartNum, ArrayList<post> zOldPosts, ArrayList<message> zOldMessages  )
    {
        try {
            mPagerProcessor.doPagerFunc( zGroupID, zStartNum, zOldPosts, zOldMessages );
        } catch( Exception exc ) {
            CooLogger.log("error dopagerfunc : "+exc);
        }
    }

    public void doGroupsPager( int zStartNum )
    {
        // Sends a local "groupspager" request; the start number travels in the groupid field of
        // the request built by OnlineUpdate.
        OnlineUpdate("groupspager", zStartNum );
    }



    // Pager running test
    boolean mPagerRunning = false;
    /**
     * Plain flag with no locking; callers set it with PagerRunning and clear it with
     * Pagerfinished.
     */
    public boolean isPagerRunning() { return mPagerRunning; }
    public void Pagerfinished() { mPagerRunning = false; }
    public void PagerRunning() { mPagerRunning = true; }


    //////////////////////////////////////////////////////////////////////////////
    public synchronized void processNewGCM( String zFrom, String zMessage )
    {
        // The stack is built on first use, and the current main activity is passed to it on every
        // call whenever one is set.
        if ( mGCMStack == null )
            mGCMStack = new GCMProcessStack(this);
        if ( mMainActivity != null )
            mGCMStack.mMainActivity = mMainActivity;

        Message gcm = new Message(GCMProcessStack.GCM_MESSAGE);
        gcm.addObject("from", zFrom);
        gcm.addObject("message", zMessage);

        try {
            // The payload must be JSON with a "function" string; otherwise the JSONException
            // branch logs it and nothing is queued.
            JSONObject json = new JSONObject(zMessage);
            String function = json.getString("function");
            // These four functions are always queued, even when identical to an earlier one, so
            // repeated refreshes, logons and paging requests are never dropped.
            if ( function.equals("refresh") || function.equals("logon") || function.equals("groupspager") || function.equals("refreshphonecontacts") ) {
                mGCMStack.PostMessage(gcm);
            }
            else if ( !checkForMessage( json ) ) {
                // Any other function is queued only if checkForMessage has not seen a matching
                // message before; matches are logged and dropped.
                mGCMStack.PostMessage(gcm);
            }
            else {
                CooLogger.log("DUPLICATE MESSAGE : [" + function + "] " + zMessage);
            }
        }
        catch ( JSONException exc ) {
            CooLogger.log("processNewGCM Exception:"+exc+" from:"+zFrom+" message:"+zMessage);
        }
    }
    /**
     * Matches by values only: for each key of the first object except "apistatus", some value
     * anywhere in the second object must equal its value, whatever key holds it. For example
     * {"function":"post","id":5} matches {"a":"post","b":5}. The second iterator is rebuilt after
     * each hit so the next key scans all of zJson2 again.
     */
    private boolean checkSame( JSONObject zJson, JSONObject zJson2 ) throws JSONException {
        Iterator<String> keys = zJson.keys();
        Iterator<String> keys2 = zJson2.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            Object value = zJson.get(key);
            boolean found = false;
            if ( !key.equals("apistatus") ) {
                while ( keys2.hasNext() ) {
                    String key2 = keys2.next();
                    Object value2 = zJson2.get(key2);
                    if (value2.equals(value)) found = true;
                }
                if (!found) {
                    return false;
                } else {
                    // Restarting the iterator is needed because the inner loop ran it to the end.
                    keys2 = zJson2.keys();
                }
            }
        }
        return true;
    }
    /**
     * Synchronized so the history list is not changed by two threads at once. A message that
     * matches any stored one returns true and is not added; a JSONException during a comparison
     * also ends in return true.
     */
    private synchronized boolean checkForMessage( JSONObject zMessage ) {
        for ( JSONObject msg : mPreviousMessages ) {
            try {
                if (!checkSame(msg, zMessage)) {
                    continue;
                }
            } catch( JSONException exc ) {}
            return true;
        }
        // New messages are appended and the oldest removed until 20 remain, so a message that
        // arrived 21 new messages ago is no longer caught as a repeat.
        mPreviousMessages.add(zMessage);
        while( mPreviousMessages.size() > 20 )
            mPreviousMessages.remove(0);

        return false;
    }
    ArrayList<JSONObject> mPreviousMessages = new ArrayList<JSONObject>();



    /**
     * Defaults to ADD_MEMBERS_ALL until a screen picks another filter.
     */
    int mAddMemberType = CooApplication.ADD_MEMBERS_ALL;
    public void setAddMemberType( int zAddMember ) { mAddMemberType = zAddMember; }
    public int getAddMemberType() { return mAddMemberType; }



    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String SP_UNREAD = "COO_SHARED_PREFS_UNREAD";
    public static final String SP_SPONSORJSON = "COO_SHARED_PREFS_SPONSORJSON";
    public static final String SP_SYNCCONTACTS = "COO_SHARED_PREFS_SYNCCONTACTS";
    public static final String SP_LASTREFRESH = "COO_SHARED_PREFS_LASTREFRESH";
    public static final String SHARED_PREFS = "COO_SHARED_PREFS";
    public static final String SP_USERID = "COO_SHARED_PREFS_USERID";
    public static final String SP_GCMTOKEN = "COO_SHARED_PREFS_GCMTOKEN";
    public static final String SP_USERJSON = "COO_SHARED_PREFS_USERJSON";
    //
    // Shared prefs
    // UNREAD             => Comma delimited list : [POSTS][MESSAGES][CALENDAR] etc
    // SPONSORJSON        => Json for sponsor
    // SYNCCONTACTS       => Sync Contacts or Not
    // LASTREFRESH        => Last time Coo refreshed from web
    // SHARED_PREFS       => Shared prefs object
    // COO_SHARED_PREFS_USERID          => Current user if not logged in -1
    // COO_SHARED_PREFS_GCMTOKEN        =>  GCM Token
    // COO_SHARED_PREFS_USERJSON        => Current User JSON
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////



    //////////////////////////////////////////////////////////////////////////////
    MainActivity mMainActivity = null;
    public void setMainActivity(MainActivity zActivity )
    {
        mMainActivity = zActivity;
    }
    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    public SharedPreferences getSharedPrefs() {
        // All keys below live in the default shared preferences; the SHARED_PREFS constant is not
        // used to open a file here.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }





    public static final String mJoinGroupTxtDefault = "You are one step from joining Coo...";
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Group Vars
    boolean mFromGlobal;
    boolean mEventFromCalendar;
    group mNewGroup = new group();
    group mCurrentGroup = new group();
    /**
     * Static, shared by setSubscribeTo and getSubscribeID; -1 means no group is selected.
     */
    static int mSubscribeGroupID = -1;
    public void setNewGroup( group zGroup ){ mNewGroup = zGroup; }
    public group getNewGroup(){ return mNewGroup; }
    public void setAppUser( user zUser ){
        // Stores both the user id and the full user JSON so onCreate can rebuild the user on the
        // next start. If getJSON throws, an empty string is stored, and onCreate will then fail to
        // parse it and reset the id to -1.
        mApplicationUser = zUser;

        SharedPreferences prefs = getSharedPrefs();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt( SP_USERID, mApplicationUser.mUserID );
        String json = "";
        try { json = mApplicationUser.getJSON().toString(); } catch ( JSONException exc ) {}
        ed.putString( SP_USERJSON, json );
        ed.commit();

        mLoggedIn = true;
    }
    public user getApplicationUser(){ return mApplicationUser; }
    public int getUserID() { return mApplicationUser.mUserID; }
    public void setGCMToken( String zToken )
    {
        // Keeps a copy of the token in memory and persists it; onCreate reads it back only when a
        // user id is stored.
        mGCMRegistrationToken = new String(zToken);

        SharedPreferences prefs = getSharedPrefs();
        prefs.edit().putString(SP_GCMTOKEN, zToken).commit();
    }
    public String getGCMToken() { return mGCMRegistrationToken; }
    Date mChosenDate = new Date();
    /**
     * Copies the date so later changes to the caller's Date object do not alter the stored choice.
     */
    public void setChosenDate( Date zDate ) { mChosenDate = new Date(zDate.getTime()); }
    public Date getChosenDate() { return mChosenDate; }
    public static void setSubscribeTo( int zSubscribeGroupID ) { mSubscribeGroupID = zSubscribeGroupID; }
    public static int getSubscribeID() { return mSubscribeGroupID; }
    /**
     * Both the id and the object are kept so getCurrentGroup can fall back on the object.
     */
    public void setCurrentGroup( group zGroup ) { mCurrentGroupID = zGroup.mGroupID; mCurrentGroup = zGroup; }
    public group getCurrentGroup() {
        // The database copy is preferred, so edits saved there are seen; the stored object is used
        // only when the database has no group with that id.
        group gg = CooDatabase.getInstance().getGroup( mCurrentGroupID );
        if ( gg == null ) gg = mCurrentGroup;
        return gg;
    }
    public void setCurrentPost( post zPost ) { mPost = zPost; }
    public post getCurrentPost() { return mPost; }
    public void setCurrentContact( user zUser ) { mContact = zUser; }
    public user getCurrentContact() { return mContact; }
    public void setCurrentEvent( int zEventID ) { mCurrentEventID = zEventID; }
    public calendarevent getCurrentEvent() {
        // Looked up by id on each call, so the result may be null if the event is not in the
        // database.
        return CooDatabase.getInstance().getEvent(mCurrentEventID);
    }
    /**
     * Calls to this method and setEventFromPosts decide which of the four isFrom... answers is
     * true; the global flag matters only while the event came from a calendar.
     */
    public void setEventFromCalendar( boolean zGlobalCalendar ) { mEventFromCalendar = true; mFromGlobal = zGlobalCalendar; }
    public void setEventFromPosts() { mEventFromCalendar = false; }
    public boolean isFromAnyCalendar() { return mEventFromCalendar; }
    public boolean isFromGlobalCalendar() { return mEventFromCalendar && mFromGlobal; }
    public boolean isFromGroupCalendar() { return mEventFromCalendar && !mFromGlobal; }
    public boolean isFromPosts() { return !mEventFromCalendar; }
    public void setChosenGroup( int zGroupID ){ CooLogger.log("Set Chosen Group : "+zGroupID); mChosenGroupID = zGroupID; }
    public int getChosenGroupID() { return mChosenGroupID; }
    public group getChosenGroup() {
        // May return null when no group with the chosen id exists; mChosenGroupID is 0 until
        // setChosenGroup runs.
        return CooDatabase.getInstance().getGroup( mChosenGroupID );
    }
    public void setGroupInfoUsers() { mGroupInfoUsers = true; }
    /**
     * One-shot flag: returns the value set by setGroupInfoUsers and clears it, so only the first
     * reader sees true.
     */
    public boolean isGroupInfoUsers() { boolean ret = mGroupInfoUsers; mGroupInfoUsers = false; return ret; }
    public void setSelectedUsers( ArrayList<user> zUsers ) { mSelectedUsers = zUsers; }
    public ArrayList<user> getSelectedUsers() { return mSelectedUsers; }
    public void setAddMultiUsers( boolean zAdd ){ mAddMultiUsers = zAdd; }
    public boolean isAddMultiUsers(){ return mAddMultiUsers; }
    /**
     * Starting a new add-members flow also clears the members-added flag.
     */
    public void setAddMembersFromNew( boolean zNew ){ mAddmembersFromNewgroup = zNew; mMembersAdded = false; }
    public boolean isAddMembersFromNew() { return mAddmembersFromNewgroup; }
    public void setMembersAdded(){ mMembersAdded = true; }
    public boolean membersAlreadyAdded() { return mMembersAdded; }

    public long getCalendarID() { return mCalendarID; }




    //////////////////////////////////////////////////////////////////////////////////////////////
    int mCurrentGroupID = 0;
    int mCurrentEventID = 0;
    post mPost = new post();
    user mContact = new user();
    ArrayList<user> mSelectedUsers = new ArrayList<user>();
    int mChosenGroupID;
    boolean mGroupInfoUsers = false;
    boolean mAddMultiUsers = false;
    boolean mMembersAdded = false;
    boolean mAddmembersFromNewgroup = false;
    public String mOnCreateJoinGroup = "";
    /**
     * Replaced by setJoinGroup once a join code is resolved, and reset to the default text
     * otherwise.
     */
    public String mJoinGroupTxt = new String(mJoinGroupTxtDefault);
    sponsorgroup mSponsor = new sponsorgroup();
    /**
     * Comma-delimited categories, loaded from SP_UNREAD in onCreate with this same default.
     */
    String mUnreadList = "POSTS,MESSAGES,";
    /**
     * Index 0 and 1 are the two calendars; onCreate sets 0 to false and 1 to true.
     */
    boolean [] mShowUpcomingCalendar = new boolean[2];



    //////////////////////////////////////////////////////////////////////////////
    public void OnlineUpdate() { OnlineUpdate("refresh"); }
    /**
     * Sends the request first, then records the current time as the last refresh, so the time is
     * stored even when the request is dropped.
     */
    public void OnlineUpdate( String zUpdateFunction )
    {
        // A group id of -1 is passed when the request applies to no single group.
        OnlineUpdate( zUpdateFunction, -1 );

        SharedPreferences prefs = getSharedPrefs();
        long timenow = System.currentTimeMillis();
        prefs.edit().putLong(SP_LASTREFRESH, timenow ).apply();
    }
    /**
     * The request goes through processNewGCM with "local" as sender, so it is queued and
     * deduplicated like a push message. Any error building the JSON is swallowed.
     */
    public void OnlineUpdate( String zUpdateFunction, int zGroupID )
    {
        try {
            JSONObject refresh = new JSONObject();
            refresh.put("function", zUpdateFunction);
            refresh.put("groupid", zGroupID);
            processNewGCM("local", refresh.toString() );
        } catch ( Exception e ) {}
    }

    /**
     * Always returns true after starting a full "refresh", which processNewGCM never drops as a
     * repeat.
     */
    public boolean doStartUpRefresh()
    {
        OnlineUpdate();
        return true;
    }



    //////////////////////////////////////////////////////////////////////////////
    // Global Vars
    private static CooApplication mCooApplication;
    /**
     * Static visibility flag kept by activityResumed and activityPaused.
     */
    private static boolean activityVisible = false;
    /**
     * Id of the app's device calendar, set in onCreate.
     */
    long mCalendarID;

    GCMSubscriber mGCMSubscribe;
    LocalContacts mLocalContacts;
    LocalCalendarProcess mLocalCalendar;
    PagerProcessor mPagerProcessor;
    LogsProcessor mLogsProcessor;
    SMSProcessor mSMS;
    GCMProcessStack mGCMStack;



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because the crash handler and other classes reach the
        // application through getInstance.
        mCooApplication = this;


        // THIS BIT HANDLES THE UNCAUGHT EXCEPTION AND HANDLES OUR RESTART STUFF
        Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException( Thread thread, Throwable e ) {
                // Logs the exception and each stack frame, then schedules Start to launch 500 ms
                // later through an alarm, finishes the main activity if one is set, and exits with
                // status 2 so the app restarts fresh.
                Log.i("Coo","UNCAUGHT EXC : "+e);
                StackTraceElement [] errs = e.getStackTrace();
                for ( int i=0; i<errs.length; i++ )
                    Log.i("Coo","UNCAUGHT EXC : "+errs[i].toString());
                Intent intent = new Intent(getInstance(), Start.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The intent's own flags are passed as the PendingIntent flags.
                PendingIntent pendingIntent = PendingIntent.getActivity(getInstance().getBaseContext(), 0, intent , intent.getFlags());
                AlarmManager mgr = (AlarmManager)getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
                if ( mMainActivity != null )
                    mMainActivity.finish();
                System.exit(2);
            }
        });

        Branch.getAutoInstance(this);

        // Every screen is marked for refresh at start-up.
        setRefresh();

        SharedPreferences prefs = getSharedPrefs();
        int userid = prefs.getInt( SP_USERID, -1 );
        mLoggedIn = false;
        // A stored id other than -1 means a user was logged in; the user is rebuilt from the
        // stored JSON, and a parse failure clears the stored id so the next start treats the user
        // as logged out.
        if ( userid != -1 )
        {
            String ujson = prefs.getString(SP_USERJSON,"");
            try {
                mApplicationUser = new user( new JSONObject(ujson) );
                mLoggedIn = true;
            } catch ( JSONException exc )
            {
                prefs.edit().putInt( SP_USERID, -1 ).apply();
            }
            mGCMRegistrationToken = prefs.getString( SP_GCMTOKEN, "" );
        } else {
            // With no stored user, the last refresh time is set to now.
            long timenow = System.currentTimeMillis();
            prefs.edit().putLong( SP_LASTREFRESH, timenow ).apply();
        }


        long calid = calendarmanager.isCooCalendarInstalled( getApplicationContext() );
        // -1 means the app's calendar was not found on the device, so one is created and its id
        // kept in mCalendarID.
        if ( calid == -1 ) {
            calid = calendarmanager.createCalendar( getApplicationContext() );
        }
        mCalendarID = calid;

        // Start Local Calendar Processor.
        mLocalCalendar = new LocalCalendarProcess( getApplicationContext() );

        // Start MESSAGE QUEUE
        mGCMSubscribe = new GCMSubscriber( getApplicationContext() );

        // start the contacts synch
        mLocalContacts = new LocalContacts(this);
        // Restores the global contact sync setting saved by setSyncLocalContacts, defaulting to
        // true.
        mLocalContacts.mSyncLocalContactsGlobal = prefs.getBoolean(SP_SYNCCONTACTS, true );

        // Start Pager
        mPagerProcessor = new PagerProcessor();

        // Start Logs collector
        mLogsProcessor = new LogsProcessor(this);

        mSMS = new SMSProcessor();


        mNewGroup.mName = "Group Name";
        mNewGroup.mCode = "ASGDI12SD";


        // DataApiManager and the database are given this context before any screen can request
        // data.
        DataApiManager.setCooApp(this);

        CooDatabase.getInstance(this);
        FontManager.InitialiseFonts( this );

        String sponsor = prefs.getString( SP_SPONSORJSON,"" );
        // Fields are copied in order and reading stops at the first missing key, since any
        // exception is swallowed, so fields read before that key keep their new values.
        if ( !sponsor.equals("") ) {
            try {
                JSONObject spons = new JSONObject( sponsor );
                sponsorgroup spg = getCurrentSponsor();
                spg.mName = spons.getString("sponsorname");
                spg.mIcon = spons.getString("sponsoricon");
                spg.mTagLine = spons.getString("sponsortagline");
                spg.mLine1 = spons.getString("sponsorline1");
                spg.mLine2 = spons.getString("sponsorline2");
                spg.mURL = spons.getString("sponsorurl");
                spg.mActive = spons.getInt("sponsoractive");
            } catch ( Exception exc ) {}
        }

        mUnreadList = prefs.getString( SP_UNREAD,"POSTS,MESSAGES," );
        mShowUpcomingCalendar[0] = false;
        mShowUpcomingCalendar[1] = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public boolean loggedIn() { return mLoggedIn; }

    public void logout()
    {
        SharedPreferences prefs = getSharedPrefs();
        // Only the stored id is cleared; the stored user JSON and the in-memory user stay until
        // setAppUser replaces them, while onCreate will not restore the user since it requires an
        // id.
        prefs.edit().putInt( SP_USERID, -1 ).apply();

        mLoggedIn = false;

        setJoinGroup("");
    }

    public void setJoinGroup( String zJoinGroup )
    {
        CooLogger.log("SET JOIN GROUP : "+zJoinGroup );
        mOnCreateJoinGroup = zJoinGroup;
        // A non-empty code is resolved on a new thread. A found group with a name sets the join
        // text; otherwise the code is cleared and the default text restored. Either way every
        // screen is flagged and a "refresh" broadcast is sent so visible screens redraw.
        if ( !zJoinGroup.equals("") ) {
            Thread tt = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the code through getOnCreateJoinLink when the thread runs, so a later
                    // call to setJoinGroup may change which code is looked up.
                    group join = DataApiManager.getGroupFromCode(getInstance().getOnCreateJoinLink());
                    if ( join != null && !join.mName.equals("") ) {
                        mJoinGroupTxt = "You are one step from joining " + join.mName + "...";
                        CooLogger.log("Join group txt defined.. " + mJoinGroupTxt);
                    } else {
                        mOnCreateJoinGroup = "";
                        mJoinGroupTxt = new String(mJoinGroupTxtDefault);
                        CooLogger.log("Join group txt defined.. UNFOUND GROUP! ");
                    }
                    setRefresh();
                    Intent intent = new Intent(CooSocialPreferences.NEW_GCM_MESSAGE);
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            });
            tt.start();
        } else {
            // An empty code resets the text straight away without starting a thread.
            mJoinGroupTxt = new String(mJoinGroupTxtDefault);
        }
    }
    public String getOnCreateJoinLink() { return mOnCreateJoinGroup; }

    public String getJoinGroupTxt() { return mJoinGroupTxt; }

    public sponsorgroup getCurrentSponsor() { return mSponsor; }

    public void writeSponsorJSON( JSONObject zSponsor )
    {
        SharedPreferences prefs = getSharedPrefs();
        // Only writes the JSON; onCreate reads it into the sponsor object at the next start.
        prefs.edit().putString( SP_SPONSORJSON, zSponsor.toString() ).apply();
    }

    public String getUnreadList() { return mUnreadList; }
    public void setUnreadList( String zUnread )
    {
        // Kept in memory and persisted so onCreate restores it.
        mUnreadList = zUnread;
        SharedPreferences prefs = getSharedPrefs();
        prefs.edit().putString( SP_UNREAD, zUnread ).apply();
    }
    public void checkUnreadmessages()
    {
    }
    public void setCorrectUnread( String zUnreadList )
    {
    }

    /**
     * zCalendar must be 0 or 1, the only indexes of mShowUpcomingCalendar.
     */
    public void setShowUpcomingCalendar( int zCalendar, boolean zShowUpcoming ) { mShowUpcomingCalendar[zCalendar] = zShowUpcoming; }
    public boolean showUpcomingCalendar( int zCalendar ) { return mShowUpcomingCalendar[zCalendar]; }

    public static boolean isActivityVisible() { return activityVisible; }

    public static void activityResumed() { activityVisible = true; }

    public static void activityPaused() { activityVisible = false; }


}
