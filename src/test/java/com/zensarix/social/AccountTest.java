/*
 * Exercises the account flows end to end against the test server that AppTestCase starts: creating
 * an account, signing in, the forgotten-password request, the start-up refresh, signing out and
 * log upload. Each test seeds users, groups and posts straight on the server and drives
 * MainActivity with click, type and menu. It uses waitFor wherever the result comes later, then
 * checks toasts, the local CooDatabase, preferences and the server's stored rows.
 */
package com.zensarix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.post;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProgressDialog;

public class AccountTest extends AppTestCase {

	@Test
	public void createAccountLandsOnJoinOrCreateThenSkipShowsGroups() throws Exception {
		MainActivity main = launchMain();
		type(main.getWindow().getDecorView(), R.id.create_firstname, "Ann");
		type(main.getWindow().getDecorView(), R.id.create_surname, "Lee");
		type(main.getWindow().getDecorView(), R.id.create_email, "ann@example.com");
		click(main, R.id.logon_create);

		// The account counts as made once the app is logged in and the group-join screen is shown.
		waitFor("the account", () -> mApp.loggedIn() && main.findViewById(R.id.groupnew_skip) != null);
		JSONObject stored = mServer.mUsers.first(u -> u.optString("email").equals("ann@example.com"));
		// The app must hold the id the server gave the new user row.
		assertEquals(stored.getInt("idusers"), mApp.getUserID());
		assertEquals(View.VISIBLE, main.findViewById(R.id.groupnew_skip).getVisibility());
		assertEquals("Coo Logon", shadowOf(ShadowProgressDialog.getLatestDialog()).getTitle());
		// A filled sponsor preference marks the end of the log-on refresh, and its progress dialog
		// must be closed too before the test goes on.
		waitFor("the log-on refresh, its dialog closed", () -> !android.preference.PreferenceManager.getDefaultSharedPreferences(mApp)
				.getString(CooApplication.SP_SPONSORJSON, "").isEmpty() && !ShadowProgressDialog.getLatestDialog().isShowing());

		type(main.getWindow().getDecorView(), R.id.groupnew_codeedit, "NOSUCH");
		synchronized (mServer) { // the code's lookup answers once the user has skipped on
			click(main, R.id.groupnew_codebutton);
			click(main, R.id.groupnew_skip);
		}
		// The refusal is expected even though the groups screen has replaced the group-join screen
		// by then.
		waitFor("the refusal", () -> "Group NOSUCH not found!".equals(toast()));
		assertNotNull(main.findViewById(R.id.groups_grid));
	}

	@Test
	public void createAccountRefusesBlankFieldsBadAndTakenEmails() throws Exception {
		serverUser("Bob", "bob@example.com", "pw");
		MainActivity main = launchMain();
		View root = main.getWindow().getDecorView();
		type(root, R.id.create_firstname, "Ann");
		click(main, R.id.logon_create);
		// Local validation answers within the click, so this toast is checked without waiting;
		// blank fields are checked before the email format.
		assertEquals("Cannot leave blank fields..", toast());

		type(root, R.id.create_surname, "Lee");
		type(root, R.id.create_email, "not-an-email");
		click(main, R.id.logon_create);
		assertEquals("Inavlid Email..", toast());

		type(root, R.id.create_email, "bob@example.com");
		synchronized (mServer) { // the refusal comes once the user has gone on to sign in
			click(main, R.id.logon_create);
			click(main, R.id.logon_signin);
		}
		waitFor("the refusal", () -> "This email already exists..".equals(toast()));
		// After the server refuses the taken email, the app stays logged out.
		assertFalse(mApp.loggedIn());
	}

	@Test
	public void signInStoresTheUsersGroupsAndPostsAndShowsThem() throws Exception {
		JSONObject ann = serverUser("Ann", "ann@example.com", "secret");
		// The group and post exist only on the server before sign-in, so the device can get them
		// only through the sign-in.
		JSONObject group = serverCall("newgroup", "creator", ann.getString("idusers"), "name", "Choir", "icon", "default/groupicons/3.jpg");
		serverCall("newpost", "userid", ann.getString("idusers"), "groupid", group.getString("idgroups"), "datastring", "Practice tonight",
				"postername", "Ann", "posterpic", "");

		MainActivity main = launchMain();
		click(main, R.id.logon_signin);
		View root = main.getWindow().getDecorView();
		type(root, R.id.logon_email, "ann@example.com");
		type(root, R.id.logon_password, "secret");
		click(main, R.id.logon_buttonlogon);

		// The grid, the stored group and the closed progress dialog together mark the sign-in's
		// refresh as done.
		waitFor("the groups", () -> main.findViewById(R.id.groups_grid) != null
				&& CooDatabase.getInstance().getGroup(group.optInt("idgroups")) != null
				&& !ShadowProgressDialog.getLatestDialog().isShowing());
		// The group's first stored post must carry the server's text.
		post stored = (post) CooDatabase.getInstance().getAllPosts(group.getInt("idgroups")).get(0);
		assertEquals("Practice tonight", stored.mDataString);
		// The grid's tiles are awaited on their own, since they may fill after the database.
		waitFor("the group tile", () -> ((android.widget.GridView) main.findViewById(R.id.groups_grid)).getAdapter().getCount() > 0);
	}

