/*
 * Stand-in for the platform's media store (authority "media"), kept as older Android kept it: the
 * rows of content://media/external/audio/media and content://media/internal/audio/media are kept as
 * inserted, with _display_name taken from _data's file name. Robolectric's own fake refuses what the
 * app inserts. The app's manifest does not declare it: the start and the tests register it.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

public class MediaProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String volume : new String[] {"external", "internal"})
			db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
					+ " title TEXT, mime_type TEXT, is_ringtone INTEGER, is_notification INTEGER,"
					+ " is_alarm INTEGER, is_music INTEGER)");
		return true;
	}

	/** content://media/<volume>/audio/media/<id> names one row; the shorter URI, all rows. */
	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 3;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isRow(uri)) {
			selection = "_id=?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("_display_name", new File(values.getAsString("_data")).getName());
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(uri.getPathSegments().get(0), "_id=?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public String getType(Uri uri) {
		Cursor c = query(uri, new String[] {"mime_type"}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
