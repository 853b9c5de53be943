package cz.dorvezo.ali;

/**
 * Logs onto android.util.Log under the simple name of the given class.
 */
public final class Log {

	private final String mTag;

	public Log(Class<?> owner) {
		mTag = owner.getSimpleName();
	}

	public void error(Throwable e) {
		android.util.Log.e(mTag, String.valueOf(e.getMessage()), e);
	}

	public void error(String message) {
		android.util.Log.e(mTag, message);
	}

	public void warning(String format, Object... args) {
		android.util.Log.w(mTag, String.format(format, args));
	}

	public void info(String format, Object... args) {
		android.util.Log.i(mTag, String.format(format, args));
	}
}
