package app.push.util;

import android.content.Context;

/**
 * The app as the push server knows it.
 */
public class AppInfo {

    /** The project code registered with the push server (the APP_ID): the package name. */
    public static String getProjectCode(Context context) {
        return context.getPackageName();
    }
}
