/*
 * A MessageProcessor whose processMessage does nothing, so every message handed to it is ignored.
 */
package com.zensarix.social.processors;

import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;

public class BaseProcessor extends MessageProcessor {

	@Override
	protected void processMessage(Message zMessage) throws Exception {
	
	}

	
	
}
