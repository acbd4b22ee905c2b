/*
 * Subscribes the application's stored GCM token to one topic per locally stored group and then to
 * the global topic. The work runs on the IntentService worker thread, so the blocking subscribe
 * calls are allowed there. The first exception ends the run and is only logged, which leaves any
 * later groups and the global topic unsubscribed.
 */
package com.zensarix.social.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.zensarix.social.CooApplication;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.util.CooLogger;
import com.google.android.gms.gcm.GcmPubSub;

import java.util.ArrayList;

public class GCMsubscriberService extends IntentService {

    public GCMsubscriberService() {
        super("GCMsubscriberService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        ArrayList<baseobjects> allgroups = CooDatabase.getInstance().getAllgroups();
        try {
            
            CooApplication app = (CooApplication)getApplication();
            String token = app.getGCMToken();
            CooLogger.log("GCM Token : " + token);
            
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            for (baseobjects grpb: allgroups){
                // Each entry from getAllgroups is cast to group. For example, group ID 12 gives
                // /topics/group_12.
                group grp = (group)grpb;
                String topic = "/topics/group_" + grp.mGroupID;
                CooLogger.log("Subscribe to topic.. : " + topic);
                pubSub.subscribe(token, topic, null);
            }
            pubSub.subscribe(token, "/topics/global", null);
            
        }  catch (Exception e) {
            CooLogger.log("Failed to complete topic subscriptions.. " + e);
        }
    }

    
}
