package com.zensarix.social;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.zensarix.social.activities.Intro;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.gcm.RegistrationIntentService;

/**
 * The launcher: registers for pushes, schedules the background refresh alarm, then opens the
 * onboarding pages when nobody is logged in, else the main screen.
 */
public class Start extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startService(new Intent(this, RegistrationIntentService.class));

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm);

		boolean loggedIn = ((CooApplication) getApplication()).loggedIn();
		startActivity(new Intent(this, loggedIn ? MainActivity.class : Intro.class));
		finish();
	}
}
