/*
 * Stores the app's users, groups, posts, messages, calendar events and phone contacts in one
 * SQLite file and exposes typed queries and updates over it. Every method reaches the file through
 * the static getDB handle, which depends on the shared helper instance created earlier by
 * getInstance(Context). Read methods turn cursor rows into user, group, post, message,
 * calendarevent or phonecontact objects, and each closes its cursor before returning. Adding or
 * deleting a message or post also calls updatePostDetails, which recomputes the post's message
 * totals and can move its group's lastaccess forward. A separate lock flag lets threads coordinate
 * by polling.
 */
package com.zensarix.social.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.zensarix.social.CooApplication;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.phonecontact;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.groups.sponsorgroup;

import java.util.ArrayList;
import java.util.Calendar;

public class CooDatabase extends SQLiteOpenHelper{

	/**
	 * Process-wide helper, set only by getInstance(Context); getInstance() and getDB rely on it
	 * being set first.
	 */
	private static CooDatabase mDataBase;
	/**
	 * Cached writable handle shared by all methods; getDB reopens it when it has been closed.
	 */
	private static SQLiteDatabase mDB;
	private static final String DATABASE_NAME = "coodatabase.db";
	/**
	 * Any change to this number runs onUpgrade, which drops every table.
	 */
	private static final int DATABASE_VERSION = 28;

	//Allow only one thread to access database at a time
	private boolean mLocked = false;
	
	/**
	 * Each table has a local autoincrement key plus a separate id column such as idusers, and all
	 * lookups in this class use the separate id. Flags like selected and synctocalendar are stored
	 * as 0 or 1.
	 */
	private static final String DATABASE_CREATE_USERS = "CREATE TABLE `users` (" +
			"`_intidusers` integer primary key autoincrement," +
			"`idusers` integer," +
			"`firstname` text," +
			"`lastname` text," +
			"`email` text," + 
			"`password` text," +
			"`knownas` text," + 
			"`notifications` integer," +
			"`synctocalendar` integer," +
			"`profilepic` text," +
			"`backgroundpic` text," +
			"`selected` integer" +
	");";

	private static final String DATABASE_CREATE_GROUPS = "CREATE TABLE `groups` (" +
			"`_intidgroups` integer primary key autoincrement," +
			"`idgroups` integer," +
			"`name` text," +
			"`icon` text," +
			"`code` text," +
			"`descriptor` text," +
			"`type` text," +
			"`creator` integer," +
			"`datecreated` integer," +
			"`lastaccess` integer," +
			"`synctocalendar` integer," +
			"`userlist` text," +
			"`moderators` text, " +
			"`lastaccessrefresh` integer" +
	");";
	
	/**
	 * unread holds 0 or 1 and is summed to get counts. visible=1 rows are the only ones
	 * getAllPosts(int) returns. lastaccess is the post's sort key. typeid links a post to a
	 * calendar event id in getPostForEvent.
	 */
	private static final String DATABASE_CREATE_POSTS = "CREATE TABLE `posts` (" +
			"`_intidposts` integer primary key autoincrement," +
			"`idposts` integer," +
			"`groupid` integer," +
			"`userid` integer, " + 
			"`type` text," +
			"`typeid` integer," +
			"`typeextra` text," +
			"`datastring` text," +
			"`picture` text," +
			"`datecreated` integer, " +
			"`lastaccess` integer, " +
			"'newmessages' integer, " +
			"'totalmessages' integer, " +
			"'lastmessage' text, " +
			"'postername' text, " +
			"'posterpic' text, " +
			"'unread' integer, " +
			"'uniqueid' text, " +
			"'visible' int" +
	");";
	
	/**
	 * postid ties a message to its post, and groupid lets group-wide unread counts, read marks and
	 * deletes skip the posts table.
	 */
	private static final String DATABASE_CREATE_MESSAGES = "CREATE TABLE `messages` (" +
			"`_intidmessages` integer primary key autoincrement," +
			"`idmessages` integer," +
			"`groupid` integer," +
			"`postid` integer," +
			"`userid` integer, " +
			"`message` text," +
			"`picture` text," +
			"`datecreated` integer," +
			"`sendername` text," +
			"`senderpic` text, " +
			"'uniqueid' text, " +
			"'unread' integer" +
	");";
	
	/**
	 * calendarstart and calendarend are epoch milliseconds, since the queries compare them with
	 * System.currentTimeMillis and Calendar millisecond values.
	 */
	private static final String DATABASE_CREATE_CALENDAR = "CREATE TABLE `calendar` (" +
			"`_intidcalendar` integer primary key autoincrement," +
			"`idcalendar` integer," +
			"`groupid` integer," +
			"`creator` integer, " + 
			"`name` text," +
			"`description` text," +
			"`picture` text," +
			"`calendarstart` integer," +
			"`calendarend` integer," +
			"`datecreated` integer, "+
			"`synctocalendar` integer, " +
			"'uniqueid' text," +
			"'allday' int," +
			"`repeatevent` integer, " +
			"'repeatamount' text, " +
			"'repeatuntil' text, " +
			"'repeatextra' int, " +
			"'repeatexceptions' text " +
	");";
	
