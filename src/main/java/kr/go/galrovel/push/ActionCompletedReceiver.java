package kr.go.galrovel.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.push.core.PushHandler;

import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the result of a push server request (&lt;package&gt;.ACTION_COMPLETED) to the page: the
 * callback that the push plugin stored (PushHandler.getCallback) is called on the top
 * MainActivity with {API_TYPE, BUNDLE, RESULT}. RESULT is an object with RESULT_CODE ("200" on
 * success), RESULT_MSG and whatever else the request returned.
 */
public class ActionCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String callback = PushHandler.getInstance().getCallback(context);
		Activity top = ActivityStack.getInstance().getTopActivity();
		if (TextUtils.isEmpty(callback) || !(top instanceof MainActivity)) {
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("API_TYPE", intent.getStringExtra("API_TYPE"));
			data.put("BUNDLE", intent.getStringExtra("BUNDLE"));
			data.put("RESULT", toJson(intent.getStringExtra("RESULT")));
		} catch (JSONException e) {
			Logger.e(e);
		}
		final MainActivity activity = (MainActivity) top;
		final String script = "javascript:" + callback + "(" + data.toString() + ")";
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getWebView().loadUrl(script);
			}
		});
	}

	/**
	 * RESULT is JSON text or the text of a Map ("{RESULT_CODE=200, RESULT_MSG=SUCCESS}"); either
	 * becomes a JSON object.
	 */
	static JSONObject toJson(String result) throws JSONException {
		JSONObject json = new JSONObject();
		if (TextUtils.isEmpty(result)) {
			return json;
		}
		try {
			return new JSONObject(result);
		} catch (JSONException notJson) {
			String body = result.trim();
			if (body.startsWith("{") && body.endsWith("}")) {
				body = body.substring(1, body.length() - 1);
			}
			// entries are split at ", " only where the next key (upper case, digits, '_') and '=' follow
			for (String entry : body.split(", (?=[A-Z0-9_]+=)")) {
				int eq = entry.indexOf('=');
				if (eq > 0) {
					json.put(entry.substring(0, eq), entry.substring(eq + 1));
				}
			}
			return json;
		}
	}
}
