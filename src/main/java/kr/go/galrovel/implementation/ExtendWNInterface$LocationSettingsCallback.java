package kr.go.galrovel.implementation;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Reports the outcome of a location-settings check to the script function named callbackName.
 */
class ExtendWNInterface$LocationSettingsCallback implements ResultCallback<LocationSettingsResult> {
	final ExtendWNInterface outer;
	final String callbackName;

	ExtendWNInterface$LocationSettingsCallback(final ExtendWNInterface extendInterface, final String cb) {
		super();
		this.outer = extendInterface;
		this.callbackName = cb;
	}

	@Override
	public void onResult(LocationSettingsResult result) {
		Status status = result.getStatus();
		switch (status.getStatusCode()) {
			// 0 is success. It is reported on the UI thread.
			case 0:
				outer.callerObject.runOnUiThread(new ExtendWNInterface$LocationSettingsCallback$SuccessRunnable(this));
				return;
			// 6 is RESOLUTION_REQUIRED. It shows the system dialog with request code 1, and that
			// result goes to the activity, not to this callback.
			case 6:
				try {
					status.startResolutionForResult(outer.callerObject, 1);
					return;
				} catch (IntentSender.SendIntentException e) {
					outer.sendResultToJs(this.callbackName, "FAIL", -2);
					return;
				}
			// 8502 means the settings cannot be changed, and it is reported as FAIL -2.
			case 8502:
				outer.sendResultToJs(this.callbackName, "FAIL", -2);
				return;
			// Any other code sends nothing back to the script.
			default:
				return;
		}
	}
}
