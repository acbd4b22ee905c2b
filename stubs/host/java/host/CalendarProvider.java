// Host stand-in for the device's calendar provider (authority com.android.calendar): calendars,
// events and reminders, with the columns the app writes and reads. As on a device, ids are not
// reused and an event's reminders go with it.
package host;

public class CalendarProvider extends TableProvider {

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, ownerAccount TEXT,"
				+ " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_timezone TEXT,"
				+ " calendar_access_level INTEGER, visible INTEGER, sync_events INTEGER)",
			"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, sync_data1 TEXT, sync_data2 TEXT,"
				+ " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, rdate TEXT)",
			"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)",
			"CREATE TRIGGER events_reminders AFTER DELETE ON events BEGIN DELETE FROM reminders WHERE event_id = old._id; END"
		};
	}
}