	/**
	 * Unlike the other tables, idcontacts is itself the autoincrement key.
	 */
	private static final String DATABASE_CREATE_PHONECONTACTS = "CREATE TABLE `phonecontacts` (" +
			"`idcontacts` integer primary key autoincrement," +
			"`firstname` text," +
			"`lastname` text," +
			"`email` text," +
			"`phone` text, " +
			"`profilepic` text" +
	");";

	public CooDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Returns null until getInstance(Context) has run at least once.
	 */
	public static CooDatabase getInstance(){
		return mDataBase;
	}
	
	/**
	 * Creates the helper on the first call; any later call returns that same instance and ignores
	 * the context passed in.
	 */
	public static CooDatabase getInstance(Context zContext) {
		if (mDataBase == null){ 
			mDataBase = new CooDatabase(zContext);
		}
		return mDataBase;
	}
	
	/**
	 * Synchronized so that threads calling together share a single cached handle. The first call
	 * uses getInstance(), so it throws if no helper exists yet. A closed handle is replaced with a
	 * freshly opened writable one.
	 */
	public static synchronized SQLiteDatabase getDB(){
		if (mDB == null){
			mDB = CooDatabase.getInstance().getWritableDatabase();
			return mDB;
		}else{
			if (mDB.isOpen()){
				return mDB;
			}else{
				mDB = mDataBase.getWritableDatabase();
				return mDB;
			}
		}
	}

	/**
	 * Runs only when the file has no tables yet, so this builds the full schema in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_USERS);
		database.execSQL(DATABASE_CREATE_GROUPS);
		database.execSQL(DATABASE_CREATE_POSTS);
		database.execSQL(DATABASE_CREATE_MESSAGES);
		database.execSQL(DATABASE_CREATE_CALENDAR);
		database.execSQL(DATABASE_CREATE_PHONECONTACTS);
	}

	/**
	 * There is no step-by-step migration. Any version change logs a warning, drops all six tables
	 * and rebuilds them, so every stored row is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(CooDatabase.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS users;");
		db.execSQL("DROP TABLE IF EXISTS groups;");
		db.execSQL("DROP TABLE IF EXISTS posts;");
		db.execSQL("DROP TABLE IF EXISTS messages;");
		db.execSQL("DROP TABLE IF EXISTS calendar;");
		db.execSQL("DROP TABLE IF EXISTS phonecontacts;");
		onCreate(db);
	}
	
	/**
	 * Deletes every row from every table but keeps the schema and the version, unlike onUpgrade.
	 */
	public void clearDatabase(){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM users;");
		db.execSQL("DELETE FROM groups;");
		db.execSQL("DELETE FROM posts;");
		db.execSQL("DELETE FROM messages;");
		db.execSQL("DELETE FROM calendar;");
		db.execSQL("DELETE FROM phonecontacts;");
	}
	
