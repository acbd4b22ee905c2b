/*
 * Holds one phone book entry, read from an Android Cursor, a JDBC ResultSet or JSON, and inserts
 * it into the phonecontacts table. The static converters map contacts to user objects and back.
 * mLastName travels as the user's mKnownAs. mEmail holds a comma-separated list of phone book
 * details, which is split into the user's mAllPhoneBookDetails and rebuilt from it.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/** A user contact on the phone which can be used to connect
 * with other users.
 * 
 *
 */
public class phonecontact extends baseobjects {

	public int mContactID = 0;
	public String mFirstName = "";
	public String mLastName = "";
	public String mEmail = "";
	public String mPhone = "";
	public String mProfile = "";

	
	public phonecontact() {
		super();
	}
	
	/** Constructor from database.
	 * 
	 * @param rs
	 */
	public phonecontact(Cursor rs){
			// The profilepic column feeds mProfile. The cursor must sit on a row that holds every
			// column read here.
			mContactID = rs.getInt(rs.getColumnIndex("idcontacts"));
			mFirstName = rs.getString(rs.getColumnIndex("firstname"));
			mLastName = rs.getString(rs.getColumnIndex("lastname"));
			mEmail = rs.getString(rs.getColumnIndex("email"));
			mPhone = rs.getString(rs.getColumnIndex("phone"));
			mProfile = rs.getString(rs.getColumnIndex("profilepic"));
	}
	
	/** Constructor from database.
	 * 
	 * @param rs
	 */
	public phonecontact(ResultSet rs) throws SQLException {
			mContactID = rs.getInt("idcontacts");
			mFirstName = rs.getString("firstname");
			mLastName = rs.getString("lastname");
			mEmail = rs.getString("email");
			mPhone = rs.getString("phone");
			mProfile = rs.getString("profilepic");
	}

	/**
	 * Constructor from JSON object.
	 * 
	 * @param jobj
	 */
	public phonecontact(JSONObject jobj) throws JSONException {
		this();
		this.fromJSON(jobj);
	}
	
	public void fromJSON(JSONObject jobj) throws JSONException {


		mContactID = getIntCheckNULL(jobj,"idcontacts");
		mFirstName = getStringCheckNULL(jobj,"firstname");
		mLastName = getStringCheckNULL(jobj,"lastname");
		mEmail = getStringCheckNULL(jobj,"email");
		mPhone = getStringCheckNULL(jobj,"phone");
		mProfile = getStringCheckNULL(jobj,"profilepic");
		
	}
	
	public JSONObject getJSON() throws JSONException {
	
		JSONObject jobj = new JSONObject();

		jobj.put("idcontacts", mContactID);
		jobj.put("firstname", mFirstName);
		jobj.put("lastname", mLastName);
		jobj.put("email", mEmail);
		jobj.put("phone", mPhone);
		jobj.put("profilepic", mProfile);
		
		return jobj;
	}

	
	/**
	 * idcontacts is not supplied, and the returned row ID (-1 on failure) is not written back to
	 * mContactID.
	 */
	public long doInsertSQL(SQLiteDatabase zDB) {
		
		String strSQL = "INSERT INTO phonecontacts"
				+ "(firstname, lastname, email, phone, profilepic)"
				+ " VALUES"
				+ " (?,?,?,?,?);";
		SQLiteStatement query = zDB.compileStatement(strSQL);

		query.bindString(1, mFirstName);
		query.bindString(2, mLastName);
		query.bindString(3, mEmail);
		query.bindString(4, mPhone);
		query.bindString(5, mProfile);

		long id = query.executeInsert();
		query.close();
		return id;

	}
	
	
	public static ArrayList<baseobjects> convertToUsers(ArrayList<phonecontact> zContacts){

		ArrayList<baseobjects> rets = new ArrayList<baseobjects>();
		
		for (phonecontact contact:zContacts){
			// Each contact becomes a user whose mLastName, mEmail and mPhoneNumber are empty; the
			// phone book data goes only into mAllPhoneBookDetails.
			user uu = new user();
			uu.mFirstName = contact.mFirstName;
			uu.mLastName = "";
			uu.mKnownAs = contact.mLastName;

			// Copy all the phone details into the user encoded with the tokenizer symbol.
			StringTokenizer strtok = new StringTokenizer(contact.mEmail,",");
			String tok;
			while (strtok.hasMoreElements()) {
				tok = strtok.nextToken();
				uu.mAllPhoneBookDetails.add(tok);
			}
			
			uu.mEmail = "";
			uu.mPhoneNumber = "";
			
			uu.mUserID = -1;		// A not registered contact
			uu.mValidPhoneContact = true;
			uu.mValidGroupUser = false;
			
			uu.mProfilePic = contact.mProfile;
			// nextInt(9) gives 0 to 8, so rand is 1 to 9, for names such as
			// default/images/Family7.png. A new Random is made for each contact.
			int rand = (new Random().nextInt(9) + 1);
			uu.mBackgroundPic = "default/images/Family" + rand + ".png";

			rets.add(uu);
			
		}
		
		return rets;
	}
	
	
	public static ArrayList<phonecontact> convertToContacts(ArrayList<baseobjects> zUsers){

		ArrayList<phonecontact> rets = new ArrayList<phonecontact>();
		
		for (baseobjects uuobj:zUsers){
			// Every element must be a user, or the cast throws ClassCastException.
			user uu = (user) uuobj;

			phonecontact ph = new phonecontact();
			
			ph.mFirstName = uu.mFirstName;
			ph.mLastName = uu.mKnownAs;

			// Each detail is followed by a comma, so ["a","b"] gives "a,b,". convertToUsers splits
			// that back into the same two entries. mContactID stays 0 and mPhone ends up empty.
			for (String info:uu.mAllPhoneBookDetails){
				ph.mEmail = ph.mEmail + info + ",";
			}
			ph.mPhone = "";
			ph.mProfile = uu.mProfilePic;

			rets.add(ph);
		}
		
		return rets;

	}


	public String getDescription() {

		// Example: first name A, last name B and email "c,d," give "A B , c,d,".
		return (mFirstName + " " + mLastName + " , " + mEmail);
		
	}


}
