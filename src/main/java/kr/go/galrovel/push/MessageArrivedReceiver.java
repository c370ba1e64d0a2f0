package kr.go.galrovel.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.go.galrovel.notification.PushNotificationHelper;

import m.client.android.library.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows arrived push messages: &lt;package&gt;.GCM_MESSAGE_ARRIVED and .UPNS_MESSAGE_ARRIVED (local
 * broadcasts of GCMIntentService and UpnsCallback) and .LOCAL_MESSAGE_ARRIVED (the alarms of
 * local notifications scheduled by PushPlugin). A local message, JSON {messageUID, MESSAGE, EXT,
 * WAIT}, is shown like a UPNS message whose SEQNO is made from its messageUID.
 */
public class MessageArrivedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		if (action.endsWith(".GCM_MESSAGE_ARRIVED")) {
			PushNotificationHelper.dispatchPush(context, intent, "GCM");
		} else if (action.endsWith(".UPNS_MESSAGE_ARRIVED")) {
			PushNotificationHelper.dispatchPush(context, intent, "UPNS");
		} else if (action.endsWith(".LOCAL_MESSAGE_ARRIVED")) {
			try {
				JSONObject json = new JSONObject(intent.getStringExtra("JSON"));
				json.put("SEQNO", String.valueOf(json.optString("messageUID").hashCode() & 0x7fffffff));
				Intent local = new Intent(intent);
				local.putExtra("JSON", json.toString());
				PushNotificationHelper.dispatchPush(context, local, "UPNS");
			} catch (JSONException e) {
				Logger.e(e);
			}
		}
	}
}
