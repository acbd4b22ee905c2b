package com.zensarix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.gcm.MyGcmListenerService;
import com.zensarix.social.gcm.RegistrationIntentService;
import com.zensarix.social.http.DataApiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Set;

public class PushTest extends AppTestCase {

	/**
	 * The post Ann makes in annAndBob. bobComments, pushedComment and most tests refer to it, so
	 * annAndBob must run before them.
	 */
	JSONObject mPost;

	/** Ann and Bob share a group with one post; the app is logged in as Ann, refreshed. */
	void annAndBob() throws Exception {
		annAndBobIn("Choir");
		// The server's reply carries idposts, which the tests later use to look the post up in the
		// local database.
		mPost = serverCall("newpost", "userid", mAnn.getString("idusers"), "groupid", mGroup.getString("idgroups"), "datastring", "Hi",
				"postername", "Ann", "posterpic", "");
		logInAndRefresh(mAnn);
	}

	/** Delivers a push as Google's service would hand it to the app's listener. */
	static void push(JSONObject zMessage) throws Exception {
		Bundle data = new Bundle();
		// The whole JSON reply goes URL-encoded under the single key message, the shape these
		// tests hand to the listener.
		data.putString("message", URLEncoder.encode(zMessage.toString(), "UTF-8"));
		// A new service instance is built for each push, and the sender topic is always the same.
		// Anything that depends on the group therefore has to come from the message body, as
		// groupid 999 does in the stranger case.
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("/topics/group", data);
	}

	/** Bob's comment on Ann's post, made on the server; its reply is the push the server sends. */
	JSONObject bobComments(String zText) throws Exception {
		return serverComment(mBob, mPost, zText);
	}

	/** Bob's comment, pushed to the app and stored there. */
	JSONObject pushedComment(String zText) throws Exception {
		JSONObject comment = bobComments(zText);
		push(comment);
		// Polls for exactly one stored message on mPost, so this helper suits only the first
		// comment on that post.
		waitFor("the comment", () -> CooDatabase.getInstance().getAllMessages(mPost.optInt("idposts")).size() == 1);
		return comment;
	}

	@SuppressWarnings("unchecked")
	static Set<String> subscriptions() throws Exception {
		Field f = GcmPubSub.class.getDeclaredField("mSubscriptions");
		f.setAccessible(true);
		return (Set<String>) f.get(GcmPubSub.getInstance(null));
	}

	@Test
	public void pushedPostsCommentsAndEventsAreStored() throws Exception {
		annAndBob();
		int gid = mGroup.getInt("idgroups");
		JSONObject post = serverCall("newpost", "userid", mBob.getString("idusers"), "groupid", "" + gid, "datastring", "From Bob",
				"postername", "Bob", "posterpic", "");
		push(post);
		JSONObject comment = bobComments("Nice");
		push(comment);
		// Dated one day ahead: 86400000 ms is 24 hours.
		JSONObject event = serverEvent(mGroup, "Gig", System.currentTimeMillis() + 86400000L);
		push(event);

		// One wait covers all three kinds, so the test does not depend on which push is applied
		// first.
		waitFor("the pushed content", () -> CooDatabase.getInstance().getPost(post.optInt("idposts")) != null
				&& CooDatabase.getInstance().getAllMessages(mPost.optInt("idposts")).size() == 1
				&& CooDatabase.getInstance().getPostForEvent(event.optInt("idcalendar")) != null);
		assertEquals("Gig", CooDatabase.getInstance().getEvent(event.getInt("idcalendar")).mName);
	}

	@Test
	public void pushedDeletionsAndUpdatesChangeTheLocalData() throws Exception {
		annAndBob();
		int gid = mGroup.getInt("idgroups");
		JSONObject comment = pushedComment("Nice");

		// Each push is the server's reply to the matching change, sent in order: the comment is
		// deleted before its post.
		push(serverCall("deletemessage", "messageid", comment.getString("idmessages"), "postid", mPost.getString("idposts"), "groupid", "" + gid));
		push(serverCall("deletepost", "postid", mPost.getString("idposts"), "groupid", "" + gid));
		push(serverCall("updategroup", "idgroups", "" + gid, "name", "Chamber Choir", "code", mGroup.getString("code"), "descriptor", "",
				"type", "standard"));
		push(serverCall("updateuser", "idusers", mAnn.getString("idusers"), "firstname", "Anna", "lastname", "Smith", "email",
				"ann@example.com", "knownas", "", "notifications", "1", "synctocalendar", "1"));
		waitFor("the changes", () -> CooDatabase.getInstance().getPost(mPost.optInt("idposts")) == null
				&& "Chamber Choir".equals(CooDatabase.getInstance().getGroup(gid).mName)
				&& "Anna".equals(mApp.getApplicationUser().mFirstName));
		// Checked after the post is gone, so the count must be zero whichever of the two deletions
		// removed the message.
		assertEquals(0, CooDatabase.getInstance().getAllMessages(mPost.getInt("idposts")).size());

		// Leaving the group is pushed last, after the rename and the user update have been checked
		// against that group.
		push(serverCall("leavegroup", "userid", mAnn.getString("idusers"), "groupid", "" + gid));
		waitFor("the group left", () -> CooDatabase.getInstance().getGroup(gid) == null);
	}

