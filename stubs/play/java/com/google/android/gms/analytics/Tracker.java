// Stand-in for Google Analytics' Tracker (not served here): takes the screen and hits, sends nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String zScreenName) {
	}

	public void send(Map<String, String> zHit) {
	}
}
