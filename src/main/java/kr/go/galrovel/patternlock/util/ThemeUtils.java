package kr.go.galrovel.patternlock.util;

import android.app.Activity;
import android.content.Context;

import kr.go.galrovel.R;

public class ThemeUtils {
    private static final int[] THEMES = {R.style.AppTheme, R.style.AppTheme_Light};

    /**
     * setTheme must run before the activity inflates any views.
     */
    public static void applyTheme(Activity activity) {
        int themeId = getThemeResId(activity);
        activity.setTheme(themeId);
    }

    public static int getThemeResId(Context context) {
        // The index is stored as a string, "1" (light) by default. Text that is not a number throws
        // NumberFormatException, and an index above 1 throws ArrayIndexOutOfBoundsException.
        int themePos = Integer.valueOf(PrefsUtils.getStringPref(
                "pref_key_theme", "1", context));
        return THEMES[themePos];
    }
}
