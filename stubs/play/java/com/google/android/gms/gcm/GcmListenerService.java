// Stand-in for Google Play services' GcmListenerService (not served here): a plain Service whose
// onMessageReceived the host (or a test) calls with a push's sender and data.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String zFrom, Bundle zData) {
	}

	@Override
	public IBinder onBind(Intent zIntent) {
		return null;
	}
}
