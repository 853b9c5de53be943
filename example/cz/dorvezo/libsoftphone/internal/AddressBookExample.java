/*
 * The start: the native core that creates and calls AddressBook is missing, so this example does
 * its part. It loads an address book from a JSON file (-Dcontacts=FILE, default
 * example/contacts.json) into the contacts provider stand-in, calls AddressBook's classes
 * through reflection as JNI would, and prints what the core received.
 *
 * mvn -B test -Dtest=AddressBookExample -Dcontacts=FILE
 */
package cz.dorvezo.libsoftphone.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class AddressBookExample {

	@Test
	public void run() throws Exception {
		File file = new File(System.getProperty("contacts", "example/contacts.json"));
		start();
		load(new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8")), file.getParentFile());

		NativeCore.Read count = read(create("Source"), "count");
		System.out.println("count: " + ((Json) count.collected.get(0)).asDict().get("count").getLong());

		NativeCore.Read contacts = read(create("Source"), "iterate");
		for (Object contact : contacts.collected)
			System.out.println(contact);
		System.out.println("commit: " + contacts.committed);

		for (Object contact : contacts.collected) {
			String id = contactId(contact);
			Object avatars = read(create("Source"), "getAvatar", id).collected.get(0);
			System.out.println("avatar of " + id + ": thumbnail " + size(photo(avatars, "mThumbAvatar"))
					+ ", large photo " + size(photo(avatars, "mLargeAvatar")));
		}
		System.out.println("avatar of x: error: " + read(create("Source"), "getAvatar", "x").failed);

		Object source = create("Source");
		NativeCore.Read cancelled = NativeCore.start(source);
		call(source, "iterate");
		call(source, "cancel");
		await(source);
		System.out.println("cancelled iterate: commit: " + cancelled.committed + ", error: " + cancelled.failed);
		if (contacts.collected.isEmpty()) {
			System.out.println("no contact to edit or delete");
			return;
		}

		Object observer = create("Observer");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri edited = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId(contacts.collected.get(0)));
		Uri deleted = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				contactId(contacts.collected.get(contacts.collected.size() - 1)));
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Contacts.DISPLAY_NAME, "Edited");
		cr.update(edited, name, null, null);
		System.out.println("edit " + edited + ": onChange calls: " + changes());
		cr.delete(deleted, null, null);
		System.out.println("delete " + deleted + ": onChange calls: " + changes());
		call(observer, "onDestroy");
		Thread.sleep(600);
		cr.update(edited, name, null, null);
		System.out.println("edit after onDestroy: onChange calls: " + changes());
	}

	/** What the program does before the core starts: the provider and the application context. */
	static void start() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		AndroidUtil.setContext(RuntimeEnvironment.getApplication());
		NativeCore.reset();
	}

	/**
	 * Puts the contacts into the provider: each object's columns, its "data" rows, "photo" (the
	 * thumbnail) and "display_photo", the paths of image files relative to dir.
	 */
	static void load(JSONArray contacts, File dir) throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.getJSONObject(i);
			JSONArray data = contact.optJSONArray("data");
			String photo = (String) contact.remove("photo");
			String displayPhoto = (String) contact.remove("display_photo");
			contact.remove("data");
			Uri uri = cr.insert(ContactsContract.Contacts.CONTENT_URI, values(contact));
			long id = Long.parseLong(uri.getLastPathSegment());
			for (int j = 0; data != null && j < data.length(); j++) {
				ContentValues row = values(data.getJSONObject(j));
				row.put(ContactsContract.Data.CONTACT_ID, id);
				cr.insert(ContactsContract.Data.CONTENT_URI, row);
			}
			if (photo != null) {
				ContentValues row = new ContentValues();
				row.put(ContactsContract.Data.CONTACT_ID, id);
				row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, Files.readAllBytes(new File(dir, photo).toPath()));
				cr.insert(ContactsContract.Data.CONTENT_URI, row);
			}
			if (displayPhoto != null) {
				try (OutputStream out = cr.openAssetFileDescriptor(Uri.withAppendedPath(uri,
						ContactsContract.Contacts.Photo.DISPLAY_PHOTO), "w").createOutputStream()) {
					out.write(Files.readAllBytes(new File(dir, displayPhoto).toPath()));
				}
			}
		}
	}

	private static ContentValues values(JSONObject object) throws Exception {
		ContentValues values = new ContentValues();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			values.put(key, object.get(key).toString());
		}
		return values;
	}

	/** Creates AddressBook.Source or AddressBook.Observer as the core does. */
	static Object create(String name) throws Exception {
		return Class.forName("cz.dorvezo.libsoftphone.internal.AddressBook$" + name)
				.getDeclaredConstructor().newInstance();
	}

	/** Calls a private method as JNI does. */
	static void call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				method.invoke(target, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Starts a read of the source and waits until it ends. */
	static NativeCore.Read read(Object source, String name, Object... args) throws Exception {
		NativeCore.Read read = NativeCore.start(source);
		call(source, name, args);
		await(source);
		return read;
	}

	/**
	 * Idles the main looper until the source's last task has ended, in commit() or error(), or
	 * cancelled.
	 */
	static void await(Object source) throws Exception {
		Field task = source.getClass().getDeclaredField("mTask");
		task.setAccessible(true);
		for (long end = System.currentTimeMillis() + 10000; task.get(source) != null
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Reads a field of the Avatars that getAvatar collected, as JNI does. */
	static byte[] photo(Object avatars, String name) throws Exception {
		Field field = avatars.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (byte[]) field.get(avatars);
	}

	private static String contactId(Object contact) {
		return ((Json) contact).asDict().get("contactId").asString();
	}

	/** Idles the main looper, so that observers hear of changes, and takes the onChange() calls. */
	static int changes() {
		shadowOf(Looper.getMainLooper()).idle();
		return NativeCore.changes.getAndSet(0);
	}

	private static String size(byte[] photo) {
		return photo == null ? "none" : photo.length + " bytes";
	}
}
