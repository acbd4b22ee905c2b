/*
 * Holds one row of the permissions table. It is read from a JDBC ResultSet or from JSON, and
 * written back as JSON or as plain SQL insert and update text that the caller runs. Text values go
 * into the SQL as quoted literals with single quotes doubled.
 */
package com.zensarix.social.database.objects;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class permission extends baseobjects {

	public int mPermissionID = 0;
	public int mGroupID = 0;
	public int mUserID = 0;
	public String mPermission = "";
	public long mDateCreated = 0;


	public permission() {
		super();
	}

	/** Constructor from database.
	 * 
	 * @param rs
	 */
	public permission(ResultSet rs) throws SQLException {

			// Columns are read by name through JDBC rather than through an Android Cursor.
			mPermissionID = rs.getInt("idpermissions");
			mGroupID = rs.getInt("groupid");
			mUserID = rs.getInt("userid");
			mPermission = getStringCheckNULL(rs,"permission");
			mDateCreated = rs.getLong("datecreated");
	}

	/**
	 * Constructor from JSON object.
	 * 
	 * @param jobj
	 */
	public permission(JSONObject jobj) throws JSONException {
		this();
		this.fromJSON(jobj);
	}
	
	public void fromJSON(JSONObject jobj) throws JSONException {

		mPermissionID = getIntCheckNULL(jobj,"idpermissions");
		mGroupID = getIntCheckNULL(jobj,"groupid");
		mUserID = getIntCheckNULL(jobj,"userid");
		mPermission = getStringCheckNULL(jobj,"permission");
		mDateCreated = getLongCheckNULL(jobj,"datecreated");

	}
	
	public JSONObject getJSON() throws JSONException {
	
		JSONObject jobj = new JSONObject();

		jobj.put("idpermissions", mPermissionID);
		jobj.put("groupid", mGroupID);
		jobj.put("userid", mUserID);
		jobj.put("permission", mPermission);
		jobj.put("datecreated", mDateCreated);

		return jobj;
	}

	
	public String createInsertSQL() {

		// As a side effect, this stamps mDateCreated with the current epoch milliseconds before
		// building the text. idpermissions is not supplied.
		mDateCreated = System.currentTimeMillis();
		// Quotes in the text are doubled so they stay inside the SQL literal.
		String strSQL = "INSERT INTO permissions(groupid,userid,permission,datecreated) VALUES " +
				"(" + mGroupID + "," + mUserID + ",'" + (mPermission == null ? null : mPermission.replace("'", "''")) + "'," + mDateCreated + ");";
		
		return strSQL;
	}


	/**
	 * Example: the permission o'k becomes 'o''k'. Only the row whose idpermissions equals
	 * mPermissionID changes.
	 */
	public String createUpdateSQL() {

		// Quotes in the text are doubled so they stay inside the SQL literal.
		String strSQL = "UPDATE permissions SET permission='" + (mPermission == null ? null : mPermission.replace("'", "''")) + "'" +
				" WHERE idpermissions=" + mPermissionID + ";"; 

		
		return strSQL;
	}

}
