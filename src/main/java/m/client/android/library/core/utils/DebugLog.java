/*
 * Sends framework trace messages to logcat at debug, verbose, info or warn level through one
 * private print, which writes only while consoleEnabled is true. The many public names are aliases
 * that differ only in level or in a text prefix. init hands fileEnabled to Logger, but messages
 * printed here go to logcat only.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.util.Log;

/**
 * 프레임워크 내부 추적 로그. consoleEnabled 가 꺼지면 출력하지 않는다.
 */
public class DebugLog {
	public static boolean consoleEnabled = true;
	/**
	 * Read only by init, so changing it later has no effect until init runs again.
	 */
	public static boolean fileEnabled = false;

	/**
	 * One tag for every message; setTag changes it for all later calls from any caller.
	 */
	private static String tag = "DebugLog";

	public static void init(Context context) {
		Logger.setFileLogging(fileEnabled, context);
	}

	public static void setTag(String newTag) {
		tag = newTag;
	}

	private static void print(int level, String msg) {
		if (consoleEnabled) {
			// String.valueOf prints a null message as the text "null".
			Log.println(level, tag, String.valueOf(msg));
		}
	}

	public static void d(String msg) {
		print(Log.DEBUG, msg);
	}

	public static void debug(String msg) {
		print(Log.DEBUG, msg);
	}

	public static void logDebug(String msg) {
		print(Log.DEBUG, msg);
	}

	public static void log(String msg) {
		print(Log.DEBUG, msg);
	}

	public static void log(String name, String msg) {
		// For example, log("net", "ok") prints "net: ok".
		print(Log.DEBUG, name + ": " + msg);
	}

	public static void print(String msg) {
		print(Log.DEBUG, msg);
	}

	public static void trace(String msg) {
		print(Log.VERBOSE, msg);
	}

	public static void verbose(String msg) {
		print(Log.VERBOSE, msg);
	}

	public static void logVerbose(String msg) {
		print(Log.VERBOSE, msg);
	}

	public static void detail(String msg) {
		print(Log.VERBOSE, msg);
	}

	public static void info(String msg) {
		print(Log.INFO, msg);
	}

	public static void logInfo(String msg) {
		print(Log.INFO, msg);
	}

	public static void notice(String msg) {
		print(Log.INFO, msg);
	}

	public static void logUrl(String url) {
		print(Log.INFO, "url: " + url);
	}

	public static void logLoadingUrl(String url) {
		print(Log.INFO, "loading url: " + url);
	}

	public static void logResourceUrl(String url) {
		print(Log.VERBOSE, "resource url: " + url);
	}

	public static void warn(String msg) {
		print(Log.WARN, msg);
	}
}
