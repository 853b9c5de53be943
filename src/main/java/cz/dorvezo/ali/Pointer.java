package cz.dorvezo.ali;

/**
 * The base of Java objects that have a native counterpart in the core.
 */
public class Pointer {

	/**
	 * Tells the core which thread makes the next calls.
	 */
	protected native void changeThread();
}
