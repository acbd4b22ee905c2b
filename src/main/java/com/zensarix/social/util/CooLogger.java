package com.zensarix.social.util;

import android.util.Log;

import com.zensarix.social.http.DataApiManager;

public class CooLogger {

	/**
	 * Internal log when we need to
	 * as long as the release build is false
	 * @param zLog
	 */
	public static void log(String zLog)
	{
		// Nothing is written to logcat when RELEASE_BUILD is true.
		if (!DataApiManager.RELEASE_BUILD)
		{
			Log.i("Coo", zLog);
		}
	}
	
}
