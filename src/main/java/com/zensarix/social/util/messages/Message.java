package com.zensarix.social.util.messages;

import java.util.HashMap;

/**
 * A typed message handed between threads through a MessageStack: its type plus one map of named
 * values, so a value stored under any of the add methods comes back from any of the getters.
 */
public class Message {

	private final String mMessageType;
	private final HashMap<String, Object> mValues = new HashMap<>();

	public Message(String zMessageType) {
		mMessageType = zMessageType;
	}

	public String getMessageType() {
		return mMessageType;
	}

	public void addString(String zKey, String zValue) {
		mValues.put(zKey, zValue);
	}

	public void addInteger(String zKey, int zValue) {
		mValues.put(zKey, zValue);
	}

	public void addBoolean(String zKey, boolean zValue) {
		mValues.put(zKey, zValue);
	}

	public void addObject(String zKey, Object zValue) {
		mValues.put(zKey, zValue);
	}

	public String getString(String zKey) {
		Object val = mValues.get(zKey);
		return val == null ? null : val.toString();
	}

	public int getInteger(String zKey) {
		return (Integer) mValues.get(zKey);
	}

	public boolean getBoolean(String zKey) {
		return (Boolean) mValues.get(zKey);
	}

	public Object getObject(String zKey) {
		return mValues.get(zKey);
	}

	@Override
	public String toString() {
		return mMessageType + " " + mValues;
	}
}
