/*
 * Stand-in for the phone's telephony provider (content://telephony/carriers), which only a device
 * has: a "carriers" table in SQLite holding the columns that ApnProcessor reads and writes.
 */
package telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {
	private static final String TableName = "carriers";

	private SQLiteDatabase mDatabase;

	@Override
	public boolean onCreate() {
		// A null name makes SQLiteOpenHelper open an in-memory database, so rows last only as long
		// as this provider object, whereas the phone's provider keeps them in a database file.
		mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TableName + " (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT,"
						+ " mcc TEXT, mnc TEXT, apn TEXT, user TEXT, server TEXT, password TEXT, proxy TEXT,"
						+ " port TEXT, mmsproxy TEXT, mmsport TEXT, mmsprotocol TEXT, mmsc TEXT, type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDatabase.query(TableName, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDatabase.insert(TableName, null, values));
	}

	// The row is the one whose id ends the URI.
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDatabase.update(TableName, values, "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDatabase.delete(TableName, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
