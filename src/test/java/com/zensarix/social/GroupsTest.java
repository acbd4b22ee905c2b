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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupsTest extends AppTestCase {

	JSONObject mAnn;
	String mAnnId;

	JSONObject annWithGroup(String zName) throws Exception {
		mAnn = serverUser("Ann", "ann@example.com", "secret");
		mAnnId = mAnn.getString("idusers");
		return serverCall("newgroup", "creator", mAnnId, "name", zName, "icon", "default/groupicons/2.jpg");
	}

	GridView grid(MainActivity zMain) {
		return zMain.findViewById(R.id.groups_grid);
	}

	@Test
	public void groupsScreenShowsNewestFirstWithUnreadCountSponsorAndOpensPosts() throws Exception {
		JSONObject older = annWithGroup("Older");
		JSONObject bob = serverUser("Bob", "bob@example.com", "pw");
		JSONObject newer = serverCall("newgroup", "creator", mAnnId, "name", "Newer", "icon", "");
		serverCall("joingroup", "userid", bob.getString("idusers"), "groupid", newer.getString("idgroups"));
		JSONObject post = serverCall("newpost", "userid", mAnnId, "groupid", newer.getString("idgroups"), "datastring", "Hi",
				"postername", "Ann", "posterpic", "");
		logInAndRefresh(mAnn);
		serverCall("newmessage", "userid", bob.getString("idusers"), "groupid", newer.getString("idgroups"), "postid",
				post.getString("idposts"), "message", "Hello from Bob", "sendername", "Bob", "senderpic", "");

		MainActivity main = launchMain();
		waitFor("the start-up refresh", () -> CooDatabase.getInstance().getUnreadCountForGroup(newer.optInt("idgroups")) > 0);
		main.newGCMreceived("refresh");
		GridView grid = grid(main);
		assertEquals(3, grid.getAdapter().getCount());
		View sponsor = grid.getAdapter().getView(0, null, grid);
		assertEquals("Coo", ((TextView) sponsor.findViewById(R.id.groupview_text)).getText().toString());
		View first = grid.getAdapter().getView(1, null, grid);
		assertEquals("Newer", ((TextView) first.findViewById(R.id.groupview_text)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.groupview_unread).getVisibility());
		assertEquals("Hello from Bob", ((TextView) first.findViewById(R.id.messageline_message)).getText().toString());
		assertEquals("Older", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.groupview_text)).getText().toString());

		tapItem(grid, 0);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.parse("https://sponsor.example/"), browser.getData());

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
		waitFor("the new group", () -> mServer.groups.first(g -> g.optString("name").equals("Walkers")) != null
				&& CooDatabase.getInstance().getAllgroups().size() == 2);
		waitFor("its tile", () -> grid(main) != null && grid(main).getAdapter().getCount() == 3);
	}

	@Test
	public void createGroupFailureShowsTheErrorToast() throws Exception {
		annWithGroup("Choir");
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();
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
		answerDialog("NOSUCH");
		waitFor("the refusal", () -> "Group NOSUCH not found!".equals(toast()));

		menu(main, "Join Group");
		answerDialog(bobs.getString("code").toUpperCase());
		waitFor("the joined group", () -> CooDatabase.getInstance().getGroup(bobs.optInt("idgroups")) != null);
		assertTrue(mServer.members.first(m -> m.optLong("groupid") == bobs.optLong("idgroups")
				&& m.optLong("userid") == mAnn.optLong("idusers")) != null);
	}

	@Test
	public void scrollingToTheEndOfMoreThanFifteenGroupsFetchesTheNextPage() throws Exception {
		annWithGroup("Group 0");
		for (int i = 1; i < 25; i++)
			serverCall("newgroup", "creator", mAnnId, "name", "Group " + i, "icon", "");
		logInAndRefresh(mAnn);
		assertEquals(20, CooDatabase.getInstance().getAllgroups().size());
		MainActivity main = launchMain();

		waitFor("the next page", () -> {
			try { // scrolled back and forth until no refresh holds the pager
				scroll(grid(main), 0, 8);
				scroll(grid(main), 13, 8);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return CooDatabase.getInstance().getAllgroups().size() > 20;
		});
	}
}
