package client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.ClassManager;

public class ActivityNavigator2 extends ActivityNavigator {

	private static ActivityNavigator2 instance;

	public ActivityNavigator2() {
		instance = this;
	}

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
	public void openPage(int inAnim, int outAnim, Activity pastActivity, String urlScheme, ParameterMap paramMap) {
		super.startNextActivity(null, inAnim, outAnim, pastActivity, urlScheme, paramMap);
	}

	@Override
	public void openPageWithAnimation(int inAnim, int outAnim, Activity pastActivity, String urlScheme, ParameterMap paramMap,
			String nextActivityName) {
		Class nextActivity = ClassManager.loadClass(pastActivity.getApplicationContext(), nextActivityName);
		super.startNextActivity(new Intent(pastActivity, nextActivity), inAnim, outAnim, pastActivity, urlScheme, paramMap);

	}

}
