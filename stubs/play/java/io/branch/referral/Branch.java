// Stand-in for the Branch referral SDK (not served here): no referring link is ever known, so
// initSession calls its listener back with empty referring params and no error.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class Branch {

	public interface BranchReferralInitListener {
		void onInitFinished(JSONObject referringParams, BranchError error);
	}

	private static Branch mInstance;

	public static synchronized Branch getAutoInstance(Context zContext) {
		if (mInstance == null)
			mInstance = new Branch();
		return mInstance;
	}

	public static synchronized Branch getInstance() {
		return getAutoInstance(null);
	}

	public boolean initSession(BranchReferralInitListener zListener, Uri zData, Activity zActivity) {
		if (zListener != null)
			zListener.onInitFinished(new JSONObject(), null);
		return true;
	}

	public JSONObject getFirstReferringParams() {
		return new JSONObject();
	}

	public JSONObject getLatestReferringParams() {
		return new JSONObject();
	}
}
