package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.contacts.ContactId;

public final class Instance {

	public static final Preferences preferences = new Preferences();

	public static final class Preferences {

		public void logException(Throwable e) {
			LOG.error(e);
		}
	}

	public static final class Contacts {

		/**
		 * The core's record of the contact, or null when the core holds none.
		 */
		public static native Json.Dict get(ContactId id);
	}

	private static final Log LOG = new Log(Instance.class);
}
