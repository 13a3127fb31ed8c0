/*
 * Forwards messages to Android's info log only while the static logEvents flag is true.
 */
package com.taldenia.autozone.utils;

import android.util.Log;

public class LogEvent {

	private static boolean logEvents = true;

	public static void Log(String tag, String message) {
		if (logEvents)
			Log.i(tag, message);
	}

}
