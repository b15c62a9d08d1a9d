package com.peldatia.android.bandsdk.util;

import android.util.Log;

import com.peldatia.android.bandsdk.BandManager;

/**
 * Logs to android.util.Log under the class's simple name; debug lines only while
 * BandManager.isLoggable().
 */
public class BandLogger {

	private final String tag;

	private BandLogger(String tag) {
		this.tag = tag;
	}

	public static BandLogger getLogger(Class<?> clazz) {
		return new BandLogger(clazz.getSimpleName());
	}

	public void d(String format, Object... args) {
		// Read on every call, so a change of the loggable setting applies from the next line on.
		if (BandManager.getInstance().isLoggable()) {
			Log.d(tag, format(format, args));
		}
	}

	public void e(String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	public void e(Throwable throwable) {
		// String.valueOf turns a null message into the text "null". The stack trace is passed as
		// well.
		Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
	}

	/**
	 * A message without args is left as it is, since JSON text may hold '%'.
	 */
	private static String format(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}
}
