/*
 * Runs a worker thread, started by the constructor, that drains the inherited queue by passing
 * each message to processMessage, logging any exception and carrying on, then sleeps 50 ms between
 * polls until stopMessageProcessor clears the running flag.
 */
package com.zensarix.social.util.messages;

public abstract class MessageProcessor extends MessageStack implements Runnable {

	private volatile boolean mRunning = true;
	private Thread mMainThread;

	public MessageProcessor() {
		mMainThread = new Thread(this);
		mMainThread.start();
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void stopMessageProcessor() {
		mRunning = false;
	}

	public void run() {
		while (mRunning) {
			Message m = getNextMessage();
			// Rechecking the flag lets a stop end draining early, leaving later messages queued.
			while (m != null && mRunning) {
				try {
					processMessage(m);
				} catch (Exception exc) {
					System.err.println("Error processing message : " + m);
					exc.printStackTrace();
				}
				m = getNextMessage();
			}
			// Queue drained: wait briefly before polling again
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected abstract void processMessage(Message zMessage) throws Exception;
}
