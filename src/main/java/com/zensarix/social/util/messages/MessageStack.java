/*
 * Keeps a first-in, first-out message queue guarded by the object's lock: posting appends to the
 * tail, and getNextMessage removes and returns the head, or null when empty.
 */
package com.zensarix.social.util.messages;

import java.util.LinkedList;

public class MessageStack {

	LinkedList<Message> mMessages = new LinkedList<>();

	public void PostMessage(String zMessage) {
		PostMessage(new Message(zMessage));
	}

	public synchronized void PostMessage(Message zMessage) {
		mMessages.add(zMessage);
	}

	public synchronized Message getNextMessage() {
		Message m = null;
		if (!mMessages.isEmpty()) {
			m = mMessages.getFirst();
			mMessages.remove(m);
		}
		return m;
	}

}
