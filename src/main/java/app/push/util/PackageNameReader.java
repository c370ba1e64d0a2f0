package app.push.util;

import android.content.Context;

/**
 * The app identity written into push error reports.
 */
public class PackageNameReader {

    /** The package name, or "" without a context. */
    public static String readPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }
}
