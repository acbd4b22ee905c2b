/*
 * Shared base for the database objects: subclasses supply getJSON, and the protected helpers read
 * fields from a JSONObject, a JDBC ResultSet or an Android Cursor. A missing key, a null value or
 * a failed read becomes "" or 0, so constructors can fill fields without checks.
 */
package com.zensarix.social.database.objects;

import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class baseobjects
{
	abstract public JSONObject getJSON() throws JSONException;
	
	/**
	 * The has() guard is needed because org.json getString throws when the key is absent.
	 */
	protected String getStringCheckNULL(JSONObject zObj,String zKey) throws JSONException 
	{ String ret="";
	  if (zObj.has(zKey)) ret=zObj.getString(zKey);
	  return ret;
	}
	protected int getIntCheckNULL(JSONObject zObj,String zKey) throws JSONException
	{
		int ret=0;
		try {
		// A present value that is not a number throws inside the try and leaves 0.
		if (zObj.has(zKey)) ret=zObj.getInt(zKey);}
		catch (Exception ex) {}
		return ret;
	}
	protected long getLongCheckNULL(JSONObject zObj,String zKey) throws JSONException
	{
		long ret=0;
		try {
		if (zObj.has(zKey)) ret=zObj.getLong(zKey);}
		catch (Exception ex) {}
		return ret;		
	}
	protected String getStringCheckNULL(ResultSet zObj,String zKey) throws SQLException
	{
		String ret=zObj.getString(zKey);
		if (ret==null) ret="";
		return ret;
	}
	
	protected String getStringCheckNULL(Cursor zCursor,String zKey)
	{
		String ret="";
		try{
		// A missing column gives index -1, the read then throws, and the catch keeps "".
		ret=zCursor.getString(zCursor.getColumnIndex(zKey));
		if (ret==null) ret="";}
		catch (Exception ex) {}
		return ret;
	}
	protected int getIntCheckNULL(Cursor zCursor,String zKey)
	{
		int ret=0;
		try{
			ret=zCursor.getInt(zCursor.getColumnIndex(zKey));
		}
		catch (Exception ex) {}
		
		return ret;
	}
	protected String Enc(String zString)
	{
		String ret="";
		try {ret= URLEncoder.encode(zString, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return ret;
	}	
	protected String Dec(String zURLEncoded)
	{
		String ret="";
		try
		{
			ret=URLDecoder.decode(zURLEncoded,"UTF-8");
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return ret;
	}
	
	public int CompareObject(baseobjects zObj)
	{ return 0;}
	
	
}
