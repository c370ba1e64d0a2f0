/*
 * Wraps the app's default SharedPreferences for reading values and for writing or removing string
 * values. Every write gets a fresh Editor from getEditor and commits it with apply.
 */
package kr.go.galrovel.patternlock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtils {
    public static boolean getBooleanPref(String key, boolean defaultValue, Context context) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPref(String key, String defaultValue, Context context) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void putStringPref(String key, String value, Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call already sees the new value.
        getEditor(context).putString(key, value).apply();
    }

    public static void removePref(String key, Context context) {
        getEditor(context).remove(key).apply();
    }
}
