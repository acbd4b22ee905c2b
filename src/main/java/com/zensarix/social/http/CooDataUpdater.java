/*
 * Refreshes the local SQLite copy of the signed-in user's groups from the server in a background
 * Runnable, driven by a JSON broadcast message and a group id that doubles as a mode flag. run
 * fetches calendar-sync settings and a page of groups, optionally narrows to one group, then
 * downloads each group's events, moderators and members, rewrites changed groups' rows, subscribes
 * messaging topics and deletes local groups the server no longer lists. State is shared through
 * the CooApplication and CooDatabase singletons and the fields set by the constructor or
 * setDetails, which must be called before run to change page or activity. Afterwards it may post a
 * local notification and sends a local broadcast so the UI reloads.
 */
package com.zensarix.social.http;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.calendarsync;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.permission;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.groups.sponsorgroup;
import com.zensarix.social.gcm.CooSocialPreferences;
import com.zensarix.social.util.CooLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CooDataUpdater implements Runnable  {

    CooApplication mApplication;
    user mUser;

    /**
     * Negative values select a refresh mode (the GROUPID_ constants); a positive value is a single
     * group id to refresh or drop. run may rewrite this field, so a second run on the same
     * instance can behave differently.
     */
    int mGroupID = GROUPID_REFRESH;
    Context mContext;
    /**
     * Sent as the server's startnum offset for the group page; only when it is 0 can a full
     * refresh wipe the users table and delete unlisted groups.
     */
    int mPager = 0;
    /**
     * JSON text whose "function" key picks the branch taken; the same text is forwarded unchanged
     * in every local broadcast from updateMyActivity.
     */
    String mBroadcastMessage = "";

    /**
     * Passed to InstanceID.getToken as the sender when a new messaging token is requested.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Optional; every UI callback on it is null-checked, so the updater also runs with no activity
     * attached.
     */
    MainActivity mMainActivity;

    public static final int GROUPID_REFRESH = -1;
    public static final int GROUPID_REFDBUPGRADE = -4;
    public static final int GROUPID_PAGER = -5;
    public static final int GROUPID_REFUSERS = -6;

    public static final int GROUPID_HARDREFRESH = -9;

    /**
     * Takes the user and context from the application; page stays 0 and no activity is attached
     * until setDetails is called.
     */
    public CooDataUpdater(CooApplication zApp, int zGroupID, String zMessage) {
        mApplication = zApp;
        mContext = mApplication.getApplicationContext();
        mUser = mApplication.getApplicationUser();
        mGroupID = zGroupID;
        mBroadcastMessage = zMessage;
    }

    /**
     * Overrides every constructor value and adds the activity and page offset; call it before
     * handing the object to a thread.
     */
    public void setDetails(user zUser, int zGroupID, String zMessage, MainActivity zActivity, int zPager) {
        mUser = zUser;
        mGroupID = zGroupID;
        mPager = zPager;
        mBroadcastMessage = zMessage;
        mMainActivity = zActivity;
    }

    public void run() {

        try {

            String serverURL = DataApiManager.getCooSocialURL();

            try {

                // Every negative mode except pager paging scrapes local contacts, while positive
                // single-group updates skip it.
                if (mGroupID < 0 && mGroupID != GROUPID_PAGER) {
                    mApplication.scrapeLocalContacts();
                }

                boolean continuerefresh = false;

                // Parsed inside a try that swallows failures, so bad JSON here skips the quick
                // check; the second parse further down throws instead and ends the whole run in
                // the outer catch.
                JSONObject json = new JSONObject(mBroadcastMessage);
                String function = json.getString("function");

                if (mGroupID == GROUPID_REFRESH && function.equalsIgnoreCase("refresh")) {

                    //DO A LIGHT READ TO CHECK IF THE GROUPS HAVE BEEN UPDATED AT ALL!
                    CooLogger.log("COODATAUPDATE REFRESH CHECKER");
                    // Quick check reads only the first page (startnum=0) and compares each group's
                    // server mLastAccess with the stored mLastAccessRefresh; one unknown or
                    // changed group forces the full refresh.
                    String grresp = DataApiManager.doGETRequest(serverURL + "getdata?function=getgroupspager&userid=" + mUser.mUserID + "&startnum=0");
                    JSONArray gjarray = new JSONArray(grresp);
                    int grgnum = gjarray.length();
                    for(int i=0; i<grgnum; i++) {
                        group ggj = new group(gjarray.getJSONObject(i));
                        group ggd = CooDatabase.getInstance().getGroup(ggj.mGroupID);
                        if (ggd == null) continuerefresh = true;
                        else {
                            if (ggd.mLastAccessRefresh != ggj.mLastAccess) continuerefresh = true;
                        }
                    }

                    // An empty server list also leaves the flag false, so the run returns here
                    // without calling PagerRunning, Pagerfinished or the final updateMyActivity.
                    if (continuerefresh == false) {
                        CooLogger.log("NO CHANGE - DO NOTHING ON REFRESH!");
                        return;
                    }

                    CooLogger.log("THERE IS CHANGE - DO REFRESH!");

                }


            } catch(Exception e) {

            }



            // Paired with Pagerfinished on both the success path and the outer catch.
            mApplication.PagerRunning();

            boolean setallread = false;
            // Database-upgrade mode becomes a plain refresh but marks every rewritten group as
            // read.
            if (mGroupID == GROUPID_REFDBUPGRADE) {
                mGroupID = GROUPID_REFRESH;
                setallread = true;
            }
            boolean ispager = false;
            // Pager mode also becomes a plain refresh; ispager remembers it to skip the forced
            // token renewal and to show the toast.
            if (mGroupID == GROUPID_PAGER) {
                ispager = true;
                mGroupID = GROUPID_REFRESH;
            }
            // Hard refresh keeps its -9 id so the group loop below skips the unchanged-group
            // shortcut, and it marks groups as read.
            if (mGroupID == GROUPID_HARDREFRESH) {
                //MAKE THIS SAME AS PAGER BUT NOT PAGER
                setallread = true;
                ispager = false;
            }


            String resp;
            JSONArray jarray;



            ArrayList<user> users = new ArrayList<user>();

            //CALENDARSYNC
            ArrayList<calendarsync> syncs = new ArrayList<calendarsync>();
            // Each calendarsync entry lists an item whose calendar sync is off; isCalendarHidden
            // looks items up in this list.
            resp = DataApiManager.doGETRequest(serverURL + "getdata?function=getcalendarsync&userid=" + mUser.mUserID);
            jarray = new JSONArray(resp);
            int gnum = jarray.length();
            for(int i=0; i<gnum; i++) {
                calendarsync sync = new calendarsync(jarray.getJSONObject(i));
                syncs.add(sync);
            }

            //GROUPS
            ArrayList<group> groups = new ArrayList<group>();
            // Unlike the quick check, this uses mPager as the offset, so pager runs fetch later
            // pages.
            resp = DataApiManager.doGETRequest(serverURL + "getdata?function=getgroupspager&userid=" + mUser.mUserID + "&startnum=" + mPager);
            jarray = new JSONArray(resp);
            gnum = jarray.length();
            for(int i=0; i<gnum; i++) {
                group gg = new group(jarray.getJSONObject(i));
                groups.add(gg);
            }


            String token = mApplication.getGCMToken();

            // A token is requested when none is stored or on any negative non-pager run, e.g. mode
            // -1 from a plain refresh renews it, pager mode with a stored token reuses it, and a
            // positive group id renews only if empty.
            if (token.equals("") || (mGroupID < 0 && !ispager)) {
                //THIS NEEDS TO BE HERE TO REFRESH TOKEN!
                CooLogger.log("Refreshing Registration Token..");
                InstanceID instanceID = InstanceID.getInstance(mContext);
                token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                mApplication.setGCMToken(token);
            }

            CooLogger.log("GCM Registration Token obtained");

            CooDatabase cdb = CooDatabase.getInstance();
            SQLiteDatabase db = CooDatabase.getDB();



            //REMOVE THE GROUP LOCALLY IF THE USER IS NO LONGER IN IT!
            if (mGroupID > 0) {
                boolean found = false;
                for(group gg:groups) {
                    if (gg.mGroupID == mGroupID) {
                        found = true;
                    }
                }
                CooLogger.log("User in group [" + mGroupID + "] " + found);
                groups = new ArrayList<group>();
                if (found) {
                    //Refresh the new group from the API!
                    String grpresp = DataApiManager.doGETRequest(serverURL + "getdata?function=getGroupFromID&groupid=" + mGroupID);
                    JSONArray gjarray = new JSONArray(grpresp);
                    // An empty response makes getJSONObject(0) throw, which the outer catch logs
                    // before ending the run.
                    groups.add(new group(gjarray.getJSONObject(0)));
                } else {
                    // Not a member any more: local rows for the group are deleted, its topic is
                    // unsubscribed and the device calendar updated; the group list stays empty so
                    // the loop below does nothing.
                    db.execSQL("DELETE FROM groups WHERE idgroups=" + mGroupID + ";");
                    db.execSQL("DELETE FROM posts WHERE groupid=" + mGroupID + ";");
                    db.execSQL("DELETE FROM messages WHERE groupid=" + mGroupID + ";");
                    db.execSQL("DELETE FROM calendar WHERE groupid=" + mGroupID + ";");
                    mApplication.unsubscribeToTopic(token, "/topics/group_" + mGroupID);
                    mApplication.UpdateLocalcalendar(mGroupID);
                }
            }



            JSONObject json = new JSONObject(mBroadcastMessage);
            String function = json.getString("function");

            int tot = groups.size();
            float count = 0;

            // tot > 0 keeps the toast from showing when a later page is empty.
            if (ispager && tot > 0 && mMainActivity != null) {
                //Loading additional groups!
                mMainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mMainActivity, "Loading more groups", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            //  SEND ALONG THE CALENDAR SETINGS FROM MYCALENDARSYNC,
            // IF THE KEY IS THERE, IT MUST BE HIDDEN!

            ArrayList<baseobjects> allgroups = cdb.getAllgroups();
            for(group gg:groups) {

                count++;

                // Child lists and the member string are cleared before being rebuilt from this
                // group's full response.
                gg.clearPosts();
                gg.clearEvents();
                gg.clearMessages();
                gg.mUserList = "";

                if (function.equals("logon")) {
                    // count is a float, so the division is not truncated: group 3 of 4 gives
                    // 3/4*98 = 73.5, passed as 73; the last group reaches 98.
                    float perc = count/tot*98;
                    if (mMainActivity != null) mMainActivity.LogonPercent((int)perc);

                }


                // A sync entry for this group means hidden, so it is stored with mSyncToCalendar
                // 0, otherwise 1.
                if (isCalendarHidden(syncs,"group",gg.mGroupID)) gg.mSyncToCalendar = 0;
                else gg.mSyncToCalendar = 1;


                String respg = DataApiManager.doGETRequest(serverURL + "getdata?function=getgroupfullpager&groupid=" + gg.mGroupID);
                jarray = new JSONArray(respg);
                JSONArray posts = new JSONArray();
                JSONArray messages = new JSONArray();
                // The full-group response is an array read by position: index 2 events, 3 members,
                // 4 permissions.
                JSONArray events = jarray.getJSONArray(2);
                JSONArray groupusers = jarray.getJSONArray(3);
                JSONArray perms = jarray.getJSONArray(4);


                int gnum1 = events.length();
                for(int i=0; i<gnum1; i++) {
                    calendarevent cev = new calendarevent(events.getJSONObject(i));
                    if (isCalendarHidden(syncs,"event",cev.mCalendarID)) cev.mSyncToCalendar = 0;
                    else cev.mSyncToCalendar = 1;
                    gg.addEvent(cev);
                }

                //BUILD THE MODERATOR LIST!
                ArrayList<Integer> alreadyadded = new ArrayList<Integer>();
                String modlist = "";
                int mnum = perms.length();
                for(int m=0; m<mnum; m++) {
                    permission perm = new permission(perms.getJSONObject(m));
                    CooLogger.log("Permission found : " + perm.getJSON());
                    int uuid = perm.mUserID;
                    if (!alreadyadded.contains(uuid)) {
                        alreadyadded.add(uuid);
                        modlist = modlist.concat(uuid + ":");
                    }
                }
                gg.mModerators = modlist;
                CooLogger.log("MODERATOR LIST " + gg.mName + " " + gg.mModerators);

                //ADD THE USER IDS TO THE GROUP!
                alreadyadded = new ArrayList<Integer>();
                String userlist = "";
                int currentuser = CooApplication.getInstance().getUserID();
                // Computed after mModerators is assigned above, so any check that reads that list
                // sees this run's values.
                boolean broadcast = gg.isBroadCast();
                boolean mod = gg.isModerator(currentuser);

                mnum = groupusers.length();
                // Members of a broadcast group are kept only when the current user moderates it;
                // otherwise the member string stays empty and no users are collected.
                for(int m=0; m<mnum; m++) {
                    user memb = new user(groupusers.getJSONObject(m));
                    int uuid = memb.mUserID;
                    if (!alreadyadded.contains(uuid)) {
                        alreadyadded.add(uuid);
                        //IF THE GROUP IS BROADCAST, ONLY A MODERATOR GETS THE MEMBER LIST!
                        if (broadcast) {
                            if (mod) {
                                userlist = userlist.concat(uuid + ":");
                                // users gathers members across all groups, so the same person can
                                // appear once per shared group.
                                users.add(memb);
                            }
                        } else {
                            userlist = userlist.concat(uuid + ":");
                            users.add(memb);
                        }
                    }
                }
                gg.mUserList = userlist;
                CooLogger.log("MEMBER LIST " + gg.mName + " " + gg.mUserList);

            }

            //SPONSOR STUFF
            String sponresp = DataApiManager.doGETRequest(serverURL + "getdata?function=getsponsor");
            JSONArray sponarray = new JSONArray(sponresp);
            // Only the first element of the sponsor response is used; a missing key makes
            // getString or getInt throw into the outer catch.
            JSONObject spons = sponarray.getJSONObject(0);
            mApplication.writeSponsorJSON(spons);
            sponsorgroup spg = mApplication.getCurrentSponsor();
            spg.mName = spons.getString("sponsorname");
            spg.mIcon = spons.getString("sponsoricon");
            spg.mTagLine = spons.getString("sponsortagline");
            spg.mLine1 = spons.getString("sponsorline1");
            spg.mLine2 = spons.getString("sponsorline2");
            spg.mURL = spons.getString("sponsorurl");
            spg.mActive = spons.getInt("sponsoractive");


            CooLogger.log("Update done.. Inserting into database..");

            // Captured before any group rows are deleted and handed to synchronousPagerPosts for
            // each rewritten group.
            ArrayList<post> oldposts = cdb.getAllPosts();
            ArrayList<message> oldmessages = cdb.getAllMessages();

            //NOW DO THE USERS, THEN THE GROUPS AND EVENTS!
            if (mGroupID < 0 && mPager == 0) {
                db.execSQL("DELETE FROM users;");
            }
            for(user uu:users) {
                // Removing by id before inserting means a member collected from several groups is
                // written again each time rather than added beside the earlier row.
                cdb.removeUser(uu.mUserID);
                uu.insertSQLite(db);
            }

            for(group gg:groups) {

                //IF ITS PREFORMING A HARD REFRESH FORGET WHAT IS IN HERE ALREADY

                removeGroupFromList(gg.mGroupID, allgroups);

                if (mGroupID != GROUPID_HARDREFRESH) {
                    CooLogger.log("NOT HARD REFRESH CHECK!");
                    group checkg = cdb.getGroup(gg.mGroupID);
                    if (checkg != null) {
                        CooLogger.log("CHECK GROUP : " + checkg.mLastAccessRefresh + " / " + gg.mLastAccess);
                        // Same timestamp as stored: only the group row is replaced, keeping its
                        // posts, messages and events, and topic, calendar and broadcast steps are
                        // skipped.
                        if (checkg.mLastAccessRefresh == gg.mLastAccess) {
                            //GROUP CAN BE IGNORED!
                            CooLogger.log("NO CHANGE IN GROUP [" + gg.mGroupID + "] " + gg.mName);
                            gg.mLastAccessRefresh = gg.mLastAccess;
                            cdb.removeGroup(gg.mGroupID);
                            gg.insertSQLite(db);
                            continue;
                        }
                    }
                }

                // Recording the server timestamp lets the next quick check and this shortcut
                // recognise the group as unchanged.
                gg.mLastAccessRefresh = gg.mLastAccess;

                // Changed group: all its rows are deleted and rebuilt from the fresh download.
                db.execSQL("DELETE FROM groups WHERE idgroups=" + gg.mGroupID + ";");
                db.execSQL("DELETE FROM posts WHERE groupid=" + gg.mGroupID + ";");
                db.execSQL("DELETE FROM messages WHERE groupid=" + gg.mGroupID + ";");
                db.execSQL("DELETE FROM calendar WHERE groupid=" + gg.mGroupID + ";");
                cdb.removeGroup(gg.mGroupID);
                gg.insertSQLite(db);

                for(calendarevent cal:gg.getAllEvents()) {
                    cal.insertSQLite(db);
                }

                mApplication.synchronousPagerPosts(gg.mGroupID, 0, oldposts, oldmessages);

                // Logon, setallread modes, paging and any function starting with "joingroup" mark
                // the rewritten group's content as read, so freshly loaded history does not count
                // as unread.
                if (function.equals("logon") || setallread
                    || function.equals("groupspager") || function.toLowerCase().startsWith("joingroup")
                    || function.equals("joingroup") || function.equals("joingroupcode") || function.equals("joingroupmultiemail")
                    || function.equals("joingroupmulti")) {
                        CooLogger.log("SET ALL MESSAGES AS READ!");
                        CooDatabase.getInstance().setAllReadForGroup(gg.mGroupID);
                }

                mApplication.subscribeToTopic(token, "/topics/group_" + gg.mGroupID);

                mApplication.UpdateLocalcalendar(gg.mGroupID);

                // Called once per rewritten group, so with several changed groups the activity is
                // told more than once.
                if (mMainActivity != null) mMainActivity.LogonFinished();

                updateMyActivity();

            }

            //REMOVE ALL OTHER GROUPS!

            if (mGroupID < 0 && mPager == 0) {
                for(baseobjects base:allgroups) {
                    group gg = (group) base;
                    db.execSQL("DELETE FROM groups WHERE idgroups=" + gg.mGroupID + ";");
                    db.execSQL("DELETE FROM posts WHERE groupid=" + gg.mGroupID + ";");
                    db.execSQL("DELETE FROM messages WHERE groupid=" + gg.mGroupID + ";");
                    db.execSQL("DELETE FROM calendar WHERE groupid=" + gg.mGroupID + ";");
                    mApplication.unsubscribeToTopic(token, "/topics/group_" + gg.mGroupID);
                    mApplication.UpdateLocalcalendar(gg.mGroupID);
                    CooLogger.log("Group Removed [" + gg.mGroupID + "] " + gg.mName);
                }
                updateMyActivity();
            }

            message latestmess = cdb.getLatestUnreadMessage();
            post latestpost = cdb.getLatestUnreadPost();
            //If both exist, notify for the newer one, otherwise for whichever exists!
            boolean notify = false;
            int messpost = 0;
            // When both exist the message wins only if strictly newer; on equal mDateCreated, e.g.
            // both 100, messpost is 1 and the post is used.
            if ((latestmess != null) || (latestpost != null)) {
                if (latestmess != null) {
                    notify = true;
                    if (latestpost != null) {
                        if (latestmess.mDateCreated > latestpost.mDateCreated) messpost = 0;
                        else messpost = 1;
                    } else {
                        messpost = 0;
                    }
                } else {
                    if (latestpost != null) {
                        notify = true;
                        messpost = 1;
                    }

                }
            }

            boolean userwantsnotify = false;
            if (CooApplication.getInstance().getApplicationUser().mNotifications == 1) userwantsnotify = true;

            // A notification is shown only while no activity is visible and the user has
            // notifications set to 1, and never for items the current user created.
            if (notify && (!CooApplication.isActivityVisible() && userwantsnotify)) {
                //SEND NOTIFICATION - SHOW LOCAL NOTIFICATION
                if (messpost == 0) {
                    String notifymessage = latestmess.mSenderName + ": " + latestmess.mMessage;
                    JSONObject messjson = latestmess.getJSON();
                    messjson.put("function","newmessage");
                    if (latestmess.mUserID != CooApplication.getInstance().getUserID()) {
                        GCMProcessStack.sendNotification(mContext, notifymessage, messjson.toString(), latestmess.mUniqueID);
                    }
                } else {
                    String notifymessage = latestpost.mPosterName + ": " + latestpost.mDataString;
                    JSONObject postjson = latestpost.getJSON();
                    postjson.put("function","newpost");
                    if (latestpost.mUserID != CooApplication.getInstance().getUserID()) {
                        GCMProcessStack.sendNotification(mContext, notifymessage, postjson.toString(), latestpost.mUniqueID);
                    }
                }
            }

            if (mMainActivity != null) mMainActivity.FinalUpdateFinished();

            // Any negative mode, including hard refresh, ends as -1, so the next check subscribes
            // the global and per-user topics on every negative run.
            if (mGroupID < 0) mGroupID = GROUPID_REFRESH;

            if (mGroupID < 0) {
                mApplication.subscribeToTopic(token, "/topics/global");
                mApplication.subscribeToTopic(token, "/topics/user_" + mUser.mUserID);
            }

            mApplication.Pagerfinished();


            CooLogger.log("All Finished!");

        } catch(Exception e) {
            CooLogger.log(e.toString());
            mApplication.Pagerfinished();
        }

        // Runs after success or failure, but not after the early return from the quick check.
        updateMyActivity();

    }

    /**
     * Linear scan: hidden means an entry with this exact type string and id exists; an empty list
     * hides nothing.
     */
    private boolean isCalendarHidden(ArrayList<calendarsync> zSyncs, String zType, int zTypeID) {
        for (calendarsync sync : zSyncs) {
            if (sync.mType.equals(zType) && sync.mTypeID == zTypeID) return true;
        }
        return false;
    }


    /**
     * Sets the application refresh flag first, then sends the original message under the action
     * NEW_GCM_MESSAGE to local receivers.
     */
    protected void updateMyActivity() {

        CooApplication.setRefresh();

        Intent localIntent = new Intent(CooSocialPreferences.NEW_GCM_MESSAGE);
        localIntent.putExtra("message",mBroadcastMessage);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
    }


    /**
     * Linear lookup by mPostID; returns null when no post matches.
     */
    private post getPost(int zPostID, ArrayList<post> zAllPosts) {
        for(post pp:zAllPosts) {
            if (pp.mPostID == zPostID) return pp;
        }
        return null;
    }

    /**
     * Removes only the first match and breaks at once, because continuing the for-each after a
     * removal would make the ArrayList iterator throw ConcurrentModificationException.
     */
    public void removeGroupFromList(int zGroupID, ArrayList<baseobjects> zAllgroups) {
        for(baseobjects base:zAllgroups) {
            group gg = (group) base;
            if (gg.mGroupID == zGroupID) {
                zAllgroups.remove(base);
                break;
            }
        }
    }

}
