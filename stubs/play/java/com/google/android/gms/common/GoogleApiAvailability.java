// Stand-in for Google Play services' GoogleApiAvailability (not served here): always reports the
// services as available, so no error dialog is ever asked for.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	public static GoogleApiAvailability getInstance() {
		return new GoogleApiAvailability();
	}

	public int isGooglePlayServicesAvailable(Context zContext) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int zErrorCode) {
		return false;
	}

	public Dialog getErrorDialog(Activity zActivity, int zErrorCode, int zRequestCode) {
		return new Dialog(zActivity);
	}
}
