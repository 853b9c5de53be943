package cz.dorvezo.libsoftphone.contacts;

public enum ContactSource {
	ADDRESS_BOOK
}
