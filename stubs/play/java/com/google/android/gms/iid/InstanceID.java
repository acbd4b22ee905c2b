// Stand-in for Google Play services' InstanceID (not served here): hands out one token per
// install, made on first use and kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences mPrefs;

	private InstanceID(Context zContext) {
		mPrefs = zContext.getSharedPreferences("instanceid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context zContext) {
		return new InstanceID(zContext.getApplicationContext());
	}

	public String getToken(String zSenderId, String zScope, Bundle zOptions) throws IOException {
		String id = mPrefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			mPrefs.edit().putString("id", id).commit();
		}
		return zScope + ":" + zSenderId + ":" + id;
	}
}
