/*
 * Writes framework messages to logcat and, while file logging is on, appends each one as a "tag:
 * message" line to log.txt in the app's files folder. Every public method funnels into one private
 * print, which drops a message while logging is disabled or its level is below logLevel.
 * setLogEnabled sets both. The Throwable methods log the stack trace at error level.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 프레임워크 로그. 매니페스트의 log 설정(Y/N)이 켜져 있을 때만 logcat 으로 출력한다.
 * 파일 로그가 켜지면 앱 파일 폴더의 log.txt 에도 남긴다.
 */
public class Logger {
	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;

	/** 출력하는 최저 수준 */
	public static int logLevel = VERBOSE;
	/** 디버그 수준 */
	public static int debugLevel = DEBUG;
	/** 설정 로그를 쌓아두는 기준 수준 */
	public static int minLevel = INFO;
	/** 현재 수준 */
	public static int currentLevel = VERBOSE;

	private static boolean enabled = true;
	private static File logFile = null;

	public static void setLogEnabled(String flag) {
		// Only "N", in any case and with spaces trimmed, disables logging; null or any other value
		// enables it. Disabling also raises logLevel to ASSERT, above ERROR, so even errors stop.
		enabled = flag == null || !flag.trim().equalsIgnoreCase("N");
		logLevel = enabled ? VERBOSE : Log.ASSERT;
	}

	public static void setFileLogging(boolean fileLogging, Context context) {
		// Passing false clears the file, and the context is used only when turning file logging
		// on.
		logFile = fileLogging ? new File(context.getFilesDir(), "log.txt") : null;
	}

	private static void print(int level, String tag, String msg) {
		// Levels compare as numbers, VERBOSE 2 up to ERROR 6, so with logLevel DEBUG a verbose
		// message is dropped.
		if (!enabled || level < logLevel) {
			return;
		}
		// A null or empty tag shows as "Logger" in logcat, but the file line keeps the raw tag,
		// such as "null: msg".
		Log.println(level, tag == null || tag.isEmpty() ? "Logger" : tag, String.valueOf(msg));
		if (logFile != null) {
			// The file is reopened in append mode for each message. A failed write is logged as a
			// warning, after the message has already reached logcat.
			try (FileWriter w = new FileWriter(logFile, true)) {
				w.write(tag + ": " + msg + "\n");
			} catch (IOException e) {
				Log.w("Logger", e);
			}
		}
	}

	public static void verbose(String tag, String msg) {
		print(VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		print(DEBUG, tag, msg);
	}

	public static void debug(String tag, String msg) {
		print(DEBUG, tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		print(DEBUG, tag, msg);
	}

	public static void log(String tag, String msg) {
		print(DEBUG, tag, msg);
	}

	public static void info(String tag, String msg) {
		print(INFO, tag, msg);
	}

	public static void warn(String tag, String msg) {
		print(WARN, tag, msg);
	}

	public static void warning(String tag, String msg) {
		print(WARN, tag, msg);
	}

	public static void error(String tag, String msg) {
		print(ERROR, tag, msg);
	}

	public static void logError(String tag, String msg) {
		print(ERROR, tag, msg);
	}

	public static void e(Throwable e) {
		// getStackTraceString includes the chain of causes.
		print(ERROR, "Logger", Log.getStackTraceString(e));
	}

	public static void error(Throwable e) {
		e(e);
	}

	public static void exception(Throwable e) {
		e(e);
	}

	public static void logException(Throwable e) {
		e(e);
	}

	public static void printException(Throwable e) {
		e(e);
	}
}