	/**
	 * Execute the passed in SQL string on the database
	 * (In most cases should use best way to access the database via factory SQLite methods)
	 * @param SQL
	 */
	public void execute(String SQL) {
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL(SQL);
	}
	
	
	/**
	 * Return array of all database users
	 * 
	 * @param zCurrentUserID (user ID will be removed from this list)
	 * @return
	 */
	public ArrayList<baseobjects> getAllusers(int zCurrentUserID) {
		ArrayList<baseobjects> users = new ArrayList<baseobjects>();
		Cursor cur = CooDatabase.getDB().rawQuery("SELECT * FROM users ORDER BY firstname;", null);
		if (cur.moveToFirst()) {
			do {
				user uu = new user(cur);
				if (uu.mUserID != zCurrentUserID){
					users.add(uu);
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return users;	
	}
	
	/**
	 * Returns only users whose flag was set to 1 by setUserSelected, in firstname order.
	 */
	public ArrayList<user> getAllSelectedUsers(){
		ArrayList<user> users = new ArrayList<user>();
		Cursor cur = CooDatabase.getDB().rawQuery("SELECT * FROM users WHERE selected=1 ORDER BY firstname;", null);
		if (cur.moveToFirst()) {
			do {
				user uu = new user(cur);
				users.add(uu);
			} while (cur.moveToNext());
		}
		cur.close();
		return users;	
	}
	
	/**
	 * The flag is stored as 1 or 0; getAllSelectedUsers reads only rows with selected=1.
	 */
	public void setUserSelected(int zUserID, boolean zSelected){
		SQLiteDatabase db = CooDatabase.getDB();
		int sel=0;
		if (zSelected){
			sel=1;
		}
		db.execSQL("UPDATE users SET selected="+sel+" WHERE idusers="+zUserID+";");
	}
	
	/**
	 * Clears the selection for every user, so a later getAllSelectedUsers returns an empty list.
	 */
	public void setAllDatabaseUsersNotSelected(){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("UPDATE users SET selected=0;");
	}
	
	/**
	 * Return array of all groups object for all groups database knows about
	 *       sorted by last access descending
	 * 
	 * @return
	 */
	public ArrayList<baseobjects> getAllgroups() {
		ArrayList<baseobjects> groups = new ArrayList<baseobjects>();
		Cursor cur = CooDatabase.getDB().rawQuery("SELECT * FROM groups ORDER BY lastaccess DESC;", null);
		if (cur.moveToFirst()) {
			do {
				group grp = new group(cur);
				groups.add(grp);
			} while (cur.moveToNext());
		}
		cur.close();
		return groups;
	}
	
	/**
	 * Keeps a group when it is not a broadcast group, or when it is one and the current
	 * application user is among its moderators. The order from getAllgroups is kept. Every element
	 * is cast to group, which holds because getAllgroups builds only group objects.
	 */
	public ArrayList<baseobjects> getAllgroupsNoBroadcast() {
		ArrayList<baseobjects> groupsorig = getAllgroups();
		int userid = CooApplication.getInstance().getUserID();
		ArrayList<baseobjects> groups = new ArrayList<baseobjects>();
		for (baseobjects bgrp : groupsorig){
			group grp = (group)bgrp;
			if (!grp.isBroadCast() || (grp.isBroadCast() && grp.isModerator(userid))){
				groups.add(bgrp);
			}
		}
		return groups;
	}
	
	/**
	 * Scans all groups newest-access first and keeps those whose member data includes zUserID
	 * according to group.isUser.
	 */
	public ArrayList<baseobjects> getAllUserGroups(int zUserID){
		ArrayList<baseobjects> groups = new ArrayList<baseobjects>();
		Cursor cur = CooDatabase.getDB().rawQuery("SELECT * FROM groups ORDER BY lastaccess DESC;", null);
		if (cur.moveToFirst()) {
			do {
				group ng = new group(cur);
				if (ng.isUser(zUserID)){
					group grp = new group(cur);
					groups.add(grp);
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return groups;	
	}
	
	/**
	 * Get array of all visible posts from database for the given group
	 * @param zGroupID (ID of the group to get posts from)
	 * @return
	 */
	public ArrayList<baseobjects> getAllPosts(int zGroupID) {
		ArrayList<baseobjects> posts = new ArrayList<baseobjects>();
		SQLiteDatabase db = CooDatabase.getDB();
		Cursor cur = db.rawQuery("SELECT * FROM posts WHERE groupid="+zGroupID+" AND visible=1 ORDER BY lastaccess DESC;", null);
		if (cur.moveToFirst()) {
			do {
				post pp = new post(cur);
				posts.add(pp);
			} while (cur.moveToNext());
		}
		cur.close();
		return posts;
	}
	
	/**
	 * Counts every post in the group, hidden ones included, so it can be larger than
	 * getAllPosts(zGroupID).size(). Count(*) always yields one row, so moveToFirst needs no check.
	 */
	public int getPostsNum(int zGroupID){
		SQLiteDatabase db = CooDatabase.getDB();
		Cursor cur = db.rawQuery("SELECT Count(*) as tot FROM posts WHERE groupid=" + zGroupID + ";", null);
		cur.moveToFirst();
		int ret = cur.getInt(0);
		cur.close();
		return ret;		
	}

	/**
	 * Get array of all posts from database
	 * @return
	 */
	public ArrayList<post> getAllPosts() {
		ArrayList<post> posts = new ArrayList<post>();
		Cursor cur = CooDatabase.getDB().rawQuery("SELECT * FROM posts ORDER BY lastaccess DESC;", null);
		if (cur.moveToFirst()) {
			do {
				post pp = new post(cur);
				posts.add(pp);
			} while (cur.moveToNext());
		}
		cur.close();
		return posts;
	}

	/**
	 * Return the total Unread items for a given group
	 * @param zGroupID
	 * @return
	 */
	public int getUnreadCountForGroup(int zGroupID) {
		int messunread = getAllUnreadMessagesForGroup(zGroupID);
		int postunread = getAllUnreadPostsForGroup(zGroupID);
		return messunread + postunread;
	}

	/**
	 * Sums per group over the groups table. Posts or messages whose groupid has no group row are
	 * not counted here, unlike a call to getUnreadCountForGroup(-1).
	 */
	public int getTotalUnreadCount(){
		int tot=0;
		ArrayList<baseobjects> groups = getAllgroups();
		for (baseobjects bgrp : groups){
			group grp = (group)bgrp;
			tot+=getAllUnreadMessagesForGroup(grp.mGroupID);
			tot+=getAllUnreadPostsForGroup(grp.mGroupID);
		}
		return tot;
	}
	
	/**
	 * Return total number of unread messages for a post
	 * @param zPostID
	 * @return
	 */
	public int getUnreadMessagesForPost(int zPostID){
		SQLiteDatabase db = CooDatabase.getDB();
		int tot = 0;
		Cursor cur = db.rawQuery("SELECT SUM(unread) AS tot FROM messages WHERE postid=" + zPostID + ";", null);
		if (cur.moveToFirst()) {
			tot = tot + cur.getInt(cur.getColumnIndex("tot"));
		}
		cur.close();
		return tot;
	}
	
	/**
	 * Return total number of unread messages for a given group
	 * @param zGroupID
	 * @return
	 */
	public int getAllUnreadMessagesForGroup(int zGroupID) {
		SQLiteDatabase db = CooDatabase.getDB();
		int tot = 0;
		Cursor cur;
		if (zGroupID == -1) {
			cur = db.rawQuery("SELECT SUM(unread) AS tot FROM messages;", null);
		}else{
			cur = db.rawQuery("SELECT SUM(unread) AS tot FROM messages WHERE groupid=" + zGroupID + ";", null);
		}
		if (cur.moveToFirst()) {
			tot = tot + cur.getInt(cur.getColumnIndex("tot"));
		}
		cur.close();
		return tot;
	}	
	
	/**
	 * Return total number of unread posts for a given group
	 * @param zGroupID
	 * @return
	 */
	public int getAllUnreadPostsForGroup(int zGroupID) {
		SQLiteDatabase db = CooDatabase.getDB();
		int tot = 0;
		Cursor cur;
		if (zGroupID == -1) {
			cur = db.rawQuery("SELECT SUM(unread) AS tot FROM posts;", null);
		}else{
			cur = db.rawQuery("SELECT SUM(unread) AS tot FROM posts WHERE groupid=" + zGroupID + ";", null);
		}
		if (cur.moveToFirst()) {
			tot = tot + cur.getInt(cur.getColumnIndex("tot"));
		}
		cur.close();
		return tot;
	}
	
	/**
	 * Return unread post and message IDs (up to 100 of each) as a comma separated string
	 * @return
	 */
	public String getCompleteUnreadJSONList(){
		SQLiteDatabase db = CooDatabase.getDB();
		String ret = "POSTS,";
		Cursor cur = db.rawQuery("SELECT idposts FROM posts WHERE unread=1 ORDER BY idposts LIMIT 100;", null);
		if (cur.moveToFirst()){
			do {
				int id = cur.getInt(cur.getColumnIndex("idposts"));
				ret+=id+",";
			} while (cur.moveToNext());
		}
		cur.close();
		cur = db.rawQuery("SELECT idmessages FROM messages WHERE unread=1 ORDER BY idmessages LIMIT 100;",  null);
		ret+="MESSAGES,";
		if (cur.moveToFirst()){
			do {
				int id = cur.getInt(cur.getColumnIndex("idmessages"));
				ret+=id+",";
			} while (cur.moveToNext());
		}
		cur.close();
		return ret;
	}
	
	/**
	 * Return (single) post that is associated with the calendar event ID
	 * @param zCalendarID
	 * @return
	 */
	public post getPostForEvent(int zCalendarID){
		SQLiteDatabase db = CooDatabase.getDB();
		post pp = null;
		Cursor cur = db.rawQuery("SELECT * FROM posts WHERE typeid="+zCalendarID+";", null);
		if (cur.moveToFirst() ){
			pp = new post(cur);
		}
		cur.close();
		return pp;
	}
	
	/**
	 * Marks every message and post read, so the unread counts drop to 0.
	 */
	public void setAllRead() {
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("UPDATE messages SET unread=0;");
		db.execSQL("UPDATE posts SET unread=0;");
	}

	/**
	 * Clears unread only on the post's messages; the post's own unread flag is unchanged.
	 */
	public void setAllReadForPost(int zPostID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("UPDATE messages SET unread=0 WHERE postid=" + zPostID + ";");
	}
	
	public void setAllReadForGroup(int zGroupID) {
		setAllPostsReadForGroup(zGroupID);
		setAllMessagesReadForGroup(zGroupID);
	}
	
	public void setAllPostsReadForGroup(int zGroupID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("UPDATE posts SET unread=0 WHERE groupid=" + zGroupID + ";");
	}
	
	public void setAllMessagesReadForGroup(int zGroupID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("UPDATE messages SET unread=0 WHERE groupid=" + zGroupID + ";");
	}
	
	/**
	 * Stores zPostUnread as given. Counts are built by summing this column, so values other than 0
	 * or 1 change those totals.
	 */
	public void setUnReadForPost(int zPostID, int zPostUnread){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("UPDATE posts SET unread="+zPostUnread+" WHERE idposts="+zPostID+";");
	}
	
	public void setUnReadForMessage(int zMessageID, int zUnread){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("UPDATE messages SET unread="+zUnread+" WHERE idmessages="+zMessageID+";");
	}
	
	/**
	 * Return the latest message from database for given group (a newer post is returned
	 *        as a message; SPONSOR_GROUPID returns the current sponsor message)
	 * @param zGroupID
	 * @return
	 */
	public message getLatestMessage(int zGroupID) {
		message mess = null;
		if (zGroupID == sponsorgroup.SPONSOR_GROUPID){
			sponsorgroup spg = CooApplication.getInstance().getCurrentSponsor();
			mess = new message();
			mess.mSenderName = spg.mLine1;
			mess.mMessage = spg.mLine2;
			mess.mGroupID = zGroupID;
			mess.mSenderPic = "";
		}else{
			SQLiteDatabase db = CooDatabase.getDB();
			Cursor cur = db.rawQuery("SELECT * FROM messages WHERE groupid=" + zGroupID + " ORDER BY datecreated DESC LIMIT 1;", null);
			if (cur.moveToFirst() ){
				mess = new message(cur);
			}
			cur.close();
			cur = db.rawQuery("SELECT * FROM posts WHERE groupid=" + zGroupID + " ORDER BY datecreated DESC LIMIT 1;", null);
			if (cur.moveToFirst() ){
				post pp = new post(cur);
				// A post that wins is copied into a new message, and mCopiedFromPost marks it so
				// callers can tell it came from a post.
				if (mess==null || pp.mDateCreated>mess.mDateCreated){
					mess = new message();
					mess.mDateCreated = pp.mDateCreated;
					mess.mSenderName = pp.mPosterName;
					mess.mSenderPic = pp.mPosterPic;
					mess.mMessage = pp.mDataString;
					mess.mPicture = pp.mPicture;
					mess.mUserID = pp.mUserID;
					mess.mGroupID = pp.mGroupID;
					mess.mPostID = pp.mPostID;
					mess.mCopiedFromPost = true;
				}
			}
			cur.close();
		}
		return mess;
	}
	
	/**
	 * Return the latest message in database for a given post
	 * @param zPostID
	 * @return
	 */
	public message getLatestMessageForPost(int zPostID){
		SQLiteDatabase db = CooDatabase.getDB();
		message mess = null;
		Cursor cur = db.rawQuery("SELECT * FROM messages WHERE postid="+zPostID+" ORDER BY datecreated DESC LIMIT 1;", null);
		if (cur.moveToFirst() ){
			mess = new message(cur);
		}
		cur.close();
		return mess;
	}
	
	/**
	 * Return latest unread message from database
	 * @return
	 */
	public message getLatestUnreadMessage() {
		SQLiteDatabase db = CooDatabase.getDB();
		message mess = null;
		Cursor cur = db.rawQuery("SELECT * FROM messages WHERE unread=1 ORDER BY datecreated DESC LIMIT 1;", null);
		if (cur.moveToFirst() ){
			mess = new message(cur);
		}
		cur.close();
		return mess;
	}

	/**
	 * Return latest unread post from database
	 * @return
	 */
	public post getLatestUnreadPost() {
		SQLiteDatabase db = CooDatabase.getDB();
		post pp = null;
		Cursor cur = db.rawQuery("SELECT * FROM posts WHERE unread=1 ORDER BY datecreated DESC LIMIT 1;", null);
		if (cur.moveToFirst() ){
			pp = new post(cur);
		}
		cur.close();
		return pp;
	}
	
	/**
	 * Return the given message from database
	 * @return
	 */
	public message getMessage(int zMessageID) {
		SQLiteDatabase db = CooDatabase.getDB();
		message mess = null;
		Cursor cur = db.rawQuery("SELECT * FROM messages WHERE idmessages=" + zMessageID + " LIMIT 1;", null);
		if (cur.moveToFirst() ){
			mess = new message(cur);
		}
		cur.close();
		return mess;
	}
	
	
	/**
	 * Return the latest message for a user (inc. Posts)
	 * @param zUserID
	 * @return
	 */
	public message getLatestMessageForUser(int zUserID){
		SQLiteDatabase db = CooDatabase.getDB();
		message mess = null;
		Cursor cur = db.rawQuery("SELECT * FROM messages WHERE userid=" + zUserID + " ORDER BY datecreated DESC LIMIT 1;", null);
		if (cur.moveToFirst() ){
			mess = new message(cur);
		}
		cur.close();
		cur = db.rawQuery("SELECT * FROM posts WHERE userid=" + zUserID + " ORDER BY datecreated DESC LIMIT 1;", null);
		if (cur.moveToFirst() ){
			post pp = new post(cur);
			if (mess==null || pp.mDateCreated>mess.mDateCreated){
				mess = new message();
				mess.mDateCreated = pp.mDateCreated;
				mess.mSenderName = pp.mPosterName;
				mess.mSenderPic = pp.mPosterPic;
				mess.mMessage = pp.mDataString;
				mess.mPicture = pp.mPicture;
				mess.mUserID = pp.mUserID;
				mess.mGroupID = pp.mGroupID;
			}
		}
		cur.close();
		return mess;
	}
	
	/**
	 * Return all messages from database
	 */
	public ArrayList<message> getAllMessages() {
		ArrayList<message> messages = new ArrayList<message>();
		Cursor cur = CooDatabase.getDB().rawQuery("SELECT * FROM messages;", null);
		if (cur.moveToFirst()) {
			do {
				message mess = new message(cur);
				messages.add(mess);
			} while (cur.moveToNext());
		}
		cur.close();
		return messages;
	}
	
	/**
	 * Return all messages for a post from database sorted by oldest first
	 * @param zPostID
	 * @return
	 */
	public ArrayList<message> getAllMessages(int zPostID){
		SQLiteDatabase db = CooDatabase.getDB();
		return getAllMessages(zPostID, db);
	}
	
	/** 
	 * Return all messages for a post from database sorted by oldest first
	 * @param zPostID
	 * @param zDB
	 * @return
	 */
	public ArrayList<message> getAllMessages(int zPostID, SQLiteDatabase zDB){
		ArrayList<message> messages = new ArrayList<message>();
		Cursor cur = zDB.rawQuery("SELECT * FROM messages WHERE postid=" + zPostID + " ORDER BY datecreated ASC;", null);
		if (cur.moveToFirst()) {
			do {
				message mess = new message(cur);
				messages.add(mess);
			} while (cur.moveToNext());
		}
		cur.close();
		return messages;
	}
	
	/**
	 * Return total messages for a post
	 * @param zPostID
	 * @return
	 */
	public int getMessageNum(int zPostID){
		SQLiteDatabase db = CooDatabase.getDB();
		Cursor cur = db.rawQuery("SELECT Count(*) as tot FROM messages WHERE postid=" + zPostID + ";", null);
		cur.moveToFirst();
		int ret = cur.getInt(0);
		cur.close();
		return ret;
	}

	/**
	 * Update the post object details for a given post such as total messages, last message and last access
	 * @param zGroupID
	 * @param zPostID
	 * @param zDB
	 */
	public void updatePostDetails(long zDefaultAccess, int zGroupID, int zPostID, SQLiteDatabase zDB) {
		ArrayList<message> mess = getAllMessages(zPostID, zDB);

		//Get latest post access time
		int tot = mess.size();
		if (tot > 0){
			message mm = mess.get(tot - 1);
			String lastmessage = mm.mMessage;
			long lastaccess = mm.mDateCreated;
			
			//Write last message and access time and total to Post db
			String sql = "UPDATE posts SET totalmessages=" + tot + ", lastmessage=?" + ", lastaccess=" + lastaccess + " WHERE idposts=" + zPostID + ";";
			SQLiteStatement statement = zDB.compileStatement(sql);
			statement.bindString(1, lastmessage);
			statement.executeUpdateDelete();
			statement.close();
	
			//Update parent group access time too
			zDB.execSQL("UPDATE groups SET lastaccess=" + lastaccess + " WHERE idgroups=" + zGroupID +" AND lastaccess<"+lastaccess+ ";");
		}else{
			if (zDefaultAccess == 0){
				zDB.execSQL("UPDATE posts SET totalmessages=0, lastmessage='' WHERE idposts=" + zPostID + ";");
			}else{
				zDB.execSQL("UPDATE posts SET totalmessages=0, lastmessage=''" + ", lastaccess=" + zDefaultAccess + " WHERE idposts=" + zPostID + ";");
				zDB.execSQL("UPDATE groups SET lastaccess=" + zDefaultAccess + " WHERE idgroups=" + zGroupID +" AND lastaccess<"+zDefaultAccess+ ";");
			}
		}		
	}
	
	/**
	 * Return all events from database
	 * @return
	 */
	public ArrayList<calendarevent> getAllEvents(){
		return getAllEvents(-1);
	}
	
	/**
	 * Return all calendar events for a given group
	 * @param zGroupID (negative gives all events)
	 * @return
	 */
	public ArrayList<calendarevent> getAllEvents(int zGroupID){
		ArrayList<calendarevent> events = new ArrayList<calendarevent>();
		SQLiteDatabase db = CooDatabase.getDB();
		String sql;
		if (zGroupID<0){
			sql = "SELECT * FROM calendar ORDER BY calendarstart;";
		}else{
			sql = "SELECT * FROM calendar WHERE groupid=" + zGroupID + " ORDER BY calendarstart;";
		}
		Cursor cur = db.rawQuery(sql, null);
		if (cur.moveToFirst() ){
			do {
				calendarevent cal = new calendarevent(cur);
				events.add(cal);
			} while (cur.moveToNext());
		}
		cur.close();
		return events;
	}
	
	/**
	 * Return all calendar events for given group ending after current time
	 * @param zGroupID (negative gives all groups)
	 * @return
	 */
	public ArrayList<calendarevent> getAllEventsPastDate(int zGroupID){
		ArrayList<calendarevent> events = new ArrayList<calendarevent>();
		long timenow = System.currentTimeMillis();
		SQLiteDatabase db = CooDatabase.getDB();
		String sql;
		if (zGroupID<0){
			sql = "SELECT * FROM calendar WHERE calendarend>"+timenow+" ORDER BY calendarstart;";
		}else{
			sql = "SELECT * FROM calendar WHERE calendarend>"+timenow+" AND groupid=" + zGroupID + " ORDER BY calendarstart;";
		}
		Cursor cur = db.rawQuery(sql, null);
		if (cur.moveToFirst() ){
			do {
				calendarevent cal = new calendarevent(cur);
				events.add(cal);
			} while (cur.moveToNext());
		}
		cur.close();
		return events;
	}
	
	/**
	 * Get all events of all groups active on the day of the given time
	 * @param zTimeMilli
	 * @return
	 */
	public ArrayList<baseobjects> getAllDayEvents(long zTimeMilli){
		return getAllDayEvents(zTimeMilli, -1);
	}
	
	/**
	 * Returns a list of all events active at any time on the day given by zTimeMilli.
	 * Returns all groups if zGroupID==-1
	 * @param zTimeMilli
	 * @param zGroupID
	 * @return
	 */
	public ArrayList<baseobjects> getAllDayEvents(long zTimeMilli, int zGroupID){		
		ArrayList<baseobjects> events = new ArrayList<baseobjects>();
		SQLiteDatabase db = CooDatabase.getDB();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(zTimeMilli);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		Calendar startday = Calendar.getInstance();
		startday.set(year, mon, day, 0, 0);
		// Calendar.getInstance carries the current seconds and milliseconds, so these are reset to
		// pin the bound to the exact start of the day.
		startday.set(Calendar.SECOND, 0);
		startday.set(Calendar.MILLISECOND, 0);
		long smilli = startday.getTimeInMillis();
		Calendar endday = Calendar.getInstance();
		endday.set(year, mon, day, 23, 59);
		endday.set(Calendar.SECOND, 59);
		endday.set(Calendar.MILLISECOND, 999);
		long emilli = endday.getTimeInMillis();
		String sql = "SELECT * FROM calendar " +
									"WHERE ( calendarstart<="+smilli+" AND calendarend>="+emilli+") "+
									" OR ( calendarend>="+smilli+" AND calendarend<="+emilli+")" + 
									"  OR ( calendarstart>="+smilli+" AND calendarstart<="+emilli+")" + 
									"  ORDER BY calendarstart ASC;";
		if (zGroupID != -1){
			// The three overlap conditions are wrapped in parentheses so the groupid filter
			// applies to all of them, not only to the first.
			sql = "SELECT * FROM calendar WHERE groupid="+zGroupID+" AND (" +
				"( calendarstart<="+smilli+" AND calendarend>="+emilli+") "+
				" OR ( calendarend>="+smilli+" AND calendarend<="+emilli+")" + 
				"  OR ( calendarstart>="+smilli+" AND calendarstart<="+emilli+"))" + 
				"  ORDER BY calendarstart ASC;";
		}
		Cursor cur = db.rawQuery(sql, null);
		if (cur.moveToFirst() ){
			do {
				calendarevent event = new calendarevent(cur);
				events.add(event);
			} while (cur.moveToNext());
		}
		cur.close();
		return events;	
	}
	
	/**
	 * Return calendar event from database
	 * 
	 * @param zEventID
	 * @return calendarevent
	 */
	public calendarevent getEvent(int zEventID){
		SQLiteDatabase db = CooDatabase.getDB();
		calendarevent cal = null;
		Cursor cur = db.rawQuery("SELECT * FROM calendar WHERE idcalendar="+zEventID+";", null);
		if (cur.moveToFirst() ){
			cal = new calendarevent(cur);
		}
		cur.close();
		return cal;
	}
	
	public group getGroup(int zGroupID) {
		SQLiteDatabase db = CooDatabase.getDB();
		group gg = null;
		Cursor cur = db.rawQuery("SELECT * FROM groups WHERE idgroups=" + zGroupID + ";", null);
		if (cur.moveToFirst() ){
			gg = new group(cur);
		}
		cur.close();
		return gg;
	}

	/**
	 * The code is lower-cased and bound as a parameter, so it only matches stored codes that are
	 * lower case. A null code throws at toLowerCase.
	 */
	public group getGroup(String zGroupCode) {
		SQLiteDatabase db = CooDatabase.getDB();
		group gg = null;
		Cursor cur = db.rawQuery("SELECT * FROM groups WHERE code=?;", new String[]{zGroupCode.toLowerCase()});
		if (cur.moveToFirst() ){
			gg = new group(cur);
		}
		cur.close();
		return gg;
	}
	
	
	/**
	 * Removes only the group row; its posts, messages and events stay, unlike leaveGroup.
	 */
	public void removeGroup(int zGroupID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM groups WHERE idgroups="+zGroupID+";");
	}
	
	
	/**
	 * Returns null when no row has this idusers.
	 */
	public user getUser(int zUserID) {
		SQLiteDatabase db = CooDatabase.getDB();
		user uu = null;
		String sql = "SELECT * FROM users WHERE idusers="+zUserID+";";
		Cursor cur = db.rawQuery(sql, null);
		if (cur.moveToFirst()){
			uu = new user(cur);
		}
		cur.close();
		return uu;
	}
	
	public void removeUser(int zUserID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM users WHERE idusers="+zUserID+";");		
	}
	
	/**
	 * Get the post from the  given postID
	 * @param zPostID
	 * @return
	 */
	public post getPost(int zPostID){
		SQLiteDatabase db = CooDatabase.getDB();
		post pp = null;
		Cursor cur = db.rawQuery("SELECT * FROM posts WHERE idposts="+zPostID+";", null);
		if (cur.moveToFirst()){
			pp = new post(cur);
		}
		cur.close();
		return pp;
	}
	
	
	/**
	 * Return true if post exists in the database with given uniqueID
	 * @param zPostUniqueID
	 * @return
	 */
	public boolean checkForPost(String zPostUniqueID){
		SQLiteDatabase db = CooDatabase.getDB();
		Cursor cur = db.rawQuery("SELECT Count(*) as tot FROM posts WHERE uniqueid=?;", new String[]{String.valueOf(zPostUniqueID)});
		cur.moveToFirst();
		int ret = cur.getInt(0);
		cur.close();
		return ret>0;		
	}
	
	/**
	 * Return true if message exists is database with given uniqueID
	 * @param zMessageUniqueID
	 * @return
	 */
	public boolean checkForMessage(String zMessageUniqueID) {
		SQLiteDatabase db = CooDatabase.getDB();
		Cursor cur = db.rawQuery("SELECT Count(*) as tot FROM messages WHERE uniqueid=?;", new String[]{String.valueOf(zMessageUniqueID)});
		cur.moveToFirst();
		int ret = cur.getInt(0);
		cur.close();
		return ret>0;		
	}
	
	/**
	 * Return true if calendar event exists in database with the given uniqueID
	 * @param zEventUniqueID
	 * @return
	 */
	public boolean checkForCalendarEvent(String zEventUniqueID){
		SQLiteDatabase db = CooDatabase.getDB();
		Cursor cur = db.rawQuery("SELECT Count(*) as tot FROM calendar WHERE uniqueid=?;", new String[]{String.valueOf(zEventUniqueID)});
		cur.moveToFirst();
		int ret = cur.getInt(0);
		cur.close();
		return ret>0;		
	}
	
	/**
	 * Add a post to the database
	 * @param zPost
	 */
	public void addPost(post zPost){
		zPost.insertSQLite(CooDatabase.getDB());
		updatePostDetails(zPost.mDateCreated, zPost.mGroupID, zPost.mPostID, CooDatabase.getDB());
	}
	
	/**
	 * Add a message to the database
	 * @param zMessage
	 */
	public void addMessage(message zMessage){
		SQLiteDatabase db = CooDatabase.getDB();
		zMessage.insertSQLite(db);
		int postid = zMessage.mPostID;
		int groupid = zMessage.mGroupID;
		updatePostDetails(zMessage.mDateCreated, groupid, postid, db);
	}
	
	/**
	 * Add a calendar event to the database
	 * @param zCal
	 */
	public void addEvent(calendarevent zCal){
		zCal.insertSQLite(CooDatabase.getDB());
	}

	/**
	 * Set the synctocalendar flag of a calendar event
	 * @param zEventID
	 * @param zSync
	 */
	public void eventSync(int zEventID, boolean zSync){
		String sql;
		if (zSync){
			sql = "UPDATE calendar SET synctocalendar=1 WHERE idcalendar="+zEventID+";";			
		}else{
			sql = "UPDATE calendar SET synctocalendar=0 WHERE idcalendar="+zEventID+";";
		}
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL(sql);
	}

	/**
	 * Same 1/0 flag as eventSync, but on the group row.
	 */
	public void groupCalSync(int zGroupID, boolean zSync){
		String sql;
		if (zSync){
			sql = "UPDATE groups SET synctocalendar=1 WHERE idgroups="+zGroupID+";";
		}else{
			sql = "UPDATE groups SET synctocalendar=0 WHERE idgroups="+zGroupID+";";
		}
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL(sql);
	}
	
	/**
	 * Deletes the group and then every event, post and message carrying its id, so nothing of the
	 * group is left.
	 */
	public void leaveGroup(int zGroupID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM groups WHERE idgroups="+zGroupID+";");		
		db.execSQL("DELETE FROM calendar WHERE groupid="+zGroupID+";");		
		db.execSQL("DELETE FROM posts WHERE groupid="+zGroupID+";");		
		db.execSQL("DELETE FROM messages WHERE groupid="+zGroupID+";");		
	}
	
	public void deleteEvent(int zCalendarID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM calendar WHERE idcalendar="+zCalendarID+";");		
	}
	
	/**
	 * Deletes the post and its messages. The group's lastaccess is not recomputed.
	 */
	public void deletePost(int zPostID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM posts WHERE idposts="+zPostID+";");
		db.execSQL("DELETE FROM messages WHERE postid="+zPostID+";");
	}
	
	/**
	 * Passing 0 as the fallback time means that when the last message is removed, the post's
	 * totals reset while its lastaccess stays as it was.
	 */
	public void deleteMessage(int zMessageID, int zPostID, int zGroupID){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM messages WHERE idmessages="+zMessageID+";");
		updatePostDetails(0, zGroupID, zPostID, db);
	}
	

	/**
	 * Returns contacts in firstname order; the list is empty after clearAllPhoneContacts.
	 */
	public ArrayList<phonecontact> getAllPhoneContacts(){
		ArrayList<phonecontact> contacts = new ArrayList<phonecontact>();
		Cursor cur = CooDatabase.getDB().rawQuery("SELECT * FROM phonecontacts ORDER BY firstname;", null);
		if (cur.moveToFirst() ){
			do {
				phonecontact phone = new phonecontact(cur);
				contacts.add(phone);
			} while (cur.moveToNext());
		}
		cur.close();
		return contacts;		
	}
	
	public void clearAllPhoneContacts(){
		SQLiteDatabase db = CooDatabase.getDB();
		db.execSQL("DELETE FROM phonecontacts;");
	}
	
	/**
	 * The flag lives on the helper instance. The synchronized accessors make every change visible
	 * to other threads that check it.
	 */
	public synchronized void lockDatabase(){
		mLocked = true;
	}

	public synchronized void releaseDatabase(){
		mLocked = false;
	}

	public synchronized boolean isLocked(){
		return mLocked;
	}

	/**
	 * Polls every 10 ms until the flag is clear. It does not set the flag itself, so a caller
	 * wanting exclusive use calls lockDatabase afterwards and releaseDatabase when done.
	 */
	public void waitUntilAvailable(){
		while (isLocked()){
			try {
				// An interrupt does not end the wait; the loop simply checks the flag again.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}
	
}
