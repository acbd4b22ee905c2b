// Stand-in for Google Play services' GcmPubSub (not served here): keeps the topics each token is
// subscribed to, in memory, for this process.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

	private static final GcmPubSub INSTANCE = new GcmPubSub();
	private final Set<String> mSubscriptions = Collections.synchronizedSet(new HashSet<String>());

	public static GcmPubSub getInstance(Context zContext) {
		return INSTANCE;
	}

	public void subscribe(String zToken, String zTopic, Bundle zExtras) throws IOException {
		if (zToken == null || zToken.isEmpty() || !zTopic.startsWith("/topics/"))
			throw new IOException("INVALID_PARAMETERS");
		mSubscriptions.add(zToken + " " + zTopic);
	}

	public void unsubscribe(String zToken, String zTopic) throws IOException {
		if (zToken == null || zToken.isEmpty() || !zTopic.startsWith("/topics/"))
			throw new IOException("INVALID_PARAMETERS");
		mSubscriptions.remove(zToken + " " + zTopic);
	}
}
