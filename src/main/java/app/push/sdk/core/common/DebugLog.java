package app.push.sdk.core.common;

import android.util.Log;

/**
 * Push library log without a tag argument. Each line is tagged "UPNS" and prefixed with the
 * calling class and method. Lines below level are dropped; PushHandler sets level from PushLog.
 */
public class DebugLog {

    private static final String TAG = "UPNS";

    /** Lowest android.util.Log priority that is printed. */
    public static int level = Log.WARN;

    public static void verbose(String msg) {
        print(Log.VERBOSE, msg);
    }

    public static void trace(String msg) {
        print(Log.VERBOSE, msg);
    }

    public static void detail(String msg) {
        print(Log.VERBOSE, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void log(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void logDebug(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void print(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void logResult(String msg) {
        print(Log.DEBUG, "result: " + msg);
    }

    /** Logs how an intent arrived; LOCAL_BROADCAST is "TRUE" for LocalBroadcastManager intents. */
    public static void logBroadcast(String localBroadcast) {
        print(Log.VERBOSE, "LOCAL_BROADCAST: " + localBroadcast);
    }

    /** Same as logBroadcast. */
    public static void setLocalBroadcast(String localBroadcast) {
        logBroadcast(localBroadcast);
    }

    public static void info(String msg) {
        print(Log.INFO, msg);
    }

    public static void warn(String msg) {
        print(Log.WARN, msg);
    }

    public static void error(String msg) {
        print(Log.ERROR, msg);
    }

    public static void error(Throwable e) {
        print(Log.ERROR, getStackTrace(e));
    }

    public static void logRequest(boolean show, String msg) {
        if (show) {
            print(Log.DEBUG, "request: " + msg);
        }
    }

    public static void logResponse(boolean show, String msg) {
        if (show) {
            print(Log.DEBUG, "response: " + msg);
        }
    }

    /** The message prefixed with its caller, as sent to the log server. */
    public static String format(String msg) {
        return caller() + " " + msg;
    }

    /** Logs the message as an error and returns it in the format of format(String). */
    public static String logErrorMessage(String msg) {
        String text = format(msg);
        print(Log.ERROR, msg);
        return text;
    }

    public static String getStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /** Same as getStackTrace. */
    public static String getStackTraceString(Throwable e) {
        return getStackTrace(e);
    }

    /** Same as getStackTrace. */
    public static String stackTraceOf(Throwable e) {
        return getStackTrace(e);
    }

    /** Same as getStackTrace. */
    public static String formatException(Throwable e) {
        return getStackTrace(e);
    }

    /** Logs the stack trace as an error and returns it. */
    public static String logException(Throwable e) {
        String text = getStackTrace(e);
        print(Log.ERROR, text);
        return text;
    }

    private static void print(int priority, String msg) {
        if (priority < level) {
            return;
        }
        Log.println(priority, TAG, caller() + " " + msg);
    }

    /** "Class.method:line" of the first frame outside this class. */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            if (!element.getClassName().equals(DebugLog.class.getName())) {
                String cls = element.getClassName();
                return "[" + cls.substring(cls.lastIndexOf('.') + 1) + "." + element.getMethodName() + ":" + element.getLineNumber() + "]";
            }
        }
        return "";
    }
}
