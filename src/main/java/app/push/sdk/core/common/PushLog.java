package app.push.sdk.core.common;

import android.content.Context;
import android.util.Log;

import app.push.util.PushHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tagged push log. Lines below logLevel are dropped; the log tag of res/Manifest.xml lowers the
 * level to VERBOSE. With file logging on, every printed line is also appended to push.log in the
 * app's files directory.
 */
public class PushLog {

    /** Lowest android.util.Log priority that is printed. */
    public static int logLevel = Log.WARN;
    public static boolean debugEnabled = false;

    private static File logFile;

    public static void setLogEnabled(boolean enabled) {
        debugEnabled = enabled;
        logLevel = enabled ? Log.VERBOSE : Log.WARN;
    }

    /** Stores the log switch ("Y" or "N") so that the push services started later see it. */
    public static void setLogFlag(String flag, Context context) {
        PushHelper.putString("LOG_FLAG", flag, context);
        setLogEnabled("Y".equalsIgnoreCase(flag));
    }

    /** Stores the log switch and turns writing to push.log on or off. */
    public static void enableFileLog(Context context, String flag, boolean enabled) {
        setLogFlag(flag, context);
        logFile = (enabled && context != null) ? new File(context.getFilesDir(), "push.log") : null;
    }

    /** Same as enableFileLog. */
    public static void setLogMode(Context context, String flag, boolean enabled) {
        enableFileLog(context, flag, enabled);
    }

    /** Same as enableFileLog. */
    public static void storeFlag(Context context, String flag, boolean enabled) {
        enableFileLog(context, flag, enabled);
    }

    public static void disableFileLog() {
        logFile = null;
    }

    public static void verbose(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void write(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void logError(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    static void print(int priority, String tag, String msg) {
        if (priority < logLevel) {
            return;
        }
        Log.println(priority, tag, String.valueOf(msg));
        File file = logFile;
        if (file != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            synchronized (PushLog.class) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(time + " " + tag + " " + msg + "\n");
                } catch (IOException e) {
                    Log.w(tag, "push.log: " + e.getMessage());
                }
            }
        }
    }
}
