/*
 * Sends a text for each SMS_SENDMESSAGE message. SmsManager.divideMessage splits the "message"
 * string into parts that each fit one SMS, and the parts go to "phone" as one multipart message,
 * with no sent or delivery intents.
 */
package com.zensarix.social.processors;

import android.telephony.SmsManager;

import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;

import java.util.ArrayList;

public class SMSProcessor extends MessageProcessor {

	public final static String SMS_SENDMESSAGE = "SMS_SENDMESSAGE";
	
	@Override
	protected void processMessage(Message zMessage) throws Exception {
	
		if( zMessage.getMessageType().equals( SMS_SENDMESSAGE )){
			
			String phone = zMessage.getString("phone");
			
			SmsManager smsManager = SmsManager.getDefault();
			String message =  zMessage.getString("message");
			ArrayList<String> parts = smsManager.divideMessage(message );
			smsManager.sendMultipartTextMessage(phone, null , parts , null , null );
			
			// This line is logged once the send call returns, whatever the delivery outcome.
			CooLogger.log("SMS sent message to " + phone + " " + message );
 		}
	
	}
	
	
}
