package cz.dorvezo.libsoftphone.contacts;

import java.util.Objects;

/**
 * Identifies a contact by its source and its id within that source.
 */
public final class ContactId {

	private final ContactSource source;
	private final String id;

	public ContactId(ContactSource source, String id) {
		this.source = source;
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactId))
			return false;
		ContactId other = (ContactId) o;
		return source == other.source && Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, id);
	}
}
