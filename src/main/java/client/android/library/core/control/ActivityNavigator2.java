/*
 * Sends page-opening requests to the parent navigator's startNextActivity. openPage passes a null
 * intent, and openPageWithAnimation builds an intent for an activity class loaded by name. One
 * instance is kept in a static field, which both the constructor and getInstance set.
 */
package client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.ClassManager;

public class ActivityNavigator2 extends ActivityNavigator {

	private static ActivityNavigator2 instance;

	/**
	 * Every construction replaces the stored instance, so getInstance returns the last navigator
	 * created, whether it was built directly or by getInstance.
	 */
	public ActivityNavigator2() {
		instance = this;
	}

	/**
	 * Creates the navigator under a class lock on the first call only, and afterwards returns the
	 * stored one.
	 */
	public static ActivityNavigator2 getInstance() {

		if (instance == null) {
			synchronized (ActivityNavigator2.class) {
				if (instance == null) {
					instance = new ActivityNavigator2();
				}
			}
		}

		return instance;
	}

	@Override
	public void openPage(int targetScreen, int actionType, Activity caller, String animation, ParameterMap params) {
		super.startNextActivity(null, targetScreen, actionType, caller, animation, params);
	}

	@Override
	public void openPageWithAnimation(int targetScreen, int actionType, Activity caller, String animation, ParameterMap params,
			String nextActivityName) {
		// The class is resolved by name through the application context, so nextActivityName must
		// name a class that ClassManager can load.
		Class nextActivity = ClassManager.loadClass(caller.getApplicationContext(), nextActivityName);
		super.startNextActivity(new Intent(caller, nextActivity), targetScreen, actionType, caller, animation, params);

	}

}
