/*
 * Robolectric tests drive the groups features of MainActivity against the test server mServer,
 * whose tables the tests read and change directly, and the local CooDatabase. Each test first
 * seeds users and groups with serverCall, then logs in with logInAndRefresh and launches the
 * activity. It then acts through menus, dialogs and grid taps, and uses waitFor to poll until the
 * server tables, the database or the screen show the result. The helpers annWithGroup,
 * annOnGroupPosts and onEditScreen build on one another to reach deeper screens, and they seed
 * before launching so the login refresh sees the data.
 */
package com.zensarix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zensarix.social.activities.ContactPage;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.fragments.components.userview;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupsTest extends AppTestCase {

	/**
	 * Ann's id as the server returned it; annWithGroup sets it and tests that create more groups
	 * for her reuse it.
	 */
	String mAnnId;

	/**
	 * Creates Ann on the server and keeps her in mAnn, then returns the server's reply for a group
	 * she creates; tests read idgroups and code from that reply.
	 */
	JSONObject annWithGroup(String zName) throws Exception {
		mAnn = serverUser("Ann", "ann@example.com", "secret");
		mAnnId = mAnn.getString("idusers");
		return serverCall("newgroup", "creator", mAnnId, "name", zName, "icon", "default/groupicons/2.jpg");
	}

	/**
	 * Returns null while the groups screen is not shown, which is why waitFor conditions test it
	 * for null before using it.
	 */
	GridView grid(MainActivity zMain) {
		return zMain.findViewById(R.id.groups_grid);
	}

	@Test
	public void groupsScreenShowsNewestFirstWithUnreadCountSponsorAndOpensPosts() throws Exception {
		annAndBobIn("Newer");
		JSONObject newer = mGroup;
		// annAndBobIn leaves mAnnId unset, so Ann's id is read here before she creates the second
		// group.
		mAnnId = mAnn.getString("idusers");
		JSONObject older = serverCall("newgroup", "creator", mAnnId, "name", "Older", "icon", "default/groupicons/2.jpg");
		JSONObject post = serverCall("newpost", "userid", mAnnId, "groupid", newer.getString("idgroups"), "datastring", "Hi",
				"postername", "Ann", "posterpic", ""); // the newest change: Newer comes first
		logInAndRefresh(mAnn);
		// Bob comments after Ann's login refresh, so only the later OnlineUpdate brings the
		// comment in, and it counts as unread.
		serverComment(mBob, post, "Hello from Bob");

		MainActivity main = launchMain();
		// Refreshes only the Newer group, then polls the database until the unread count is above
		// zero; only after that does the GCM refresh redraw the grid.
		mApp.OnlineUpdate("refresh", newer.getInt("idgroups"));
		waitFor("Bob's comment", () -> CooDatabase.getInstance().getUnreadCountForGroup(newer.optInt("idgroups")) > 0);
		main.newGCMreceived("refresh");
		GridView grid = grid(main);
		// Three tiles: the sponsor tile at position 0, then the two groups with the most recently
		// changed one first.
		assertEquals(3, grid.getAdapter().getCount());
		View sponsor = grid.getAdapter().getView(0, null, grid);
		assertEquals("Coo", ((TextView) sponsor.findViewById(R.id.groupview_text)).getText().toString());
		View first = grid.getAdapter().getView(1, null, grid);
		assertEquals("Newer", ((TextView) first.findViewById(R.id.groupview_text)).getText().toString());
		// The unread badge and the newest comment's text both show on the Newer tile.
		assertEquals(View.VISIBLE, first.findViewById(R.id.groupview_unread).getVisibility());
		assertEquals("Hello from Bob", ((TextView) first.findViewById(R.id.messageline_message)).getText().toString());
		assertEquals("Older", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.groupview_text)).getText().toString());

		// The sponsor tile starts an activity for the sponsor's link instead of opening a group.
		tapItem(grid, 0);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.parse("https://sponsor.example/"), browser.getData());

		// Called before the tap that is expected to switch screens; tapping Older then makes it
		// the current group and shows its posts list.
		allowViewChange(main);
		tapItem(grid, 2);
		assertEquals(older.getInt("idgroups"), mApp.getCurrentGroup().mGroupID);
		assertNotNull(main.findViewById(R.id.posts_listview));
	}

	@Test
	public void createGroupFromTheMenuAddsItToTheGrid() throws Exception {
		annWithGroup("Choir");
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();

		menu(main, "Create Group");
		answerDialog("Walkers");
		// Two groups locally, Choir from setup plus Walkers; with the sponsor tile the grid then
		// counts three.
		waitFor("the new group", () -> mServer.mGroups.first(g -> g.optString("name").equals("Walkers")) != null
				&& CooDatabase.getInstance().getAllgroups().size() == 2);
		waitFor("its tile", () -> grid(main) != null && grid(main).getAdapter().getCount() == 3);
	}

	@Test
	public void createGroupFailureShowsTheErrorToast() throws Exception {
		annWithGroup("Choir");
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();
		// With the server stopped, the create request fails, and the app is expected to show its
		// error toast instead of adding a tile.
		mServer.stop();

		menu(main, "Create Group");
		answerDialog("Walkers");
		waitFor("the error", () -> "Error creating group!".equals(toast()));
	}

	@Test
	public void joinGroupByCodeAddsItAndAnUnknownCodeIsRefused() throws Exception {
		annWithGroup("Choir");
		JSONObject bob = serverUser("Bob", "bob@example.com", "pw");
		JSONObject bobs = serverCall("newgroup", "creator", bob.getString("idusers"), "name", "Runners", "icon", "");
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();

		menu(main, "Join Group");
		// An unknown code is refused with a toast that names the code as typed.
		answerDialog("NOSUCH");
		waitFor("the refusal", () -> "Group NOSUCH not found!".equals(toast()));

		menu(main, "Join Group");
		// The code is entered in upper case, the form in which Group Info displays it.
		answerDialog(bobs.getString("code").toUpperCase());
		waitFor("the joined group", () -> CooDatabase.getInstance().getGroup(bobs.optInt("idgroups")) != null);
		// Checks the server's members table as well, so the join must have reached the server and
		// not only the local database.
		assertTrue(mServer.mMembers.first(m -> m.optLong("groupid") == bobs.optLong("idgroups")
				&& m.optLong("userid") == mAnn.optLong("idusers")) != null);
	}

	@Test
	public void scrollingToTheEndOfMoreThanFifteenGroupsFetchesTheNextPage() throws Exception {
		// 25 groups in total are created for Ann; the login refresh stores only 20, which leaves 5
		// for the next page.
		annWithGroup("Group 0");
		for (int i = 1; i < 25; i++)
			serverCall("newgroup", "creator", mAnnId, "name", "Group " + i, "icon", "");
		logInAndRefresh(mAnn);
		assertEquals(20, CooDatabase.getInstance().getAllgroups().size());
		MainActivity main = launchMain();
		// Reflection reads the server's private sponsor reply so that sponsorname can be removed,
		// which makes the next logon refresh fail; the value is restored once that failure is
		// seen.
		java.lang.reflect.Field sponsor = mServer.getClass().getDeclaredField("mSponsor");
		sponsor.setAccessible(true);
		Object name = ((JSONObject) sponsor.get(mServer)).remove("sponsorname"); // a reply the refresh cannot read
		mApp.OnlineUpdate("logon");
		// The refresh has finished when the pager is idle and the stored sponsor JSON still lacks
		// sponsorname.
		waitFor("the failed refresh", () -> !mApp.isPagerRunning() && !android.preference.PreferenceManager.getDefaultSharedPreferences(mApp)
				.getString(CooApplication.SP_SPONSORJSON, "").contains("sponsorname"));
		((JSONObject) sponsor.get(mServer)).put("sponsorname", name);

		waitFor("the next page", () -> { // scrolled back and forth until no refresh holds the pager
			// Scrolling to the top and then toward the end is repeated inside waitFor, so the
			// fetch at the end of the grid is retried until it runs.
			scroll(grid(main), 0, 8);
			scroll(grid(main), 13, 8);
			return CooDatabase.getInstance().getAllgroups().size() == 25; // every group on the server
		});
	}

	/** Ann moderates a group that Bob is in; the app is logged in as Ann on its posts. */
	MainActivity annOnGroupPosts(JSONObject zGroup, JSONObject zBob) throws Exception {
		// Bob joins before Ann logs in, so her refresh brings both members.
		serverCall("joingroup", "userid", zBob.getString("idusers"), "groupid", zGroup.getString("idgroups"));
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();
		openGroup(main, zGroup.getInt("idgroups"));
		return main;
	}

	/** As annOnGroupPosts, then on the group's edit screen. */
	MainActivity onEditScreen(JSONObject zGroup, JSONObject zBob) throws Exception {
		MainActivity main = annOnGroupPosts(zGroup, zBob);
		// Edit is a menu item of the Group Info screen, so these two calls must stay in this
		// order.
		menu(main, "Group Info");
		menu(main, "Edit");
		return main;
	}

	@Test
	public void groupInfoShowsTheGroupOpensMembersAndSavesSyncAndBroadcast() throws Exception {
		JSONObject g = annWithGroup("Choir");
		MainActivity main = annOnGroupPosts(g, serverUser("Bob", "bob@example.com", "pw"));
		menu(main, "Group Info");
		assertEquals("Choir", ((TextView) main.findViewById(R.id.creategroup_name)).getText().toString());
		assertEquals(g.getString("code").toUpperCase(), ((TextView) main.findViewById(R.id.creategroup_code)).getText().toString());
		GridView members = main.findViewById(R.id.group_members);
		// One moderator, Ann as creator, and two members, Ann and Bob.
		assertEquals(1, ((GridView) main.findViewById(R.id.group_mods)).getAdapter().getCount());
		assertEquals(2, members.getAdapter().getCount());
		// Tapping Bob's member tile starts ContactPage for a result.
		tapItem(members, 1);
		assertEquals(ContactPage.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Both menu items change settings on the info screen, and the groups button saves them;
		// the server must then hold type broadcast and a calendarsync row for this group.
		menu(main, "Sync Group Calendar");
		menu(main, "Broadcast Group");
		click(main, R.id.imagebutton_groups);
		waitFor("the saved settings", () -> "broadcast".equals(mServer.mGroups.get(g.optLong("idgroups")).optString("type"))
				&& mServer.mCalendarsync.first(r -> r.optString("type").equals("group") && r.optLong("typeid") == g.optLong("idgroups")) != null);
		// The local mSyncToCalendar reads 0 even though the server has the calendarsync row.
		assertEquals(0, CooDatabase.getInstance().getGroup(g.getInt("idgroups")).mSyncToCalendar);
	}

	@Test
	public void editGroupRenamesChangesTheIconAndRemovesAMember() throws Exception {
		JSONObject g = annWithGroup("Choir");
		JSONObject bob = serverUser("Bob", "bob@example.com", "pw");
		MainActivity main = onEditScreen(g, bob);
		Object edit = currentFragment(main);

		main.findViewById(R.id.creategroup_pic).performClick();
		synchronized (mServer) { // its handler waits while this holds it, so no upload reply clears the pick before it is seen
			pickImage(main, 7);
			// mNewIcon is private to the edit fragment and is read by reflection while the server
			// stays locked.
			java.lang.reflect.Field icon = edit.getClass().getDeclaredField("mNewIcon");
			icon.setAccessible(true);
			waitFor("the edit screen's own pick", () -> ((String) icon.get(edit)).startsWith("file://"));
		}
		// Once the lock is released the upload runs, and the server's icon becomes an uploads
		// path.
		waitFor("the uploaded icon", () -> mServer.mGroups.get(g.optLong("idgroups")).optString("icon").startsWith("uploads/"));

		GridView members = main.findViewById(R.id.group_members);
		// Bob's tile is found by his user id rather than by a fixed position.
		int bobTile = position(members, (userview tile) -> tile.getUser().mUserID == bob.optInt("idusers"));
		members.getAdapter().getView(bobTile, null, members).findViewById(R.id.usergrid_remove).performClick();
		// A null answer confirms the removal dialog without typing anything.
		answerDialog(null);
		waitFor("Bob removed", () -> !mServer.isMember(g.optLong("idgroups"), bob.optLong("idusers")));

		// The rename is typed into the name field, and the groups button saves it to the server.
		type(main.getWindow().getDecorView(), R.id.creategroup_name, "Chamber Choir");
		click(main, R.id.imagebutton_groups);
		waitFor("the new name", () -> "Chamber Choir".equals(mServer.mGroups.get(g.optLong("idgroups")).optString("name")));
	}

	@Test
	public void editGroupMakesChosenMembersModerators() throws Exception {
		JSONObject g = annWithGroup("Choir");
		JSONObject bob = serverUser("Bob", "bob@example.com", "pw");
		MainActivity main = onEditScreen(g, bob);

		GridView mods = main.findViewById(R.id.group_mods);
		allowViewChange(main);
		// Position 0 of the moderators grid is the grey plus tile, which opens the chooser; only
		// Bob is offered there, since Ann already moderates.
		mods.getAdapter().getView(0, null, mods).findViewById(R.id.usergrid_greyplus).performClick();
		idle();
		GridView choose = main.findViewById(R.id.addmembers_grid);
		assertEquals(1, choose.getAdapter().getCount());
		tapItem(choose, 0);
		// Once a member is chosen, the button reads Make Moderators.
		assertEquals("Make Moderators", ((TextView) main.findViewById(R.id.addmembers_addmembers)).getText().toString());
		click(main, R.id.addmembers_addmembers);
		waitFor("the new moderator", () -> mServer.mPermissions.first(p -> p.optLong("groupid") == g.optLong("idgroups")
				&& p.optLong("userid") == bob.optLong("idusers")) != null);
	}

	@Test
	public void editScreenGridsShowEveryTileWhole() throws Exception {
		JSONObject g = annWithGroup("Choir");
		String mods = "";
		for (String name : new String[] {"Cid", "Dee", "Eve"}) {
			JSONObject u = serverUser(name, name + "@example.com", "pw");
			serverCall("joingroup", "userid", u.getString("idusers"), "groupid", g.getString("idgroups"));
			// Builds a list led by a comma, such as ",5,6,7" for ids 5, 6 and 7, the form
			// addmodmulti is given here and in the leave test.
			mods += "," + u.getString("idusers");
		}
		serverCall("addmodmulti", "users", mods, "groupid", g.getString("idgroups"));
		MainActivity main = onEditScreen(g, serverUser("Bob", "bob@example.com", "pw"));

		GridView grid = main.findViewById(R.id.group_mods); // the plus tile, with no Remove, leads two rows
		// Measured 720 pixels wide with unbounded height so the grid picks its own height; every
		// child's bottom must then fit inside it.
		grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		grid.layout(0, 0, 720, grid.getMeasuredHeight());
		// Five children: the plus tile, Ann, and the three added moderators.
		assertEquals(5, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++)
			assertTrue("tile " + i + " cut off", grid.getChildAt(i).getBottom() <= grid.getHeight());
	}

	@Test
	public void leaveGroupRemovesItButTheSoleModeratorOfOthersMayNotLeave() throws Exception {
		JSONObject g = annWithGroup("Choir");
		JSONObject bob = serverUser("Bob", "bob@example.com", "pw");
		MainActivity main = annOnGroupPosts(g, bob);
		// While Ann is the only moderator and Bob is a member, leaving is refused, and she stays a
		// member on the server.
		menu(main, "Leave Group");
		assertTrue(toast().startsWith("You are not allowed to leave the group"));
		assertTrue(mServer.isMember(g.getLong("idgroups"), mAnn.getLong("idusers")));

		// Makes Bob a second moderator, refreshes the group, and waits until the stored group
		// counts two moderators.
		serverCall("addmodmulti", "users", "," + bob.getString("idusers"), "groupid", g.getString("idgroups"));
		mApp.OnlineUpdate("refresh", g.getInt("idgroups"));
		waitFor("Bob as moderator", () -> {
			group stored = CooDatabase.getInstance().getGroup(g.optInt("idgroups"));
			return stored != null && stored.countModerators() == 2;
		});
		// Now leaving succeeds: Ann's membership goes from the server, the group from the
		// database, and the groups grid is shown again.
		menu(main, "Leave Group");
		waitFor("Ann gone", () -> !mServer.isMember(g.optLong("idgroups"), mAnn.optLong("idusers")));
		assertNull(CooDatabase.getInstance().getGroup(g.getInt("idgroups")));
		assertNotNull(main.findViewById(R.id.groups_grid));
	}

	@Test
	public void addMembersInvitesCooUsersAndTextsPhoneContacts() throws Exception {
		annAndBobIn("Runners");
		// Choir is created after annAndBobIn, so Bob is only in Runners and can be invited to
		// Choir as a Coo user.
		JSONObject bob = mBob, g = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", "Choir", "icon", "");
		android.content.ContentValues contact = new android.content.ContentValues();
		contact.put("display_name", "Carol Phone");
		// Carol exists only as a phone contact, written with the raw column names display_name,
		// contact_id and data1 for the number.
		Uri carol = mApp.getContentResolver().insert(android.provider.ContactsContract.Contacts.CONTENT_URI, contact);
		android.content.ContentValues phone = new android.content.ContentValues();
		phone.put("contact_id", Long.parseLong(carol.getLastPathSegment()));
		phone.put("data1", "+15550100");
		mApp.getContentResolver().insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
		logInAndRefresh(mAnn);
		waitFor("the phone contact", () -> CooDatabase.getInstance().getAllPhoneContacts().size() == 1);
		MainActivity main = launchMain();
		openGroup(main, g.getInt("idgroups"));

		menu(main, "Add Contact");
		GridView grid = main.findViewById(R.id.addmembers_grid);
		// Searching for "b" leaves only Bob's tile; after idle the grid is looked up again because
		// filtering rebuilds it.
		type(main.getWindow().getDecorView(), R.id.contacts_search, "b");
		idle();
		grid = main.findViewById(R.id.addmembers_grid);
		assertEquals(1, grid.getAdapter().getCount());
		tapItem(grid, 0);
		// Clearing the search restores the full list, and Bob stays selected while Carol is picked
		// by her first name.
		type(main.getWindow().getDecorView(), R.id.contacts_search, "");
		idle();
		grid = main.findViewById(R.id.addmembers_grid);
		tapItem(grid, position(grid, (userview tile) -> tile.getUser().mFirstName.startsWith("Carol")));
		click(main, R.id.addmembers_addmembers);
		answerDialog(null);

		waitFor("Bob added", () -> mServer.isMember(g.optLong("idgroups"), bob.optLong("idusers")));
		// Carol is not a Coo user, so she is sent a multipart SMS through SmsManager instead.
		waitFor("the text to Carol", () -> shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+15550100", sms.getDestinationAddress());
		assertNull(sms.getScAddress()); // the phone's own service centre
		// The parts are joined before the link is searched for, because the message may be split
		// across parts.
		assertTrue(String.join("", sms.getParts()).contains("https://invite.example/joingroup?group=" + g.getString("code")));
	}

	@Test
	public void inviteByLinkSharesTheGroupsJoinLink() throws Exception {
		JSONObject g = annWithGroup("Choir");
		MainActivity main = annOnGroupPosts(g, serverUser("Bob", "bob@example.com", "pw"));
		menu(main, "Invite by link");
		// Invite by link starts an ACTION_SEND intent whose text carries the group's join link.
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://invite.example/joingroup?group=" + g.getString("code")));
	}
}