	@Test
	public void signInRefusesAWrongPasswordAndBlankFields() throws Exception {
		serverUser("Ann", "ann@example.com", "secret");
		MainActivity main = launchMain();
		click(main, R.id.logon_signin);
		View root = main.getWindow().getDecorView();
		// Both fields are empty here, so the app refuses the log-on locally and the toast is
		// checked at once.
		click(main, R.id.logon_buttonlogon);
		assertEquals("Cannot leave blank fields..", toast());

		type(root, R.id.logon_email, "ann@example.com");
		type(root, R.id.logon_password, "wrong");
		synchronized (mServer) { // the refusal comes once the device has turned: a new screen
			click(main, R.id.logon_buttonlogon);
			// Recreating the activity inside the block checks that the refusal still reaches the
			// user on the new screen.
			main.recreate();
			idle();
		}
		waitFor("the refusal", () -> "Log on details not found!".equals(toast()));
		assertFalse(mApp.loggedIn());
	}

	@Test
	public void forgotPasswordIsRecordedByTheServer() throws Exception {
		MainActivity main = launchMain();
		click(main, R.id.logon_signin);
		click(main, R.id.logon_forgot);
		// An empty email field is refused at once, so no request goes to the server.
		assertEquals("Must provide an email..", toast());

		type(main.getWindow().getDecorView(), R.id.logon_email, "ann@example.com");
		click(main, R.id.logon_forgot);
		// Success is checked on the server side, in its stored password requests.
		waitFor("the request", () -> mServer.mPasswordrequests.first(r -> r.optString("email").equals("ann@example.com")) != null);
	}

	@Test
	public void startUpRefreshFetchesOnlyGroupsChangedOnTheServer() throws Exception {
		JSONObject ann = serverUser("Ann", "ann@example.com", "secret");
		String uid = ann.getString("idusers");
		JSONObject changed = serverCall("newgroup", "creator", uid, "name", "Changed", "icon", "");
		JSONObject same = serverCall("newgroup", "creator", uid, "name", "Same", "icon", "");
		serverCall("newpost", "userid", uid, "groupid", same.getString("idgroups"), "datastring", "kept", "postername", "Ann", "posterpic", "");
		logInAs(ann);
		mApp.OnlineUpdate("logon");
		// After the first refresh both groups are on the device, with one post in the Same group.
		waitFor("the first refresh", () -> CooDatabase.getInstance().getAllPosts(same.optInt("idgroups")).size() == 1);

		// Local marks: the unchanged group's post is dropped here, the other group gets a post on the server.
		CooDatabase.getDB().execSQL("DELETE FROM posts WHERE groupid=" + same.getInt("idgroups"));
		// After the first refresh, the only server change is this post in the Changed group.
		serverCall("newpost", "userid", uid, "groupid", changed.getString("idgroups"), "datastring", "new", "postername", "Ann", "posterpic", "");
		launchMain();
		// Launching the main screen starts the refresh that must fetch the changed group's post.
		waitFor("the changed group's post", () -> CooDatabase.getInstance().getAllPosts(changed.optInt("idgroups")).size() == 1);
		// The Same group's deleted post stays missing, which shows the refresh skipped that group.
		assertEquals(0, CooDatabase.getInstance().getAllPosts(same.getInt("idgroups")).size());
	}

	@Test
	public void signOutClearsTheDataAndCalendarAndShowsTheLogOnScreen() throws Exception {
		JSONObject ann = serverUser("Ann", "ann@example.com", "secret");
		serverCall("newgroup", "creator", ann.getString("idusers"), "name", "Choir", "icon", "");
		logInAs(ann);
		mApp.OnlineUpdate("logon");
		waitFor("the groups", () -> CooDatabase.getInstance().getAllgroups().size() == 1);
		MainActivity main = launchMain();
		// Sign Out is picked from the options menu of the profile screen.
		click(main, R.id.main_profilebutton);

		menu(main, "Sign Out");
		assertFalse(mApp.loggedIn());
		assertEquals(0, CooDatabase.getInstance().getAllgroups().size());
		assertNotNull(main.findViewById(R.id.logon_create));
		// Signing out must also remove the app's device calendar, looked up by its display name.
		Cursor calendars = main.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null,
				"calendar_displayName = ?", new String[] {"Coo"}, null);
		assertEquals(0, calendars.getCount());
	}

	@Test
	public void logsReachTheServer() throws Exception {
		launchMain();
		// Launching while logged out shows the log-on screen, and its log message must reach the
		// server's log table.
		waitFor("the log", () -> mServer.mLogs.first(l -> l.optString("logsmessage").equals("Show logon screen")) != null);
	}
}
