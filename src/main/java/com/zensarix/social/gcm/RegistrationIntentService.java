/*
 * Gets a GCM registration token and subscribes it to topics. onHandleIntent requests a new token
 * from InstanceID when the stored token is empty or the application's subscribe ID is -1, stores
 * it on the application and then calls subscribeTopics. subscribeTopics picks every local group
 * when the ID is -1; otherwise it picks only the group with that ID, if it exists locally. It then
 * adds the user's own topic and the global topic. Any exception from either step is caught and
 * logged in onHandleIntent.
 */
package com.zensarix.social.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zensarix.social.CooApplication;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.util.CooLogger;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";  // Project number
		
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);
        try {
        	
        	CooApplication app = (CooApplication)getApplication();
        	String token = app.getGCMToken();
        	if (token.equals("") || CooApplication.getSubscribeID() == -1) {
        		// GCM Token is not set, or all groups are being subscribed
        		CooLogger.log("Refreshing Registration Token..");
        		InstanceID instanceID = InstanceID.getInstance(this);
        		// The refreshed token is saved on the application before any subscription, so it
        		// is kept even if a subscribe call later fails.
        		token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        		app.setGCMToken(token);
        	}
        	
        	CooLogger.log("GCM Registration Token: " + token);
        	subscribeTopics(token);
        	
        } catch (Exception e) {
        	CooLogger.log("Error registering GCM Token " + e);
        }
    }

    
    /**
     * Subscribes the token to the group topics, the user's own topic and the global topic.
     *
     * @param token The GCM registration token.
     */
    private void subscribeTopics(String token) throws IOException {
    	
    	int subid = CooApplication.getSubscribeID();
    	ArrayList<baseobjects> grps = new ArrayList<baseobjects>();
    	// For example, ID -1 subscribes every stored group. ID 7 subscribes only group_7, or no
    	// group topic at all if group 7 is not in the database.
    	if (subid == -1) {
    		grps = CooDatabase.getInstance().getAllgroups();
    	} else {
    		// Pick up the chosen group to subscribe to from the local database instead
    		group sub = CooDatabase.getInstance(this).getGroup(subid);
    		if (sub != null) {
    			grps.add(sub);
    		}
    	}
    	
        
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (baseobjects grpb: grps){
        	group grp = (group)grpb;
	            String topic = "/topics/group_" + grp.mGroupID;
	            CooLogger.log("Subscribe to topic.. : " + topic);
	            pubSub.subscribe(token, topic, null);
        }
        
        CooApplication app = (CooApplication)getApplication();
        int userid = app.getUserID();
        // The user topic is added in every case. For example, user 42 gives /topics/user_42.
        pubSub.subscribe(token, "/topics/user_" + userid, null);
        CooLogger.log("Subscribe to topic.. : /topics/user_" + userid);
        
        // The global topic is subscribed last, so an IOException from any earlier subscribe skips
        // it.
        pubSub.subscribe(token, "/topics/global", null);
        CooLogger.log("Subscribe to topic.. : /topics/global");
        
    }
    

    
}
