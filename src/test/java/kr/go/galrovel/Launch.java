/*
 * Resolves this package's launcher activity through the package manager, starts it with
 * Robolectric and runs the main looper. It then prints the latest dialog's title, message and
 * positive button, or the activity's class name when no dialog is showing.
 */
package kr.go.galrovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host (the README's start command): the activity that the manifest's launcher intent
 * resolves to is launched, and what the screen then shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws if no launcher activity resolves.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		System.out.println("launching " + info.activityInfo.name);

		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
				launcher).setup().get();
		// Idling runs the tasks posted during startup, so a dialog shown by them exists before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();

		// The cast expects an AlertDialog; isShowing skips a dialog already dismissed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
			System.out.println("  " + shadowOf(dialog).getMessage());
			Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			System.out.println("  [" + ok.getText() + "]");
		} else {
			System.out.println("screen: " + activity.getClass().getName());
		}
	}
}
