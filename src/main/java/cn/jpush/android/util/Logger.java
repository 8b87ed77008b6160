/*
 * Forwards tag-and-message logging at five levels to android.util.Log; the many argument-less
 * methods have empty bodies and produce no output at any level.
 */
package cn.jpush.android.util;

import android.util.Log;

/**
 * The library's log. The tag/message forms write to the platform log; the bare forms mark a
 * step whose text the caller builds and drops, and write nothing.
 */
public final class Logger {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	/**
	 * Everything from here on takes no arguments and does nothing, so no text ever reaches the log
	 * through these calls.
	 */
	public static void debug() {
	}

	public static void info() {
	}

	public static void verbose() {
	}

	public static void warn() {
	}

	public static void error() {
	}

	public static void trace() {
	}

	public static void logDebug() {
	}

	public static void logInfo() {
	}

	public static void logVerbose() {
	}

	public static void logWarn() {
	}

	public static void logError() {
	}

	public static void logException() {
	}

	public static void logFailure() {
	}
}
