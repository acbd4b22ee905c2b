/*
 * Models one post both as a row of the posts table and as a JSON object, and converts between the
 * two. Rows come in through the Cursor constructor and JSON through fromJSON. getJSON writes the
 * same keys back out, so the copy constructor duplicates a post with a JSON round trip.
 * insertSQLite writes every column, while updateSQLite and updatePostVisibility each rewrite only
 * a few columns of the row matched by mPostID. Messages attached with addMessage live only in
 * memory and are neither stored nor serialised here.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class post extends baseobjects {
    public int mPostID = 0;
    public int mGroupID = 0;
    public int mUserID = 0;
    public String mType = "standard";
    public int mTypeID = 0;
    public String mTypeExtra = "";
    public String mDataString = "";
    public String mPicture = "";
    public String mUniqueID = "";
    public long mDateCreated = 0;
    public long mLastAccess = 0;
    /**
     * Starts at 1, so a post built in code counts as unread until a row or JSON object supplies
     * another value.
     */
    public int mUnread = 1;
    public int mNewMessages = 0;
    public int mTotalMessages = 0 ;
    public String mLastMessage = "";
    /**
     * Only 1 means visible to isVisible, so a post built in code starts hidden.
     */
    public int mVisible = 0;
    
    public String mPosterName; // Used to hold the current name of the poster
    /**
     * Like mPosterName, this starts as null rather than empty. Both must be set before
     * insertSQLite, because SQLiteStatement.bindString throws IllegalArgumentException on a null
     * value.
     */
    public String mPosterPic;
    
    /**
     * In-memory list of this post's messages. It is package-private and is neither part of getJSON
     * nor the table, so a copied or reloaded post starts with it empty.
     */
    ArrayList<message> mMessages = new ArrayList<message>();
    
    public post(){
    	
    }
    
    /**
     * Reads the cursor's current row, so the caller must first move the cursor onto a row. Every
     * named column must be in the query, since getColumnIndex returns -1 for a missing name.
     */
    public post (Cursor  zCursor){
    	mPostID = zCursor.getInt(zCursor.getColumnIndex("idposts"));
    	mGroupID = zCursor.getInt(zCursor.getColumnIndex("groupid"));
    	mUserID = zCursor.getInt(zCursor.getColumnIndex("userid"));
    	mType = zCursor.getString(zCursor.getColumnIndex("type"));
    	mTypeID = zCursor.getInt(zCursor.getColumnIndex("typeid"));
		mTypeExtra = zCursor.getString(zCursor.getColumnIndex("typeextra"));
		mDataString = zCursor.getString(zCursor.getColumnIndex("datastring"));
		mPicture = zCursor.getString(zCursor.getColumnIndex("picture"));
		mUniqueID = zCursor.getString(zCursor.getColumnIndex("uniqueid"));
		mDateCreated = zCursor.getLong(zCursor.getColumnIndex("datecreated"));
		mLastAccess = zCursor.getLong(zCursor.getColumnIndex("lastaccess"));
		mNewMessages = zCursor.getInt(zCursor.getColumnIndex("newmessages"));
		mTotalMessages = zCursor.getInt(zCursor.getColumnIndex("totalmessages"));
		mLastMessage = zCursor.getString(zCursor.getColumnIndex("lastmessage"));
		mUnread = zCursor.getInt(zCursor.getColumnIndex("unread"));
		mPosterName = zCursor.getString(zCursor.getColumnIndex("postername"));
		mPosterPic = zCursor.getString(zCursor.getColumnIndex("posterpic"));
		mVisible = zCursor.getInt(zCursor.getColumnIndex("visible"));
    }
    
    /**
     * this() leaves the field defaults in place, then fromJSON overwrites every field except
     * mMessages.
     */
    public post (JSONObject zjson) throws JSONException{
    	this();
    	
    	fromJSON(zjson);
    }
    
    /**
     * Copies through getJSON and back, so the copy gets every field getJSON writes plus a fresh,
     * empty message list instead of the source's messages.
     */
    public post(post zPost) throws JSONException{
    	this(zPost.getJSON());
    }
    
    /**
     * Keys match the posts column names, so the same names serve the cursor, JSON and SQL paths.
     * The getXCheckNULL helpers come from baseobjects.
     */
    public void fromJSON(JSONObject zjnode) throws JSONException{
    	
    		mPostID = getIntCheckNULL(zjnode,"idposts");
        	mGroupID = getIntCheckNULL(zjnode,"groupid");
        	mUserID = getIntCheckNULL(zjnode,"userid");
        	mType = getStringCheckNULL(zjnode,"type");
        	mTypeID = getIntCheckNULL(zjnode,"typeid");
        	mTypeExtra = getStringCheckNULL(zjnode,"typeextra");
        	mDataString = getStringCheckNULL(zjnode,"datastring");
        	mPicture = getStringCheckNULL(zjnode,"picture");	
        	mUniqueID = getStringCheckNULL(zjnode,"uniqueid");
        	mDateCreated = getLongCheckNULL(zjnode,"datecreated");
        	mLastAccess = getLongCheckNULL(zjnode,"lastaccess");
        	mNewMessages = getIntCheckNULL(zjnode,"newmessages");
        	mTotalMessages = getIntCheckNULL(zjnode,"totalmessages");
        	mLastMessage = getStringCheckNULL(zjnode,"lastmessage");
        	mPosterName = getStringCheckNULL(zjnode,"postername");
        	mPosterPic = getStringCheckNULL(zjnode,"posterpic");
        	mUnread = getIntCheckNULL(zjnode,"unread");
        	mVisible = getIntCheckNULL(zjnode,"visible");
    	
    }
    
    /**
     * Writes the same 18 keys that fromJSON reads. With org.json, putting a null value removes the
     * key, so a null mPosterName or mPosterPic leaves that key out.
     */
    @Override
	public JSONObject getJSON() throws JSONException {

    	JSONObject json = new JSONObject();
    	
    	json.put("idposts", mPostID);
    	json.put("groupid", mGroupID);
    	json.put("userid", mUserID);
    	json.put("type", mType);
    	json.put("typeid", mTypeID);
    	json.put("typeextra", mTypeExtra);
    	json.put("datastring", mDataString);
    	json.put("picture", mPicture);
    	json.put("uniqueid", mUniqueID);
    	json.put("datecreated", mDateCreated);
    	json.put("lastaccess", mLastAccess);
    	json.put("newmessages", mNewMessages);
    	json.put("totalmessages", mTotalMessages);
    	json.put("lastmessage", mLastMessage);
    	json.put("unread", mUnread);
    	json.put("postername", mPosterName);
    	json.put("posterpic", mPosterPic);
    	json.put("visible", mVisible);
    	
		return json;
	}

    
    /**
     * Binds fields in the order of the column list, not the JSON order: unread is parameter 16 and
     * uniqueid is 17. Returns the new row ID from executeInsert, which is -1 on failure. The
     * statement is compiled on each call and closed afterwards.
     */
    public long insertSQLite (SQLiteDatabase zDB){
    	long idadded;
    	  String insertsql = "INSERT INTO posts(idposts,groupid,userid,type,typeid,typeextra,datastring,picture,datecreated,lastaccess,newmessages,totalmessages,lastmessage,postername,posterpic,unread,uniqueid,visible) "
  	    		+"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
  	      	
  	       SQLiteStatement insert = zDB.compileStatement(insertsql);
  	       insert.bindLong(1, mPostID);
  	       insert.bindLong(2, mGroupID);
  	       insert.bindLong(3, mUserID);
  	       insert.bindString(4,  mType);
  	       insert.bindLong(5,  mTypeID);
  	       insert.bindString(6, mTypeExtra);
  	       insert.bindString(7, mDataString);
  	       insert.bindString(8, mPicture);
  	       insert.bindLong(9,  mDateCreated);
  	       insert.bindLong(10, mLastAccess);
  	       insert.bindLong(11, mNewMessages);
  	       insert.bindLong(12, mTotalMessages);
  	       insert.bindString(13,mLastMessage);
  	       insert.bindString(14,mPosterName);
  	       insert.bindString(15,mPosterPic);  
  	       insert.bindLong(16,mUnread);
  	       insert.bindString(17, mUniqueID);
  	       insert.bindLong(18,mVisible);
  	       
  	       
  	         idadded = insert.executeInsert();
  	         insert.close();
  	       
  	     return idadded;
      }

    /**
     * Writes only datastring and picture, and stamps lastaccess with the current time in
     * milliseconds without changing mLastAccess. mPostID and the timestamp are pasted into the SQL
     * text; only the two strings are bound. Returns that text: for post 42 it ends with WHERE
     * idposts=42; and still shows ? for the bound values.
     */
    public String updateSQLite (SQLiteDatabase zDB){
    	String updatestring = "";
    	
    	updatestring = "UPDATE posts SET datastring=?,picture=?,lastaccess="
    		+System.currentTimeMillis()
    		+" WHERE idposts="+mPostID+";";
    	 SQLiteStatement update = zDB.compileStatement(updatestring);
    	 
    	 update.bindString(1, mDataString);
    	 update.bindString(2, mPicture);
    	 update.executeUpdateDelete();
    	 update.close();
    	
    	
    	
    	return updatestring;
    }
    
    /**
     * Stores only mVisible for the row with mPostID, so set mVisible before calling. Returns the
     * SQL text with ? in place of the value.
     */
    public String updatePostVisibility (SQLiteDatabase zDB){
    	String updatestring = "";
    	
    	updatestring = "UPDATE posts SET visible=? WHERE idposts="+mPostID+";";
    	SQLiteStatement update = zDB.compileStatement(updatestring);
    	
    	
    	update.bindLong(1, mVisible);
    	update.executeUpdateDelete();
    	update.close();
    	
    	return updatestring;
    }
    
    /**
     * Only exactly 1 counts as visible; 0 or any other value, such as 2, returns false.
     */
    public boolean isVisible (){
    	return mVisible == 1;
    }
    
    public void clearMessages (){
    	mMessages.clear();
    }
    
    public void addMessage (message zMessage){
    	mMessages.add(zMessage);
    }
    
    /**
     * Returns the live list, not a copy, so changes made by the caller change this post's
     * messages.
     */
    public ArrayList<message> getAllMessages (){
    	return mMessages;
    }
}
