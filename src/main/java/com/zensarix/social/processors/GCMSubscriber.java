/*
 * Handles topic subscription messages for Google Cloud Messaging. For GCM_SUBSCRIBE or
 * GCM_UNSUBSCRIBE, processMessage reads the "token" and "topic" strings from the message and
 * passes them to the matching private helper, which calls GcmPubSub. Both helpers act only when
 * DataApiManager.PRODUCTION is true, so in other builds these messages have no effect. The stored
 * Context is used only to obtain the GcmPubSub instance.
 */
package com.zensarix.social.processors;

import android.content.Context;

import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;
import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;

public class GCMSubscriber extends MessageProcessor {

	Context mContext;
	
	public static final String GCM_SUBSCRIBE = "GCM_SUBSCRIBE";
	public static final String GCM_UNSUBSCRIBE = "GCM_UNSUBSCRIBE";
	
	public GCMSubscriber( Context zContext ){
		mContext = zContext;
	}
	
	@Override
	protected void processMessage(Message zMessage) throws Exception {
	
		// Messages of any other type fail both checks and are ignored.
		if( zMessage.getMessageType().equals( GCM_SUBSCRIBE )){
			
			String token = zMessage.getString("token");
			String topic = zMessage.getString("topic");
			subscribe( token , topic );
		}
		else
		if( zMessage.getMessageType().equals( GCM_UNSUBSCRIBE )){
			String token = zMessage.getString("token");
			String topic = zMessage.getString("topic");
			unsubscribe( token , topic );
		}
		
	}

	private void subscribe( String zToken , String zTopic ){
		
		if( DataApiManager.PRODUCTION ){
			GcmPubSub pubSub = GcmPubSub.getInstance( mContext );
			try {
				CooLogger.log("Subscribe to topic : " + zTopic );
				// The null third argument means no extras are sent with the subscription.
				pubSub.subscribe(zToken, zTopic , null);
			} catch (IOException e) {
				// An IOException is printed and swallowed here, so a failed subscribe or
				// unsubscribe never reaches the caller of processMessage.
				e.printStackTrace();
			}				
		}
	}

	
	private void unsubscribe( String zToken , String zTopic ){
		
		if( DataApiManager.PRODUCTION ){
			GcmPubSub pubSub = GcmPubSub.getInstance( mContext );
			try {
				CooLogger.log("Un-Subscribe to topic : " + zTopic );
				pubSub.unsubscribe(zToken, zTopic );
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}

	}
	
}
