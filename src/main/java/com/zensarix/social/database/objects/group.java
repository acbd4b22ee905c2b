/*
 * Holds one row of the groups table and moves it between an SQLite cursor, a JSONObject and insert
 * or update statements, all using the same column names. Members and moderators are kept as
 * ':'-separated user ID strings, which isUser, isModerator and the count methods tokenize again on
 * every call. The two static builders only return query text that joins groupmember with groups or
 * users; they do not run it. Posts, events and messages live only in the in-memory lists, so JSON
 * copies and database round trips leave those lists empty.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/** This defines the group object.
 * 
 * The type is "standard" by default; a group of type "broadcast" is reported by isBroadCast().
 * 
 * The user list and the moderator list are stored as user IDs separated by ':'.
 * Posts, events and messages are only held in memory.
 */
public class group extends baseobjects {

	/**
	 * insertSQLite binds this as the explicit idgroups value, and updateSQLite uses it in the
	 * WHERE clause.
	 */
	public int mGroupID = 0;
	public String mName = "";
	public String mIcon = "";
	public String mCode = "";
	public String mDescriptor = "";
	public String mType = "standard";
	
	public int mCreator = 1;
	/**
	 * Both are epoch milliseconds taken when the object is built; the cursor and JSON paths
	 * overwrite them.
	 */
	public long mDateCreated = System.currentTimeMillis();
	public long mLastAccess = System.currentTimeMillis();
	public long mLastAccessRefresh = 0L;

	/**
	 * Example: "3:8:12" holds three members. StringTokenizer skips empty pieces, so "3::8" reads
	 * as just 3 and 8.
	 */
	public String mUserList = "";
	public String mModerators = "";
	
	public int mSyncToCalendar = 1;

	// Not stored in database.
	ArrayList<post> mPosts = new ArrayList<post>();
	/**
	 * None of these lists appear in getJSON, fromJSON or the SQL, so a group built by the copy
	 * constructor starts with all three lists empty.
	 */
	ArrayList<calendarevent> mEvents = new ArrayList<calendarevent>();
	ArrayList<message> mMessages = new ArrayList<message>();
	
	public group() {
	}
	
	/** Constructor from database.
	 * 
	 * @param rs
	 */
	public group (Cursor rs){

		// The cursor must sit on a row that has every column read here, as rows from
		// createGetUserGroupsSQL do through groups.*.
		mGroupID = rs.getInt(rs.getColumnIndex("idgroups"));
		mName = rs.getString(rs.getColumnIndex("name"));
		mIcon = rs.getString(rs.getColumnIndex("icon"));
		mCode = rs.getString(rs.getColumnIndex("code"));
		mDescriptor = rs.getString(rs.getColumnIndex("descriptor"));
		mType = rs.getString(rs.getColumnIndex("type"));
		mCreator = rs.getInt(rs.getColumnIndex("creator"));
		mDateCreated = rs.getLong(rs.getColumnIndex("datecreated"));
		mLastAccess = rs.getLong(rs.getColumnIndex("lastaccess"));
		mSyncToCalendar = rs.getInt(rs.getColumnIndex("synctocalendar"));
		
		mUserList = getStringCheckNULL(rs,"userlist");
		mModerators = getStringCheckNULL(rs,"moderators");
		mLastAccessRefresh = rs.getLong(rs.getColumnIndex("lastaccessrefresh"));
	}
	
