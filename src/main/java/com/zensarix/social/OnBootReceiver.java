/*
 * Handles a broadcast by writing one info log entry tagged Coo and doing nothing else.
 */
package com.zensarix.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i("Coo","ON BOOT!");
	}

}
