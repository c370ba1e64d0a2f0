/*
 * Translates each push lifecycle callback into an executeRequest call carrying the event's payload
 * and a fixed integer request code. User registration is the only branching path: it compares the
 * psid stored on the device with the current one in the registration info to pick between a first
 * registration, an update, and a repeat registration. Stopping rebuilds a registration info from
 * stored values, sends it, and then disconnects the job service. Stored preferences are read
 * through PushHelper, and progress is written to PushLog under the shared tag.
 */
package app.client.push.library.service;

import android.content.Context;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DataMessage;
import app.push.sdk.core.common.NotifyMessage;
import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.common.RegistrationInfo;
import app.push.util.DateCalc;
import app.push.util.PushHelper;

import org.json.JSONObject;

/**
 * Push service event handler that forwards each event to {@link PushRequestHandler}
 * as a request of the matching type.
 */
public abstract class PushServiceImpl extends PushRequestHandler {

    private static final String TAG = "e";


    /**
     * Forwards the start message string unchanged.
     */
    @Override
    public void onPushStarted(final Context context, final String message) {

        executeRequest(context, message, 10);
    }

    @Override
    public void onServiceRegistered(Context context, RegistrationInfo regInfo) {

    	executeRequest(context, regInfo, 4);
    }

    @Override
    public void onUserRegistered(final Context context, final RegistrationInfo regInfo) {

    	// The psid kept from an earlier registration; an empty string means none is stored.
    	String localPsid = PushHelper.getStoredString("UPNS_PSID", context);

    	// With no stored psid, the registration info is sent unchanged with code 1.
    	if (localPsid.equals("")) {	// 1. 등록을 시도 했는지 psid가 없을 경우 이력을 남기고 등록한다.

    		executeRequest(context, regInfo, 1);
    		PushLog.write(TAG, "[registService] REGISTER_PUSHSERVICE 1");

    	} else {	// 2. 변경되는 psid가 있을 경우 업데이트 한다.

    		// When the current psid differs from the stored one, the old value goes into localPsid
    		// and the new one into psid, so the request sent with code 2 carries both.
    		if (!(localPsid.equals(regInfo.getCurrentPsid()))) {

    			regInfo.setLocalPsid(localPsid);
    			regInfo.setPsid(regInfo.getCurrentPsid());
    			executeRequest(context, regInfo, 2);
    			PushLog.write(TAG, "[registService] UPDATE_PUSHSERVICE 2");

    	    // 3. 그 외에는 다시 등록한다.
    		} else {

    			// The stored interval (default 1) and last update date (default "0") are parsed
    			// and only logged, together with DateCalc's result for the negated interval.
    			// Integer.parseInt throws if either date string is not a plain number.
    			int intervalDate = PushHelper.getStoredInt("1", context, 1);
				String localUpdateDate = PushHelper.readString("0", context, "0");
				DateCalc dc = new DateCalc();
				int currentDate  = Integer.parseInt(localUpdateDate);
				int chkDate = Integer.parseInt(dc.getDate(intervalDate * -1, ""));

				PushLog.write(TAG, "[registService] localUpdateDate:" + localUpdateDate + ", chkDate:" + chkDate);

				// Both psids are equal on this branch, so localPsid and psid end up the same
				// before the request is sent again with code 1.
				regInfo.setLocalPsid(localPsid);
    			regInfo.setPsid(regInfo.getCurrentPsid());
				executeRequest(context, regInfo, 1);
				PushLog.write(TAG, "[registService] REGISTER_PUSHSERVICE 6");

    		}
    	}
    }

    @Override
    public void onUserUnregistered(final Context context, final RegistrationInfo regInfo) {

    	executeRequest(context, regInfo, 13);
    }

    @Override
    public void onMessageReceived(Context context, JSONObject message) {

    	executeRequest(context, message, 15);
    }

    @Override
    public void onMessageRegistered(Context context, DataMessage dataMsg) {

        executeRequest(context, dataMsg, 8);
    }

    @Override
    public void onSendResultReported(Context context, NotifyMessage noti) {

    	executeRequest(context, noti, 7);
    }

    @Override
    public void onSendAckReported(Context context, NotifyMessage noti) {

    	executeRequest(context, noti, 6);
    }

    /**
     * No registration info is passed in, so one is rebuilt from stored values, with the cuid
     * falling back to GUEST. It is sent with code 3 before disconnecting, and an MqttException
     * from disconnect is only printed.
     */
    @Override
    public void onStopped(Context context) {

    	// prepare registration info
        RegistrationInfo regInfo = new RegistrationInfo();
        regInfo.setPackageName(PushHelper.getAppPackageName(context));
        regInfo.setDeviceId(PushHelper.getStoredString("DEVICE_ID", context));
        regInfo.setPushType(PushHandler.getInstance().getConfig(context).getPushType());
        regInfo.setCuid(PushHelper.readString("CUID", context, "GUEST"));
 		regInfo.setPsid(PushHelper.getStoredString("UPNS_PSID", context));

        this.executeRequest(context, regInfo, 3);
        PushLog.write(TAG, "[unRegistService]");

        // service stop
        try {
			UPNSJobService.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e1) {
			e1.printStackTrace();
		}
    }

    @Override
    public void onGroupChanged(Context context, String groupName) {
        executeRequest(context, groupName, 11);
    }

	@Override
	public void onServiceRegistrationChanged(Context context, RegistrationInfo regInfo) {
        executeRequest(context, regInfo, 5);
	}

	/**
	 * Only writes a log line; no request is made for this event.
	 */
	@Override
	public void onServiceDeleted(Context context, RegistrationInfo regInfo) {
		PushLog.write(TAG, "[updatePushServiceDate] Not supported UPNS.");
		return;
	}

	/**
	 * Reads the interval (default 2) and the last update date, and logs when the date is "0" or
	 * older than the DateCalc bound. Code 0 is then sent whichever way that comparison goes.
	 */
	@Override
	public void onServiceUpdated(Context context, RegistrationInfo regInfo) {

		int intervalDate = PushHelper.getStoredInt("2", context, 2);
		String localUpdateDate = PushHelper.readString("0", context, "0");
		DateCalc dc = new DateCalc();
		int currentDate  = Integer.parseInt(localUpdateDate);
		int chkDate = Integer.parseInt(dc.getDate(intervalDate * -1, ""));

		// update date is default or expired
		if ("0".equals(localUpdateDate) || currentDate < chkDate) {
			PushLog.write(TAG, "[checkOnService] CHECK_ON_PUSHSERVICE 79");
		}
		executeRequest(context, regInfo, 0);
	}


    /**
     * Reset and start carry no payload, so null is passed as the data.
     */
    @Override
    public void onReset(Context context) {

        executeRequest(context, null, 16);
    }

    @Override
    public void onStart(Context context) {

        executeRequest(context, null, 9);
    }

    @Override
	public void onBadgeUpdated(Context context, JSONObject message) {

		executeRequest(context, message, 14);
	}

}
