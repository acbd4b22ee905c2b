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
	protected JSONObject mAnn, mBob, mGroup;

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
		Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null); // the screens of this test hear no later test's broadcasts
		MainActivity.mStartUp = true;
		CooApplication.activityPaused();
		GCMProcessStack.LAST_UNIQUEID = "123";
		sMenuOwner = null;
		mServer.stop();
	}

	/** A condition a test waits for; it may look into the app by reflection, so it may throw. */
	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper's work, then waits, up to 60 s, for the app's threads to make the condition true. */
	protected static void waitFor(String zWhat, Condition zCondition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (zCondition.holds())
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
		Field f = MainActivity.class.getDeclaredField("mLastViewChange");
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

	/** Ann and Bob on the server, Bob a member of Ann's group zName. */
	protected void annAndBobIn(String zName) throws Exception {
		mAnn = serverUser("Ann", "ann@example.com", "secret");
		mBob = serverUser("Bob", "bob@example.com", "pw");
		mGroup = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", zName, "icon", "");
		serverCall("joingroup", "userid", mBob.getString("idusers"), "groupid", mGroup.getString("idgroups"));
	}

	/** A comment on a post of mGroup, made on the server; its reply is the push the server sends. */
	protected JSONObject serverComment(JSONObject zUser, JSONObject zPost, String zText) throws Exception {
		return serverCall("newmessage", "userid", zUser.getString("idusers"), "groupid", mGroup.getString("idgroups"), "postid",
				zPost.getString("idposts"), "message", zText, "sendername", zUser.getString("firstname"), "senderpic", "");
	}

	/** Bob's comment on the server's first post, then the app's refresh of mGroup; gives the post. */
	protected JSONObject bobCommentedAndRefreshed(String zText) throws Exception {
		JSONObject post = mServer.mPosts.mRows.get(0);
		serverComment(mBob, post, zText);
		mApp.OnlineUpdate("refresh", mGroup.getInt("idgroups"));
		return post;
	}

	/** Ann's event in zGroup, made on the server: one hour from zStart; zRepeat's pairs override the fields. */
	protected JSONObject serverEvent(JSONObject zGroup, String zName, long zStart, String... zRepeat) throws Exception {
		String[] base = {"groupid", zGroup.getString("idgroups"), "creator", mAnn.getString("idusers"), "name", zName,
				"description", "About " + zName, "calendarstart", "" + zStart, "calendarend", "" + (zStart + 3600000), "allday", "0",
				"repeatevent", zRepeat.length > 0 ? "1" : "0", "repeatamount", "Weekly", "repeatuntil", "forever", "repeatextra", "0",
				"repeatexceptions", ""};
		String[] all = java.util.Arrays.copyOf(base, base.length + zRepeat.length);
		System.arraycopy(zRepeat, 0, all, base.length, zRepeat.length);
		return serverCall("newcalendar", all);
	}

	/** The app logged in as this server user, as a sign-in leaves it. */
	protected user logInAs(JSONObject zUser) throws Exception {
		user me = new user(zUser);
		mApp.setAppUser(me);
		return me;
	}

	private static android.view.Menu sMenu;
	private static Object sMenuOwner;

	/** Picks an item of the screen's options menu, as the user would; the menu is built once per screen. */
	protected static void menu(android.app.Activity zActivity, String zTitle) throws Exception {
		Object owner = zActivity;
		if (zActivity instanceof MainActivity) {
			allowViewChange((MainActivity) zActivity);
			owner = currentFragment((MainActivity) zActivity);
		}
		if (owner != sMenuOwner) {
			sMenuOwner = owner;
			sMenu = new com.android.internal.view.menu.MenuBuilder(zActivity);
			zActivity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, sMenu);
		}
		android.view.MenuItem item = findItem(sMenu, zTitle);
		assertTrue("no menu item " + zTitle, item != null);
		zActivity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	static android.view.MenuItem findItem(android.view.Menu zMenu, String zTitle) {
		for (int i = 0; i < zMenu.size(); i++) {
			android.view.MenuItem item = zMenu.getItem(i);
			if (zTitle.equals(String.valueOf(item.getTitle())))
				return item;
			android.view.MenuItem sub = item.hasSubMenu() ? findItem(item.getSubMenu(), zTitle) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** Scrolls a list or grid so that these items show, as a finger would. */
	protected static void scroll(android.widget.AbsListView zView, int zFirst, int zVisible) throws Exception {
		Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((android.widget.AbsListView.OnScrollListener) f.get(zView)).onScroll(zView, zFirst, zVisible, zView.getAdapter().getCount());
		idle();
	}

	protected static Object currentFragment(MainActivity zActivity) throws Exception {
		Field f = MainActivity.class.getDeclaredField("mCurrentFragment");
		f.setAccessible(true);
		return f.get(zActivity);
	}

	/** Taps item zPosition of a list or grid. */
	protected static void tapItem(android.widget.AdapterView<?> zView, int zPosition) {
		View item = zView.getAdapter().getView(zPosition, null, zView);
		zView.performItemClick(item, zPosition, zView.getAdapter().getItemId(zPosition));
		idle();
	}

	/** Types into the latest dialog's text field and presses its positive button. */
	protected static void answerDialog(String zText) {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (zText != null)
			((TextView) findFirst(dialog.getWindow().getDecorView(), android.widget.EditText.class)).setText(zText);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static View findFirst(View zRoot, Class<?> zType) {
		if (zType.isInstance(zRoot))
			return zRoot;
		if (zRoot instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) zRoot).getChildCount(); i++) {
				View found = findFirst(((android.view.ViewGroup) zRoot).getChildAt(i), zType);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The app logged in as this server user, with the log-on refresh done: its groups stored. */
	protected user logInAndRefresh(JSONObject zUser) throws Exception {
		user me = logInAs(zUser);
		int groups = mServer.mMembers.where(m -> m.optLong("userid") == me.mUserID).size();
		mApp.OnlineUpdate("logon");
		waitFor("the log-on refresh", () -> !mApp.isPagerRunning() && CooDatabase.getInstance().getAllgroups().size() == Math.min(groups, 20));
		return me;
	}

	/** Answers the image picker the app started with zRequestCode, with a picture from the gallery. */
	protected static void pickImage(android.app.Activity zActivity, int zRequestCode) throws Exception {
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(zActivity).getNextStartedActivityForResult();
		assertTrue(started.requestCode == zRequestCode);
		android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/" + zRequestCode);
		shadowOf(zActivity.getContentResolver()).registerInputStream(picture,
				new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/coologo.png"))));
		shadowOf(zActivity).receiveResult(started.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picture));
		idle();
	}

	/** The position of the first tile of a list or grid whose view passes the test. */
	protected static <V extends View> int position(android.widget.AdapterView<?> zView, java.util.function.Predicate<V> zTest) {
		for (int i = 0; i < zView.getAdapter().getCount(); i++)
			if (zTest.test((V) zView.getAdapter().getView(i, null, zView)))
				return i;
		throw new AssertionError("no such tile");
	}

	/** The position of a group's tile. */
	protected static int groupTile(android.widget.AdapterView<?> zView, int zGroupId) {
		return position(zView, (com.zensarix.social.fragments.groups.groupview tile) -> tile.getGroup().mGroupID == zGroupId);
	}

	/** Opens a group's posts from the groups screen. */
	protected static void openGroup(MainActivity zActivity, int zGroupId) throws Exception {
		android.widget.GridView grid = zActivity.findViewById(R.id.groups_grid);
		allowViewChange(zActivity);
		tapItem(grid, groupTile(grid, zGroupId));
	}

	protected MainActivity launchMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}
}