	/** Constructor from another group.
	 * 
	 * @param gg
	 */
	public group (group gg){

		// Copies by serialising through getJSON and fromJSON, so only persisted fields carry over.
		// A JSONException is printed, and any field not yet read keeps its default.
		try {
			fromJSON(gg.getJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Constructor from JSON object.
	 * 
	 * @param jobj
	 */
	public group(JSONObject jobj) throws JSONException {
		fromJSON(jobj);
	}

	public void fromJSON(JSONObject jobj) throws JSONException {

		mGroupID = getIntCheckNULL(jobj,"idgroups");
		mName = getStringCheckNULL(jobj,"name");
		mIcon = getStringCheckNULL(jobj,"icon");
		mCode = getStringCheckNULL(jobj,"code");
		mDescriptor = getStringCheckNULL(jobj,"descriptor");
		mType = getStringCheckNULL(jobj,"type");
		mCreator = getIntCheckNULL(jobj,"creator");
		mDateCreated = getLongCheckNULL(jobj,"datecreated");
		mLastAccess = getLongCheckNULL(jobj,"lastaccess");
		mSyncToCalendar = getIntCheckNULL(jobj,"synctocalendar");

		mUserList = getStringCheckNULL(jobj,"userlist");
		mModerators = getStringCheckNULL(jobj,"moderators");
		mLastAccessRefresh = getLongCheckNULL(jobj,"lastaccessrefresh");

	}

	public JSONObject getJSON() throws JSONException {
	
		JSONObject jobj = new JSONObject();

		jobj.put("idgroups", mGroupID);
		jobj.put("name", mName);
		jobj.put("icon", mIcon);
		jobj.put("code", mCode);
		jobj.put("descriptor", mDescriptor);
		jobj.put("creator", mCreator);
		jobj.put("type", mType);
		jobj.put("datecreated", mDateCreated);
		jobj.put("lastaccess", mLastAccess);
		jobj.put("synctocalendar", mSyncToCalendar);
		jobj.put("userlist", mUserList);
		jobj.put("moderators", mModerators);
		jobj.put("lastaccessrefresh", mLastAccessRefresh);
		
		return jobj;
	}

	/**
	 * Test if the user is a moderator of this group.
	 * 
	 * @param zUserID
	 */
	public boolean isModerator(int zUserID) {
		
		// Example: mModerators "4:17" with zUserID 17 reads tokens "4" then "17" and returns true
		// on the second. A non-numeric token makes parseInt throw NumberFormatException.
		StringTokenizer strtok = new StringTokenizer(mModerators,":");
		
		String su;
		int uid;
		while (strtok.hasMoreElements()) {
			su = strtok.nextToken();
			// Convert to an integer.
			uid = Integer.parseInt(su);
			
			if (uid == zUserID){
				return true;				
			}
		}
		
		return false;
	}

	/**
	 * Test if the user is in the group.
	 * 
	 * @param zUserID
	 */
	public boolean isUser(int zUserID) {
		
		// This is the same scan over mUserList. An empty list has no tokens and returns false.
		StringTokenizer strtok = new StringTokenizer(mUserList,":");
		
		String su;
		int uid;
		while (strtok.hasMoreElements()) {
			su = strtok.nextToken();
			// Convert to an integer.
			uid = Integer.parseInt(su);
			
			if (uid == zUserID){
				return true;				
			}
		}
		
		return false;
	}

	
	/**  Count the number of moderators.
	 */
	public int countModerators(){
		
		StringTokenizer strtok = new StringTokenizer(mModerators,":");

		// Counts tokens, not distinct IDs: "5:5" gives 2, and an empty string gives 0.
		return strtok.countTokens();
	}

	/** Count the size of this group.
	 */
	public int countUsers() {
		
		StringTokenizer strtok = new StringTokenizer(mUserList,":");

		return strtok.countTokens();
	}
	
	public long insertSQLite(SQLiteDatabase zDB) {
		
		
		String strSQL = "INSERT INTO groups"
				+ "(idgroups,name,icon,code,descriptor,type,creator,datecreated,lastaccess,synctocalendar,"
				+ "userlist,moderators,lastaccessrefresh"
				+") VALUES "
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?);";
		SQLiteStatement query = zDB.compileStatement(strSQL);

		query.bindLong(1, mGroupID);
		query.bindString(2, mName);
		query.bindString(3, mIcon);
		// The code is stored lower-cased on both insert and update, while mCode itself keeps its
		// case. Android's bindString rejects null, so every bound string field must be non-null.
		query.bindString(4, mCode.toLowerCase());
		query.bindString(5, mDescriptor);
		query.bindString(6, mType);
		query.bindLong(7, mCreator);
		query.bindLong(8, mDateCreated);
		
		query.bindLong(9, mLastAccess);
		
		query.bindLong(10, mSyncToCalendar);

		query.bindString(11, mUserList);
		query.bindString(12, mModerators);
		query.bindLong(13, mLastAccessRefresh);

		// Returns the new row ID, or -1 if the insert failed.
		long id = query.executeInsert();
		query.close();
		return id;
	}
	
	public String updateSQLite(SQLiteDatabase zDB) {

		// Only name, icon, code, descriptor and type are bound. lastaccess is written inline as
		// the current time, and mLastAccess in memory stays unchanged. The member lists,
		// moderators and the other columns are left as they were. The returned text still holds
		// its ? placeholders.
		String strSQL = "UPDATE groups SET name=?,icon=?,code=?,descriptor=?,type=?,lastaccess=" + System.currentTimeMillis() + " WHERE idgroups=" + mGroupID + ";";
		SQLiteStatement query = zDB.compileStatement(strSQL);

		query.bindString(1, mName);
		query.bindString(2, mIcon);
		query.bindString(3, mCode.toLowerCase());
		query.bindString(4, mDescriptor);
		query.bindString(5, mType);

		query.executeUpdateDelete();
		query.close();
		
		return strSQL;
	}

	
	public static String createGetUserGroupsSQL(int zUserID) {
		// The text is built only. Each row it returns is a groups row plus memberID, which equals
		// idgroups.
		String strSQL =  "SELECT DISTINCT groupmember.groupid AS memberID, groups.* FROM " +
					"groupmember, groups WHERE " +
					"groupmember.userid=" + zUserID +
					" AND groups.idgroups=groupmember.groupid;";

		return strSQL;
	}
	
	
	public static String createContactsFromGroupsSQL(int zUserID,String groupStr) {


		// groupStr is pasted straight after IN, so it must already be a parenthesised list such as
		// "(3,5)". DISTINCT folds a user who belongs to both 3 and 5 into one row, and zUserID
		// itself is excluded.
		String strSQL = "SELECT DISTINCT groupmember.userid AS memberID, users.* FROM " +
			"groupmember,users WHERE " +
			"groupmember.groupid IN " + groupStr + 
			" AND groupmember.userid!=" + zUserID + " AND users.idusers=groupmember.userid;";

		return strSQL;
	}
		
	public boolean isBroadCast() {
		// The match ignores case, so "Broadcast" also counts.
		return (mType.equalsIgnoreCase("broadcast"));
	}
	
	/** Manage posts.
	 */
	public void clearPosts() {
		mPosts.clear();
		
	}
	
	public void addPost(post zPost){
		mPosts.add(zPost);
	}

	public ArrayList<post> getAllPosts() {
		// Returns the live list, not a copy, so the caller's changes show in this group. The same
		// holds for getAllEvents and getAllMessages.
		return mPosts;
	}

	
	/** Manage the calendar events associated with this group.
	 * 
	 */
	public void clearEvents() {
		mEvents.clear();
		
	}
	
	public void addEvent(calendarevent zEvent){
		mEvents.add(zEvent);
	}
	
	public ArrayList<calendarevent> getAllEvents() {
		return mEvents;
	}
	
	/** Manage messages.
	 */
	public void clearMessages() {
		mMessages.clear();		
	}
	
	public void addMessage(message zMessage){
		mMessages.add(zMessage);
	}

	public ArrayList<message> getAllMessages() {
		return mMessages;
	}

}
