/*
 * Thin wrapper that passes each message to the matching android.util.Log level. showTestInfo logs
 * at debug level, the same as d.
 */
package com.cmcc.aoe.util;

/**
 * SDK 日志，转给 android.util.Log
 */
public final class Log {
	public static void showTestInfo(String tag, String msg) {
		// String.valueOf turns a null message into "null", so the platform logger never receives
		// null.
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
