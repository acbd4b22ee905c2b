// Stand-in for Google Analytics' Tracker (not served here): remembers the screen, sends nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	String mScreenName;

	public void setScreenName(String zScreenName) {
		mScreenName = zScreenName;
	}

	public void send(Map<String, String> zHit) {
	}
}
