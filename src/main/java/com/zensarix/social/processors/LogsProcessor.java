/*
 * Passes LOGS_MESSAGE messages to DataApiManager.logData, using the message's "userid" integer and
 * "message" string, and ignores other message types.
 */
package com.zensarix.social.processors;

import android.content.Context;

import com.zensarix.social.CooApplication;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;

public class LogsProcessor extends MessageProcessor {

	CooApplication mCooApp;
	Context mContext;
	
	/**
	 * This field is not final, so other code can reassign the type string that this processor
	 * matches.
	 */
	public static String LOGS_MESSAGE = "LOGS_MESSAGE";
	
	public LogsProcessor( CooApplication zApp ){
		mContext = zApp.getApplicationContext();
		mCooApp = zApp;
	}
	
	@Override
	protected void processMessage(Message zMessage) throws Exception {

		if( zMessage.getMessageType().equals(LOGS_MESSAGE)){
			int userid = zMessage.getInteger("userid");
			String message = zMessage.getString("message");
			
			DataApiManager.logData(userid, message );
		}
	}

}
