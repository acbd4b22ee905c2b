/*
 * Receives an alarm broadcast and starts the application's online update only while no activity is
 * visible, logging the alarm time either way.
 */
package com.zensarix.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensarix.social.util.CooLogger;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Only run the online update when no activity is on screen
		if (CooApplication.isActivityVisible() == false)
		{
			// The timestamp uses the device's default time zone and date format.
			CooLogger.log("COO ALARM " + new Date().toString());
			CooApplication.getInstance().OnlineUpdate();
		}
		else CooLogger.log( "COO ALARM APP IN FOREGROUND " + new Date().toString());    
	}
		

}
