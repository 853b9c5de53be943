/*
 * Reads the Android contacts provider on AsyncTask worker threads and hands the results to native
 * code. Source starts one of three runners: Counter counts distinct contact ids, Iterator walks
 * the data rows and builds one Json.Dict per contact, and AvatarFetcher loads raw photo bytes.
 * Each runner passes its results through collect and then triggers commit or error on the main
 * thread. A runner records itself in mTask before it starts so that cancel can reach it, and it
 * clears mTask when it finishes or is cancelled. Observer watches the data URI and, on each
 * change, looks at the newest deleted and newest updated contact to decide whether to call its
 * native onChange.
 */
package cz.dorvezo.libsoftphone.internal;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The Address book related native calls. Contains implementation for {@link ContactSource#ADDRESS_BOOK}.
 */
@SuppressLint("StaticFieldLeak")
final class AddressBook {

	/**
	 * Returns the data rows of the listed kinds sorted by contact id ascending, so all rows of one
	 * contact are adjacent. Counter and Iterator both depend on that ordering to find where one
	 * contact ends. A null projection returns every column, and the result is null if the provider
	 * gives no cursor.
	 */
	private static Cursor prepareDataCursor(ContentResolver cr, String[] projection) {
		// Each entry is bound to one "?" placeholder, so the number of clauses built below must
		// match this array's length.
		String[] dataMimeTypes = {
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
		};

		// The first clause is seeded here and the loop starts at 1. With these 11 entries the
		// selection has 11 "mimetype = ?" clauses joined by 10 " OR ".
		StringBuilder mimeSelection = new StringBuilder(ContactsContract.Data.MIMETYPE + " = ?");
		for (int i = 1; i < dataMimeTypes.length; i++)
			mimeSelection.append(" OR ").append(ContactsContract.Data.MIMETYPE).append(" = ?");

		return cr.query(
				ContactsContract.Data.CONTENT_URI,
				projection,
				mimeSelection.toString(),
				dataMimeTypes,
				ContactsContract.Data.CONTACT_ID + " ASC");
	}

	/**
	 * return cursor with last changed values.
	 * @param projection specifies what column data should be returned by the cursor
	 */
	private static Cursor getLastUpdateCursor(ContentResolver cr, String[] projection) {
		// The subquery picks the newest last-updated timestamp. Every data row whose contact
		// carries that timestamp matches, which is usually the rows of a single contact. %S
		// upper-cases the table name, and SQLite matches table names case-insensitively.
		String whereLastUpdate = String.format("%s = (SELECT MAX(%s) FROM %S)", ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP, ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP, "view_contacts");
		// No selection arguments and no sort order are given, so row order is whatever the
		// provider returns.
		return cr.query(ContactsContract.Data.CONTENT_URI, projection, whereLastUpdate, null, null);
	}

	/**
	 * return cursor with last deleted values.
	 */
	private static Cursor getLastDeleteCursor(ContentResolver cr) {
		// Same pattern for the deleted-contacts table: it matches the row or rows with the newest
		// deletion timestamp and returns all columns.
		String whereLastDelete = String.format("%s = (SELECT MAX(%s) FROM %S)", ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP, ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP, "deleted_contacts");
		return cr.query(ContactsContract.DeletedContacts.CONTENT_URI, null, whereLastDelete, null, null);
	}

	/**
	 * The base implementation of the data source.
	 *
	 * The source is supposed to produce a list of contacts into {@link #collect(Object)}.
	 *
	 * The data source also allows to query count as well as iterate over all contacts of this
	 * particular type.
	 */
	public static final class Source extends
			Pointer {

		/**
		 * The background thread performing the loading logic of an address book.
		 */
		protected @Nullable
		Runner mTask = null;

		/**
		 * Start a thread - the caller doesn't have access to the thread itself so all it can
		 * do is to try to cancel it.
		 */
		public static void execute(@NonNull Runner task) {
			// The thread-pool executor lets runners run in parallel, so a Counter and an Iterator
			// can overlap; mTask then holds whichever one started last.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Queries the contact's photo subdirectory for the PHOTO blob and returns the first row's
		 * bytes. It returns null when there is no cursor, no row, or a SecurityException, for
		 * example when the contacts permission is missing.
		 */
		@Nullable
		public static byte[] getThumbnailPhoto(@NonNull ContentResolver cr, long contactId) {
			try {
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				Cursor cursor = cr.query(
						photoUri,
						new String[] {ContactsContract.Contacts.Photo.PHOTO},
						null,
						null,
						null);
				if (cursor == null)
					return null;

				// The finally closes the cursor even when the blob is returned from inside the
				// try.
				try {
					if (cursor.moveToFirst())
						return cursor.getBlob(0);
				} finally {
					cursor.close();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Opens the contact's display photo for reading. The result is null when the descriptor is
		 * null or opening throws, for example when the contact has no large photo. A non-null
		 * stream belongs to the caller, who must close it.
		 */
		public static InputStream getLargePhotoInputStream(@NonNull ContentResolver cr, long contactId) {
			Uri photoUri = Uri.withAppendedPath(
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
					ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

			InputStream input = null;
			try {
				AssetFileDescriptor fd = cr.openAssetFileDescriptor(photoUri, "r");
				if (fd != null)
					input = fd.createInputStream();
			} catch (IOException e) {
			}
			return input;
		}

		/**
		 * Reads the whole display photo into memory. For example, a 10,000-byte photo arrives as
		 * reads of 4096, 4096 and 1808 bytes before read returns -1. A read error discards the
		 * partial data and returns null.
		 */
		@Nullable
		public static byte[] getLargePhoto(@NonNull ContentResolver cr, long contactId) {
			InputStream input = getLargePhotoInputStream(cr, contactId);
			if (input == null)
				return null;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				byte[] tmp = new byte[4096];
				try {
					for (int read; (read = input.read(tmp, 0, tmp.length)) != -1;)
						output.write(tmp, 0, read);
				} catch (IOException e) {
					return null;
				}
				return output.toByteArray();
			} finally {
				try {
					input.close();
				} catch (IOException e) {
				}
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Translate raw avatar data into a hash value that will also be used as "avatar" in
		 * native.
		 */
		private native @NonNull String hash(@NonNull byte[] raw);

		/**
		 * Pass the value to the libsoftphone.
		 */
		private native void collect(@Nullable Object value);

		/**
		 * Confirm after the collection succeeded.
		 */
		private native void commit();

		/**
		 * Call before the collection is abandoned.
		 */
		private native void error();

		/**
		 * Stop the current read session, if any.
		 */
		private void cancel() {
			// Reads mTask into a local once, because the main thread can clear the field between
			// the check and the call.
			Runner task = mTask;
			// cancel(false) does not interrupt the worker. The runners poll isCancelled() and stop
			// themselves. A cancelled runner gets onCancelled instead of onPostExecute, so neither
			// commit nor error is called.
			if (task != null)
				task.cancel(false);
		}

		/**
		 * Load the number of all contacts that would be streamed into the application upon
		 * collection.
		 */
		private void count() {
			// Each request builds a fresh runner because an AsyncTask instance can be executed
			// only once.
			execute(new Counter());
		}

		/**
		 * Start actual collection of data.
		 */
		private void iterate() {
			execute(new Iterator());
		}

		/**
		 * contactId must parse as a long. Otherwise run throws NumberFormatException, which
		 * doInBackground catches and turns into an error() callback.
		 */
		private void getAvatar(@NonNull String contactId) {
			execute(new AvatarFetcher(contactId));
		}

		/**
		 * A common superclass for managing background threads for the AddressBook
		 */
		private abstract class Runner extends AsyncTask<Void, Void, Boolean>
			implements Runnable {

			/**
			 * The application context is captured when the runner is constructed, before it is
			 * executed.
			 */
			private @NonNull Context mContext = AndroidUtil.getApplicationContext();

			public @NonNull Context getContext() {
				return mContext;
			}

			@MainThread
			@Override
			protected final void onPreExecute() {
				// Runs on the main thread before doInBackground, so mTask already points at this
				// runner while the work runs.
				mTask = this;
			}

			@WorkerThread
			@Override
			protected final Boolean doInBackground(Void... params) {
				// changeThread is called on entry to each worker and main-thread callback.
				changeThread();
				// Any exception from run is logged and turned into FALSE, which leads
				// onPostExecute to call error(). A normal return from run yields TRUE and
				// commit(), even when run returned early without collecting anything.
				try {
					run();
				} catch (Exception e) {
					LOG.error(e);
					Instance.preferences.logException(e);
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}

			@MainThread
			@Override
			protected void onCancelled() {
				// AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled
				// session ends with neither commit nor error.
				changeThread();
				mTask = null;
			}

			@MainThread
			@Override
			protected final void onPostExecute(Boolean result) {
				changeThread();
				mTask = null;
				// result is the value doInBackground returned and is never null here, so unboxing
				// it is safe.
				if (result) {
					commit();
				} else {
					error();
				}
			}
		}

		/**
		 * A class for counting the contacts using native API, it retrieves all the contacts
		 * and merges those that have the same contactId value
		 */
		private class Counter extends Runner {

			/**
			 * Key under which the count is handed to collect.
			 */
			public static final String COUNT = "count";

			/**
			 * Counts how often the contact id changes between adjacent rows, then adds one for the
			 * final group. For example, ids 3,3,5,7,7 give changes at 5 and 7 (2), plus 1, for 3
			 * contacts. Closing the cursor doubles as the loop's exit signal.
			 */
			private long count() {
				ContentResolver cr = AndroidUtil.getContext().getContentResolver();

				if (cr == null)
					return 0;

				Cursor data = prepareDataCursor(cr, null);
				if (data == null)
					return 0;

				try {
					// An empty result, or an exception on the first move, closes the cursor so the
					// isClosed check returns 0 instead of counting one phantom contact.
					if (!data.moveToFirst())
						data.close();
				} catch (Exception e) {
					data.close();
				}
				if (data.isClosed())
					return 0;

				int cidColumn = data.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				// Seeded from the first row so that row does not count as a change.
				long currentId = data.getLong(cidColumn);
				long count = 0;
				try {
					// A cancel stops the walk early and leaves a partial count, but run then skips
					// collect.
					while (!data.isClosed() && !isCancelled()) {
						long id = data.getLong(cidColumn);
						if (id != currentId) {
							currentId = id;
							count++;
						}
						try {
							if (!data.moveToNext())
								data.close();
						} catch (Exception e) {
							Instance.preferences.logException(e);
							data.close();
						}
					}
				} finally {
					data.close();
				}
				count++;	// also count the last one
				return count;
			}

			@WorkerThread
			@Override
			public void run() {
				// A failure while counting is reported as a count of 0 rather than an error, so
				// commit still follows.
				Json.Dict result = new Json.Dict();
				try {
					result.put(COUNT, count());
				} catch (Exception e) {
					result.put(COUNT, 0);
				}
				if (!isCancelled())
					collect(result);
			}
		}

		private class AvatarFetcher extends Runner {

			private final String mContactId;

			public AvatarFetcher(@NonNull String contactId) {
				mContactId = contactId;
			}

			@WorkerThread
			@Override
			public void run() {
				// Either field stays null when that photo is absent. The raw bytes are handed
				// over, not the hashes that Iterator uses.
				Avatars result = new Avatars();
				result.mThumbAvatar = getThumbnailPhoto(getContext().getContentResolver(), Long.parseLong(mContactId));
				result.mLargeAvatar = getLargePhoto(getContext().getContentResolver(), Long.parseLong(mContactId));
				if (!isCancelled())
					collect(result);
			}
		}

		/**
		 * A class for retrieving the contacts using native API, it retrieves all the contacts
		 * and merges those that have the same contactId value
		 */
		private class Iterator extends Runner {	// background thread

			/**
			 * These arrays are merged into one set in run. Column names that repeat, such as
			 * CONTACT_ID in several arrays, therefore appear once in the query. Many kind-specific
			 * constants alias the provider's shared generic data columns, so different kinds can
			 * map to the same column name.
			 */
			private final String[] PROJECTION_ADDRESS = {
					ContactsContract.CommonDataKinds.StructuredPostal.STREET,
					ContactsContract.CommonDataKinds.StructuredPostal.CITY,
					ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
					ContactsContract.CommonDataKinds.StructuredPostal.REGION,
					ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
			};

			private final String[] PROJECTION_PHONE = {
					ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.LABEL,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID
			};

			private final String[] PROJECTION_EMAIL = {
					ContactsContract.CommonDataKinds.Email.ADDRESS,
					ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.LABEL,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID
			};

			private final String[] PROJECTION_ORGANIZATION = {
					ContactsContract.CommonDataKinds.Organization.COMPANY,
					ContactsContract.Data.CONTACT_ID
			};

			private final String[] PROJECTION_WEBSITE = {
					ContactsContract.CommonDataKinds.Website.URL,
					ContactsContract.CommonDataKinds.Website.TYPE,
					ContactsContract.CommonDataKinds.Website.LABEL,
					ContactsContract.CommonDataKinds.Website.CONTACT_ID
			};

			private final String[] PROJECTION_SIP = {
					ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
					ContactsContract.CommonDataKinds.SipAddress.TYPE,
					ContactsContract.CommonDataKinds.SipAddress.LABEL
			};

			private final String[] PROJECTION_NAME = {
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
					ContactsContract.CommonDataKinds.StructuredName.PREFIX,
					ContactsContract.CommonDataKinds.StructuredName.SUFFIX
			};

			private final String[] PROJECTION_NICK = {
					ContactsContract.CommonDataKinds.Nickname.NAME,
					ContactsContract.CommonDataKinds.Nickname.TYPE,
					ContactsContract.CommonDataKinds.Nickname._ID
			};

			private final String[] PROJECTION_EVENT = {
					ContactsContract.CommonDataKinds.Event.START_DATE,
					ContactsContract.CommonDataKinds.Event.TYPE,
					ContactsContract.CommonDataKinds.Event.MIMETYPE,
					ContactsContract.CommonDataKinds.Event.CONTACT_ID
			};

			private final String[] PROJECTION_NOTE = {
					ContactsContract.CommonDataKinds.Note.NOTE,
					ContactsContract.CommonDataKinds.Note.CONTACT_ID
			};

			@WorkerThread
			@Override
			public void run() {
				// Timing and the contact count are used only for the log line at the end.
				long start = System.currentTimeMillis();
				long count = 0;
				HashSet<String> projection = new HashSet<String>();
				// MIMETYPE must be in the projection because each row is dispatched on it below.
				projection.add(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE);

				addProjection(PROJECTION_NAME, projection);
				addProjection(PROJECTION_NICK, projection);
				addProjection(PROJECTION_PHONE, projection);
				addProjection(PROJECTION_EMAIL, projection);
				addProjection(PROJECTION_ADDRESS, projection);
				addProjection(PROJECTION_WEBSITE, projection);
				addProjection(PROJECTION_SIP, projection);
				addProjection(PROJECTION_ORGANIZATION, projection);
				addProjection(PROJECTION_EVENT, projection);
				addProjection(PROJECTION_NOTE, projection);

				String[] ps = projection.toArray(new String[projection.size()]);

				ContentResolver cr = AndroidUtil.getContext().getContentResolver();

				// Returning here ends run normally, which still leads to commit() with nothing
				// collected.
				if (cr == null)
					return;

				Cursor cursor = prepareDataCursor(cr, ps);
				if (cursor == null)
					return;

				Resources r = AndroidUtil.getContext().getResources();
				// Column indexes are looked up once, since the projection of this cursor is fixed.
				int cidColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				int mimeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);

				try {
					// As in Counter, an empty cursor or a failed first move closes the cursor, and
					// the isClosed check then ends the run with nothing collected.
					if (!cursor.moveToFirst()) {
						cursor.close();
					}
				} catch (Exception e) {
					cursor.close();
				}
				if (cursor.isClosed()) {
					return;
				}
				long currentId = cursor.getLong(cidColumn);
				// The first contact is initialised from the first row before the loop, so the loop
				// only has to react to id changes.
				Json.Dict contact = initContact(cr, currentId);


				Json.Array entries = new Json.Array();
				// These sets deduplicate entry URIs within one contact only. They are replaced at
				// each contact boundary, so the same number on two different contacts is kept for
				// both.
				HashSet<String> phone = new HashSet<String>();
				HashSet<String> mail = new HashSet<String>();
				HashSet<String> url = new HashSet<String>();
				HashSet<String> sip = new HashSet<String>();

				try {
					while (!isCancelled()) {
						long id = cursor.getLong(cidColumn);

						// A new id means the previous contact's rows are complete, so it is
						// finished and emitted before its buffers are replaced.
						if (id != currentId) {
							finishContact(contact, entries);
							// A contact that still has no display name after finishContact's
							// fallbacks is dropped with a warning instead of being collected.
							if (contact.containsKey("displayName")) {
								collect(contact);
								count++;
							} else {
								LOG.warning("Contact id %d has no display name",
										currentId);
							}
							entries = new Json.Array();
							phone = new HashSet<String>();
							mail = new HashSet<String>();
							url = new HashSet<String>();
							sip = new HashSet<String>();
							currentId = id;
							contact = initContact(cr, currentId);
						}

						String mime = cursor.getString(mimeColumn);
						if (mime != null) {
							// Name, nickname, organization, address, birthday and note rows write
							// into the contact dict. Phone, email, website and SIP rows append
							// entries.
							switch (mime) {
								case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE :
									getName(cursor, contact);
									break;
								case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE :
									getNickName(cursor, contact);
									break;
								case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE :
									getPhone(cursor, entries, phone, r);
									break;
								case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE :
									getEmail(cursor, entries, mail);
									break;
								case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE :
									getUrl(cursor, entries, url);
									break;
								case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE :
									getSipAddress(entries, cursor, sip, r);
									break;
								case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE :
									getOrganization(cursor, contact);
									break;
								case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE :
									getAddress(cursor, contact);
									break;
								case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE :
									getBirthday(cursor, contact);
									break;
								case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE :
									getNotes(cursor, contact);
									break;
								default :
									break;
							}

							// These breaks sit outside the switch and so leave the while loop. The
							// end of the cursor and a failed move both end iteration normally.
							try {
								if (!cursor.moveToNext())
									break;
							} catch (Exception e) {
								Instance.preferences.logException(e);
								break;
							}
						}
					}
				} finally {
					cursor.close();
				}
				// The last contact group is still pending after the loop and is emitted here
				// unless the run was cancelled. Unlike inside the loop, a nameless contact is
				// skipped here without a warning.
				if (!isCancelled()) {
					finishContact(contact, entries);
					if (contact.containsKey("displayName")) {
						collect(contact);
						count++;
					}
				}

				long millisecondsElapsed = System.currentTimeMillis() - start;
				LOG.info("Contact iteration took %d ms, got %d contacts",
						millisecondsElapsed, count);
			}

			/**
			 * Initialize a dictionary with basic contact information, such as the id and avatar.
			 */
			private @NonNull Json.Dict initContact(@NonNull ContentResolver resolver, long contactId) {
				// Each call issues a version query, a thumbnail query, a display-photo open and a
				// contacts query, so every contact costs several provider round trips on top of
				// the main cursor.
				Json.Dict result = new Json.Dict();

				// add whole 'version' of a contact to determine what contact possibly changed.
				getVersion(resolver, result, contactId);

				// The id is stored as a string, which matches the String id that Observer uses to
				// build ContactId lookups.
				result.put("contactId", String.valueOf(contactId));

				result.put("src", "ab");

				// Only a hash of each photo goes into the dict, under "avatar" and "largeAvatar".
				// An empty byte array is treated like a missing photo.
				byte[] avatar = getThumbnailPhoto(resolver, contactId);
				if (avatar != null && avatar.length > 0)
					result.put("avatar", hash(avatar));

				byte[] largeAvatar = getLargePhoto(resolver, contactId);
				if (largeAvatar != null && largeAvatar.length > 0)
					result.put("largeAvatar", hash(largeAvatar));

				// DISPLAY_NAME comes from the aggregated contacts table. When it is null,
				// finishContact falls back to other fields.
				Cursor name = resolver.query(
						ContactsContract.Contacts.CONTENT_URI,
						new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CUSTOM_RINGTONE },
						ContactsContract.Contacts._ID + " = ?",
						new String[] { String.valueOf(contactId) },
						null);

				if (name == null)
					return result;

				try {
					// On a fresh cursor, moveToNext moves to the first row, so only the first
					// matching row is read.
					if (name.moveToNext()) {
						String displayName = name.getString(0);
						String customRingtone = name.getString(1);
						if (displayName != null)
							result.put("displayName", displayName);
						if (customRingtone != null)
							result.put("X-Android-Ringtone", customRingtone);
					}
				} finally {
					name.close();
				}

				return result;
			}

			/**
			 * Add "remaining" entries to contact data. Finish the data set collected so far.
			 */
			private void finishContact(@NonNull Json.Dict contact, @NonNull Json.Array entries) {
				// The display-name fallback order is provider display name, then company, then the
				// URI of the first entry. For example, with no name, no company and a first entry
				// with uri "+123", displayName becomes "+123".
				if (contact.get("displayName") == null) {
					Json company = contact.get("company");
					if (company != null)
						contact.put("displayName", company);
				}

				// contactEntries is set only when at least one entry exists.
				if (entries.size() > 0) {
					contact.put("contactEntries", entries);
					if (contact.get("displayName") == null) {
						// The first entry is whichever phone, email, website or SIP row came first
						// in cursor order. Any missing link in the chain leaves the contact
						// without a name.
						Json.Dict entry = entries.get(0).asDict();
						if (entry == null)
							return;
						Json uri = entry.get("uri");
						if (uri == null)
							return;
						String uriStr = uri.asString();
						if (uriStr == null)
							return;
						contact.put("displayName", uriStr);
					}
				}
			}

			private void addProjection(String[] projection, HashSet<String> fill) {
				fill.addAll(Arrays.asList(projection));
			}

			/**
			 * Fill dictionary with 'version' field from database.
			 *
			 * @param resolver Content resolver to access database.
			 * @param contact Collected data about specific contact.
			 * @param contactId id of processed contact.
			 */
			private void getVersion(ContentResolver resolver, Json.Dict contact, long contactId) {
				// Reads the VERSION column from the first data row of the contact, with no sort
				// order. It is stored as a string, and Observer later compares it numerically to
				// skip changes it has already seen.
				Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
						new String[] {ContactsContract.RawContacts.VERSION},
						"contact_id = ?", new String[] { String.valueOf(contactId) }, null);
				if (cursor != null) {
					try {
						if (cursor.moveToNext()) {
							String value = cursor.getString(
									cursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
							if (value != null) {
								contact.put("version", value);
							}
						}
					} finally {
						cursor.close();
					}
				}
			}

			private void getPhone(Cursor cursor, Json.Array entries,
								  HashSet<String> phone, Resources r) {
				final String phoneNr = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				// Empty numbers are ignored. Duplicates are compared as exact strings, so "123
				// 456" and "123456" both produce entries.
				if (TextUtils.isEmpty(phoneNr))
					return;

				if (!phone.add(phoneNr))
					return;

				final int type = cursor
						.getInt(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				final String label =
						cursor
							.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

				// entryId is the data row's _id, which is unique per entry even when the contact
				// has several numbers.
				Json.Dict entry = new Json.Dict();
				entry.put("entryId",
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));

				entry.put("uri", phoneNr);
				entry.put("type", "tel");

				if (r != null) {
					// getTypeLabel returns the localised type name, or the custom LABEL text when
					// the type is TYPE_CUSTOM.
					CharSequence l =
							ContactsContract.CommonDataKinds.Phone.getTypeLabel(r, type, label);
					if (!TextUtils.isEmpty(l))
						entry.put("label", l.toString());
				}

				entries.add(entry);
			}

			/**
			 * Copies each non-null name part. If a contact has several name rows, a later row
			 * overwrites the keys an earlier one set, while keys it leaves null keep the earlier
			 * values. Empty strings are kept, unlike in getOrganization.
			 */
			private void getName(final Cursor cursor, final Json.Dict contact) {
				String fname = cursor.getString(
						cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				if (fname != null)
					contact.put("fname", fname);

				String mname = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
				if (mname != null)
					contact.put("mname", mname);

				String lname = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				if (lname != null)
					contact.put("lname", lname);

				String fnamePhonetic =
						cursor
								.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
				if(fnamePhonetic != null)
					contact.put("fnamePhonetic", fnamePhonetic);

				String mnamePhonetic =
						cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
				if(mnamePhonetic != null)
					contact.put("mnamePhonetic", mnamePhonetic);

				String lnamePhonetic =
						cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
				if(lnamePhonetic != null)
					contact.put("lnamePhonetic", lnamePhonetic);

				String namePrefix = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
				if(namePrefix != null)
					contact.put("namePrefix", namePrefix);

				String nameSuffix = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
				if(nameSuffix != null)
					contact.put("nameSuffix", nameSuffix);
			}

			private void getNickName(final Cursor cursor, final Json.Dict contact) {
				String nickname = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
				// With several nickname rows, the last non-null one wins.
				if (nickname != null)
					contact.put("nick", nickname);
			}

			private void getOrganization(final Cursor cursor, final Json.Dict contact) {
				String company = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				// Empty values are skipped. The company stored here is the second display-name
				// fallback in finishContact.
				if (!TextUtils.isEmpty(company))
					contact.put("company", company);

				String jobTitle = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
				if (!TextUtils.isEmpty(jobTitle))
					contact.put("jobTitle", jobTitle);

				String departmentName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
				if (!TextUtils.isEmpty(departmentName))
					contact.put("departmentName", departmentName);
			}

			private void getBirthday(final Cursor cursor, final Json.Dict contact) {
				String birthday = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
				int type = cursor.getInt(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
				// Only birthday events are kept, as the raw START_DATE string. Anniversaries and
				// other event types are ignored.
				if (birthday != null && type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
					contact.put("birthday", birthday);
			}

			private void getNotes(final Cursor cursor, final Json.Dict contact) {
				String notes = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
				// With several note rows, the last non-null note wins.
				if (notes != null)
					contact.put("notes", notes);
			}

			private void getSipAddress(final Json.Array entries, final Cursor cursor,
			                           HashSet<String> sip, Resources r) {
				final String sipAddress =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));

				if (TextUtils.isEmpty(sipAddress))
					return;

				// Duplicate SIP addresses within one contact are skipped.
				if (!sip.add(sipAddress))
					return;

				final int type =
						cursor
								.getInt(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.TYPE));
				final String label =
						cursor
								.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.LABEL));

				// Built like a phone entry but typed "sip", using the SIP address type labels.
				Json.Dict sip_record = new Json.Dict();

				sip_record.put("entryId",
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress._ID)));

				sip_record.put("uri", sipAddress);
				sip_record.put("type", "sip");
				if (r != null) {
					CharSequence l = ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(r, type, label);
					if (!TextUtils.isEmpty(l))
						sip_record.put("label", l.toString());
				}
				entries.add(sip_record);
			}

			/**
			 * Only one address is kept per contact. Each later address row overwrites the fields
			 * it has. REGION is stored under the key "state".
			 */
			private void getAddress(final Cursor cursor, final Json.Dict contact) {
				String street =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				if (street != null)
					contact.put("street", street);

				String city =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				if (city != null)
					contact.put("city", city);

				String state =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
				if (state != null)
					contact.put("state", state);

				String country =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
				if (country != null)
					contact.put("country", country);
			}

			private void getEmail(final Cursor cursor, final Json.Array entries,
			                      HashSet<String> mails) {
				String mail =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

				// Empty and repeated addresses are skipped, compared as exact strings.
				if (TextUtils.isEmpty(mail))
					return;

				if (!mails.add(mail))
					return;

				Json.Dict entry = new Json.Dict();

				entry.put("entryId",
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID)));
				entry.put("uri", mail);
				entry.put("type", "email");

				final int type = cursor.getInt(
						cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				final String label = cursor.getString(
						cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
				// The resources are taken from the runner's context here, not from the Resources
				// passed to the phone and SIP helpers.
				CharSequence l = ContactsContract.CommonDataKinds.Email.getTypeLabel(
						getContext().getResources(), type, label);
				if (!TextUtils.isEmpty(l))
					entry.put("label", l.toString());
				entries.add(entry);
			}

			private void getUrl(final Cursor cursor, final Json.Array entries,
			                    HashSet<String> urls) {
				final String url =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));

				if (TextUtils.isEmpty(url))
					return;

				if (!urls.add(url))
					return;

				Json.Dict entry = new Json.Dict();

				entry.put("entryId",
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Website._ID)));
				entry.put("uri", url);
				entry.put("type", "url");

				// TYPE is first read as a string only to test whether it is set. When it is, its
				// integer value is mapped to a name.
				String type = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
				// A numeric type that matches no case leaves the raw string as the label. For
				// example, a stored 42 gives the label "42". A custom type gives "custom", not the
				// LABEL column.
				if (!TextUtils.isEmpty(type)) {
					switch (cursor.getInt(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE))) {
						case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM :
							type = "custom";
							break;
						case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE :
							type = "homepage";
							break;
						case ContactsContract.CommonDataKinds.Website.TYPE_BLOG :
							type = "blog";
							break;
						case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE :
							type = "profile";
							break;
						case ContactsContract.CommonDataKinds.Website.TYPE_HOME :
							type = "home";
							break;
						case ContactsContract.CommonDataKinds.Website.TYPE_WORK :
							type = "work";
							break;
						case ContactsContract.CommonDataKinds.Website.TYPE_FTP :
							type = "ftp";
							break;
						case ContactsContract.CommonDataKinds.Website.TYPE_OTHER :
							type = "other";
							break;
					}
					entry.put("label", type);
				}
				entries.add(entry);
			}
		}
	}

	/**
	 * This class is only able to notify libsoftphone about changes. For the rest, {@link Source}
	 * is used.
	 */
	public static final class Observer extends Pointer  {

		/**
		 * Callbacks are delivered through AndroidUtil.handler. The fields below keep the last
		 * change that was reported, so that repeated callbacks for the same change are suppressed.
		 */
		ContentObserver mContentObserver = new ContentObserver(AndroidUtil.handler) {

			ContentResolver cr = AndroidUtil.getContext().getContentResolver();

			/** The result of the most recent query for a delete */
			long lastDeleteTimeStamp = -1;
			// Id of the last deleted contact that was reported, compared against the next deletion
			// so it is reported only once.
			long lastDeleteId = -1;

			/** The result of the most recent query for a update */
			long lastChangeTimeStamp = -1;
			// The id, version and timestamp of the last reported update act together as a filter
			// for the next update.
			long lastChangedId = -1;
			long lastChangeVersion = -1;
			boolean isDirty;

			@Override
			public void onChange(boolean selfChange) {
				// The deletion check runs first. When it reports a change, the method returns
				// without checking updates for this callback.
				try (Cursor data = getLastDeleteCursor(cr)) {
					//  check only the last deleted. This solution is not ideal if more contacts are deleted
					// at a time, but in the majority of cases only one contact is deleted at a time.
					if (data.moveToFirst()) {
						long id = data.getLong(data.getColumnIndex(ContactsContract.DeletedContacts.CONTACT_ID));
						long lastDeleteTimeStamp = data.getLong(data.getColumnIndex(ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP));
						// A deletion is reported only when the contact is still cached under the
						// address-book source and differs from the last reported deletion.
						if (Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, String.valueOf(id))) != null && lastDeleteId != id) {
							this.lastDeleteId = id;
							// The "this." prefix is required because the local declared above
							// shadows the field.
							this.lastDeleteTimeStamp = lastDeleteTimeStamp;
							Observer.this.onChange();
							return;
						}
					}
				} catch (Exception e) {
					LOG.error("Error while checking last deleted contact with message : " + e.getMessage());
				}

				// check only the last changed. This solution is not ideal if the two or more contacts
				// are modified at a time with some delay, but in the majority of cases only one contact
				// is modified at a time and the solution is better than no solution.
				// There is one major issue with this solution, when too many changes are done at a time
				// the last modified contact may be in multiple onChanged callbacks and we will NOTIFY libsoftphone
				// about the change each time. Example:
				// Contact A was modified in onChanged callback x
				// Contact B was modified in onChanged callback y
				// Contact A was modified in onChanged callback z
				// Contact A will be send to libsoftphone in x and then again in callback z
				// Application was notified about change of Contact A also in the callback y,
				// because at that time contact A was last modified contact
				try (Cursor data = getLastUpdateCursor(cr, new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP, ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.VERSION })) {
					if (data.moveToFirst()) {
						long id = data.getLong(data.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						long changeTimeStamp = data.getLong(data.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP));
						long changeVersion = data.getLong(data.getColumnIndex(ContactsContract.RawContacts.VERSION));
						isDirty = data.getInt(data.getColumnIndex(ContactsContract.RawContacts.DIRTY)) > 0;
						// An update is reported only for a dirty row that is either a different
						// contact, or the same contact with a new version at least 500 ms after
						// the last report. For example, with the last report at id 7, version 3,
						// time 1000, a change to id 7 version 4 at time 1300 is ignored, while the
						// same change at 1600 passes.
						if (isDirty && (id != this.lastChangedId || ((changeVersion != this.lastChangeVersion) && (changeTimeStamp - this.lastChangeTimeStamp >= 500)))) {
							Json.Dict contact = Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, String.valueOf(id)));
							if (contact != null) {
								Json version = contact.get("version");
								// If the cached copy already carries this version or a newer one,
								// the change is already known and nothing is reported.
								if (version != null && version.getLong() >= changeVersion) {
									return;
								}
							}
							// The filter state is updated before notifying, so the next callback
							// compares against this change.
							this.lastChangedId = id;
							this.lastChangeVersion = changeVersion;
							this.lastChangeTimeStamp = changeTimeStamp;
							Observer.this.onChange();
						}
					}

				} catch (Exception e) {
					LOG.error("Error while checking last updated contact with message : " + e.getMessage());
				}
			}
		};

		public Observer() {
			/* Register ContentObserver to receive message when contact change */
			ContentResolver cr = AndroidUtil.getContext().getContentResolver();
			// With notifyForDescendants set to true, changes under any sub-URI of the data URI
			// also trigger the observer. It stays registered until onDestroy.
			cr.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, mContentObserver);
		}

		/**
		 * Unregisters the observer and nulls the field, so a second call does nothing.
		 */
		private void onDestroy() {
			if (mContentObserver != null)
				AndroidUtil.getContext().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}

		private native void onChange();
	}

	/**
	 * Plain holder that AvatarFetcher passes to collect.
	 */
	private static final class Avatars {

		byte[] mThumbAvatar;
		byte[] mLargeAvatar;
	}

	/**
	 * Shared by all nested classes for error, warning and timing messages.
	 */
	private static final Log LOG = new Log(AddressBook.class);
}
