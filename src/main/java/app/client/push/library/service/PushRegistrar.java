/*
 * Maps each push lifecycle callback to a call of the inherited executeRequest with a fixed numeric
 * request code, passing the callback's sdk id, registration info, group, message or JSON along.
 * Registration compares the stored GCM_PSID with the new one to choose between requests 1 and 2.
 * Deletion compares a stored date number against a DateCalc date shifted back by a stored interval
 * to choose between requests 0 and 1. onStart and onReset do nothing.
 */
package app.client.push.library.service;

import android.content.Context;

import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.common.NotifyMessage;
import app.push.sdk.core.common.DataMessage;
import app.push.sdk.core.common.RegistrationInfo;
import app.push.util.DateCalc;
import app.push.util.PushHelper;

import org.json.JSONObject;

public abstract class PushRegistrar extends PushRequestHandler {

    private static final String TAG = "a";

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onReset(Context context) {
    }

    @Override
    public void onPushStarted(Context context, String sdkid) {
        executeRequest(context, sdkid, 10);
    }


    @Override
    public void onUserRegistered(Context context, RegistrationInfo info) {

        // An empty stored PSID gives request 1. A different one gives request 2 with old and new
        // PSIDs set. An equal one sends request 1 again with old and new PSID both set to that
        // value.
        String psid = PushHelper.getStoredString("GCM_PSID", context);

        if (psid.equals("")) {
            executeRequest(context, info, 1);
            PushLog.debug(TAG, "[registService] REGISTER_PUSHSERVICE 1");
        } else if (!psid.equals(info.getPsid())) {
            info.setOldPsid(psid);
            info.setNewPsid(info.getPsid());
            executeRequest(context, info, 2);
            PushLog.debug(TAG, "[registService] UPDATE_PUSHSERVICE 2");
        } else {

            // The date comparison values are computed and logged here only; request 1 is sent
            // whatever they are. Integer.parseInt throws NumberFormatException if the value stored
            // under "0" is not an integer.
            DateCalc dc = new DateCalc();
            int intervalDate = PushHelper.getStoredInt("1", context, 1);
            String localUpdateDate = PushHelper.readString("0", context, "0");
            int checkLocalUpdateDate = Integer.parseInt(localUpdateDate);
            int chkDate = Integer.parseInt(dc.getShiftedDate(intervalDate * (-1), ""));

            PushLog.debug(TAG, "[registService] localUpdateDate:" + localUpdateDate + ", chkDate:" + chkDate);

            info.setOldPsid(psid);
            info.setNewPsid(info.getPsid());
            executeRequest(context, info, 1);
            PushLog.debug(TAG, "[registService] REGISTER_PUSHSERVICE 6");

        }

    }

    @Override
    public void onUserUnregistered(Context context, RegistrationInfo info) {
        executeRequest(context, info, 13);
    }

    @Override
    public void onGroupChanged(Context context, String group) {
        executeRequest(context, group, 11);
    }

    @Override
    public void onMessageReceived(Context context, JSONObject json) {
        executeRequest(context, json, 15);
    }

    @Override
    public void onServiceRegistered(Context context, RegistrationInfo info) {
        executeRequest(context, info, 4);
    }

    @Override
    public void onServiceRegistrationChanged(Context context, RegistrationInfo info) {

        executeRequest(context, info, 5);

    }

    @Override
    public void onServiceUpdated(Context context, RegistrationInfo info) {
        // Same date test as onServiceDeleted, but with the interval stored under "2" (default 2),
        // and here it only selects a log line.
        int intervalDate = PushHelper.getStoredInt("2", context, 2);
        String localUpdateDate = PushHelper.readString("0", context, "0");
        DateCalc dc = new DateCalc();
        int checkLocalUpdateDate = Integer.parseInt(localUpdateDate);
        int chkDate = Integer.parseInt(dc.getShiftedDate(intervalDate * (-1), ""));

        // Request 0 is sent exactly once. The check is also logged when no date is stored ("0")
        // or the stored date is below chkDate.
        if ("0".equals(localUpdateDate) || checkLocalUpdateDate < chkDate) {
            PushLog.debug(TAG, "#### registService ~~! CHECK_ON_PUSHSERVICE");
        }
        executeRequest(context, info, 0);
    }

    @Override
    public void onServiceDeleted(Context context, RegistrationInfo info) {

        PushLog.debug(TAG, "##### upPushServiceDate call");
        DateCalc dc = new DateCalc();
        // chkDate is DateCalc's date shifted by minus the interval stored under "1" (default 1),
        // parsed as an integer.
        int intervalDate = PushHelper.getStoredInt("1", context, 1);
        String localUpdateDate = PushHelper.readString("0", context, "0");
        int checkLocalUpdateDate = Integer.parseInt(localUpdateDate);
        int chkDate = Integer.parseInt(dc.getShiftedDate(intervalDate * (-1), ""));
        PushLog.debug(TAG, "######### checkLocalUpdateDate:" + localUpdateDate + " ::: checkDate:" + chkDate);

        // No stored date ("0") or a stored number below chkDate gives request 0, otherwise request
        // 1; with chkDate 105, a stored 100 gives 0 and a stored 105 gives 1.
        if ("0".equals(localUpdateDate) || checkLocalUpdateDate < chkDate) {
            executeRequest(context, info, 0);
        } else {
            executeRequest(context, info, 1);
        }

    }

    @Override
    public void onMessageRegistered(Context context, DataMessage msg) {
        executeRequest(context, msg, 8);
    }

    @Override
    public void onSendAckReported(Context context, NotifyMessage msg) {
        executeRequest(context, msg, 6);
    }

    @Override
    public void onSendResultReported(Context context, NotifyMessage msg) {
        executeRequest(context, msg, 7);
    }

    @Override
    public void onBadgeUpdated(Context context, JSONObject json) {
        executeRequest(context, json, 14);
    }


    @Override
    public void onStopped(Context context) {

        // Builds the registration info from stored values instead of a caller's object: package
        // name, stored DEVICE_ID, push type "GCM", the user id PushHelper.getRegistrationUserId
        // returns for "GUEST" and "GCM", and the stored PSID as new PSID; then sends request 3.
        RegistrationInfo info = new RegistrationInfo();
        info.setAppId(PushHelper.getAppPackageName(context));
        info.setDeviceId(PushHelper.getStoredString("DEVICE_ID", context));
        info.setPushType("GCM");
        info.setUserId(PushHelper.getRegistrationUserId(context, "GUEST", "GCM"));
        info.setNewPsid(PushHelper.getStoredString("GCM_PSID", context));
        executeRequest(context, info, 3);
    }

}
