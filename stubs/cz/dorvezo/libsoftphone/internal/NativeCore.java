/*
 * Stand-in for the library's native core (C++, not in this project and not to be had). Robolectric
 * shadows serve the native methods that the core answers; what the core received is kept here,
 * for the example and the tests to read.
 */
package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeCore {

	/** What one read of a Source handed to the core. */
	public static final class Read {
		public final List<Object> collected = Collections.synchronizedList(new ArrayList<>());
		public volatile boolean committed;
		public volatile boolean failed;

		public boolean ended() {
			return committed || failed;
		}
	}

	private static final Map<Object, Read> sReads = new ConcurrentHashMap<>();

	/** The contacts that the core holds, from the last committed read that had any. */
	public static final Map<ContactId, Json.Dict> held = new ConcurrentHashMap<>();

	/** The number of onChange() calls that Observers made. */
	public static final AtomicInteger changes = new AtomicInteger();

	/** The core starts a new read of the source. */
	public static Read start(Object source) {
		Read read = new Read();
		sReads.put(source, read);
		return read;
	}

	public static void reset() {
		sReads.clear();
		held.clear();
		changes.set(0);
	}

	private static Read readOf(Object source) {
		return sReads.computeIfAbsent(source, s -> new Read());
	}

	@Implements(className = "cz.dorvezo.ali.Pointer")
	public static class ShadowPointer {

		@Implementation
		protected void changeThread() {
		}
	}

	@Implements(className = "cz.dorvezo.libsoftphone.internal.AddressBook$Source")
	public static class ShadowSource extends ShadowPointer {

		@RealObject
		private Object mSource;

		@Implementation
		protected String hash(byte[] raw) {
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(raw))
					hex.append(String.format("%02x", b));
				return hex.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		protected void collect(Object value) {
			readOf(mSource).collected.add(value);
		}

		@Implementation
		protected void commit() {
			Read read = readOf(mSource);
			Map<ContactId, Json.Dict> contacts = new HashMap<>();
			synchronized (read.collected) {
				for (Object value : read.collected) {
					Json.Dict contact = value instanceof Json.Dict ? (Json.Dict) value : null;
					Json id = contact == null ? null : contact.get("contactId");
					if (id != null)
						contacts.put(new ContactId(ContactSource.ADDRESS_BOOK, id.asString()), contact);
				}
			}
			if (!contacts.isEmpty()) {
				held.clear();
				held.putAll(contacts);
			}
			read.committed = true;
		}

		@Implementation
		protected void error() {
			Read read = readOf(mSource);
			read.collected.clear();
			read.failed = true;
		}
	}

	@Implements(className = "cz.dorvezo.libsoftphone.internal.AddressBook$Observer")
	public static class ShadowObserver extends ShadowPointer {

		@Implementation
		protected void onChange() {
			changes.incrementAndGet();
		}
	}

	@Implements(className = "cz.dorvezo.libsoftphone.Instance$Contacts")
	public static class ShadowContacts {

		@Implementation
		protected static Json.Dict get(ContactId id) {
			return held.get(id);
		}
	}
}
