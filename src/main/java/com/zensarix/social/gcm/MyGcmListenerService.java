/*
 * Receives GCM messages, URL-decodes the message extra as UTF-8 and passes the sender and the
 * decoded text to the application.
 */
package com.zensarix.social.gcm;

import android.os.Bundle;

import com.zensarix.social.CooApplication;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.util.CooLogger;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MyGcmListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		String dec = "";
		try {
			// If decoding throws, dec stays empty and the empty string is still forwarded.
			dec = URLDecoder.decode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		CooLogger.log("GCM received : " + dec);
		
		// Obtains the database singleton with the application context before the message is
		// processed. The returned instance is not used.
		CooDatabase.getInstance(getApplicationContext());
		CooApplication capp = CooApplication.getInstance();
		capp.processNewGCM(from, dec);
		
	}
	
	public static void doNotification(){
		
	}
	
}
