// Host stand-in: the device's part of a content provider, kept in an in-memory SQLite database.
// Each URI path (the part after the authority, less a trailing row id) names a table or view;
// insert returns <uri path>/<new row id>, query, update and delete take the caller's selection.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public abstract class TableProvider extends ContentProvider {

	protected SQLiteDatabase mDB;

	/** The statements that create the tables and views. */
	protected abstract String[] schema();

	/** The table that a write to this URI path goes to, with any values the provider adds. */
	protected String writeTable(String zPath, ContentValues zValues) {
		return zPath;
	}

	@Override
	public boolean onCreate() {
		mDB = SQLiteDatabase.create(null);
		for (String sql : schema())
			mDB.execSQL(sql);
		return true;
	}

	private static String path(Uri zUri) {
		List<String> segs = zUri.getPathSegments();
		int end = segs.size();
		if (end > 1 && segs.get(end - 1).matches("\\d+"))
			end--;
		return String.join("_", segs.subList(0, end));
	}

	private static boolean byId(Uri zUri) {
		String last = zUri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}

	private static String rowSelection(Uri zUri, String zSelection) {
		if (!byId(zUri))
			return zSelection;
		return zSelection == null ? "_id = ?" : "(" + zSelection + ") AND _id = ?";
	}

	/** The caller's arguments, with the URI's row id last where the URI names one. */
	private static String[] rowArgs(Uri zUri, String[] zArgs) {
		if (!byId(zUri))
			return zArgs;
		String[] args = zArgs == null ? new String[1] : Arrays.copyOf(zArgs, zArgs.length + 1);
		args[args.length - 1] = zUri.getLastPathSegment();
		return args;
	}

	@Override
	public synchronized Cursor query(Uri zUri, String[] zProjection, String zSelection, String[] zArgs, String zSort) {
		return mDB.query(path(zUri), zProjection, rowSelection(zUri, zSelection), rowArgs(zUri, zArgs), null, null, zSort);
	}

	@Override
	public synchronized Uri insert(Uri zUri, ContentValues zValues) {
		ContentValues values = new ContentValues(zValues);
		long id = mDB.insertOrThrow(writeTable(path(zUri), values), null, values);
		return zUri.buildUpon().clearQuery().appendPath(String.valueOf(id)).build();
	}

	@Override
	public synchronized int update(Uri zUri, ContentValues zValues, String zSelection, String[] zArgs) {
		return mDB.update(writeTable(path(zUri), new ContentValues()), zValues, rowSelection(zUri, zSelection), rowArgs(zUri, zArgs));
	}

	@Override
	public synchronized int delete(Uri zUri, String zSelection, String[] zArgs) {
		return mDB.delete(writeTable(path(zUri), new ContentValues()), rowSelection(zUri, zSelection), rowArgs(zUri, zArgs));
	}

	@Override
	public String getType(Uri zUri) {
		return null;
	}
}
