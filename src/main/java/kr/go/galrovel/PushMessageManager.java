/*
 * Turns an incoming push into either an app start or a call into the web page, behind a
 * transparent, dimmed, zero-sized window. The "JSON" extra is parsed and tagged with the
 * "PUSH_TYPE" extra under "ns". The result is handed to PushHandler.setJsonData. If
 * appSession.extension is null, the push is stored as "start_push_info" with status START and the
 * app and push page are started. Otherwise the top MainActivity's web view gets
 * onReceiveNotification with status ACTIVE or BACKGROUND, and this activity finishes.
 */
package kr.go.galrovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import app.push.core.PushHandler;
import app.push.util.PushHelper;

import mobile.client.android.library.core.common.AppConfig;
import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager extends Activity {
	private AppConfig appSession = AppConfig.getInstance();
	private PushHandler pushHelper = PushHandler.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
		// FLAG_DIM_BEHIND with dimAmount 0.1 dims the screen behind only slightly, and the zero
		// width and height below leave nothing of this activity visible.
		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		windowManagerParams.dimAmount = 0.1f;
		getWindow().setAttributes(windowManagerParams);
		setContentView(R.layout.activity_transparent);
		getWindow().getAttributes().width = 0;
		getWindow().getAttributes().height = 0;
		Intent intent = getIntent();
		String payload = intent.getStringExtra("JSON");
		final String pushType = intent.getStringExtra("PUSH_TYPE");

		try {
			// If parsing fails, the error is logged and payload stays as the raw extra string,
			// without the "ns" field.
			JSONObject pushObj = new JSONObject(payload);
			pushObj.put("ns", pushType);
			payload = pushObj.toString();
		} catch (JSONException e) {
			Logger.e(e);
			System.out.println("Exception occured.");
		}

		final String pushStatus;
		final String jsonPayload = payload;

		this.pushHelper.setJsonData(this, jsonPayload);

		// START path: the notification parameters are saved with ResourceUtils.putString under
		// "start_push_info" before start(this) runs, and this branch never calls finish().
		if (this.appSession.extension == null) {
			pushStatus = "START";
			JSONObject param = new JSONObject();
			try {
				param.put("payload", payload);
				param.put("type", pushType);
				param.put("status", pushStatus);
			} catch (Exception e) {
				Logger.e(e);
				System.out.println("Exception occured.");
			}
			ResourceUtils.putString("start_push_info", param.toString());
			this.appSession.start(this);
			ResourceUtils.startPushPage(0, 0, "", this);
		} else {
			Context context = this;
			try {
				boolean isForegroundApp = PushHelper.isForegroundApp(context);

				// A top activity that is not a MainActivity throws ClassCastException here, and
				// the finally block still finishes this activity.
				MainActivity topContext = (MainActivity) ActivityStack.getInstance().getTopActivity();
				final MainActivity activity = topContext;

				if (isForegroundApp) {
					pushStatus = "ACTIVE";
				} else {
					pushStatus = "BACKGROUND";
				}
				if (activity != null) {
					// The web view is driven on the top activity's UI thread; when there is no top
					// activity the notification is dropped.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							JSONObject param = new JSONObject();
							try {
								param.put("payload", jsonPayload);
								param.put("type", pushType);
								param.put("status", pushStatus);
								// payload is put as a string, so the page gets it as an escaped
								// JSON string inside the parameter object, not as a nested object.
								activity.getOrCreateWebView().loadUrl("javascript:onReceiveNotification(" + param.toString() + ")");
							} catch (Exception e) {
								Logger.e(e);
								System.out.println("Exception occured.");
							}
						}
					});
				}
				finish();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} finally {
				finish();
			}
		}
	}
}
