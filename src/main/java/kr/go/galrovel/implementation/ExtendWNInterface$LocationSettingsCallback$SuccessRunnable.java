package kr.go.galrovel.implementation;

/**
 * Sends "SUCCESS" with code 0 to the stored callback. It is posted to the UI thread by the
 * enclosing callback.
 */
class ExtendWNInterface$LocationSettingsCallback$SuccessRunnable implements Runnable {
	final ExtendWNInterface$LocationSettingsCallback locationCallback;

	ExtendWNInterface$LocationSettingsCallback$SuccessRunnable(final ExtendWNInterface$LocationSettingsCallback callback) {
		super();
		this.locationCallback = callback;
	}

	@Override
	public void run() {
		this.locationCallback.outer.sendResultToJs(this.locationCallback.callbackName, "SUCCESS", 0);
	}
}
