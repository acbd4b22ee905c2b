// Stand-in for Google Analytics (not served here): hands out trackers that send nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context zContext) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String zTrackingId) {
		return new Tracker();
	}
}
