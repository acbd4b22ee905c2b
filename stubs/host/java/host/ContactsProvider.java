// Host stand-in for the device's contacts provider (authority com.android.contacts): contacts,
// and their e-mail and phone rows under data/emails and data/phones, each row showing its
// contact's name, photo and phone flag as the real provider's views do.
package host;

import android.content.ContentValues;

public class ContactsProvider extends TableProvider {

	static final String EMAIL = "vnd.android.cursor.item/email_v2";
	static final String PHONE = "vnd.android.cursor.item/phone_v2";

	@Override
	protected String[] schema() {
		String view = " AS SELECT data._id AS _id, contact_id, mimetype, data1, display_name,"
				+ " photo_thumb_uri, has_phone_number FROM data JOIN contacts ON contacts._id = contact_id WHERE mimetype = ";
		return new String[] {
			"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_thumb_uri TEXT,"
				+ " has_phone_number INTEGER DEFAULT 0)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)",
			"CREATE VIEW data_emails" + view + "'" + EMAIL + "'",
			"CREATE VIEW data_phones" + view + "'" + PHONE + "'",
			"CREATE TRIGGER has_phone AFTER INSERT ON data WHEN new.mimetype = '" + PHONE + "'"
				+ " BEGIN UPDATE contacts SET has_phone_number = 1 WHERE _id = new.contact_id; END"
		};
	}

	@Override
	protected String writeTable(String zPath, ContentValues zValues) {
		if (zPath.equals("data_emails") || zPath.equals("data_phones")) {
			zValues.put("mimetype", zPath.equals("data_emails") ? EMAIL : PHONE);
			return "data";
		}
		return zPath;
	}
}
