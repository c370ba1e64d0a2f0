package kr.go.galrovel.implementation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import kr.go.galrovel.R;

/**
 * Invisible screen that sends the user to the system setting which lets this app draw over other
 * apps, and closes when the user comes back.
 */
public class OverlaySettingActivity extends Activity {
	private static final int REQUEST_OVERLAY_PERMISSION = 5469;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_OVERLAY_PERMISSION) {
			finish();
		}
	}
}