	@Test
	public void pushRulesDropRepeatsAndStrangersGroupsAndResyncOnACountMismatch() throws Exception {
		annAndBob();
		int gid = mGroup.getInt("idgroups");
		JSONObject comment = pushedComment("Nice");
		// A copy of the stored comment with the same ids and new text. Because a dropped push
		// changes nothing, there is nothing to poll for. The test instead sleeps a fixed 300 ms
		// and drains the main looper, then checks that the text is still Nice.
		push(new JSONObject(comment.toString()).put("message", "Edited")); // a comment already stored is dropped
		Thread.sleep(300);
		idle();
		assertEquals(1, CooDatabase.getInstance().getAllMessages(mPost.getInt("idposts")).size());
		assertEquals("Nice", CooDatabase.getInstance().getAllMessages(mPost.getInt("idposts")).get(0).mMessage);

		String token = mApp.getGCMToken();
		// Subscribes to the topic of group 999, which Ann does not belong to, so the listener has
		// a subscription to drop.
		GcmPubSub.getInstance(mApp).subscribe(token, "/topics/group_999", null);
		// The same comment moved to group 999, with a different uniqeid so that it is not the
		// comment already stored.
		JSONObject stranger = new JSONObject(comment.toString()).put("groupid", 999).put("uniqeid", "other").put("message", "Elsewhere");
		push(stranger);
		waitFor("the topic dropped", () -> !subscriptions().contains(token + " /topics/group_999"));
		assertNull(CooDatabase.getInstance().getGroup(999));

		// Locally one comment is stored. After Third the server holds three, so the wait for 3
		// only passes if the mismatch makes the app fetch both Second and Third.
		bobComments("Second"); // stored on the server only: the next push's count disagrees
		push(bobComments("Third"));
		waitFor("the resync", () -> CooDatabase.getInstance().getAllMessages(mPost.optInt("idposts")).size() == 3);
	}

