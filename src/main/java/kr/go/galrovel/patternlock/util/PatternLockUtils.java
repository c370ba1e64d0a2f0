/*
 * Keeps the unlock pattern as a hash in the default SharedPreferences and starts the screens that
 * set or confirm it. savePattern writes the hash of a cell list; isPatternMatching hashes an
 * entered list and compares it with the stored one; clearPattern deletes it. For the confirm step,
 * call confirmPatternIfSet first and then route onActivityResult into handleConfirmResult, which
 * uses the same private request code.
 */
package kr.go.galrovel.patternlock.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import kr.go.galrovel.patternlock.PatternHasher;
import kr.go.galrovel.patternlock.PatternView;
import kr.go.galrovel.patternlock.activity.ConfirmPatternLayoutActivity;
import kr.go.galrovel.patternlock.activity.SetPatternLayoutActivity;

public class PatternLockUtils {
    private static final String PATTERN_SHA1 = "pref_key_pattern_sha1";
    /**
     * This request code is shared by confirmPatternIfSet and handleConfirmResult; it identifies
     * the confirm screen's result.
     */
    private static final int REQUEST_CONFIRM_PATTERN = 19951208;

    public static void clearPattern(Context targetContext) {
        PrefsUtils.removePref(PATTERN_SHA1, targetContext);
    }

    public static void confirmPatternIfSet(Activity activity) {
        if (hasPattern(activity)) {
            startConfirmPattern(activity, REQUEST_CONFIRM_PATTERN);
        }
    }

    private static String getStoredPatternHash(Context targetContext) {
        return PrefsUtils.getStringPref(PATTERN_SHA1, PatternConstants.defaultPrefValue, targetContext);
    }

    public static boolean handleConfirmResult(Activity activity, int requestCode, int resultCode) {
        // A confirm request that returns anything other than RESULT_OK closes the calling
        // activity, and true tells the caller the result was consumed. Any other request code
        // returns false and is left to the caller.
        if (requestCode == REQUEST_CONFIRM_PATTERN && resultCode != Activity.RESULT_OK) {
            activity.finish();
            return true;
        }
        return false;
    }

    public static boolean hasPattern(Context targetContext) {
        // The hash defaults to null when the key is missing, so both an absent key and an empty
        // string count as having no pattern.
        return !TextUtils.isEmpty(getStoredPatternHash(targetContext));
    }

    public static boolean isPatternMatching(List<PatternView.Cell> pattern, Context targetContext) {
        // When no pattern is stored, the stored side of the comparison is null.
        return TextUtils.equals(PatternHasher.patternToSha1(pattern), getStoredPatternHash(targetContext));
    }

    public static void savePattern(List<PatternView.Cell> pattern, Context targetContext) {
        PrefsUtils.putStringPref(PATTERN_SHA1, PatternHasher.patternToSha1(pattern), targetContext);
    }

    public static void startConfirmPattern(Activity activity, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, ConfirmPatternLayoutActivity.class),
                requestCode
        );
    }

    public static void startSetPattern(Context targetContext) {
        targetContext.startActivity(new Intent(targetContext, SetPatternLayoutActivity.class));
    }
}
