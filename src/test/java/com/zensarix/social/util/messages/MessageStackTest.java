package com.zensarix.social.util.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageStackTest {

	@Test
	public void handsMessagesOnFirstInFirstOutWithTheirValues() {
		MessageStack stack = new MessageStack();
		Message gcm = new Message("GCM_MESSAGE");
		gcm.addObject("message", "{\"function\":\"newpost\"}");
		stack.PostMessage(gcm);
		stack.PostMessage("SCRAPE_LOCAL_CONTACTS");

		Message first = stack.getNextMessage();
		assertEquals("GCM_MESSAGE", first.getMessageType());
		assertEquals("{\"function\":\"newpost\"}", first.getString("message"));
		assertEquals("SCRAPE_LOCAL_CONTACTS", stack.getNextMessage().getMessageType());
		assertNull(stack.getNextMessage());
	}
}
