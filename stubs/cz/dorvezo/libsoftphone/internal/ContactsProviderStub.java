/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a ContentProvider over an in-memory SQLite database that answers the queries
 * that AddressBook makes and the writes that a person makes on the phone.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, DISPLAY_PHOTO = 4, DATA = 5,
			DATA_ROW = 6, DELETED = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String authority = ContactsContract.AUTHORITY;
		MATCHER.addURI(authority, "contacts", CONTACTS);
		MATCHER.addURI(authority, "contacts/#", CONTACT);
		MATCHER.addURI(authority, "contacts/#/photo", PHOTO);
		MATCHER.addURI(authority, "contacts/#/display_photo", DISPLAY_PHOTO);
		MATCHER.addURI(authority, "data", DATA);
		MATCHER.addURI(authority, "data/#", DATA_ROW);
		MATCHER.addURI(authority, "deleted_contacts", DELETED);
	}

	private static final String CONTACT_COLUMNS = "display_name, custom_ringtone, version, dirty, "
			+ "contact_last_updated_timestamp";

	/** Static, so that the next provider closes the last one's database (a new one each test). */
	private static SQLiteDatabase sDb;

	@Override
	public boolean onCreate() {
		if (sDb != null)
			sDb.close();
		sDb = SQLiteDatabase.create(null);
		sDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
				+ "custom_ringtone TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, "
				+ "contact_last_updated_timestamp INTEGER)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "contact_id INTEGER NOT NULL, mimetype TEXT");
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		sDb.execSQL(data.append(')').toString());
		sDb.execSQL("CREATE TABLE deleted_contacts (contact_id INTEGER, contact_deleted_timestamp INTEGER)");
		sDb.execSQL("CREATE VIEW view_contacts AS SELECT * FROM contacts");
		sDb.execSQL("CREATE VIEW view_data AS SELECT data.*, " + CONTACT_COLUMNS
				+ " FROM data JOIN contacts ON contacts._id = data.contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (match(uri)) {
			case CONTACTS:
				return sDb.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case DATA:
				return sDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
			case DELETED:
				return sDb.query("deleted_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case PHOTO:
				return sDb.query("data", projection, "contact_id = ? AND mimetype = ?",
						new String[] { uri.getPathSegments().get(1),
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null, null, null);
			default:
				throw new IllegalArgumentException("Unsupported query " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		if (match != CONTACTS && match != DATA)
			throw new IllegalArgumentException("Unsupported insert " + uri);
		values = new ContentValues(values);
		if (match == CONTACTS && !values.containsKey("contact_last_updated_timestamp"))
			values.put("contact_last_updated_timestamp", System.currentTimeMillis());
		long id = sDb.insertOrThrow(match == CONTACTS ? "contacts" : "data", null, values);
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Updates contacts or data rows; each contact touched gets a new version, dirty and an update
	 * timestamp (contact_last_updated_timestamp from the values, else now).
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match == CONTACT || match == DATA_ROW) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		boolean contacts = match == CONTACTS || match == CONTACT;
		if (!contacts && match != DATA && match != DATA_ROW)
			throw new IllegalArgumentException("Unsupported update " + uri);
		String table = contacts ? "contacts" : "data";
		List<String> ids = ids(contacts ? "_id" : "contact_id", table, selection, selectionArgs);

		values = new ContentValues(values);
		Long updated = values.getAsLong("contact_last_updated_timestamp");
		values.remove("contact_last_updated_timestamp");
		int count = values.size() > 0 ? sDb.update(table, values, selection, selectionArgs) : ids.size();
		for (String id : ids)
			sDb.execSQL("UPDATE contacts SET version = version + 1, dirty = 1, "
					+ "contact_last_updated_timestamp = ? WHERE _id = ?",
					new Object[] { updated != null ? updated : System.currentTimeMillis(), id });
		notifyChange();
		return count;
	}

	/**
	 * Deletes contacts with their data rows, and records each in deleted_contacts.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match == CONTACT) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		} else if (match != CONTACTS) {
			throw new IllegalArgumentException("Unsupported delete " + uri);
		}
		List<String> ids = ids("_id", "contacts", selection, selectionArgs);
		for (String id : ids) {
			sDb.delete("data", "contact_id = ?", new String[] { id });
			sDb.delete("contacts", "_id = ?", new String[] { id });
			ContentValues deleted = new ContentValues();
			deleted.put("contact_id", id);
			deleted.put("contact_deleted_timestamp", System.currentTimeMillis());
			sDb.insert("deleted_contacts", null, deleted);
			displayPhoto(id).delete();
		}
		notifyChange();
		return ids.size();
	}

	/**
	 * Opens a contact's display photo; "w" stores a new one.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (match(uri) != DISPLAY_PHOTO)
			throw new FileNotFoundException(uri.toString());
		File photo = displayPhoto(uri.getPathSegments().get(1));
		if (mode.equals("r") && !photo.isFile())
			throw new FileNotFoundException("No display photo for " + uri);
		return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private int match(Uri uri) {
		return MATCHER.match(uri);
	}

	private List<String> ids(String column, String table, String selection, String[] selectionArgs) {
		List<String> ids = new ArrayList<>();
		try (Cursor cursor = sDb.query(true, table, new String[] { column }, selection, selectionArgs,
				null, null, null, null)) {
			while (cursor.moveToNext())
				ids.add(cursor.getString(0));
		}
		return ids;
	}

	private File displayPhoto(String contactId) {
		return new File(getContext().getFilesDir(), "display_photo_" + contactId);
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
	}
}
