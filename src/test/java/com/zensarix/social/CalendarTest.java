/*
 * Robolectric tests of the calendar screens. Each test sets up a user, a group and events on the
 * fake server, logs Ann in, then drives MainActivity with taps, menu choices and typed text. It
 * checks the views, the local CooDatabase, the fake server's tables and the Android calendar
 * provider. Helpers build times relative to now (at), read the month view's private event list by
 * reflection (dotDays), and make touches from cell geometry (tapDay, swipeLeft). Results that come
 * later, such as device calendar rows, are awaited with waitFor instead of asserted at once.
 */
package com.zensarix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.calendar.CalendarDayEvent;
import com.zensarix.social.calendar.CompactCalendarView;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarTest extends AppTestCase {

	/** A time in this month (zMonths from now) on that day and hour. */
	static long at(int zMonths, int zDay, int zHour) {
		// Months are added before the day is set, so the target month holds even when today's day
		// does not exist in it. The later sets zero everything below the hour so times compare
		// exactly. For example, at(1, 12, 19) is 19:00:00.000 on the 12th of next month in the
		// default zone.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, zMonths);
		cal.set(Calendar.DAY_OF_MONTH, zDay);
		cal.set(Calendar.HOUR_OF_DAY, zHour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Fills mAnn and mGroup, which onCalendar, onEventComments and the assertions read, so tests
	 * call this first.
	 */
	void annWithGroup() throws Exception {
		mAnn = serverUser("Ann", "ann@example.com", "secret");
		mGroup = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", "Choir", "icon", "");
	}

	MainActivity onCalendar() throws Exception {
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();
		click(main, R.id.imagebutton_calendar);
		return main;
	}

	/**
	 * Reads the view's private mEvents list by reflection and returns the days of the current
	 * month that hold an event, which are the dotted days. Only the month field is compared with
	 * today's, so events in other months are left out. An empty list gives an empty set.
	 */
	static Set<Integer> dotDays(CompactCalendarView zView) throws Exception {
		Field f = CompactCalendarView.class.getDeclaredField("mEvents");
		f.setAccessible(true);
		Set<Integer> days = new HashSet<>();
		Calendar month = Calendar.getInstance();
		for (CalendarDayEvent ev : (List<CalendarDayEvent>) f.get(zView)) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ev.getTimeInMillis());
			if (cal.get(Calendar.MONTH) == month.get(Calendar.MONTH))
				days.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		return days;
	}

	/** A finger's tap on a day of the shown (current) month. */
	static void tapDay(CompactCalendarView zView, int zDay) {
		// The first of the month sits (weekday - first weekday + 7) % 7 cells in, and the day adds
		// zDay - 1. For example, a month starting on Wednesday with Sunday-first weeks gives
		// offset 3, so day 12 is cell 14: column 0 of the third week.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int cell = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + zDay - 1;
		// Aims at the cell's centre on a seven-by-seven grid of the view's size; +1.5 rather than
		// +0.5 puts the first week one row below the top.
		float x = zView.getWidth() / 7f * (cell % 7 + 0.5f), y = zView.getHeight() / 7f * (cell / 7 + 1.5f);
		long t = SystemClock.uptimeMillis();
		// A down and an up at one point 50 ms apart, with no moves between, make a tap and not a
		// drag.
		zView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		zView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void swipeLeft(CompactCalendarView zView) {
		long t = SystemClock.uptimeMillis();
		// Starts at 80% of the width and moves 12% per step, so the five moves end at 20%: a
		// leftward drag of 60% over 60 ms.
		float y = zView.getHeight() / 2f, x = zView.getWidth() * 0.8f;
		zView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			zView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * zView.getWidth() * 0.12f, y, 0));
		zView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 5 * zView.getWidth() * 0.12f, y, 0));
		idle();
	}

	Cursor deviceEvents() {
		// The whole events table of the device calendar, earliest dtstart first, so moveToFirst
		// gives the earliest event.
		return mApp.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, "dtstart");
	}

	@Test
	public void monthViewDotsEachEventDayListsATappedDayAndOpensTheEvent() throws Exception {
		// The series is three weekly dates from the 3rd, so it dots the 3rd, 10th and 17th beside
		// the concert on the 12th. The 20th must stay undotted because its group is hidden for Ann
		// before she logs in.
		annWithGroup();
		serverEvent(mGroup, "Rehearsal", at(0, 3, 18), "repeatuntil", "number", "repeatextra", "3");
		JSONObject concert = serverEvent(mGroup, "Concert", at(0, 12, 19));
		JSONObject hidden = serverCall("newgroup", "creator", mAnn.getString("idusers"), "name", "Hidden", "icon", "");
		serverEvent(hidden, "Unsynced", at(0, 20, 10));
		serverCall("hidecalendar", "type", "group", "typeid", hidden.getString("idgroups"), "userid", mAnn.getString("idusers"));
		MainActivity main = onCalendar();

		CompactCalendarView month = main.findViewById(R.id.calendar_main);
		Set<Integer> days = dotDays(month);
		assertTrue(days.containsAll(java.util.Arrays.asList(3, 10, 12, 17)));
		assertFalse(days.contains(20));

		// Tapping the 12th lists only the concert, and the swipe must change the month shown and
		// with it the title.
		tapDay(month, 12);
		ListView list = main.findViewById(R.id.calendar_list);
		assertEquals(1, list.getAdapter().getCount());
		String title = main.getTitle().toString();
		swipeLeft(month);
		assertFalse(title.equals(main.getTitle().toString()));

		allowViewChange(main);
		// Opening the listed event leads to its post, whose type id is the event's id.
		tapItem(list, 0);
		assertEquals(concert.getInt("idcalendar"), CooDatabase.getInstance().getPost(mApp.getCurrentPost().mPostID).mTypeID);
		assertEquals("Concert", ((TextView) main.findViewById(R.id.event_titlex)).getText().toString());
	}

	@Test
	public void upcomingListShowsFutureEventsAndTheChoiceIsRemembered() throws Exception {
		annWithGroup();
		// The past event exists to be left out of the upcoming list.
		serverEvent(mGroup, "Past", at(-2, 5, 10));
		serverEvent(mGroup, "Tour", at(1, 8, 10));
		MainActivity main = onCalendar();

		menu(main, "Upcoming Events");
		ListView list = main.findViewById(R.id.calendar_list);
		assertEquals(2, list.getAdapter().getCount()); // the date header and the event
		// The choice is read back with id 0, the full calendar, and survives leaving for the
		// groups tab and coming back.
		assertTrue(mApp.showUpcomingCalendar(0));
		click(main, R.id.imagebutton_groups);
		click(main, R.id.imagebutton_calendar);
		assertNull(main.findViewById(R.id.calendar_main));

		click(main, R.id.imagebutton_groups);
		openGroup(main, mGroup.getInt("idgroups"));
		menu(main, "Group Calendar"); // the group's calendar keeps its own choice
		assertNull(main.findViewById(R.id.calendar_main));
		// Switching the group's calendar to the month view leaves the full calendar's stored list
		// choice alone.
		menu(main, "Full Calendar");
		assertNotNull(main.findViewById(R.id.calendar_main));
		click(main, R.id.imagebutton_calendar);
		assertNull(main.findViewById(R.id.calendar_main));

		menu(main, "Full Calendar");
		assertNotNull(main.findViewById(R.id.calendar_main));
		assertFalse(mApp.showUpcomingCalendar(0));
	}

	@Test
	public void newEventWithAPictureIsStoredShownAndWrittenToTheDeviceCalendar() throws Exception {
		annWithGroup();
		MainActivity main = onCalendar();
		// The tapped day becomes the new event's date; the stored start is checked as noon of the
		// 12th.
		tapDay(main.findViewById(R.id.calendar_main), 12);
		menu(main, "New Event");
		type(main.getWindow().getDecorView(), R.id.event_title, "Picnic");
		type(main.getWindow().getDecorView(), R.id.event_description, "Bring food");
		assertTrue(main.findViewById(R.id.newevent_laypicture).getHeight() > 0); // a finger can reach it
		main.findViewById(R.id.newevent_laypicture).performClick();
		pickImage(main, 9);
		allowViewChange(main);
		// The first item of the groups grid is Ann's only group, the one annWithGroup made.
		main.findViewById(R.id.newevent_group).performClick();
		idle();
		allowViewChange(main);
		tapItem(main.findViewById(R.id.groups_grid), 0);
		menu(main, "Done");

		waitFor("the stored event", () -> CooDatabase.getInstance().getAllEvents(mGroup.optInt("idgroups")).size() == 1);
		calendarevent stored = CooDatabase.getInstance().getAllEvents(mGroup.getInt("idgroups")).get(0);
		assertEquals("Picnic", stored.mName);
		// Dividing by 60000 compares whole minutes, ignoring leftover seconds and milliseconds.
		assertEquals(at(0, 12, 12) / 60000, stored.mCalendarStart / 60000);
		assertTrue(stored.mPicture.startsWith("uploads/"));
		waitFor("its post", () -> CooDatabase.getInstance().getPostForEvent(stored.mCalendarID) != null);
		waitFor("the device calendar entry", () -> {
			Cursor c = deviceEvents();
			return c.moveToFirst() && c.getString(c.getColumnIndex("title")).equals("Picnic");
		});
		// The null check keeps the wait going while the month view is off screen.
		waitFor("the dot", () -> main.findViewById(R.id.calendar_main) != null && dotDays(main.findViewById(R.id.calendar_main)).contains(12));
	}

	@Test
	public void newEventRefusesABlankTitleNoGroupAndAnEndBeforeTheStart() throws Exception {
		annWithGroup();
		MainActivity main = onCalendar();
		// Each Done must show the next refusal in turn: title, then group, then dates.
		menu(main, "New Event");
		menu(main, "Done");
		assertEquals("Cannot have a blank title", toast());

		type(main.getWindow().getDecorView(), R.id.event_title, "Picnic");
		menu(main, "Done");
		assertEquals("Must choose a group!", toast());

		allowViewChange(main);
		main.findViewById(R.id.newevent_group).performClick();
		idle();
		allowViewChange(main);
		tapItem(main.findViewById(R.id.groups_grid), 0);
		// Sets the end date to yesterday in the date picker and confirms the dialog that follows,
		// putting the end before the start.
		main.findViewById(R.id.event_layenddate).performClick();
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(main, "Done");
		assertEquals("Cannot End before you have Started!", toast());
		((android.widget.Switch) main.findViewById(R.id.event_allday)).setChecked(true);
		// With all day on the same end is refused, and no event reaches the fake server.
		menu(main, "Done");
		assertEquals("Cannot End before you have Started!", toast()); // all day too
		assertTrue(mServer.mCalendar.mRows.isEmpty());

		chooseAnEmptyRepeatCount(main);
	}

	/** Turns repeat on and picks a repeat count, left empty, in the Repeat Until dialog. */
	static void chooseAnEmptyRepeatCount(MainActivity zMain) {
		((android.widget.Switch) zMain.findViewById(R.id.event_repeat)).setChecked(true);
		// Confirming an empty occurrence count must be refused with a toast and leave the label at
		// Forever, so the bad count changes nothing.
		zMain.findViewById(R.id.event_layrepeatuntil).performClick();
		android.app.AlertDialog until = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.RadioButton) until.findViewById(R.id.repeat_occurrences)).setChecked(true);
		((TextView) until.findViewById(R.id.repeat_value)).setText("");
		until.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Invalid number!", toast());
		assertEquals("Forever", ((TextView) zMain.findViewById(R.id.event_repeatuntil)).getText().toString());
	}

	/** The app on the comments of the event's post, opened from the group's posts. */
	MainActivity onEventComments(JSONObject zEvent) throws Exception {
		// Needs mAnn and mGroup. It opens the group's first post and asserts that this is the
		// event's post, so the group should hold that post alone.
		logInAndRefresh(mAnn);
		MainActivity main = launchMain();
		openGroup(main, mGroup.getInt("idgroups"));
		ListView posts = main.findViewById(R.id.posts_listview);
		allowViewChange(main);
		tapItem(posts, 0);
		assertEquals(zEvent.getInt("idcalendar"), mApp.getCurrentPost().mTypeID);
		return main;
	}

	@Test
	public void editEventSendsTheChangesAndTheyShowAfterTheRefresh() throws Exception {
		annWithGroup();
		JSONObject concert = serverEvent(mGroup, "Concert", at(1, 12, 19));
		MainActivity main = onEventComments(concert);
		// The form opens filled with the event's title. The empty count is refused on the way, and
		// Done opens a dialog that answerDialog confirms.
		menu(main, "Edit Event");
		assertEquals("Concert", ((TextView) main.findViewById(R.id.event_title)).getText().toString());
		type(main.getWindow().getDecorView(), R.id.event_title, "Gala Concert");
		chooseAnEmptyRepeatCount(main);
		menu(main, "Done");
		answerDialog(null);
		waitFor("the changed event", () -> { // a refresh deletes and re-inserts the group's events
			calendarevent ev = CooDatabase.getInstance().getEvent(concert.optInt("idcalendar"));
			return ev != null && "Gala Concert".equals(ev.mName);
		});
		assertEquals("Gala Concert", mServer.mCalendar.get(concert.getLong("idcalendar")).getString("name"));
	}

	@Test
	public void deleteEventRemovesTheEventAndItsPostAfterTheSeriesQuestion() throws Exception {
		annWithGroup();
		// Four repeats, so deleting asks about the series before anything is removed.
		JSONObject series = serverEvent(mGroup, "Rehearsal", at(1, 3, 18), "repeatuntil", "number", "repeatextra", "4");
		MainActivity main = onEventComments(series);
		int postId = mApp.getCurrentPost().mPostID;
		menu(main, "Delete Event");
		answerDialog(null);
		waitFor("the deleted event", () -> mServer.mCalendar.mRows.isEmpty() && mServer.mPosts.mRows.isEmpty());
		assertNull(CooDatabase.getInstance().getPost(postId));
		assertEquals(0, CooDatabase.getInstance().getAllEvents(mGroup.getInt("idgroups")).size());
	}

	@Test
	public void eventSyncHidesTheEventAndRewritesTheDeviceCalendar() throws Exception {
		annWithGroup();
		JSONObject concert = serverEvent(mGroup, "Concert", at(1, 12, 19));
		MainActivity main = onEventComments(concert);
		waitFor("the device calendar entry", () -> deviceEvents().getCount() == 1);

		menu(main, "Sync to Coo Calendar");
		// The server must get a calendarsync row of type event for this event, the local sync flag
		// turns to 0, and the device entry goes.
		waitFor("the hidden event", () -> mServer.mCalendarsync.first(r -> r.optString("type").equals("event")
				&& r.optLong("typeid") == concert.optLong("idcalendar")) != null);
		assertEquals(0, CooDatabase.getInstance().getEvent(concert.getInt("idcalendar")).mSyncToCalendar);
		waitFor("the device calendar without it", () -> deviceEvents().getCount() == 0);
	}

	@Test
	public void deviceCalendarHoldsTheSyncedEventsWithRemindersAndUtcRepeatDates() throws Exception {
		// Paris is the default zone while repeat dates are checked in UTC; finally restores the
		// old zone for later tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			annWithGroup();
			JSONObject series = serverEvent(mGroup, "Rehearsal", at(1, 3, 18), "repeatuntil", "number", "repeatextra", "3");
			JSONObject hidden = serverEvent(mGroup, "Private", at(1, 5, 18));
			// With the second event hidden, only the series is written: one row carrying its
			// repeats in rdate, and one reminder.
			serverCall("hidecalendar", "type", "event", "typeid", hidden.getString("idcalendar"), "userid", mAnn.getString("idusers"));
			logInAndRefresh(mAnn);
			waitFor("the device calendar", () -> deviceEvents().getCount() == 1 && mApp.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null).getCount() == 1); // each reminder follows its event

			Cursor ev = deviceEvents();
			ev.moveToFirst();
			assertEquals("Rehearsal", ev.getString(ev.getColumnIndex("title")));
			// Each date is the series start plus whole weeks, formatted in UTC and joined with
			// commas: start, start + 7 days, start + 14 days.
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			List<String> dates = new ArrayList<>();
			for (long week = 0; week < 3; week++)
				dates.add(utc.format(new java.util.Date(series.getLong("calendarstart") + week * 7 * 86400000L)));
			assertEquals(String.join(",", dates), ev.getString(ev.getColumnIndex("rdate")));
			Cursor reminders = mApp.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, "event_id = ?",
					new String[] {ev.getString(ev.getColumnIndex("_id"))}, null);
			assertEquals(1, reminders.getCount());

			long first = ev.getLong(ev.getColumnIndex("_id")); // a changed group's events are rewritten: new ids, old reminders gone
			// Adding an event and refreshing the group writes both events again, with ids above
			// the first, and only two reminders remain in all.
			serverEvent(mGroup, "Concert", at(1, 12, 19));
			mApp.OnlineUpdate("refresh", mGroup.getInt("idgroups"));
			waitFor("the rewritten calendar", () -> deviceEvents().getCount() == 2 && mApp.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, "event_id > ?",
					new String[] {String.valueOf(first)}, null).getCount() == 2);
			Cursor rewritten = deviceEvents();
			rewritten.moveToFirst();
			assertTrue(rewritten.getLong(rewritten.getColumnIndex("_id")) > first);
			assertEquals(2, mApp.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null).getCount());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theDeviceCalendarsLinkOpensTheEventsComments() throws Exception {
		annWithGroup();
		JSONObject concert = serverEvent(mGroup, "Concert", at(1, 12, 19));
		logInAndRefresh(mAnn);
		// The description ends with the event's link, cut from the first "http" on.
		waitFor("the device calendar entry", () -> deviceEvents().getCount() == 1);
		Cursor ev = deviceEvents();
		ev.moveToFirst();
		String description = ev.getString(ev.getColumnIndex("description"));
		String link = description.substring(description.indexOf("http"));
		assertEquals("http://calendar-app.example/calendar/" + concert.getInt("idcalendar"), link);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		idle();
		assertEquals("Concert", ((TextView) main.findViewById(R.id.event_titlex)).getText().toString());

		MainActivity other = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link + "/"))).setup().get();
		idle(); // a link that names no event opens the groups
		assertNotNull(other.findViewById(R.id.groups_grid));
	}

	@Test
	public void repeatDatesFollowTheirCountUntilDateAndExceptions() {
		calendarevent weekly = new calendarevent();
		// Weekly, four times, with exception index 1: the second date is dropped, leaving three,
		// so the second kept date is start + 14 days. Passing false ignores exceptions and gives
		// all four.
		weekly.mRepeat = 1;
		weekly.mRepeatAmount = "Weekly";
		weekly.mCalendarStart = at(1, 1, 9);
		weekly.mCalendarEnd = weekly.mCalendarStart + 3600000;
		weekly.mRepeatUntil = "number";
		weekly.mRepeatExtra = 4;
		weekly.mRepeatExceptions = "1,";
		List<calendarevent> dates = weekly.getRepeatDates(true);
		assertEquals(3, dates.size());
		assertEquals(weekly.mCalendarStart + 14 * 86400000L, dates.get(1).mCalendarStart);
		assertEquals(4, weekly.getRepeatDates(false).size());

		// Daily until five days on gives six dates, the last exactly on the until date, so the
		// until date counts.
		calendarevent daily = new calendarevent(weekly);
		daily.mRepeatAmount = "Daily";
		daily.mRepeatUntil = "date";
		daily.mRepeatExtra = weekly.mCalendarStart + 5 * 86400000L;
		daily.mRepeatExceptions = "";
		List<calendarevent> days = daily.getRepeatDates(true);
		assertEquals(6, days.size());
		assertEquals(daily.mRepeatExtra, days.get(5).mCalendarStart);

		calendarevent weekdays = new calendarevent(weekly); // Friday to Thursday: five weekdays
		weekdays.mRepeatAmount = "Weekdays";
		Calendar friday = Calendar.getInstance();
		// Moves the start to the first Friday on or after it, six steps at most.
		friday.setTimeInMillis(weekly.mCalendarStart);
		while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY)
			friday.add(Calendar.DAY_OF_MONTH, 1);
		weekdays.mCalendarStart = friday.getTimeInMillis();
		weekdays.mRepeatExtra = 7;
		weekdays.mRepeatExceptions = "1,"; // the chooser's second date, the Monday
		String[] chooser = weekdays.getExceptionList();
		List<calendarevent> kept = weekdays.getRepeatDates(true);
		assertEquals(4, kept.size());
		// The chooser lists Friday, Monday, Tuesday and onward, while the kept dates drop Monday.
		// So the second kept date, Tuesday, is the chooser's third entry, in the chooser's format.
		assertEquals(chooser[2], new java.text.SimpleDateFormat("EEE, dd MMM yyyy").format(kept.get(1).mCalendarStart));
	}
}
