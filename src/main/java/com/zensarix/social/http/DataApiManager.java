/*
 * Static client for the app's HTTP backend. Each method builds a request for one server function,
 * named by its function parameter, and sends it; for most writes it then hands the reply text to
 * mCooApp.processNewGCM tagged local_GCM. Simple calls go through doGETRequest with parameters in
 * the query string, and the password change goes through doPOSTRequest. Calls that carry files or
 * longer text post a MultipartUtility form to the newdata or updatedata endpoint. Methods that
 * return a value run on the calling thread, while most void ones start a Thread, and some take a
 * zSeparateThread flag that runs the same Runnable inline instead. Arguments usually reach those
 * threads through static fields written just before start, so a thread sees whatever the fields
 * hold when it reads them, unless its Runnable keeps its own copies.
 */
package com.zensarix.social.http;

import android.os.Build;

import com.zensarix.social.CooApplication;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.util.CooLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataApiManager {

    /**
     * Public and non-final, so other code can change it at runtime. getCooSocialURL and
     * doGETRequest take the development path only when both this flag and PRODUCTION are false;
     * with either one true, every request uses the HTTPS production base.
     */
    public static boolean RELEASE_BUILD = true;
    /**
     * Checked only together with RELEASE_BUILD, so clearing this flag alone changes nothing while
     * RELEASE_BUILD stays true.
     */
    public static boolean PRODUCTION = true;

    /**
     * Argument slots shared between a public method and the Thread it starts: the method writes
     * them and the Runnable reads them later, when it runs. A call that writes a slot before an
     * earlier thread has read it replaces the value that thread will use.
     */
    static String mEmail;
    static int mUserID;
    static String mOldPass;
    static String mNewPass;
    static String mGroupCode;
    /**
     * Written by leaveGroup, JoinGroupMultiEmail, LeaveGroupMulti, AddModMulti and RemoveModMulti
     * alike, so each of their threads reads the value from the most recent write.
     */
    static int mGroupID;
    static String mGroupName;
    /**
     * Holds the caller's list reference, so changes the caller makes to that list before the
     * thread loops over it are seen by the loop.
     */
    static ArrayList<user> mJoinUsers;
    /**
     * Read by LeaveGroupMulti, AddModMulti and RemoveModMulti, so any of these can replace the
     * list another one's thread is about to send.
     */
    static ArrayList<user> mLeaveUsers;
    /**
     * Starts at 0 and is sent as the joiner parameter by JoinGroupMultiEmail once that method has
     * set it.
     */
    static int mJoinerId = 0;
    private static post mNewPost;
    private static message mMessage;
    static String mUserEmail;
    static String mUserUnread;
    /**
     * Written by AddNewEvent, AddNewEventFull and UpdateEvent; mEventImage only by AddNewEvent and
     * UpdateEvent.
     */
    private static calendarevent mEvent;
    private static File mEventImage;
    /**
     * Flags for UpdateEvent: the notify flag controls whether notifyusers=0 is added, the updater
     * id is sent as eventeditor, and the remove flag becomes removeimage 1 or 0.
     */
    static boolean mEventNotifyUsers;
    static int mEventUpdater;
    static boolean mEventRemoveImage;
    /**
     * Inputs for EventSync: the on/off flag picks showcalendar or hidecalendar, and the type, id
     * and user id are appended as query values.
     */
    static int mSyncID, mSyncUserID;
    static boolean mSyncOnOff;
    static String mSyncType;
    /**
     * Written by DeletePost, DeleteMessage, DeleteCalendar and ReportPost, but each of their
     * Runnables declares same-named fields of its own and reads those instead.
     */
    static int mDeleteID, mDeleteGroupID, mMessageID;
    /**
     * Written by both setUserUnread and getUserUnread, and read by setUserUnread's thread when
     * that thread runs.
     */
    static int mUnreadUserID;

    /**
     * Receives every reply these methods forward with processNewGCM; it stays null until setCooApp
     * runs, and forwarding a reply while it is null throws NullPointerException.
     */
    public static CooApplication mCooApp;

    /**
     * Must run before any request whose reply is forwarded; it only stores the reference.
     */
    public static void setCooApp(CooApplication zApp)
    {
        mCooApp = zApp;
    }

    /**
     * When the coo.server system property is set, images/ is appended to it directly, so the value
     * needs its trailing slash: base/ gives base/images/. Unlike getCooSocialURL, this ignores the
     * PRODUCTION and RELEASE_BUILD flags.
     */
    public static String getImageLocation() {
        String server = System.getProperty("coo.server");
        if (server != null) {
            return server + "images/";
        }
        return "http://media-storage.example/images/";
    }

    /**
     * Only the development combination, with both flags false, reads coo.server, and it falls back
     * to a built-in address when that property is unset. Every other combination returns the
     * production HTTPS base. Each result ends in a slash, and callers append paths such as getdata
     * or newdata directly.
     */
    public static String getCooSocialURL() {
        if (!PRODUCTION && !RELEASE_BUILD) {
            return System.getProperty("coo.server", "http://10.0.2.2:8888/");
        }
        else {
            return "https://api-server.example/";
        }
    }

    /**
     * Returns the whole body with its lines rejoined by newlines and its ends trimmed. A body that
     * starts with *FAIL* is raised as an IOException carrying that body, so callers handle
     * server-side failures and network failures the same way. In the log, every password= value is
     * masked: ...&password=abc&x=1 is logged as ...&password=***&x=1, and newpassword= matches as
     * well.
     */
    public static String doGETRequest(String zURL) throws IOException {

        //Passwords are masked so they never end up in the log
        CooLogger.log("DO GET REQUEST : " + zURL.replaceAll("(password=)[^&]*", "$1***"));

        // A malformed address throws MalformedURLException, a subclass of IOException, so callers
        // that catch IOException catch it too.
        URL url = new URL(zURL);

        HttpURLConnection conn;

        // In production the connection is cast to HttpsURLConnection, which needs an https URL; an
        // http address fails here with ClassCastException. The development branch accepts either
        // scheme.
        if (!PRODUCTION && !RELEASE_BUILD) {
            conn = (HttpURLConnection) url.openConnection();
        }
        else {
            conn = (HttpsURLConnection) url.openConnection();
        }

        // Only the connect phase is bounded here, at 5000 ms.
        conn.setConnectTimeout(5000);
        conn.setRequestProperty("User-Agent", "CooAndroid");
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setRequestMethod("GET");
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // For a response status of 400 or above, HttpURLConnection throws an IOException here, so
        // an error body is never returned as data.
        InputStream inputStream = conn.getInputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            // readLine drops line terminators, so each line is given a \n back; the trim below
            // then removes the final one and any surrounding whitespace.
            sb.append(line + "\n");
        }
        br.close();
        inputStream.close();

        String result = sb.toString().trim();
        // The check runs after trimming, so leading whitespace in front of the marker does not
        // hide it.
        if (result.startsWith("*FAIL*")) {
            throw new IOException(result);
        }
        return result;
    }

    /**
     * Sends zURL's query as a form body, so that a password in it never travels in the URL, where
     * servers and proxies log it. Replies as doGETRequest does.
     */
    public static String doPOSTRequest(String zURL) throws IOException {

        // Splits at the first '?': for base/updatedata?function=x&email=e, the request goes to
        // base/updatedata with the body function=x&email=e. The caller must already have
        // URL-encoded the values, because the body is written as given. zURL must contain '?', or
        // substring(0, -1) throws StringIndexOutOfBoundsException. Only the part before '?' is
        // logged.
        int query = zURL.indexOf('?');
        CooLogger.log("DO POST REQUEST : " + zURL.substring(0, query));

        // There is no cast to HttpsURLConnection here, unlike doGETRequest, so either scheme works
        // in every build mode.
        HttpURLConnection conn = (HttpURLConnection) new URL(zURL.substring(0, query)).openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestProperty("User-Agent", "CooAndroid");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setDoOutput(true);

        // The body must be written and closed before getInputStream is called, because reading the
        // reply sends the request, and writing after that point fails.
        OutputStream out = conn.getOutputStream();
        out.write(zURL.substring(query + 1).getBytes("UTF-8"));
        out.close();

        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        br.close();

        // Same failure rule as doGETRequest: a trimmed body that starts with *FAIL* becomes an
        // IOException.
        String result = sb.toString().trim();
        if (result.startsWith("*FAIL*")) {
            throw new IOException(result);
        }
        return result;
    }

    /**
     * Builds the login lookup URL without sending it, with the encoded password carried as a query
     * value. UTF-8 is a charset every Java platform must support, so the empty fallback in the
     * catch is not reached in practice.
     */
    public static String getUserFromEmailURL(String zEmail, String zPassword)
    {
        String email = "";
        String pass = "";
        try {
            // A null email or password throws NullPointerException, which this catch does not
            // handle. The password is stripped by safeString before encoding; the email is not.
            email = URLEncoder.encode(zEmail, "UTF-8");
            pass = URLEncoder.encode(safeString(zPassword), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {}

        return getCooSocialURL() + "getdata?function=getuserfromemailpassword&email=" + safeString(email) + "&password=" + safeString(pass);
    }

    /**
     * Returns the same URL that getGroupFromCode fetches, without sending it.
     */
    public static String getGroupFromCodeURL(String zCode) {

        String code = "";
        try {
            code = URLEncoder.encode(zCode, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {}
        return  getCooSocialURL() +  "getdata?function=getGroupFromCode&code=" + safeString(code);
    }

    /**
     * Looks a group up by its join code on the calling thread. The reply must be a JSON array
     * whose first element is the group. A network failure leaves resp empty, and an empty string,
     * a reply that is not an array, or an empty array each throw JSONException, so each of these
     * cases returns null.
     */
    public static group getGroupFromCode(String zCode) {

        String code = "";
        try {
            code = URLEncoder.encode(zCode, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {}

        String groupcode = getCooSocialURL() + "getdata?function=getGroupFromCode&code=" + safeString(code);

        String resp = "";

        try {
            resp = doGETRequest(groupcode);
        }
        catch (IOException e)
        {}

        group join = null;

        CooLogger.log("JOINER resp : " + resp);

        try {

            JSONArray jarray = new JSONArray(resp);

            // Only element 0 is parsed; any further elements are ignored.
            join = new group(jarray.getJSONObject(0));

        } catch (JSONException e) {}


        return join;
    }

    /**
     * Fetches one post on the calling thread and returns the raw reply text, or an empty string
     * after any IOException, including a *FAIL* reply.
     */
    public static String getPost(int zPostID)
    {
        String getpost = getCooSocialURL() + "getdata?function=getpost&postid=" + zPostID;

        String resp = "";
        try {
            resp = doGETRequest(getpost);
        }
        catch (IOException e){
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Same flow as getPost, keyed by calendar id: returns the post linked to that calendar entry
     * as raw text, or an empty string after any IOException.
     */
    public static String getPostForCalendarEvent(int zCalendarID)
    {
        String getpost = getCooSocialURL() + "getdata?function=getPostForCalendarEvent&calendarid=" + zCalendarID;

        String resp = "";
        try {
            resp = doGETRequest(getpost);
        }
        catch (IOException e){
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Builds the join-by-id URL without sending it; joinGroup, by contrast, joins by code and
     * sends the request.
     */
    public static String getJoinGroupURL(int zUserID, int zGroupID)
    {
        return getCooSocialURL() + "newdata?function=joingroup&userid=" + zUserID + "&groupid=" + zGroupID;
    }

    /**
     * Joins by group code on a new thread and forwards the reply to processNewGCM. Nothing is
     * returned to the caller, and failures are only logged.
     */
    public static void joinGroup(int zUserID, String zGroupCode) {

        // The thread reads these statics when it runs, so it uses whatever the latest writer of
        // mUserID and mGroupCode left there, which includes leaveGroup and JoinGroupMultiEmail.
        mUserID = zUserID;
        mGroupCode = zGroupCode;

        Thread  tt = new Thread(new Runnable() {

            @Override
            public void run()
            {
                try {
                    // The code is encoded inside the try: a code containing a space, such as AB
                    // 12, is sent as AB+12. UnsupportedEncodingException is an IOException, so it
                    // lands in the same catch.
                    String joingroup = getCooSocialURL() + "newdata?function=joingroupcode&userid=" + mUserID + "&groupcode=" + URLEncoder.encode(mGroupCode, "UTF-8");
                    String resp = doGETRequest(joingroup);
                    mCooApp.processNewGCM("local_GCM", resp);
                }
                catch (IOException e) {
                    CooLogger.log("ERROR joinGroup : " + e);
                }
            }
        });

       tt.start();
    }

    /**
     * Builds a sign-up URL in which every value is stripped by safeString and URL-encoded. On an
     * encoding exception it returns an empty string.
     */
    public static String getNewUserURL(String zEmail, String zFirstname, String zLastname, String zKnownas, String zPassword)
    {
        String ret = "";

        try {
            ret = getCooSocialURL() + "newdata?function=newuser" + "&firstname=" + URLEncoder.encode(safeString(zFirstname), "UTF-8") +
                    "&lastname=" +  URLEncoder.encode(safeString(zLastname), "UTF-8") +
                    "&email=" +  URLEncoder.encode(safeString(zEmail), "UTF-8") +
                    "&knownas=" +  URLEncoder.encode(safeString(zKnownas), "UTF-8") +
                    "&password=" +  URLEncoder.encode(safeString(zPassword), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Creates a group on the calling thread from zGroup's creator, name and icon, and returns the
     * group parsed from the reply. A reply with an empty code counts as a failure and returns null
     * without forwarding. Any exception, whether from the network, the JSON parse or a null field,
     * also returns null.
     */
    public static group AddNewGroup(group zGroup) {

        group group = null;

        try {

            int creator = zGroup.mCreator;

            String gname = URLEncoder.encode(safeString(zGroup.mName), "UTF-8");
            String gicon = URLEncoder.encode(safeString(zGroup.mIcon), "UTF-8");

            // Example: creator 7, name My Team and an empty icon give a query ending
            // newgroup&creator=7&name=My+Team&icon=.
            String addgroup = getCooSocialURL() + "newdata?function=newgroup" + "&creator=" + creator + "&name=" + gname + "&icon=" + gicon;

            String resp = doGETRequest(addgroup);

            JSONObject json = new JSONObject(resp);

            group = new group(json);

            // The reply is forwarded only when the server returned a non-empty code.
            if(group.mCode.equals(""))
            {
                group = null;
            }
            else
            {
                mCooApp.processNewGCM("local_GCM", resp);
            }


        } catch (Exception exc) {
            CooLogger.log("ERROR AddNewGroup : " + exc);
            group = null;
        }

        return group;
    }

    /**
     * Leaves one group on a new thread using the ids read from mUserID and mGroupID, and forwards
     * the reply. Failures are only logged.
     */
    public static void leaveGroup(int zUserID, int zGroupID) {

        mUserID = zUserID;
        mGroupID = zGroupID;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                String leavegroup = getCooSocialURL() + "newdata?function=leavegroup&userid=" + mUserID + "&groupid=" + mGroupID;

                try {
                    String resp = doGETRequest(leavegroup);

                    mCooApp.processNewGCM("local_GCM", resp);
                }
                catch (IOException e) {
                    CooLogger.log("ERROR leaveGroup : " + e);
                }
            }
        });

        tt.start();

    }

    /**
     * Invites a list of users to a group. Each user falls into one bucket, checked in order: a
     * valid group user with a positive id joins the id list; otherwise a non-empty email joins the
     * email list; otherwise a non-empty phone number gets an SMS. A user with none of these is
     * skipped. With zSeparateThread false, the same Runnable runs on the calling thread, which
     * then blocks until the request ends.
     */
    public static void JoinGroupMultiEmail(int zJoinerID, ArrayList<user> zUsers, String zGroupName, String zGroupCode, int zGroupID, boolean zSeparateThread) {

        // All five values pass through statics, so the worker reads them when it runs, which is at
        // once when zSeparateThread is false.
        mJoinUsers = zUsers;
        mGroupID = zGroupID;
        mGroupName = zGroupName;
        mGroupCode = zGroupCode;
        mJoinerId = zJoinerID;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                String users = "";
                String useremails = "";

                ArrayList<String> userpnums = new ArrayList<String>();

                for (user uu : mJoinUsers) {
                    // Both lists put a comma before each entry: ids 5 and 9 give ,5,9, and an
                    // email E with first name F gives ,E::F. Commas are removed from first names
                    // so a name cannot add a false separator. A null mEmail or mPhoneNumber on a
                    // user that reaches those checks throws NullPointerException and ends the run
                    // before any request is sent.
                    if (uu.mValidGroupUser && uu.mUserID > 0) {
                        //If the user is on there and valid, then fine
                        users = users + "," + uu.mUserID;
                    }
                    else
                    {
                        //The user isn't on there, check which other info we have
                        if (!uu.mEmail.equals("")) {
                            //use the email address
                            useremails = useremails + "," +  uu.mEmail + "::" + uu.mFirstName.replaceAll(",","");
                        }
                        else if (!uu.mPhoneNumber.equals("")) {
                             // Phone-only users are collected here and texted below, each message
                             // carrying the group name and join code.
                             userpnums.add(uu.mPhoneNumber);
                        }
                    }
                }

                CooLogger.log("JOIN GROUP MULTI : " +users + " " + useremails + " " + userpnums);

                //Deal with user phone numbers
                if (userpnums.size() > 0) {

                    CooLogger.log("SMS USers found! ");

                    CooDatabase.getInstance().getUser(mJoinerId);

                    // Texts go out before the server call and do not depend on it, with one
                    // sendSMS per number, so they are sent even if that request later fails.
                    for (String phone : userpnums) {
                        String joinmessage = "I have created a private group for you on Coo called " + mGroupName +
                                ". Use this link to join https://invite.example/joingroup?group=" + mGroupCode +
                                "\n\nCoo is a cool new app that's best described as WhatsApp meets Google Calendar. It's the easiest way to chat and also keep track of common dates (it syncs to phone calendars).";
                        CooApplication.getInstance().sendSMS(phone, joinmessage);
                    }
                }

                // With no ids and no emails, nothing is sent to the server: the Runnable ends
                // after any SMS, and processNewGCM is not called.
                if (users.equals("") && useremails.equals(""))
                {
                    return;
                }

                try {
                    // Encoding turns each separator into %2C, so ,5,9 is sent as %2C5%2C9, and the
                    // :: in email entries becomes %3A%3A.
                    String enc = URLEncoder.encode(users,"UTF-8");
                    String encemails = URLEncoder.encode(useremails,"UTF-8");
                    String joingroup = getCooSocialURL() + "newdata?" + "function=joingroupmultiemail" + "&users=" + enc  + "&useremails=" + encemails + "&groupid=" + mGroupID + "&joiner=" + mJoinerId;

                    String resp = doGETRequest(joingroup);

                    mCooApp.processNewGCM("local_GCM", resp);
                }
                catch (IOException e) {
                    CooLogger.log("ERROR joingroupmultiemail : " + e);
                }
            }
        });

        // start() runs the Runnable on a new thread, while run() calls it directly on this one, so
        // the flag only decides whether the caller waits.
        if (zSeparateThread) {
            tt.start();
        }
        else {
            tt.run();
        }
    }

    /**
     * Overload that always runs the request on a new thread.
     */
    public static void LeaveGroupMulti(ArrayList<user> zUsers, int zGroupID)
    {
        LeaveGroupMulti(zUsers, zGroupID, true);
    }

    /**
     * Removes several users from a group. Unlike leaveGroup, the reply is not forwarded to
     * processNewGCM, and errors are only logged.
     */
    public static void LeaveGroupMulti(ArrayList<user> zUsers, int zGroupID, boolean zSeparateThread) {

        mLeaveUsers = zUsers;
        mGroupID = zGroupID;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                String users = "";

                // Builds a comma-led id list, for example ,3,8 for users 3 and 8. An empty list
                // gives an empty string, and the request is still sent with users left empty.
                for (user uu : mLeaveUsers) {
                    users = users + "," + uu.mUserID;
                }

                try {
                    String enc = URLEncoder.encode(users,"UTF-8");
                    String leavegroup = getCooSocialURL() + "newdata?function=leavegroupmulti" + "&users=" + enc  + "&groupid=" + mGroupID;

                    doGETRequest(leavegroup);


                }
                catch (IOException e) {
                    CooLogger.log("ERROR leaveGroup : " + e);
                }
            }
        });

        if (zSeparateThread) {
            tt.start();
        }
        else {
            tt.run();
        }
    }

    /**
     * Makes several users moderators of a group on a new thread and forwards the reply. It builds
     * the id list the same way as LeaveGroupMulti, so users 3 and 8 are sent as ,3,8.
     */
    public static void AddModMulti(ArrayList<user> zUsers, int zGroupID)
    {
        mLeaveUsers = zUsers;
        mGroupID = zGroupID;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                String users = "";

                for (user uu : mLeaveUsers) {
                    users = users + "," + uu.mUserID;
                }

                try {
                    String enc = URLEncoder.encode(users,"UTF-8");
                    String addmods = getCooSocialURL() + "newdata?function=addmodmulti" + "&users=" + enc  + "&groupid=" + mGroupID;

                    String resp = doGETRequest(addmods);
                    mCooApp.processNewGCM("local_GCM", resp);
                }
                catch (IOException e) {
                    CooLogger.log("ERROR Addmodmulti : " + e);
                }
            }
        });

        tt.start();
    }

    /**
     * Counterpart of AddModMulti that removes moderator status. It sends the same comma-led id
     * list, and the reply is discarded rather than forwarded.
     */
    public static void RemoveModMulti(ArrayList<user> zUsers, int zGroupID)
    {
        mLeaveUsers = zUsers;
        mGroupID = zGroupID;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                String users = "";

                for (user uu : mLeaveUsers) {
                    users = users + "," + uu.mUserID;
                }

                try {
                    String enc = URLEncoder.encode(users,"UTF-8");
                    String removemods = getCooSocialURL() + "newdata?function=removemodmulti" + "&users=" + enc  + "&groupid=" + mGroupID;

                    doGETRequest(removemods);
                }
                catch (IOException e) {
                    CooLogger.log("ERROR Addmodmulti : " + e);
                }
            }
        });

        tt.start();
    }


    /**
     * Overload that always posts on a new thread.
     */
    public static void AddNewPost(post zPost)
    {
        AddNewPost(zPost, true);
    }

    /**
     * Creates a post by multipart upload to newdata and forwards the first reply line to
     * processNewGCM. The text fields are URL-encoded before they are placed in the form, so the
     * form carries encoded values rather than raw text. Any exception, including a null text field
     * or an empty reply, is caught and logged.
     */
    public static void AddNewPost(post zPost, boolean zSeparateThread) {

        mNewPost = zPost;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    String data = URLEncoder.encode(mNewPost.mDataString,"UTF-8");
                    String postername = URLEncoder.encode(mNewPost.mPosterName,"UTF-8");
                    String posterpic = URLEncoder.encode(mNewPost.mPosterPic,"UTF-8");

                    String adddata = getCooSocialURL() + "newdata";

                    // The form is built step by step and sent only by finish(), so every field and
                    // file part must be added before that call.
                    MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CooSocial");

                    multipart.addFormField("function","newpost");
                    multipart.addFormField("userid", ""+ mNewPost.mUserID);
                    multipart.addFormField("groupid", "" + mNewPost.mGroupID);

                    multipart.addFormField("postername", postername);
                    multipart.addFormField("posterpic", posterpic);
                    multipart.addFormField("datastring", data);

                    // mPicture holds a local file path: a non-empty path is uploaded as the
                    // picture part, and an empty one sends no picture.
                    if (!mNewPost.mPicture.equals("")) {
                        multipart.addFilePart("picture", new File(mNewPost.mPicture));
                    }

                    List<String> response = multipart.finish();

                    for (String line : response) {
                        CooLogger.log("New POST response : " + line);
                    }

                    // Only the first reply line is forwarded; any further lines are just logged
                    // above. An empty reply throws IndexOutOfBoundsException here, and the catch
                    // logs it.
                    mCooApp.processNewGCM("local_GCM", response.get(0));
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR AddNewPost : " + exc);
                }

            }
        });

        // Same choice as in JoinGroupMultiEmail: start() returns at once, while run() blocks the
        // caller until the upload ends.
        if (zSeparateThread) {
            tt.start();
        }
        else
        {
            tt.run();
        }
    }

    /**
     * Same request as AddNewPost except for the picture: mPicture is sent as a plain text field
     * holding the string itself, not as an uploaded file.
     */
    public static void AddNewPostFull(post zPost, boolean zSeparateThread) {

        mNewPost = zPost;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    String data = URLEncoder.encode(mNewPost.mDataString,"UTF-8");
                    String postername = URLEncoder.encode(mNewPost.mPosterName,"UTF-8");
                    String posterpic = URLEncoder.encode(mNewPost.mPosterPic,"UTF-8");

                    String adddata = getCooSocialURL() + "newdata";

                    MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CooSocial");

                    multipart.addFormField("function","newpost");
                    multipart.addFormField("userid", ""+ mNewPost.mUserID);
                    multipart.addFormField("groupid", "" + mNewPost.mGroupID);

                    multipart.addFormField("postername", postername);
                    multipart.addFormField("posterpic", posterpic);
                    multipart.addFormField("datastring", data);
                    // This is a text field, not addFilePart, so an empty mPicture is still sent,
                    // as an empty picture value.
                    multipart.addFormField("picture", mNewPost.mPicture);

                    List<String> response = multipart.finish();

                    for (String line : response) {
                        CooLogger.log("New POST response : " + line);
                    }

                    mCooApp.processNewGCM("local_GCM", response.get(0));
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR AddNewPost : " + exc);
                }

            }
        });

        if (zSeparateThread) {
            tt.start();
        }
        else
        {
            tt.run();
        }
    }

    /**
     * Sends a text message as a GET query on a new thread and forwards the reply. The static
     * mMessage is written here, but the Runnable reads its own field.
     */
    public static void AddNewMessage(message zMessage) {

        mMessage = zMessage;

        Thread  tt = new Thread(new Runnable() {
            // Its own copy: a second call before this thread runs must not change what it sends
            message mMessage = zMessage;
            @Override
            public void run()
            {
                try {

                    int groupid = mMessage.mGroupID;
                    int userid = mMessage.mUserID;
                    int postid = mMessage.mPostID;
                    String data = URLEncoder.encode(mMessage.mMessage,"UTF-8");

                    String sendername = URLEncoder.encode(mMessage.mSenderName,"UTF-8");
                    String senderpic = URLEncoder.encode(mMessage.mSenderPic,"UTF-8");

                    // Message, sender name and sender picture are URL-encoded, while the ids are
                    // plain ints. For user 4, post 10, group 2 and the message hi there, the query
                    // holds userid=4&postid=10&groupid=2 and ends with message=hi+there.
                    String addmessage = getCooSocialURL() + "newdata?" + "function=newmessage" + "&userid=" + userid  + "&postid=" + postid + "&groupid=" + groupid +
                            "&sendername=" + sendername + "&senderpic=" + senderpic + "&message=" + data;

                    String resp = doGETRequest(addmessage);

                    mCooApp.processNewGCM("local_GCM", resp);

                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR AddNewMessage : " + exc);
                }

            }

        });

        tt.start();
    }

    /**
     * Sends a message as a multipart form with an optional picture file and forwards the first
     * reply line. Only this message path strips quotes and semicolons from the text, through
     * safeString, before encoding.
     */
    public static void AddNewMessageImage(message zMessage) {

        mMessage = zMessage;

        Thread  tt = new Thread(new Runnable() {
            // Its own copy: a second call before this thread runs must not change what it sends
            message mMessage = zMessage;
            @Override
            public void run()
            {


                try {

                    // getJSON is called here only to log the outgoing message; if it throws, the
                    // upload is skipped and the catch logs the error.
                    CooLogger.log("Sending message : " + mMessage.getJSON().toString());

                    String groupid = "" + mMessage.mGroupID;
                    String userid = ""+ mMessage.mUserID;
                    String postid = "" + mMessage.mPostID;

                    String sendername = URLEncoder.encode(mMessage.mSenderName,"UTF-8");
                    String senderpic = URLEncoder.encode(mMessage.mSenderPic,"UTF-8");

                    String encodedMessage = URLEncoder.encode(safeString(mMessage.mMessage), "UTF-8");

                    String adddata = getCooSocialURL() + "newdata";

                    MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CooSocial");

                    multipart.addFormField("function","newmessage");
                    multipart.addFormField("groupid", groupid);
                    multipart.addFormField("postid", postid);
                    multipart.addFormField("userid", userid);
                    multipart.addFormField("message", encodedMessage);
                    multipart.addFormField("sendername", sendername);
                    multipart.addFormField("senderpic", senderpic);

                    // A non-empty mPicture is a local file path and is uploaded as the picture
                    // part.
                    if (!mMessage.mPicture.equals("")) {
                        multipart.addFilePart("picture", new File(mMessage.mPicture));
                    }

                    List<String> response = multipart.finish();

                    for (String line : response) {
                        CooLogger.log("AddImage Response..  : " + line);
                    }

                    mCooApp.processNewGCM("local_GCM", response.get(0));
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR AddNewImage : " + exc);
                }

            }

        });

        tt.start();
    }

    /**
     * Encoding happens on the calling thread, so an encoding exception reaches the caller, while
     * network errors stay on the worker and are only logged. The values are stored already
     * encoded, and the thread reads them from the statics when it runs.
     */
    public static void changePassword(String zUserEmail, String zUserOldPassword, String zUserPassword) throws UnsupportedEncodingException {
        mUserEmail = URLEncoder.encode(safeString(zUserEmail),"UTF-8");
        mOldPass = URLEncoder.encode(safeString(zUserOldPassword),"UTF-8");
        mNewPass = URLEncoder.encode(safeString(zUserPassword),"UTF-8");

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                    // Example: email E, old password pw and new password pw2 give
                    // updatedata?function=updatepassword&email=E&password=pw&newpassword=pw2.
                    String change = getCooSocialURL() + "updatedata?" + "function=updatepassword" + "&email=" + mUserEmail  + "&password=" + mOldPass + "&newpassword=" + mNewPass;
                    try {
                        // doPOSTRequest moves everything after the ? into the body, so neither
                        // password appears in the request line or in the log. The reply is
                        // ignored.
                        doPOSTRequest(change);
                    } catch (IOException e) {
                        CooLogger.log("ERROR changepassword : " + e);
                    }
            }

        });

        tt.start();
    }

    /**
     * Creates a calendar event on a new thread by multipart upload, attaches zImage when it is not
     * null, and forwards the first reply line. The name is stripped by safeString and encoded,
     * while the description is only encoded; both go into the form already encoded.
     */
    public static void AddNewEvent(calendarevent zEvent, File zImage) {

        mEvent = zEvent;
        mEventImage = zImage;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {

                    int groupid = mEvent.mGroupID;
                    int creator = mEvent.mCreator;

                    String name = URLEncoder.encode(safeString(mEvent.mName),"UTF-8");
                    // Because the description skips safeString, any quotes and semicolons in it
                    // are kept. A null description throws NullPointerException, which the catch
                    // logs.
                    String desc = URLEncoder.encode(mEvent.mDescription,"UTF-8");

                    // Start and end are sent as their long decimal values, with no conversion.
                    long start = mEvent.mCalendarStart;
                    long end = mEvent.mCalendarEnd;

                    String adddata = getCooSocialURL() + "newdata";

                    MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CooSocial");

                    multipart.addFormField("function","newcalendar");
                    multipart.addFormField("groupid", "" + groupid);
                    multipart.addFormField("creator", ""+ creator);
                    multipart.addFormField("name", name);
                    multipart.addFormField("description", desc);
                    multipart.addFormField("calendarstart", ""+ start);
                    multipart.addFormField("calendarend", ""+ end);
                    multipart.addFormField("repeatevent", "" + mEvent.mRepeat);
                    multipart.addFormField("repeatamount", mEvent.mRepeatAmount);
                    multipart.addFormField("repeatuntil", mEvent.mRepeatUntil);
                    multipart.addFormField("repeatextra", ""+ mEvent.mRepeatExtra);
                    multipart.addFormField("repeatexceptions", mEvent.mRepeatExceptions);
                    multipart.addFormField("allday", "" + mEvent.mAllDay);

                    // This reads the static mEventImage, so an AddNewEvent or UpdateEvent call
                    // made before this line runs changes which file is attached.
                    if (mEventImage != null) {
                        multipart.addFilePart("picture", mEventImage);
                    }

                    List<String> response = multipart.finish();

                    for (String line : response) {
                        CooLogger.log("AddEvent Response..  : " + line);
                    }

                    mCooApp.processNewGCM("local_GCM", response.get(0));
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR AddNewEvent : " + exc);
                }

            }

        });

        tt.start();
    }

    /**
     * Variant of AddNewEvent with no file upload: mEvent.mPicture is sent as the picture text
     * field, and the other fields match.
     */
    public static void AddNewEventFull(calendarevent zEvent) {

        mEvent = zEvent;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {

                    int groupid = mEvent.mGroupID;
                    int creator = mEvent.mCreator;

                    String name = URLEncoder.encode(safeString(mEvent.mName),"UTF-8");
                    String desc = URLEncoder.encode(mEvent.mDescription,"UTF-8");

                    long start = mEvent.mCalendarStart;
                    long end = mEvent.mCalendarEnd;

                    String adddata = getCooSocialURL() + "newdata";

                    MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CooSocial");

                    multipart.addFormField("function","newcalendar");
                    multipart.addFormField("groupid", "" + groupid);
                    multipart.addFormField("creator", ""+ creator);
                    multipart.addFormField("name", name);
                    multipart.addFormField("description", desc);
                    multipart.addFormField("calendarstart", ""+ start);
                    multipart.addFormField("calendarend", ""+ end);
                    // Sent as a text value even when empty; this method never adds a file part.
                    multipart.addFormField("picture", mEvent.mPicture);
                    multipart.addFormField("repeatevent", "" + mEvent.mRepeat);
                    multipart.addFormField("repeatamount", mEvent.mRepeatAmount);
                    multipart.addFormField("repeatuntil", mEvent.mRepeatUntil);
                    multipart.addFormField("repeatextra", ""+ mEvent.mRepeatExtra);
                    multipart.addFormField("repeatexceptions", mEvent.mRepeatExceptions);
                    multipart.addFormField("allday", "" + mEvent.mAllDay);

                    List<String> response = multipart.finish();

                    for (String line : response) {
                        CooLogger.log("AddEvent Response..  : " + line);
                    }

                    mCooApp.processNewGCM("local_GCM", response.get(0));
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR AddNewEvent : " + exc);
                }

            }

        });

        tt.start();
    }

    /**
     * Updates the event identified by mCalendarID on a new thread and forwards the first reply
     * line. zUserID is sent as eventeditor, separately from the event's creator. A non-null zImage
     * is uploaded as the picture part, and zRemoveImage is always sent, as 1 or 0.
     */
    public static void UpdateEvent(int zUserID, calendarevent zEvent, File zImage, boolean zRemoveImage, boolean zNotify)
    {
        mEvent = zEvent;
        mEventImage = zImage;
        mEventUpdater = zUserID;
        mEventRemoveImage = zRemoveImage;
        mEventNotifyUsers = zNotify;

        Thread  tt = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {

                    String name = URLEncoder.encode(safeString(mEvent.mName),"UTF-8");
                    String desc = URLEncoder.encode(mEvent.mDescription,"UTF-8");

                    String adddata = getCooSocialURL() + "updatedata";

                    MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CooSocial");

                    multipart.addFormField("function","updatecalendar");
                    multipart.addFormField("idcalendar", "" + mEvent.mCalendarID);
                    multipart.addFormField("groupid", "" + mEvent.mGroupID);
                    multipart.addFormField("creator", ""+ mEvent.mCreator);
                    multipart.addFormField("repeatevent", "" + mEvent.mRepeat);
                    multipart.addFormField("repeatamount", "" + mEvent.mRepeatAmount);
                    multipart.addFormField("repeatuntil", mEvent.mRepeatUntil);
                    multipart.addFormField("repeatextra", ""+ mEvent.mRepeatExtra);
                    multipart.addFormField("repeatexceptions", mEvent.mRepeatExceptions);
                    multipart.addFormField("allday", "" + mEvent.mAllDay);
                    // notifyusers is sent, as 0, only when notification is off; when it is on, the
                    // field is left out rather than sent as 1.
                    if (!mEventNotifyUsers)
                    {
                        multipart.addFormField("notifyusers", "0");
                    }
                    multipart.addFormField("name", name);
                    multipart.addFormField("description", desc);
                    multipart.addFormField("calendarstart", "" + mEvent.mCalendarStart);
                    multipart.addFormField("calendarend", ""+ mEvent.mCalendarEnd);
                    // This is the updater id passed to the call, not mEvent.mCreator, which goes
                    // into the creator field above.
                    multipart.addFormField("eventeditor", "" + mEventUpdater);
                    if (mEventRemoveImage)
                    {
                        multipart.addFormField("removeimage", "1");
                    }
                    else
                    {
                        multipart.addFormField("removeimage", "0");
                    }


                    // Independent of removeimage, so a request can carry both a new file and
                    // removeimage 1.
                    if (mEventImage != null) {
                        multipart.addFilePart("picture", mEventImage);
                    }

                    List<String> response = multipart.finish();

                    for (String line : response) {
                        CooLogger.log("Update event Response..  : " + line);
                    }

                    mCooApp.processNewGCM("local_GCM", response.get(0));
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR AddNewEvent : " + exc);
                }
            }
        });

        tt.start();
    }

    /**
     * Registers a user on the calling thread and returns the first reply line, or *FAIL* on any
     * exception or an empty reply. Unlike most writes, it does not forward the reply to
     * processNewGCM. A *FAIL* text from the server is returned as it is rather than raised.
     */
    public static String AddNewUser(user zUser) {

        try {

            String email = URLEncoder.encode(safeString(zUser.mEmail),"UTF-8");
            String firstname = URLEncoder.encode(safeString(zUser.mFirstName),"UTF-8");
            String lastname = URLEncoder.encode(safeString(zUser.mLastName),"UTF-8");
            String knownas = URLEncoder.encode(safeString(zUser.mKnownAs),"UTF-8");
            String password =  URLEncoder.encode(safeString(zUser.mPassword),"UTF-8");

            String adddata = getCooSocialURL() + "newdata";

            // Text fields are stripped and URL-encoded, while mProfilePic and mBackgroundPic are
            // sent as plain text fields, with no file upload.
            MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

            multipart.addHeaderField("User-Agent", "CooSocial");

            multipart.addFormField("function","newuser");
            multipart.addFormField("firstname", firstname);
            multipart.addFormField("lastname", lastname);
            multipart.addFormField("email", email);
            multipart.addFormField("notifications", ""+ zUser.mNotifications);
            multipart.addFormField("synctocalendar", "" + zUser.mSyncToCalendar);
            multipart.addFormField("email", email);
            multipart.addFormField("knownas", knownas);
            multipart.addFormField("password",  password);
            multipart.addFormField("profilepic", zUser.mProfilePic);
            multipart.addFormField("backgroundpic", zUser.mBackgroundPic );

            List<String> response = multipart.finish();

            // The loop returns on its first pass, so it yields only the first line; an empty list
            // skips the loop and falls through to *FAIL*.
            for (String resp : response) {
                return resp;
            }
        }
        catch (Exception exc)
        {
            CooLogger.log("ERROR AddNewImage : " + exc);
        }

        return "*FAIL*";
    }


    /**
     * Updates the user identified by mUserID on the calling thread, sending the same encoded text
     * fields as AddNewUser but no pictures. It then forwards and returns the first reply line; any
     * exception gives *FAIL*.
     */
    public static String UpdateUserText(user zUser) {

        try {

            String email = URLEncoder.encode(safeString(zUser.mEmail),"UTF-8");
            String firstname = URLEncoder.encode(safeString(zUser.mFirstName),"UTF-8");
            String lastname = URLEncoder.encode(safeString(zUser.mLastName),"UTF-8");
            String knownas = URLEncoder.encode(safeString(zUser.mKnownAs),"UTF-8");
            String password =  URLEncoder.encode(safeString(zUser.mPassword),"UTF-8");

            String adddata = getCooSocialURL() + "updatedata";

            MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

            multipart.addHeaderField("User-Agent", "CooSocial");

            multipart.addFormField("function","updateuser");
            multipart.addFormField("idusers", "" + zUser.mUserID);
            multipart.addFormField("firstname", firstname);
            multipart.addFormField("lastname", lastname);
            multipart.addFormField("email", email);
            multipart.addFormField("knownas", knownas);
            multipart.addFormField("password",  password);
            multipart.addFormField("notifications", ""+ zUser.mNotifications);
            multipart.addFormField("synctocalendar", "" + zUser.mSyncToCalendar);

            List<String> response = multipart.finish();

            for (String line : response) {
                CooLogger.log("Update User response : " + line);
            }

            // Forwarding happens before the return, so the app processes the reply even if the
            // caller ignores it. If processNewGCM throws, the caller gets *FAIL* even though the
            // request was already sent.
            mCooApp.processNewGCM("local_GCM", response.get(0));

            return response.get(0);
        }
        catch (Exception exc)
        {
            CooLogger.log("ERROR Update User : " + exc);
        }

        return "*FAIL*";
    }

    /**
     * Uploads zProfileImage as the profilepic file for zUserID on the calling thread, then
     * forwards and returns the first reply line. Any exception gives *FAIL*.
     */
    public static String UpdateUserProfile(int zUserID, File zProfileImage) {

        try {

            String adddata = getCooSocialURL() + "updatedata";

            MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

            multipart.addHeaderField("User-Agent", "CooSocial");

            multipart.addFormField("function","updateprofilepic");
            multipart.addFormField("userid", zUserID +"");

            multipart.addFilePart("profilepic", zProfileImage);

            List<String> response = multipart.finish();

            for (String line : response) {
                CooLogger.log("Update User response : " + line);
            }

            mCooApp.processNewGCM("local_GCM", response.get(0));

            return response.get(0);
        } catch (Exception exc) {
            CooLogger.log("ERROR Update User : " + exc);
        }

        return "*FAIL*";
    }

    /**
     * Same flow as UpdateUserProfile, with the file sent as backgroundpic under the
     * updatebackgroundpic function.
     */
    public static String UpdateUserBackground(int zUserID, File zBackgroundImage) {

        try {

            String adddata = getCooSocialURL() + "updatedata";

            MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

            multipart.addHeaderField("User-Agent", "CooSocial");

            multipart.addFormField("function","updatebackgroundpic");
            multipart.addFormField("userid", zUserID +"");

            multipart.addFilePart("backgroundpic", zBackgroundImage);

            List<String> response = multipart.finish();

            for (String line : response) {
                CooLogger.log("Update User response : " + line);
            }

            mCooApp.processNewGCM("local_GCM", response.get(0));

            return response.get(0);
        } catch (Exception exc) {
            CooLogger.log("ERROR Update User : " + exc);
        }

        return "*FAIL*";
    }

    /**
     * Updates the name, code, descriptor and type of the group mGroupID on the calling thread.
     * These values pass only through safeString and are not URL-encoded, unlike the user update
     * fields. A null field throws, and the method returns *FAIL*.
     */
    public static String UpdateGroupText(group zGroup)
    {
        try {

            String adddata = getCooSocialURL() + "updatedata";

            MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

            multipart.addHeaderField("User-Agent", "CooSocial");

            multipart.addFormField("function","updategroup");
            multipart.addFormField("idgroups", zGroup.mGroupID +"");

            multipart.addFormField("name", "" + safeString(zGroup.mName));
            multipart.addFormField("code", "" + safeString(zGroup.mCode));
            multipart.addFormField("descriptor", "" + safeString(zGroup.mDescriptor));
            multipart.addFormField("type", "" + safeString(zGroup.mType));


            List<String> response = multipart.finish();

            for (String line : response) {
                CooLogger.log("Update Group response : " + line);
            }

            mCooApp.processNewGCM("local_GCM", response.get(0));

            return response.get(0);
        } catch (Exception exc) {
            CooLogger.log("ERROR Update User : " + exc);
        }

        return "*FAIL*";
    }

    /**
     * Uploads zImage as the group's icon file for zGroupID, then forwards and returns the first
     * reply line, or returns *FAIL* on any exception.
     */
    public static String UpdateGroupImage(int zGroupID, File zImage)
    {
        try {

            String adddata = getCooSocialURL() + "updatedata";

            MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

            multipart.addHeaderField("User-Agent", "CooSocial");

            multipart.addFormField("function","updategroupicon");
            multipart.addFormField("groupid", zGroupID +"");


            multipart.addFilePart("icon", zImage);


            List<String> response = multipart.finish();

            for (String line : response) {
                CooLogger.log("Update Group Icon response :" + line);
            }

            mCooApp.processNewGCM("local_GCM", response.get(0));

            return response.get(0);
        } catch (Exception exc) {
            CooLogger.log("ERROR Update User : " + exc);
        }

        return "*FAIL*";
    }

    /**
     * Stores the user's unread value on the server from a new thread, through a multipart post to
     * newdata, and forwards the reply. The value is URL-encoded before it goes into the form; a
     * null zUnread throws on the worker and is only logged.
     */
    public static void setUserUnread(int zUserID, String zUnread) {

        mUnreadUserID = zUserID;
        mUserUnread = zUnread;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    String unread = URLEncoder.encode(mUserUnread,"UTF-8");

                    String adddata = getCooSocialURL() + "newdata";

                    MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

                    multipart.addHeaderField("User-Agent", "CooSocial");

                    multipart.addFormField("function","setunread");
                    multipart.addFormField("userid", "" + mUnreadUserID);
                    multipart.addFormField("unread", "" + unread);

                    List<String> response = multipart.finish();

                    for (String line : response) {
                        CooLogger.log("setUserUnread Response..  : " + line);
                    }

                    mCooApp.processNewGCM("local_GCM", response.get(0));
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR setUserUnread : " + exc);
                }

            }

        });

        tt.start();
    }

    /**
     * Reads the unread value synchronously and returns the unread string from the JSON reply. It
     * returns an empty string on any failure, including a reply that is not a JSON object or has
     * no unread key. It also writes mUnreadUserID, which changes the id that a setUserUnread
     * thread not yet run will send.
     */
    public static String getUserUnread(int zUserID)
    {
        mUnreadUserID = zUserID;

        try {
            String adddata = getCooSocialURL() + "newdata";

            MultipartUtility multipart = new MultipartUtility(adddata, "UTF-8");

            multipart.addHeaderField("User-Agent", "CooSocial");

            multipart.addFormField("function","getunread");
            multipart.addFormField("userid", "" + mUnreadUserID);

            List<String> response = multipart.finish();

            for (String line : response) {
             CooLogger.log("getUserUnread Response..  : " + line);
            }

            String resp = response.get(0);

            JSONObject json = new JSONObject(resp);

            return json.getString("unread");

        }
        catch (Exception exc)
        {
            CooLogger.log("ERROR getUserUnread : " + exc);
        }

        return "";
    }

    /**
     * Shows or hides one calendar source for a user on a new thread; zShow picks the showcalendar
     * or hidecalendar function, and the reply is ignored. For type group, id 12, user 3 and zShow
     * true, the request is newdata?function=showcalendar&type=group&typeid=12&userid=3.
     */
    public static void EventSync(String zType, int zTypeID, int zUserID, boolean zShow)
    {
        mSyncType = zType;
        mSyncID = zTypeID;
        mSyncUserID = zUserID;
        mSyncOnOff = zShow;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {

                    String syncurl;

                    if(mSyncOnOff)
                    {
                        syncurl = getCooSocialURL() + "newdata?function=showcalendar";
                    }
                    else
                    {
                        syncurl = getCooSocialURL() + "newdata?function=hidecalendar";
                    }

                    // mSyncType is appended without URL encoding, so it must already be valid
                    // inside a query string.
                    syncurl += "&type=" + mSyncType;
                    syncurl += "&typeid=" + mSyncID;

                    doGETRequest(syncurl + "&userid=" + mSyncUserID);
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR Sync Calendar : " + exc);
                }
            }
        });

        tt.start();
    }

    /**
     * Deletes one post of a group on a new thread; the reply is discarded, and errors are only
     * logged.
     */
    public static void DeletePost(int zGroupID, int zPostID)
    {
        mDeleteGroupID = zGroupID;
        mDeleteID = zPostID;

        Thread  tt = new Thread(new Runnable() {
            // Its own copy: a second call before this thread runs must not change what it sends
            int mDeleteGroupID = zGroupID, mDeleteID = zPostID;
            @Override
            public void run()
            {
                try {
                    String delete = getCooSocialURL() + "newdata?function=deletepost" + "&postid=" + mDeleteID + "&groupid=" + mDeleteGroupID;

                    doGETRequest(delete);

                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR DeletePost : " + exc);
                }
            }
        });

        tt.start();
    }

    /**
     * Deletes one message, identified by its message, post and group ids. Unlike DeletePost and
     * DeleteCalendar, it forwards the reply to processNewGCM.
     */
    public static void DeleteMessage(message zMessage)
    {
        mDeleteGroupID = zMessage.mGroupID;
        mDeleteID = zMessage.mPostID;
        mMessageID = zMessage.mMessageID;

        Thread  tt = new Thread(new Runnable() {
            // Its own copy: a second call before this thread runs must not change what it sends
            int mDeleteGroupID = zMessage.mGroupID, mDeleteID = zMessage.mPostID, mMessageID = zMessage.mMessageID;
            @Override
            public void run()
            {
                try {
                    String delete = getCooSocialURL() + "newdata?function=deletemessage" + "&messageid=" + mMessageID + "&postid=" + mDeleteID + "&groupid=" + mDeleteGroupID;

                    String resp = doGETRequest(delete);

                    //Pass it back down to the app
                    mCooApp.processNewGCM("local_GCM", resp);
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR DeletePost : " + exc);
                }
            }
        });

        tt.start();
    }


    /**
     * Deletes one calendar event of a group on a new thread; the reply is discarded.
     */
    public static void DeleteCalendar(int zGroupID, int zCalendarID)
    {
        mDeleteGroupID = zGroupID;
        mDeleteID = zCalendarID;

        Thread  tt = new Thread(new Runnable() {
            // Its own copy: a second call before this thread runs must not change what it sends
            int mDeleteGroupID = zGroupID, mDeleteID = zCalendarID;
            @Override
            public void run()
            {
                try {
                    String delete = getCooSocialURL() + "newdata?function=deletecalendar" + "&calendarid=" + mDeleteID + "&groupid=" + mDeleteGroupID;

                    doGETRequest(delete);
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR DeleteCalendar : " + exc);
                }
            }
        });

        tt.start();
    }

    /**
     * Reports a post for the reporting user on a new thread, sending userid and postid and
     * ignoring the reply. The statics written first are not read by this Runnable, which uses its
     * own copies.
     */
    public static void ReportPost(int zUserReporterID, int zPostID)
    {
        mDeleteGroupID = zUserReporterID;
        mDeleteID = zPostID;

        Thread  tt = new Thread(new Runnable() {
            // Its own copy: a second call before this thread runs must not change what it sends
            int mReporterID = zUserReporterID, mPostID = zPostID;
            @Override
            public void run()
            {
                try {
                    String report = getCooSocialURL() + "newdata?function=report" + "&userid=" + mReporterID + "&postid=" + mPostID;

                    doGETRequest(report);

                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR ReportPost : " + exc);
                }
            }
        });

        tt.start();
    }

    /**
     * Asks the server to start a password reset for zEmail on a new thread. The email is read from
     * mEmail and encoded on the worker, and the reply is ignored.
     */
    public static void ForgotPassword(String zEmail)
    {
        mEmail = zEmail;

        Thread  tt = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    String forgot = getCooSocialURL() + "newdata?function=forgotpassword" + "&email=" + URLEncoder.encode(mEmail,"UTF-8");
                    doGETRequest(forgot);
                }
                catch (Exception exc)
                {
                    CooLogger.log("ERROR Forgot Password : " + exc);
                }
            }
        });

        tt.start();
    }

    /**
     * Sends a log message, with a device description, on the calling thread and returns the reply.
     * Network failures and *FAIL* replies reach the caller as IOException.
     */
    public static String logData(int zUserID, String zMessage) throws IOException {

        // Gives android - MODEL / RELEASE, which is encoded below as a single value, so each space
        // becomes +.
        String device = "android - " + Build.MODEL + " / " + Build.VERSION.RELEASE ;

        String logreq = getCooSocialURL() + "logdata?device=" + URLEncoder.encode(device, "UTF-8")
                + "&userid=" + zUserID + "&logsmessage=" + URLEncoder.encode(zMessage, "UTF-8")
               ;

        return doGETRequest(logreq);
    }

    /**
     * Removes every double quote and semicolon and keeps every other character: a"b;c becomes abc.
     * A null argument throws NullPointerException.
     */
    public static String safeString(String zString) {
        return zString.replaceAll("[\";]", "");
    }

    /**
     * Applies safeString and then URL encoding in one step: a b;"c first becomes a bc and then
     * a+bc.
     */
    public static String urlParam(String zString) throws UnsupportedEncodingException {
        return URLEncoder.encode(zString.replaceAll("[\";]", ""), "UTF-8");
    }

}
