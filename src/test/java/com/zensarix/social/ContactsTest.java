/*
 * Robolectric tests of the contacts list, the contact page and the profile screen. Phone-book
 * contacts are put straight into the contacts provider, and annAndBobIn gives the tests mAnn, mBob
 * and mGroup. The tests drive MainActivity and ContactPage and check grid names, CooDatabase,
 * shared preferences, the device calendar and the fake server's tables. ContactPage is built from
 * the intent MainActivity started for a result, and its result is handed back with receiveResult.
 */
package com.zensarix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.zensarix.social.activities.ContactPage;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.fragments.components.userview;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactsTest extends AppTestCase {

	/** A phone-book contact with these e-mail addresses and numbers. */
	void phoneContact(String zName, String... zDetails) {
		// Inserts a contact, then one data row per detail, linked by the id from the returned uri.
		// A detail containing @ goes to the e-mail table and any other to the phone table, in
		// data1.
		ContentValues contact = new ContentValues();
		contact.put("display_name", zName);
		Uri uri = mApp.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		for (String detail : zDetails) {
			ContentValues row = new ContentValues();
			row.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
			row.put("data1", detail);
			mApp.getContentResolver().insert(detail.contains("@") ? ContactsContract.CommonDataKinds.Email.CONTENT_URI
					: ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
		}
	}

	static java.util.List<String> names(GridView zGrid) {
		java.util.List<String> names = new java.util.ArrayList<>();
		// Builds each cell through the adapter with no view to reuse and reads its user's first
		// name, in grid order.
		for (int i = 0; i < zGrid.getAdapter().getCount(); i++)
			names.add(((userview) zGrid.getAdapter().getView(i, null, zGrid)).getUser().mFirstName);
		return names;
	}

	MainActivity onContacts() throws Exception {
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();
		click(main, R.id.imagebutton_contacts);
		return main;
	}

	/** The Contacts screen once it lists this phone contact. */
	MainActivity onContactsListing(String zName, String... zDetails) throws Exception {
		// The listing is awaited, not asserted, because the phone contact may reach the grid after
		// the screen first shows.
		phoneContact(zName, zDetails);
		MainActivity main = onContacts();
		waitFor("the phone contact", () -> names(main.findViewById(R.id.contacts_grid)).contains(zName));
		return main;
	}

	ContactPage contactPage(MainActivity zMain, int zPosition) throws Exception {
		GridView grid = zMain.findViewById(R.id.contacts_grid);
		// Tapping a cell starts ContactPage for a result, and the test builds the page from that
		// intent itself.
		tapItem(grid, zPosition);
		Intent page = shadowOf(zMain).getNextStartedActivityForResult().intent;
		ContactPage contact = Robolectric.buildActivity(ContactPage.class, page).setup().get();
		idle();
		return contact;
	}

	@Test
	public void contactsScreenListsUsersAndPhoneContactsByFirstNameFiltersAndOpensAContact() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onContactsListing("Alice Phone", "alice@example.com");
		// Ann is absent, and the phone contact sorts before Bob by first name.
		assertEquals(java.util.Arrays.asList("Alice Phone", "Bob"), names(main.findViewById(R.id.contacts_grid)));

		type(main.getWindow().getDecorView(), R.id.contacts_search, "bo");
		idle();
		assertEquals(java.util.Arrays.asList("Bob"), names(main.findViewById(R.id.contacts_grid)));
		ContactPage bob = contactPage(main, 0);
		assertEquals("Bob Smith", ((TextView) bob.findViewById(R.id.profile_fullname)).getText().toString());
	}

	@Test
	public void refreshContactsReadsThePhoneBookAndShowPhoneContactsIsRemembered() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onContacts();
		// Carol is added after the screen opened, so only Refresh Contacts brings her in: one
		// stored phone contact plus a grid entry.
		phoneContact("Carol Mail", "carol@example.com");
		menu(main, "Refresh Contacts");
		waitFor("the scraped contact", () -> CooDatabase.getInstance().getAllPhoneContacts().size() == 1
				&& names(main.findViewById(R.id.contacts_grid)).contains("Carol Mail"));

		// The item turns the setting off from its default on, hiding Carol and storing false under
		// SP_SYNCCONTACTS.
		menu(main, "Show Phone Contacts");
		assertFalse(names(main.findViewById(R.id.contacts_grid)).contains("Carol Mail"));
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(CooApplication.SP_SYNCCONTACTS, true));
	}

	@Test
	public void contactPageShowsSharedGroupsAndOpensOneOnTheMainScreen() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onContacts();
		ContactPage bob = contactPage(main, 0);
		GridView groups = bob.findViewById(R.id.profile_groups);
		assertEquals(1, groups.getAdapter().getCount());
		tapItem(groups, 0);
		// Tapping the shared group ends the page with result 1. Handed back to MainActivity, that
		// result opens the group and its posts.
		assertTrue(bob.isFinishing());
		assertEquals(1, shadowOf(bob).getResultCode());
		allowViewChange(main);
		shadowOf(main).receiveResult(new Intent(main, ContactPage.class), 1, null);
		idle();
		assertEquals(mGroup.getInt("idgroups"), mApp.getCurrentGroup().mGroupID);
		assertNotNull(main.findViewById(R.id.posts_listview));
	}

	@Test
	public void addToGroupAsksHowToReachAPhoneContactAndInvitesThem() throws Exception {
		annAndBobIn("Choir");
		// Dan has an e-mail address and a number, so the dialog offers two ways. The first way,
		// then the first group, must send an invite to his e-mail and end the page with result 1.
		MainActivity main = onContactsListing("Dan Phone", "dan@example.com", "+15550101");
		ContactPage dan = contactPage(main, names(main.findViewById(R.id.contacts_grid)).indexOf("Dan Phone"));

		dan.findViewById(R.id.contacts_joingroup).performClick();
		idle();
		android.widget.ListView ways = (android.widget.ListView) findFirst(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				android.widget.ListView.class);
		assertEquals(2, ways.getAdapter().getCount());
		tapItem(ways, 0);
		GridView groups = (GridView) findFirst(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
		tapItem(groups, 0);
		waitFor("the invite", () -> mServer.mInvites.first(i -> i.optString("email").equals("dan@example.com")
				&& i.optLong("groupid") == mGroup.optLong("idgroups")) != null);
		assertEquals(1, shadowOf(dan).getResultCode());
	}

	@Test
	public void chatNowCreatesATwoPersonGroupWithTheMessageThenReusesIt() throws Exception {
		annAndBobIn("Choir");
		// Carol joins so the choir has three members and cannot be the two-person chat, which must
		// be a new group.
		JSONObject carol = serverUser("Carol", "carol@example.com", "pw");
		serverCall("joingroup", "userid", carol.getString("idusers"), "groupid", mGroup.getString("idgroups"));
		MainActivity main = onContacts();
		ContactPage bob = contactPage(main, 0);
		assertEquals("Bob Smith", ((TextView) bob.findViewById(R.id.profile_fullname)).getText().toString());
		bob.findViewById(R.id.contacts_chatnow).performClick();
		answerDialog("Coffee?");
		waitFor("the new chat group", () -> shadowOf(bob).getResultCode() == 1);
		// The chat is whichever server group is not the choir; it must contain Bob and the message
		// as a post.
		JSONObject chat = mServer.mGroups.first(g -> g.optLong("idgroups") != mGroup.optLong("idgroups"));
		assertTrue(mServer.isMember(chat.getLong("idgroups"), mBob.getLong("idusers")));
		assertNotNull(mServer.mPosts.first(p -> p.optLong("groupid") == chat.optLong("idgroups") && p.optString("datastring").equals("Coffee?")));

		// Once a refresh stores the chat with its two members, a new page for Bob must send the
		// next message to that same group, leaving two server groups.
		mApp.OnlineUpdate("refresh");
		waitFor("the chat group stored", () -> CooDatabase.getInstance().getGroup(chat.optInt("idgroups")) != null
				&& CooDatabase.getInstance().getGroup(chat.optInt("idgroups")).countUsers() == 2);
		ContactPage again = Robolectric.buildActivity(ContactPage.class, new Intent(main, ContactPage.class)
				.putExtra("userid", mBob.getInt("idusers")).putExtra("username", "Bob")).setup().get();
		again.findViewById(R.id.contacts_chatnow).performClick();
		answerDialog("Tea then?");
		waitFor("the second message", () -> mServer.mPosts.first(p -> p.optString("datastring").equals("Tea then?")) != null);
		assertEquals(chat.getLong("idgroups"), mServer.mPosts.first(p -> p.optString("datastring").equals("Tea then?")).getLong("groupid"));
		assertEquals(2, mServer.mGroups.mRows.size());
	}

	MainActivity onProfile() throws Exception {
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();
		click(main, R.id.main_profilebutton);
		return main;
	}

	@Test
	public void profileChangesAreSentOnLeavingAndCalendarSyncOffEmptiesTheDeviceCalendar() throws Exception {
		annAndBobIn("Choir");
		// A Gig a day ahead gives the device calendar one entry to lose later.
		serverEvent(mGroup, "Gig", System.currentTimeMillis() + 86400000L);
		MainActivity main = onProfile();
		waitFor("the device calendar entry", () -> mApp.getContentResolver().query(android.provider.CalendarContract.Events.CONTENT_URI,
				null, null, null, null).getCount() == 1);
		assertEquals("Ann", ((TextView) main.findViewById(R.id.profile_firstname)).getText().toString());
		type(main.getWindow().getDecorView(), R.id.profile_knownas, "Annie");
		((Switch) main.findViewById(R.id.profile_synccalendar)).setChecked(false);
		// Leaving by the groups tab sends the changes. The server and the app user must both hold
		// the new name and sync off, and the device calendar empties.
		click(main, R.id.imagebutton_groups);

		waitFor("the saved profile", () -> "Annie".equals(mServer.mUsers.get(mAnn.optLong("idusers")).optString("knownas"))
				&& "Annie".equals(mApp.getApplicationUser().mKnownAs) && mApp.getApplicationUser().mSyncToCalendar == 0);
		waitFor("the emptied device calendar", () -> mApp.getContentResolver().query(android.provider.CalendarContract.Events.CONTENT_URI,
				null, null, null, null).getCount() == 0);
	}

	@Test
	public void syncContactsSwitchShowsAndSavesTheContactSyncSetting() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onContactsListing("Alice Phone", "alice@example.com");
		click(main, R.id.main_profilebutton);
		Switch contacts = main.findViewById(R.id.profile_synccontacts);
		// The switch starts on. Turning it off and leaving clears the manager's flag and the
		// preference, and the grid keeps only Bob.
		assertTrue(contacts.isChecked());
		contacts.setChecked(false);
		click(main, R.id.imagebutton_contacts);
		assertFalse(mApp.getLocalContactManager().mSyncLocalContactsGlobal);
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(CooApplication.SP_SYNCCONTACTS, true));
		assertEquals(java.util.Arrays.asList("Bob"), names(main.findViewById(R.id.contacts_grid)));
	}

	@Test
	public void profileAndBackgroundPicturesAreUploadedAndShown() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onProfile();
		main.findViewById(R.id.profile_mainpic).performClick();
		pickImage(main, 4);
		// Each picture is uploaded; the app user and the server row then hold the same path,
		// starting with uploads/.
		waitFor("the profile picture", () -> mApp.getApplicationUser().mProfilePic.startsWith("uploads/"));
		assertEquals(mApp.getApplicationUser().mProfilePic, mServer.mUsers.get(mAnn.getLong("idusers")).getString("profilepic"));

		main.findViewById(R.id.profile_backpic).performClick();
		pickImage(main, 5);
		waitFor("the background", () -> mApp.getApplicationUser().mBackgroundPic.startsWith("uploads/"));
		assertEquals(mApp.getApplicationUser().mBackgroundPic, mServer.mUsers.get(mAnn.getLong("idusers")).getString("backgroundpic"));
	}

	@Test
	public void changePasswordKeepsTheNewPasswordAndRefusesABlankOne() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onProfile();
		menu(main, "Change Password");
		// The password row and the menu item both open the change dialog; a blank answer gets a
		// toast.
		answerDialog("");
		assertEquals("Cannot have a blank password..", toast());

		main.findViewById(R.id.profile_password).performClick();
		answerDialog("first-new");
		waitFor("the first change", () -> "first-new".equals(mServer.mUsers.get(mAnn.optLong("idusers")).optString("password")));
		assertEquals("first-new", mApp.getApplicationUser().mPassword);
		menu(main, "Change Password");
		answerDialog("second;new"); // stored without the ';', as every password the app sends
		waitFor("the second change", () -> "secondnew".equals(mServer.mUsers.get(mAnn.optLong("idusers")).optString("password")));

		menu(main, "Sign Out");
		// Signing in with the typed "second;new" must succeed, though the server holds it without
		// the semicolon.
		click(main, R.id.logon_signin);
		type(main.getWindow().getDecorView(), R.id.logon_email, "ann@example.com");
		type(main.getWindow().getDecorView(), R.id.logon_password, "second;new");
		click(main, R.id.logon_buttonlogon);
		waitFor("the sign-in", () -> mApp.loggedIn());
		assertTrue(mServer.mAccessLog.stream().noneMatch(r -> r.contains("password"))); // passwords go in the body
	}

	@Test
	public void refreshButtonAndMenuRunTheRefresh() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onProfile();
		JSONObject later = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", "Later", "icon", "");
		// The button and the menu item each toast and then fetch a group made on the server after
		// login.
		main.findViewById(R.id.profile_refresh).performClick();
		assertEquals("Refresh Started!", toast());
		waitFor("the new group", () -> CooDatabase.getInstance().getGroup(later.optInt("idgroups")) != null);

		JSONObject another = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", "Another", "icon", "");
		menu(main, "Refresh");
		assertEquals("Refresh Started!", toast());
		waitFor("the other group", () -> CooDatabase.getInstance().getGroup(another.optInt("idgroups")) != null);
	}

	@Test
	public void aboutRowsOpenALinkAndTheMailChooser() throws Exception {
		annAndBobIn("Choir");
		MainActivity main = onProfile();
		click(main, R.id.profile_txt_about);
		main.findViewById(R.id.about_lay_help).performClick();
		// Help opens a web link; Contact opens a chooser wrapping a mail intent to the contact
		// address.
		assertEquals(Uri.parse("http://company.example/help"), shadowOf(main).getNextStartedActivity().getData());
		main.findViewById(R.id.about_lay_contact).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
