/*
 * Base for the app's activities. On creation it caches the application object and context and sets
 * the action bar icon. While in the foreground it reports resume and pause to the application,
 * hides the soft keyboard, and forwards local broadcasts about new push messages to the subclass's
 * newGCMreceived.
 */
package com.zensarix.social.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.gcm.CooSocialPreferences;

public abstract class BaseActivity extends Activity {

	protected CooApplication mCooApp;
	protected Context mContext;

	/**
	 * Delivers only while registered, which is between onResume and onPause, so subclasses get
	 * messages just when they are in the foreground.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			newGCMreceived(message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the app's Application class to be CooApplication.
		mCooApp = ((CooApplication) getApplication());
		mContext = this;
		getActionBar().setIcon(R.drawable.newicon_256);
	}

	/**
	 * Combines the always-hidden keyboard state with the given adjust mode by bitwise OR, so
	 * callers pass only a SOFT_INPUT_ADJUST_* value.
	 */
	public void setKeyboardAdjust(int adjustthis) {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| adjustthis);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CooApplication.activityResumed();

		setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// Paired with the unregister in onPause, so each resume registers the receiver once and
		// each pause removes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter(CooSocialPreferences.NEW_GCM_MESSAGE));
	};

	@Override
	protected void onPause() {
		super.onPause();
		CooApplication.activityPaused();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
	};

	public abstract void newGCMreceived(String message);
}
