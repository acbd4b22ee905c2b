/*
 * Holds one row of the messages table and converts it between an SQLite cursor, a JSONObject and
 * an insert or text-only update statement. The copy constructor goes through getJSON and fromJSON,
 * so only fields in the JSON survive and mCopiedFromPost resets to false. insertSQLite binds every
 * stored column, while createUpdateSQL changes only the message text of the row matching
 * mMessageID.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensarix.social.util.CooLogger;

import org.json.JSONException;
import org.json.JSONObject;

/** A message sent to a group.
 * 
 *
 */
public class message extends baseobjects {

	public int mMessageID = 0;
	public int mGroupID = 0;
	public int mPostID = 0;
	public int mUserID = 0;
	public int mUnread = 0;
	
	public String mMessage = "";
	public String mPicture = "";
	public String mUniqueID = "";
	
	public String mSenderName = "";
	public String mSenderPic = "";

	public long mDateCreated = System.currentTimeMillis();
	
	// This IS NOT put in the serialising areas.
	public boolean mCopiedFromPost = false;

	public message() {
	}

	/** Constructor from database.
	 * 
	 * @param rs
	 */
	public message(Cursor rs){

		// The cursor must sit on a row that holds every column read here.
		mMessageID = rs.getInt(rs.getColumnIndex("idmessages"));
		mGroupID = rs.getInt(rs.getColumnIndex("groupid"));
		mPostID = rs.getInt(rs.getColumnIndex("postid"));
		mUserID = rs.getInt(rs.getColumnIndex("userid"));
		
		mMessage = rs.getString(rs.getColumnIndex("message"));
		mPicture = rs.getString(rs.getColumnIndex("picture"));
		mUniqueID = rs.getString(rs.getColumnIndex("uniqueid"));
		mDateCreated = rs.getLong(rs.getColumnIndex("datecreated"));

		mSenderName = rs.getString(rs.getColumnIndex("sendername"));
		mSenderPic = rs.getString(rs.getColumnIndex("senderpic"));
		
		mUnread = rs.getInt(rs.getColumnIndex("unread"));
		
	}

	/** Constructor from another message.
	 * 
	 * @param mm
	 */
	public message(message mm) throws JSONException {

			fromJSON(mm.getJSON());
		
	}

	/**
	 * Constructor from JSON object.
	 * 
	 * @param jobj
	 */
	public message(JSONObject jobj) throws JSONException {
		
		fromJSON(jobj);
		
	}
	
	public void fromJSON(JSONObject jobj) throws JSONException {


		mMessageID = getIntCheckNULL(jobj,"idmessages");
		mGroupID = getIntCheckNULL(jobj,"groupid");
		mPostID = getIntCheckNULL(jobj,"postid");
		mUserID = getIntCheckNULL(jobj,"userid");
		
		mMessage = getStringCheckNULL(jobj,"message");
		mPicture = getStringCheckNULL(jobj,"picture");
		// The JSON key is "uniqeid" here and in getJSON, so copies keep mUniqueID even though the
		// database column is named uniqueid.
		mUniqueID = getStringCheckNULL(jobj,"uniqeid");
		mDateCreated = getLongCheckNULL(jobj,"datecreated");

		mSenderName = getStringCheckNULL(jobj,"sendername");
		mSenderPic = getStringCheckNULL(jobj,"senderpic");
		
		mUnread = getIntCheckNULL(jobj,"unread");
	}
	
	public JSONObject getJSON() throws JSONException {
	
		JSONObject jobj = new JSONObject();
		
		jobj.put("idmessages", mMessageID);
		jobj.put("groupid", mGroupID);
		jobj.put("postid", mPostID);
		
		jobj.put("userid", mUserID);
		jobj.put("message", mMessage);
		jobj.put("picture", mPicture);
		jobj.put("uniqeid", mUniqueID);
		
		jobj.put("datecreated", mDateCreated);
		jobj.put("sendername", mSenderName);
		jobj.put("senderpic", mSenderPic);
		
		jobj.put("unread", mUnread);

		return jobj;
	}
	
	public long insertSQLite(SQLiteDatabase zDB) {
		
		try {
			// Logs the message as JSON first. A JSONException there is swallowed, so the insert
			// still runs.
			CooLogger.log("Insert Message : " + this.getJSON().toString());
		} catch (JSONException e) {
		
			
		}
		
		String strSQL = "INSERT INTO messages"
				+ "(idmessages,groupid,postid,userid,message,picture,datecreated,sendername,senderpic,uniqueid,unread)"
				+ " VALUES"
				+ " (?,?,?,?,?,?,?,?,?,?,?);";
		SQLiteStatement query = zDB.compileStatement(strSQL);

		// The bind indices follow the SQL column list, not field order: datecreated is 7 and
		// uniqueid is 10.
		query.bindLong(1, mMessageID);
		query.bindLong(2, mGroupID);
		query.bindLong(3, mPostID);
		query.bindLong(4, mUserID);

		query.bindString(5, mMessage);
		query.bindString(6, mPicture);
		query.bindLong(7, mDateCreated);

		query.bindString(8, mSenderName);
		query.bindString(9, mSenderPic);

		query.bindString(10, mUniqueID);
		query.bindLong(11, mUnread);

		// Returns the new row ID, or -1 if the insert failed.
		long id = query.executeInsert();
		query.close();
		return id;

	}
	
	
	/**
	 * The caller runs the returned text. Example: the text it's becomes 'it''s' in the SET clause,
	 * and only the row whose idmessages equals mMessageID changes.
	 */
	public String createUpdateSQL(){
		
		// Quotes in the text are doubled so they stay inside the SQL literal.
		String strSQL = "UPDATE messages SET message='" + (mMessage == null ? null : mMessage.replace("'", "''")) +"'" +
				" WHERE idmessages=" + mMessageID + ";";
		
		return strSQL;
	}
	
	
}
