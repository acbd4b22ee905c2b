/*
 * Robolectric tests cover a group's posts list and a post's comments screen in MainActivity. They
 * seed posts and comments on the test server, refresh, then check list rows, server tables and
 * CooDatabase. onGroupPosts sets up Ann, Bob and the group and opens its posts as either user, and
 * onComments goes one step further by tapping the only post. serverPost writes data the assertions
 * compare, and rowText and comments read back what is shown.
 */
package com.zensarix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zensarix.social.activities.ContactPage;
import com.zensarix.social.activities.ImageGallery;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.fragments.components.messagelayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class PostsTest extends AppTestCase {

	/** Ann moderates a group with Bob in it; zFirst is logged in and on the group's posts. */
	MainActivity onGroupPosts(boolean zAsAnn, String... zPosts) throws Exception {
		annAndBobIn("Choir");
		// Every seeded post is Ann's, created before login so the refresh brings them in.
		for (String text : zPosts)
			serverPost(mAnn, text, "");
		logInAndRefresh(zAsAnn ? mAnn : mBob);
		MainActivity main = launchMain();
		openGroup(main, mGroup.getInt("idgroups"));
		return main;
	}

	/**
	 * Posts to mGroup, so annAndBobIn must have run before this is called.
	 */
	JSONObject serverPost(JSONObject zUser, String zText, String zPicture) throws Exception {
		return serverCall("newpost", "userid", zUser.getString("idusers"), "groupid", mGroup.getString("idgroups"), "datastring", zText,
				"postername", zUser.getString("firstname"), "posterpic", "", "picture", zPicture);
	}

	ListView list(MainActivity zMain) {
		return zMain.findViewById(R.id.posts_listview);
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading on-screen children, so rows
	 * outside the visible area can be checked too.
	 */
	String rowText(ListView zList, int zRow, int zId) {
		return ((TextView) zList.getAdapter().getView(zRow, null, zList).findViewById(zId)).getText().toString();
	}

	/** The comment rows on the comments screen. */
	static java.util.List<messagelayout> comments(MainActivity zMain) {
		java.util.List<messagelayout> rows = new java.util.ArrayList<>();
		ViewGroup all = zMain.findViewById(R.id.messages_mainview);
		// Only messagelayout children are returned; other children of the container are skipped.
		for (int i = 0; i < all.getChildCount(); i++)
			if (all.getChildAt(i) instanceof messagelayout)
				rows.add((messagelayout) all.getChildAt(i));
		return rows;
	}

	@Test
	public void postsScreenListsNewestFirstWithPosterAndCountAndMarksThemRead() throws Exception {
		MainActivity main = onGroupPosts(true, "First");
		// Going back to the groups screen lets Bob's post arrive as unread while the posts screen
		// is closed; reopening it then marks both posts read.
		click(main, R.id.imagebutton_groups);
		serverPost(mBob, "Second", "");
		mApp.OnlineUpdate("refresh", mGroup.getInt("idgroups"));
		waitFor("the new post, unread", () -> CooDatabase.getInstance().getAllUnreadPostsForGroup(mGroup.optInt("idgroups")) == 1);
		openGroup(main, mGroup.getInt("idgroups"));
		ListView list = list(main);
		assertEquals(2, list.getAdapter().getCount());
		// The newest post, Bob's, is row 0.
		assertEquals("Second", rowText(list, 0, R.id.postview_title));
		assertEquals("Bob", rowText(list, 0, R.id.postview_postername));
		assertEquals("First", rowText(list, 1, R.id.postview_title));
		assertEquals(0, CooDatabase.getInstance().getAllUnreadPostsForGroup(mGroup.getInt("idgroups")));
		// The input row stays visible for Ann as moderator.
		assertEquals(View.VISIBLE, main.findViewById(R.id.posts_postsinput).getVisibility());
	}

	@Test
	public void broadcastGroupHidesTheInputRowFromMembersOnly() throws Exception {
		annAndBobIn("News");
		// Setting type directly in the server table makes the group broadcast before Bob's login
		// refresh, so Bob as a plain member gets no input row.
		mServer.mGroups.get(mGroup.getLong("idgroups")).put("type", "broadcast");
		logInAndRefresh(mBob);
		MainActivity main = launchMain();
		openGroup(main, mGroup.getInt("idgroups"));
		assertEquals(View.GONE, main.findViewById(R.id.posts_postsinput).getVisibility());
	}

	@Test
	public void postWithAPictureIsSentAndStoredAndABlankOneIsNot() throws Exception {
		MainActivity main = onGroupPosts(true);
		// Sending with neither text nor picture sends nothing to the server.
		click(main, R.id.posts_profileicon);
		assertEquals(0, mServer.mPosts.mRows.size());

		click(main, R.id.posts_addimage);
		pickImage(main, 8);
		waitFor("the picture preview", () -> main.findViewById(R.id.posts_postpic).getVisibility() == View.VISIBLE);
		type(main.getWindow().getDecorView(), R.id.posts_inputtext, "Concert photo");
		main.findViewById(R.id.posts_profileicon).performClick();
		// Until the upload finishes, the new row shows "sending.." in place of the poster's name;
		// later it shows Ann Smith.
		assertEquals("sending..", rowText(list(main), 0, R.id.postview_postername));

		waitFor("the stored post", () -> CooDatabase.getInstance().getAllPosts(mGroup.optInt("idgroups")).size() == 1);
		post stored = (post) CooDatabase.getInstance().getAllPosts(mGroup.getInt("idgroups")).get(0);
		assertEquals("Concert photo", stored.mDataString);
		// The stored picture is the server's uploads path, and the server holds the image bytes
		// under it.
		assertTrue(stored.mPicture.startsWith("uploads/"));
		assertNotNull(mServer.mImages.get(stored.mPicture));
		waitFor("the row", () -> "Ann Smith".equals(rowText(list(main), 0, R.id.postview_postername)));
	}

	@Test
	public void scrollingPastFifteenPostsLoadsOlderOnes() throws Exception {
		// 25 posts; the first load shows 20, and scrolling toward the end must fetch the other 5.
		String[] texts = new String[25];
		for (int i = 0; i < texts.length; i++)
			texts[i] = "Post " + i;
		MainActivity main = onGroupPosts(true, texts);
		assertEquals(20, list(main).getAdapter().getCount());
		waitFor("older posts", () -> {
			// The scroll is repeated inside waitFor so the fetch at the end of the list is retried
			// until it runs.
			scroll(list(main), 0, 5);
			scroll(list(main), 14, 5);
			return CooDatabase.getInstance().getAllPosts(mGroup.optInt("idgroups")).size() == 25;
		});
		waitFor("the longer list", () -> list(main).getAdapter().getCount() == 25);
	}

	@Test
	public void commentsShowThePostAndThreadAndANewCommentWithAPicture() throws Exception {
		MainActivity main = onGroupPosts(true, "Practice tonight");
		JSONObject practice = bobCommentedAndRefreshed("I will be late");
		waitFor("Bob's comment", () -> CooDatabase.getInstance().getAllMessages(practice.optInt("idposts")).size() == 1);
		// The GCM refresh redraws the list, so the post's row now previews Bob's comment.
		main.newGCMreceived("refresh");
		View row = list(main).getAdapter().getView(0, null, list(main)); // the post's row previews the newest comment
		assertEquals(View.VISIBLE, row.findViewById(R.id.postview_message).getVisibility());
		assertEquals("I will be late", ((TextView) row.findViewById(R.id.messageline_message)).getText().toString());
		allowViewChange(main);
		tapItem(list(main), 0);

		assertEquals("Practice tonight", ((TextView) main.findViewById(R.id.postview_title)).getText().toString());
		assertEquals(1, comments(main).size());
		// Bob's comment is aligned left; Ann's own, sent below, is checked for right alignment.
		assertEquals(android.view.Gravity.LEFT, ((android.widget.LinearLayout) comments(main).get(0).getChildAt(0)).getGravity() & android.view.Gravity.LEFT);

		click(main, R.id.messages_pic);
		pickImage(main, 1);
		waitFor("the picture preview", () -> main.findViewById(R.id.messages_messagespic).getVisibility() == View.VISIBLE);
		type(main.getWindow().getDecorView(), R.id.messages_inputtext, "See you there");
		click(main, R.id.messages_send);
		waitFor("the stored comment", () -> CooDatabase.getInstance().getAllMessages(practice.optInt("idposts")).size() == 2);
		// The second server row is Ann's comment, and its picture is an uploads path.
		assertTrue(mServer.mMessages.mRows.get(1).getString("picture").startsWith("uploads/"));
		waitFor("the post's count", () -> {
			post stored = CooDatabase.getInstance().getPost(practice.optInt("idposts"));
			return stored != null && stored.mTotalMessages == 2;
		});
		waitFor("two rows", () -> comments(main).size() == 2);
		assertEquals(android.view.Gravity.RIGHT, ((android.widget.LinearLayout) comments(main).get(1).getChildAt(0)).getGravity() & android.view.Gravity.RIGHT);

		for (String text : new String[] {"One", "Two"}) { // sent in quick succession, as two taps on Send do
			com.zensarix.social.database.objects.message comment = new com.zensarix.social.database.objects.message();
			comment.mUserID = mApp.getUserID();
			comment.mPostID = practice.getInt("idposts");
			comment.mGroupID = mGroup.getInt("idgroups");
			comment.mSenderName = "Ann";
			comment.mMessage = text;
			// Sent straight through the API twice without waiting; the set comparison accepts
			// either order of arrival on the server.
			com.zensarix.social.http.DataApiManager.AddNewMessageImage(comment);
		}
		waitFor("both comments", () -> mServer.mMessages.mRows.size() == 4);
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("One", "Two")), new java.util.HashSet<>(java.util.Arrays.asList(
				mServer.mMessages.mRows.get(2).getString("message"), mServer.mMessages.mRows.get(3).getString("message"))));
	}

	@Test
	public void ownCommentsAreDeletedAndOthersOpenTheirContactPage() throws Exception {
		MainActivity main = onGroupPosts(false, "Practice tonight");
		// The only server post is Ann's.
		JSONObject practice = mServer.mPosts.mRows.get(0);
		serverComment(mAnn, practice, "From the moderator");
		JSONObject own = serverComment(mBob, practice, "From Bob");
		mApp.OnlineUpdate("refresh", mGroup.getInt("idgroups"));
		waitFor("the comments", () -> CooDatabase.getInstance().getAllMessages(practice.optInt("idposts")).size() == 2);
		allowViewChange(main);
		tapItem(list(main), 0);

		// Row 0 is Ann's comment: tapping it opens ContactPage for a result and deletes nothing,
		// as the two server rows show.
		comments(main).get(0).findViewById(R.id.messageline_mainlinear).performClick();
		assertEquals(ContactPage.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(2, mServer.mMessages.mRows.size());

		comments(main).get(1).findViewById(R.id.messageline_mainlinear).performClick();
		// Tapping Bob's own comment asks to delete it; confirming removes it from both the server
		// and the database.
		answerDialog(null);
		waitFor("the deleted comment", () -> mServer.mMessages.get(own.optLong("idmessages")) == null
				&& CooDatabase.getInstance().getAllMessages(practice.optInt("idposts")).size() == 1);
		waitFor("one row", () -> comments(main).size() == 1);
	}

	/** The app on the comments of the group's only post. */
	MainActivity onComments(boolean zAsAnn) throws Exception {
		MainActivity main = onGroupPosts(zAsAnn, "Practice tonight");
		// Called before the tap so the comments screen can replace the posts list.
		allowViewChange(main);
		tapItem(list(main), 0);
		return main;
	}

	@Test
	public void reportIsRecordedAndDeletePostRemovesIt() throws Exception {
		MainActivity main = onComments(true);
		JSONObject practice = mServer.mPosts.mRows.get(0);
		menu(main, "Report");
		// Report asks for confirmation first; Delete Post is then chosen with no dialog answered.
		answerDialog(null);
		waitFor("the report", () -> mServer.mReports.first(r -> r.optLong("postid") == practice.optLong("idposts")) != null);

		menu(main, "Delete Post");
		waitFor("the deleted post", () -> mServer.mPosts.mRows.isEmpty());
		assertEquals(0, CooDatabase.getInstance().getAllPosts(mGroup.getInt("idgroups")).size());
		assertEquals(0, list(main).getAdapter().getCount());
	}

	@Test
	public void forwardPostsACopyInTheChosenGroup() throws Exception {
		MainActivity main = onComments(true);
		JSONObject other = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", "Runners", "icon", "");
		// A refresh without a group id brings in the newly created group.
		mApp.OnlineUpdate("refresh");
		waitFor("the other group", () -> CooDatabase.getInstance().getGroup(other.optInt("idgroups")) != null);
		menu(main, "Forward");
		// The forward chooser is a GridView inside the latest alert dialog, and the other group's
		// tile is found by its id.
		android.widget.GridView chooser = (android.widget.GridView) findFirst(
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.widget.GridView.class);
		tapItem(chooser, groupTile(chooser, other.getInt("idgroups")));
		waitFor("the forwarded copy", () -> mServer.mPosts.first(p -> p.optLong("groupid") == other.optLong("idgroups")
				&& p.optString("datastring").equals("Practice tonight")) != null);
	}

	@Test
	public void picturesOpenFullScreenAndSavePicturesDownloadsThem() throws Exception {
		MainActivity main = onGroupPosts(true);
		String upload = "uploads/gig.png";
		// The bytes of the app's logo file are registered under the upload path, so the download
		// has content to compare.
		mServer.mImages.put(upload, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/coologo.png")));
		serverPost(mAnn, "Gig", upload);
		mApp.OnlineUpdate("refresh", mGroup.getInt("idgroups"));
		waitFor("the picture post", () -> list(main).getAdapter().getCount() == 1);
		allowViewChange(main);
		tapItem(list(main), 0);

		main.findViewById(R.id.postview_image).performClick();
		// Tapping the picture shows a full-screen dialog, which is dismissed before the menu is
		// used.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		menu(main, "Save Pictures");
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageGallery.class.getName(), gallery.getComponent().getClassName());
		// The gallery intent carries the post's upload path first in its imagelist extra.
		assertEquals(upload, gallery.getStringArrayExtra("imagelist")[0]);
		ImageGallery pictures = Robolectric.buildActivity(ImageGallery.class, gallery).setup().get();
		menu(pictures, "Save All..");
		// Saved under Coo on external storage with the upload's file name; the wait compares the
		// file's length with the server's bytes.
		File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Coo/gig.png");
		waitFor("the saved picture", () -> saved.length() == mServer.mImages.get(upload).length);
	}

	@Test
	public void markAllReadClearsTheGroupsUnreadCount() throws Exception {
		MainActivity main = onGroupPosts(true, "Practice tonight");
		JSONObject practice = bobCommentedAndRefreshed("I will be late");
		waitFor("the unread comment", () -> CooDatabase.getInstance().getUnreadCountForGroup(mGroup.optInt("idgroups")) > 0);

		menu(main, "Mark All Read");
		// Mark All Read clears the count at once, with no wait, and the group's tile at position
		// 1, after the sponsor tile, hides its unread badge.
		assertEquals(0, CooDatabase.getInstance().getUnreadCountForGroup(mGroup.getInt("idgroups")));
		click(main, R.id.imagebutton_groups);
		android.widget.GridView groups = main.findViewById(R.id.groups_grid);
		assertEquals(View.GONE, groups.getAdapter().getView(1, null, groups).findViewById(R.id.groupview_unread).getVisibility());
	}
}
