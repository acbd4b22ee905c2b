/*
 * Holds shared string constants and returns the storage and backend base URLs. The static
 * mProduction flag chooses between them, and because it starts true, the first URL of each pair is
 * returned unless the flag is changed.
 */
package com.zensarix.social.gcm;

public class CooSocialPreferences {

	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String NEW_GCM_MESSAGE = "com.coosocial.refresh";
	static boolean mProduction = true;
		
	public static String getImageLocation(){
		if (mProduction) {
			return "http://storage.googleapis.com/example-files/";
		} else {
			return "http://storage.googleapis.com/example-files-dev/";
		}
	}
	
	public static String getCooSocialURL() {
		if (mProduction) {
			return "https://backend.example/";
		} else {
			return "https://backend-dev.example/";
		}
	}
	
}
