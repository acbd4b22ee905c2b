/*
 * Models a user both as a row of the users table and as a JSON object. Input goes through a Cursor
 * constructor and fromJSON, and output through getJSON, insertSQLite and updateSQLite; the copy
 * constructor duplicates a user through getJSON. The phone-book fields mPhoneID, mValidGroupUser,
 * mValidPhoneContact, mAllPhoneBookDetails and mPhoneNumber are not read or written by any of
 * these paths; only checkSameContact uses some of them. createUpdatePasswordSQL returns SQL text
 * for the caller to run rather than running it.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class user extends baseobjects {
	public int mUserID = 0;
	public String mPhoneID = "-1";
	public String mFirstName = "";
	public String mLastName = "";
	public String mEmail = "";
	public String mPassword = "";
	public String mProfilePic = "";
	public String mBackgroundPic = "";
	public String mKnownAs = "";
	public int mNotifications = 1;//  BOOLEAN :: DD_1_ON
	public int mSyncToCalendar = 1;//  BOOLEAN DD_1_ON
	/**
	 * Defaults to construction time, as does mLastAccess. Only fromJSON replaces either field,
	 * since neither the cursor constructor nor the SQL methods read or bind datecreated or
	 * lastaccess.
	 */
	public long mDateCreated = System.currentTimeMillis();
	public long mLastAccess = System.currentTimeMillis();
	/**
	 * Read from the cursor and from JSON, but insertSQLite always writes 0 and updateSQLite leaves
	 * the column alone.
	 */
	public int mSelected = 0;
	
	
	public boolean mValidGroupUser = true; // Defines if the user can be pushed from a group
	public boolean mValidPhoneContact = false; // Defines if the user has been validated against a phone contact
	
	/**
	 * checkSameContact compares this list without regard to order. It is stored in neither the
	 * table nor JSON.
	 */
	public ArrayList<String> mAllPhoneBookDetails = new ArrayList<String>();
	
	public String mPhoneNumber = ""; // Default phone number if phone book record
	
	
	public user(){
		
	}
	
	/**
	 * The copy carries only the JSON fields, so phone-book fields go back to their defaults:
	 * mPhoneID becomes "-1" and mAllPhoneBookDetails becomes empty.
	 */
	public user(user zUser) throws JSONException{
		this(zUser.getJSON());
		
	}
	
	public user (JSONObject zjnode) throws JSONException{
		this();
		fromJSON(zjnode);
	}
	
	/**
	 * Reads each column by name through the baseobjects helpers. mPhoneID and the two time fields
	 * keep their defaults, because no column is read for them.
	 */
	public user(Cursor zCursor){
		this();
		
		 mUserID = getIntCheckNULL(zCursor,"idusers");  
		 mFirstName = getStringCheckNULL(zCursor,"firstname");
		 mLastName= getStringCheckNULL(zCursor,"lastname");
		 mEmail = getStringCheckNULL(zCursor,"email");
		 mPassword= getStringCheckNULL(zCursor,"password");
		 mKnownAs = getStringCheckNULL(zCursor,"knownas");
		 mNotifications = getIntCheckNULL(zCursor,"notifications");
		 mSyncToCalendar = getIntCheckNULL(zCursor,"synctocalendar");
		 mProfilePic= getStringCheckNULL(zCursor,"profilepic");
		 mBackgroundPic= getStringCheckNULL(zCursor,"backgroundpic");
		 mSelected = getIntCheckNULL(zCursor,"selected");
	}
	
	/**
	 * Overwrites every field that getJSON writes, including datecreated and lastaccess, which the
	 * cursor path does not read.
	 */
	public void fromJSON(JSONObject zjnode) throws JSONException{
		mUserID = getIntCheckNULL(zjnode,"idusers"); 
		
		mFirstName = getStringCheckNULL(zjnode,"firstname");
		
		mLastName= getStringCheckNULL(zjnode,"lastname");
		
		mEmail= getStringCheckNULL(zjnode,"email");
		
		mPassword = getStringCheckNULL(zjnode,"password");
		
		mProfilePic = getStringCheckNULL(zjnode,"profilepic");
		
		mBackgroundPic = getStringCheckNULL(zjnode,"backgroundpic");
		
		mKnownAs = getStringCheckNULL(zjnode,"knownas");
		
		mNotifications = getIntCheckNULL(zjnode,"notifications");
		
		mSyncToCalendar = getIntCheckNULL(zjnode,"synctocalendar");
		
		mDateCreated = getLongCheckNULL(zjnode,"datecreated");
		
		mLastAccess = getLongCheckNULL(zjnode,"lastaccess");
		
		mSelected = getIntCheckNULL(zjnode,"selected");
	}
	
	/**
	 * Writes the 13 keys that fromJSON reads and leaves the phone-book fields out.
	 */
	@Override
	public JSONObject getJSON() throws JSONException {
		
		JSONObject jobj = new JSONObject();
		
		jobj.put("idusers",mUserID);  
		jobj.put("firstname", mFirstName);
		jobj.put("lastname", mLastName);
		jobj.put("email", mEmail);
		jobj.put("password", mPassword);
		jobj.put("profilepic", mProfilePic);
		jobj.put("backgroundpic", mBackgroundPic);
		jobj.put("knownas", mKnownAs);
		jobj.put("notifications", mNotifications);
		jobj.put("synctocalendar", mSyncToCalendar);
		jobj.put("datecreated", mDateCreated);
		jobj.put("lastaccess",mLastAccess);
		jobj.put("selected", mSelected);
		
		return jobj;
	}
	
	/**
	 * Binds ten parameters and fixes selected at 0 in the SQL, so mSelected is not stored. String
	 * fields must be non-null for bindString. Returns the new row ID, or -1 if executeInsert
	 * fails.
	 */
	public long insertSQLite ( SQLiteDatabase zDB){
		long idadded = 0;
	
        
        String insertsql = "INSERT INTO users(idusers,firstname,lastname,email,password,knownas,notifications,synctocalendar,profilepic,backgroundpic,selected) "
	    		+"VALUES (?,?,?,?,?,?,?,?,?,?,0);";
	      	
	       SQLiteStatement insert = zDB.compileStatement(insertsql);
	       insert.bindLong(1, mUserID);
	       insert.bindString(2, mFirstName);
	       insert.bindString(3, mLastName);
	       insert.bindString(4, mEmail);
	       insert.bindString(5,  mPassword);
	       insert.bindString(6, mKnownAs);
	       insert.bindLong(7,  mNotifications);
	       insert.bindLong(8, mSyncToCalendar);
	       insert.bindString(9, mProfilePic);
	       insert.bindString(10, mBackgroundPic);
	       
	        idadded = insert.executeInsert();
	        insert.close();
	       
	     return idadded;
    }
	
	/**
	 * Rewrites the nine editable columns of the row whose idusers equals mUserID; selected,
	 * datecreated and lastaccess keep their stored values. Returns the SQL text with ?
	 * placeholders, not the bound values.
	 */
	public String updateSQLite (SQLiteDatabase zDB ){	
		String updatestring = "";
		
		updatestring = "UPDATE users SET firstname=?,lastname=?,email=?,password=?,profilepic=?,backgroundpic=?,knownas=?,"
				+"notifications=?,synctocalendar=? WHERE idusers="+mUserID+";";
		
		SQLiteStatement update = zDB.compileStatement(updatestring);
		
		update.bindString(1,mFirstName);
		update.bindString(2, mLastName);	
	    update.bindString(3, mEmail);
	    update.bindString(4, mPassword);
	    update.bindString(5, mProfilePic);
	    update.bindString(6, mBackgroundPic);
	    update.bindString(7, mKnownAs);
	    update.bindLong(8,  mNotifications);
	    update.bindLong(9, mSyncToCalendar);	    
	    update.executeUpdateDelete();
	    update.close();
		
		return updatestring;
	}
	
	public String createUpdatePasswordSQL (){
		
		
		long timenow = System.currentTimeMillis();
		
		// Escape single quotes so the password stays inside its SQL literal
		String safePassword = mPassword == null ? null : mPassword.replace("'", "''");
		
		// Builds the SQL only, and the caller must run it. Example: mUserID 7 and password O'Neil
		// give password='O''Neil' and WHERE idusers=7, with lastaccess set to the current
		// milliseconds.
		String updatestring = "UPDATE users SET password='"+safePassword+"',lastaccess="+timenow+" WHERE idusers="+mUserID+";";
		
		
			return updatestring;		
	}
	
	/**
	 * Example: first name Ann, last name Lee and known-as Annie give "Ann Lee , Annie".
	 */
	public String getDescription (){
		return (mFirstName+" "+mLastName+" , "+mKnownAs);
	}
	
	public String getFullName(){
		return mFirstName+" "+mLastName;
	}
	
	
	/**
	 * True only when both phone-book lists have the same size, every entry of zCheck's list is in
	 * this one in any order, and first name, last name, phone number, user ID and email all match.
	 * Other fields such as mKnownAs are not compared. The equals calls are made on zCheck's
	 * strings.
	 */
	public boolean checkSameContact (user zCheck){
		return 
				// Check phone details
				(mAllPhoneBookDetails.size() == zCheck.mAllPhoneBookDetails.size() &&
				mAllPhoneBookDetails.containsAll(zCheck.mAllPhoneBookDetails)) &&
				// check own fields
				(zCheck.mFirstName.equals(mFirstName)) &&
				(zCheck.mLastName.equals(mLastName)) &&
				(zCheck.mPhoneNumber.equals(mPhoneNumber)) &&
				(zCheck.mUserID == mUserID) &&
				(zCheck.mEmail.equals(mEmail));
	}
	
}
