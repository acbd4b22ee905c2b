/*
 * Holds one calendarsync row (type, typeid, user and status) and moves it between a Cursor, a JDBC
 * ResultSet, JSON and hand-built SQL strings.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class calendarsync extends baseobjects
{
	public int mCalendarSyncID=0;
	public String mType="";
	public int mTypeID=0;
	public int mUserID=0;
	public String mStatus="hidden";
	
	public calendarsync()
	{
		
	}
	
	public calendarsync(Cursor zCursor) throws SQLException
	{
		mCalendarSyncID=zCursor.getInt(zCursor.getColumnIndex("idcalendarsync"));
		mType=zCursor.getString(zCursor.getColumnIndex("type"));
		mTypeID=zCursor.getInt(zCursor.getColumnIndex("typeid"));
		mUserID=zCursor.getInt(zCursor.getColumnIndex("userid"));
		mStatus=zCursor.getString(zCursor.getColumnIndex("status"));
	}	
	
	/**
	 * Unlike the Cursor constructor, string columns here go through getStringCheckNULL, so SQL
	 * NULL becomes "".
	 */
	public calendarsync(ResultSet zRS) throws SQLException
	{
		mCalendarSyncID=zRS.getInt("idcalendarsync");
		mType=getStringCheckNULL(zRS,"type");
		mTypeID=zRS.getInt("typeid");
		mUserID=zRS.getInt("userid");
		mStatus=getStringCheckNULL(zRS,"status");
	}	
	
	public calendarsync(JSONObject zJson) throws JSONException 
	{
		this();
		fromJSON(zJson);
	}
	
	public void fromJSON(JSONObject zJson) throws JSONException
	{
		mCalendarSyncID=getIntCheckNULL(zJson,"idcalendarsync");
		mType=getStringCheckNULL(zJson,"type");
		mTypeID=getIntCheckNULL(zJson,"typeid");
		mUserID=getIntCheckNULL(zJson,"userid");
		mStatus=getStringCheckNULL(zJson,"status");	
	}
	@Override
	public JSONObject getJSON() throws JSONException 
	{
		JSONObject json=new JSONObject();
		json.put("idcalendarsync",mCalendarSyncID);
		json.put("type",mType);
		json.put("typeid",mTypeID);
		json.put("userid",mUserID);
		json.put("status",mStatus);
		return json;
	}
	
	public static String createUserCalendarSyncSQL(int zUserID)
	{
		// zUserID is an int, so only digits and a minus sign enter the query text.
		String sql="SELECT * FROM calendarsync WHERE userid="+zUserID+";";
		return sql;
	}
	
	public String createInsertSQL()
	{
		// idcalendarsync is left out of the column list; strings are quoted and escaped by
		// escapeSQL, and ints are concatenated as digits.
		String sql="INSERT INTO calendarsync(type,typeid,userid,status) VALUES ('"+escapeSQL(mType)+"',"+mTypeID+","+mUserID+",'"+escapeSQL(mStatus)+"');";
		return sql;
	}
	
	//doubles single quotes so the value cannot end the SQL string literal
	private static String escapeSQL(String zValue)
	{
		if (zValue==null) return null;
		// Example: it's becomes it''s, which SQL reads back as it's inside quotes; a null input
		// returns null and is concatenated as the text null.
		return zValue.replace("'","''");
	}
	
	public String createUpdateSQL()
	{  String sql="";
		return sql;
	}

}
