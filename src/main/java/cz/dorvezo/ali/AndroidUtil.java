package cz.dorvezo.ali;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application Context that the start hands over, and a Handler on the main looper.
 */
public final class AndroidUtil {

	private static Context sContext;

	public static Handler handler;

	public static void setContext(Context context) {
		sContext = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
	}

	public static Context getContext() {
		return sContext;
	}

	public static Context getApplicationContext() {
		return sContext;
	}
}