	@Test
	public void pushWhileNoScreenShowsRaisesANotificationThatOpensTheComments() throws Exception {
		annAndBob();
		// No screen is shown yet, which is the case where a push raises a notification.
		assertFalse(CooApplication.isActivityVisible());
		push(bobComments("Are you coming?"));
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).size() == 1);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Coo", shadowOf(shown).getContentTitle().toString());
		// The notification text is the poster's name, a colon and the comment.
		assertEquals("Bob: Are you coming?", shadowOf(shown).getContentText().toString());

		// The intent saved in the notification's PendingIntent is the one a tap would fire.
		// Launching MainActivity with it must make mPost the current post.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		idle();
		assertEquals(mPost.getInt("idposts"), mApp.getCurrentPost().mPostID);
		assertNotNull(main.findViewById(R.id.messages_mainview));

		push(bobComments("Hello?"));
		// With the comments screen open, the new comment shows up as a second child view and the
		// notification count stays at one.
		waitFor("the open screen's new comment", () -> ((android.view.ViewGroup) main.findViewById(R.id.messages_mainview)).getChildCount() == 2);
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void pushThatAddsTheUserToAGroupRaisesANotification() throws Exception {
		annAndBob();
		JSONObject runners = serverCall("newgroup", "creator", mBob.getString("idusers"), "name", "Runners", "icon", "");
		push(serverCall("joingroupmultiemail", "users", mAnn.getString("idusers"), "groupid", runners.getString("idgroups"),
				"joiner", mBob.getString("idusers")));
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).size() == 1);
		assertEquals("Joined new group!", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
	}

	@Test
	public void registrationStoresATokenAndSubscribesTheTopics() throws Exception {
		annAndBob();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Robolectric only records a started service, so the test builds RegistrationIntentService
		// from the recorded intent and runs its start command itself.
		Intent registration = shadowOf(mApp).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		waitFor("the subscriptions", () -> subscriptions().contains(mApp.getGCMToken() + " /topics/global"));
		String token = mApp.getGCMToken();
		assertTrue(subscriptions().contains(token + " /topics/group_" + mGroup.getInt("idgroups")));
		assertTrue(subscriptions().contains(token + " /topics/user_" + mAnn.getInt("idusers")));

		// With PRODUCTION false the subscription is not sent. The 200 ms sleep gives any
		// background work time to run before the absence is checked.
		mApp.subscribeToTopic(token, "/topics/group_77"); // development build: not sent
		Thread.sleep(200);
		assertFalse(subscriptions().contains(token + " /topics/group_77"));
		DataApiManager.PRODUCTION = true;
		try {
			mApp.subscribeToTopic(token, "/topics/group_77");
			waitFor("the production subscription", () -> subscriptions().contains(token + " /topics/group_77"));
			mApp.unsubscribeToTopic(token, "/topics/group_77");
			waitFor("the unsubscription", () -> !subscriptions().contains(token + " /topics/group_77"));
		} finally {
			DataApiManager.PRODUCTION = false;
		}
	}

	@Test
	public void signOutButtonDropsThePushTopics() throws Exception {
		annAndBob();
		MainActivity main = launchMain();
		click(main, R.id.main_profilebutton);
		String token = mApp.getGCMToken();
		String[] topics = {"/topics/global", "/topics/user_" + mAnn.getInt("idusers"), "/topics/group_" + mGroup.getInt("idgroups")};
		for (String topic : topics)
			GcmPubSub.getInstance(mApp).subscribe(token, topic, null);
		DataApiManager.PRODUCTION = true;
		try {
			main.findViewById(R.id.profile_signout).performClick();
			idle();
			waitFor("the topics dropped", () -> {
				Set<String> held = subscriptions();
				return java.util.Arrays.stream(topics).noneMatch(t -> held.contains(token + " " + t));
			});
		} finally {
			DataApiManager.PRODUCTION = false;
		}
		assertFalse(mApp.loggedIn());
	}

	@Test
	public void theAlarmRefreshesOnlyWhileNoScreenIsShownAndBootIsLogged() throws Exception {
		annAndBob();
		Robolectric.buildActivity(Start.class).setup();
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Start schedules a repeating refresh alarm at the fifteen-minute interval.
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
		// Created only on the server, so the group appears locally only after a refresh. This is
		// how the later wait detects that the background refresh ran.
		JSONObject later = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", "Later", "icon", "");

		org.robolectric.android.controller.ActivityController<MainActivity> visible = Robolectric.buildActivity(MainActivity.class).setup();
		long before = mApp.getSharedPrefs().getLong(CooApplication.SP_LASTREFRESH, 0);
		// The 5 ms sleep means any refresh from here on would store a later SP_LASTREFRESH time,
		// so an unchanged value shows that no refresh ran while MainActivity was visible.
		Thread.sleep(5);
		alarm.operation.send();
		idle();
		assertEquals(before, mApp.getSharedPrefs().getLong(CooApplication.SP_LASTREFRESH, 0));

		// Pausing and stopping takes the screen out of view, after which the same alarm must
		// refresh.
		visible.pause().stop();
		alarm.operation.send();
		idle();
		waitFor("the background refresh", () -> CooDatabase.getInstance().getGroup(later.optInt("idgroups")) != null);

		// Restricted to the app's own package, so only the app's receivers get the boot broadcast.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
		idle();
		assertTrue(ShadowLog.getLogsForTag("Coo").stream().anyMatch(l -> l.msg.equals("ON BOOT!")));
	}

	@Test
	public void joinLinkWhileLoggedInJoinsTheGroupOrSaysAlreadyAMember() throws Exception {
		annAndBob();
		JSONObject runners = serverCall("newgroup", "creator", mBob.getString("idusers"), "name", "Runners", "icon", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/joingroup?group=" + runners.getString("code")))).setup().get();
		idle();
		assertNotNull(main.findViewById(R.id.groups_grid));
		waitFor("the joined group", () -> CooDatabase.getInstance().getGroup(runners.optInt("idgroups")) != null);
		// Membership is checked on the server as well as in the local copy.
		assertTrue(mServer.isMember(runners.getLong("idgroups"), mAnn.getLong("idusers")));

		// Opening the same link a second time must report the existing membership in a toast
		// instead of joining again.
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/joingroup?group=" + runners.getString("code")))).setup();
		idle();
		assertEquals("Allready a member of group", toast());
	}

	@Test
	public void joinLinkWhileLoggedOutJoinsAfterSignIn() throws Exception {
		// Users and the group exist only on the server, and nobody is logged in when the link is
		// opened.
		mAnn = serverUser("Ann", "ann@example.com", "secret");
		JSONObject bob = serverUser("Bob", "bob@example.com", "pw");
		JSONObject runners = serverCall("newgroup", "creator", bob.getString("idusers"), "name", "Runners", "icon", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/joingroup?group=" + runners.getString("code")))).setup().get();
		// Polls because the intro text naming the invited group appears only after the code has
		// been resolved.
		waitFor("the invitation text", () -> main.findViewById(R.id.intro_parenttxt) != null
				&& "You are one step from joining Runners...".equals(((TextView) main.findViewById(R.id.intro_parenttxt)).getText().toString()));

		click(main, R.id.logon_signin);
		type(main.getWindow().getDecorView(), R.id.logon_email, "ann@example.com");
		type(main.getWindow().getDecorView(), R.id.logon_password, "secret");
		click(main, R.id.logon_buttonlogon);
		// The join held from the link runs once the log-on succeeds.
		waitFor("the joined group", () -> mServer.isMember(runners.optLong("idgroups"), mAnn.optLong("idusers")));
	}

	@Test
	public void referralGivesNoLinkSoNothingJumps() throws Exception {
		annAndBob();
		MainActivity main = launchMain();
		assertTrue(main.mBranchIODone); // the start asked Branch for a referral
		assertNotNull(main.findViewById(R.id.groups_grid));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
