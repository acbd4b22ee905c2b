package com.zensarix.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.http.GCMProcessStack;
import com.zensarix.social.util.messages.MessageProcessor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.CooServer;

/**
 * Runs the app against the replacement backend: starts the server, points the app at it with its
 * development switches, and after each test clears the static state that would outlive the test
 * (the database handle, worker threads, the image loader).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected CooServer mServer;
	protected CooApplication mApp;

	@Before
	public void startServer() throws Exception {
		mServer = CooServer.start(0);
		DataApiManager.PRODUCTION = false;
		DataApiManager.RELEASE_BUILD = false;
		System.setProperty("coo.server", mServer.url());
		mApp = CooApplication.getInstance();
		if (Boolean.getBoolean("coo.log"))
			org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@After
	public void stopApp() throws Exception {
		for (Field f : CooApplication.class.getDeclaredFields()) {
			f.setAccessible(true);
			Object value = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : f.get(mApp);
			if (value instanceof MessageProcessor)
				((MessageProcessor) value).stopMessageProcessor();
		}
		CooDatabase.getDB().close();
		for (String name : new String[] {"mDataBase", "mDB"}) {
			Field f = CooDatabase.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		MainActivity.mStartUp = true;
		GCMProcessStack.LAST_UNIQUEID = "123";
		mServer.stop();
	}

	/** Runs the main looper's work, then waits, up to 15 s, for the app's threads to make the condition true. */
	protected static void waitFor(String zWhat, BooleanSupplier zCondition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (zCondition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + zWhat, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the activity change screens at once (it ignores a change within 500 ms of the last). */
	protected static void allowViewChange(MainActivity zActivity) throws Exception {
		Field f = MainActivity.class.getDeclaredField("mLastViwewChange");
		f.setAccessible(true);
		f.setLong(zActivity, 0);
	}

	protected static void click(MainActivity zActivity, int zId) throws Exception {
		allowViewChange(zActivity);
		zActivity.findViewById(zId).performClick();
		idle();
	}

	protected static void type(View zRoot, int zId, String zText) {
		((TextView) zRoot.findViewById(zId)).setText(zText);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Map<String, String> params(String... zPairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < zPairs.length; i += 2)
			map.put(zPairs[i], zPairs[i + 1]);
		return map;
	}

	/** A server function called directly, as another user's device would. */
	protected JSONObject serverCall(String zFunction, String... zPairs) throws Exception {
		return new JSONObject(mServer.call(zFunction, params(zPairs), new HashMap<>()));
	}

	/** A user stored on the server. */
	protected JSONObject serverUser(String zFirst, String zEmail, String zPassword) throws Exception {
		return serverCall("newuser", "firstname", zFirst, "lastname", "Smith", "email", zEmail, "password", zPassword,
				"knownas", "", "notifications", "1", "synctocalendar", "1", "profilepic", "", "backgroundpic", "");
	}

	/** The app logged in as this server user, as a sign-in leaves it. */
	protected user logInAs(JSONObject zUser) throws Exception {
		user me = new user(zUser);
		mApp.setAppUser(me);
		return me;
	}

	/** Picks an item of the screen's options menu (the action bar's overflow), as the user would. */
	protected static void menu(android.app.Activity zActivity, String zTitle) throws Exception {
		if (zActivity instanceof MainActivity)
			allowViewChange((MainActivity) zActivity);
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(zActivity);
		zActivity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		zActivity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		android.view.MenuItem item = menu.findMenuItem(zTitle);
		if (item == null) // an item of a submenu
			item = new org.robolectric.fakes.RoboMenuItem(zActivity).setTitle(zTitle);
		zActivity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	protected MainActivity launchMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}
}
