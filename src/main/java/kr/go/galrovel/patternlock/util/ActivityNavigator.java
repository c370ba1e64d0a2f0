/*
 * Performs Up navigation from an activity to the parent declared for it. Extras can be added to
 * the parent Intent. The source activity is always finished afterwards.
 */
package kr.go.galrovel.patternlock.util;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NavUtils;

public class ActivityNavigator {
    public static void navigateUp(Activity sourceActivity) {
        navigateUpWithExtras(sourceActivity, null);
    }

    public static void navigateUpWithExtras(Activity sourceActivity, Bundle extras) {
        Intent upIntent = NavUtils.getParentActivityIntent(sourceActivity);
        if (upIntent != null) {
            if (extras != null) {
                upIntent.putExtras(extras);
            }
            // When the parent does not belong to the current task, a fresh back stack is built and
            // started; otherwise the existing parent is brought forward.
            if (NavUtils.shouldUpRecreateTask(sourceActivity, upIntent)) {
                TaskStackBuilder.create(sourceActivity)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                // CLEAR_TOP removes the activities above an existing parent instance, so the stack
                // is not left with a duplicate parent.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sourceActivity.startActivity(upIntent);
            }
        }
        // This runs even when no parent is declared and upIntent is null, so the activity closes
        // either way.
        sourceActivity.finish();
    }
}
