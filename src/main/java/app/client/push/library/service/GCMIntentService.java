/*
 * Receives Firebase messages and splits them into a dummy wake-up path (payload containing
 * DOZ_DUMMY, or no "message" entry at all) and a data-push path. onMessageReceived logs the
 * message, takes the "message" data string and the collapse key as sequence id, and hands both to
 * processPayload, which runs on the main looper. The dummy path schedules two alarms, cycles the
 * UPNSJobService screen lock and restarts UPNSConnectService. The data path drops repeated
 * sequence ids, decrypts alert and ext when "mps.enc" asks for it, and broadcasts the result
 * locally. Token changes go to PushHelper.refreshGcmToken.
 */
package app.client.push.library.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.PushConfig;
import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.crypto.AesCipher;
import app.push.util.CryptoHelper;
import app.push.util.PushHelper;

import m.client.push.library.receiver.UpnsActionReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Log mode is switched on only when a config exists and enables logging; otherwise the
        // current log mode is left unchanged.
        PushConfig mPushConfig = PushHandler.getInstance().getConfig(this);
        if (mPushConfig != null && mPushConfig.isLogEnabled()) {
            PushLog.setLogMode(this, "Y", true);
        }

        if (remoteMessage != null) {
            // Logging is wrapped so that a failing getter only costs a debug line and does not
            // stop the payload handling below.
            try {
                //로그
                PushLog.info("onMessageReceived", "data : " + remoteMessage.getData().toString());
                PushLog.info("onMessageReceived", "collapsekey : " + remoteMessage.getCollapseKey());
                PushLog.info("onMessageReceived", "from : " + remoteMessage.getFrom());
                PushLog.info("onMessageReceived", "messageid : " + remoteMessage.getMessageId());
                PushLog.info("onMessageReceived", "msg type : " + remoteMessage.getMessageType());
                PushLog.info("onMessageReceived", "getTo : " + remoteMessage.getTo());
                PushLog.info("onMessageReceived", "sentTime : " + remoteMessage.getSentTime());
                PushLog.info("onMessageReceived", " Ttl : " + remoteMessage.getTtl());

            } catch (Exception e) {
                DebugLog.debug("messsge is null");
            }

            // Only the "message" entry of the data map becomes the payload; the other data keys
            // are logged above but never forwarded.
            String JsonData = remoteMessage.getData().get("message");

            try {
                // A non-dummy payload that parses is logged pretty-printed with a one-space
                // indent, and a dummy payload is logged raw. An empty or missing payload is
                // replaced by "DOZ_DUMMY", so a message without a "message" entry is handled as a
                // wake-up.
                if (!TextUtils.isEmpty(JsonData) && !JsonData.contains("DOZ_DUMMY")) {
                    PushLog.info("onMessageReceived", new JSONObject(JsonData).toString(1));
                } else {
                    if (!TextUtils.isEmpty(JsonData)) {
                        PushLog.info("onMessageReceived", JsonData);
                    } else {
                        JsonData = "DOZ_DUMMY";
                    }
                }
            } catch (JSONException e) {
                // A payload that is not valid JSON is still logged raw and still processed below;
                // the parse here only affects logging.
                if (!TextUtils.isEmpty(JsonData)) {
                    PushLog.info("onMessageReceived", JsonData.toString());
                } else {
                    PushLog.info("onMessageReceived", "data is null");
                }
            }
            if (!TextUtils.isEmpty(JsonData)) {
                // The collapse key serves as the sequence id for the duplicate checks in
                // processPayload; "0" remains only if reading it throws.
                String seqno = "0";
                try {
                    seqno = remoteMessage.getCollapseKey();
                } catch (Exception e) {

                }
                processPayload(JsonData.toString(), seqno);
            }

        }
    }

    /**
     * All work is posted to the main looper, so every Handler created inside with the no-argument
     * constructor binds to the main looper too, and all delayed tasks here run on the main thread.
     */
    private void processPayload(String JsonData, final String seqnoId) {
        PushLog.info("notificatoin", JsonData);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Guard for direct calls; onMessageReceived only passes non-empty strings.
                    if (TextUtils.isEmpty(JsonData)) {
                        PushLog.debug("GCMIntentService", "JsonString::: " + JsonData);
                        return;
                    }
                    if (JsonData.contains("DOZ_DUMMY")) {//DOZ_DUMMY

                        DebugLog.info("UPNS START : true");
                        // UPNS_STOP is cleared for every dummy, including one that is then
                        // rejected as already received.
                        PushHelper.putBoolean("UPNS_STOP", false, getApplicationContext());

                        // When PushHelper.isDummyReceived returns true for this sequence id, the
                        // alarms, reconnect and delayed tasks below are all skipped.
                        if (PushHelper.isDummyReceived(getApplicationContext(), seqnoId)) {
                            DebugLog.info("UPNS is already received ");
                            return;
                        }

                        PushLog.debug("GCM IntentService", "[IntentService] DOZ_DUMMY received.");

                        // The four wake-up steps share one try block: if one throws, the later
                        // ones are skipped, but the delayed tasks below are still posted.
                        try {
                            scheduleWakeAlarm(getApplicationContext());
                            scheduleExactAlarm();
                            UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
                            restartConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After 100 ms the placeholder notification (tag ".DOZE_DUMMY_STRING", id
                        // 0) is cancelled. When the stored flag is true (its default), the
                        // reconnect log line is then posted 3 s later.
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PushLog.info("GCM IntentService", "[IntentService] doze.");
                                String ns = Context.NOTIFICATION_SERVICE;
                                NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(ns);
                                notificationManager.cancel(".DOZE_DUMMY_STRING", 0);
                                PushLog.debug("GCM IntentService", "[IntentService] DOZE NOTIFICATION CANCEL");
                                boolean is_doze_delay_connection = PushHelper.getStoredBoolean("KEY_IS_DOZEMODE_DELAY_CONNECTION", getApplicationContext(), true);
                                DebugLog.info("doze delay :" + is_doze_delay_connection);
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PushLog.debug("GCM IntentService", "[IntentService] DOZE MODE GCM Received :: [UPNSCallback] connectionLost:: UPNSService Reconnect");
                                    }
                                }, is_doze_delay_connection ? 3000 : 0);
                            }
                        }, 100);

                        // Five seconds after the dummy the screen lock is released and taken
                        // again, then released 15 s later, i.e. 20 s after arrival; this overlaps
                        // the lock taken in the block above.
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UPNSJobService.getInstance().setScreenLock(false, GCMIntentService.this);
                                UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UPNSJobService.getInstance().setScreenLock(false, GCMIntentService.this);
                                    }
                                }, 15 * 1000);

                            }
                        }, 5 * 1000);

                    } else {  // data Message;

                        // A data push whose sequence id is already stored is dropped. The id is
                        // saved before parsing, so a payload that then fails to parse is also
                        // dropped if it arrives again under the same id.
                        if (PushHelper.isFcmSeqnoExists(getApplicationContext(), seqnoId)) {
                            PushLog.debug("fcm multi push", "============== multiple fcm message seqno [ " + seqnoId + "] exception =============");
                            return;
                        }

                        PushHelper.saveFcmSeqno(getApplicationContext(), seqnoId);

                        // Invalid JSON throws here and lands in the outer catch, so nothing is
                        // broadcast.
                        JSONObject json = new JSONObject(JsonData);
                        JSONObject aps_Object = json.optJSONObject("aps");
                        // A missing "mps" object is read as an empty one below. "aps" is needed
                        // only for encrypted payloads.
                        JSONObject mps_Object = json.optJSONObject("mps");
                        if (mps_Object == null) {
                            mps_Object = new JSONObject();
                        }
                        mps_Object.optString("appid");

                        String appId = getApplicationContext().getPackageName();
                        // The action is the package name plus ".GCM_MESSAGE_ARRIVED"; for package
                        // "x.y" it is "x.y.GCM_MESSAGE_ARRIVED".
                        String action = appId + ".GCM_MESSAGE_ARRIVED";
                        Intent upnsMessageIntent = new Intent(action);

                        // "enc" selects the key: "PBK" uses the private key CryptoHelper pairs
                        // with the server public key, "PVK" uses the stored GCM_PSID, and any
                        // other value, including a missing one read as "", leaves the payload as
                        // sent.
                        String checkENCTypeString = PushHelper.getJsonStringOrDefault(mps_Object, "enc", "");
                        String alertString = "";
                        String extString = "";

                        if (checkENCTypeString.equals("PBK")) {

                            alertString = PushHelper.getJsonStringOrDefault(aps_Object, "alert", "");
                            extString = PushHelper.getJsonStringOrDefault(mps_Object, "ext", "");
                            String key = "";
                            // Errors while fetching the keys are swallowed; decryption below still
                            // runs with whatever key value was reached.
                            try {
                                CryptoHelper mCryptHelper = CryptoHelper.getInstance(getApplicationContext());
                                String publicKeyStringFromServer = mCryptHelper.getPublicKey();
                                String privateKeyStringFromDevice = mCryptHelper.getPrivateKey(publicKeyStringFromServer);
                                key = privateKeyStringFromDevice;
                                // a 16-character key is doubled to 32 characters
                                if (key.length() == 16) {
                                    key = key + key;
                                }
                            } catch (Exception e) {
                            }

                            // Alert and ext are decrypted independently: a failure in one leaves
                            // that field as received but does not stop the other or the broadcast.
                            try {
                                String ret = new String(AesCipher.decrypt(alertString, key));
                                aps_Object.put("alert", ret);
                                // After decryption, "aps" (and "mps" below) are stored back as
                                // nested objects, as receivers of "JSON" read them.
                                json.put("aps", aps_Object);
                                DebugLog.detail(ret);
                            } catch (Exception e) {
                                DebugLog.debug("[IntentService] alert decrypt error");

                            }

                            try {
                                String ret = new String(AesCipher.decrypt(extString, key));
                                mps_Object.put("ext", ret);
                                json.put("mps", mps_Object);
                                DebugLog.detail(ret);
                            } catch (Exception e) {
                                DebugLog.debug("[IntentService] ext decrypt error");

                            }

                        } else if (checkENCTypeString.equals("PVK")) {

                            alertString = PushHelper.getJsonStringOrDefault(aps_Object, "alert", "");
                            extString = PushHelper.getJsonStringOrDefault(mps_Object, "ext", "");
                            // In this mode the stored PSID itself is the AES key, the same value
                            // that is sent below as the PSID extra.
                            String key = PushHelper.getStoredString("GCM_PSID", getApplicationContext());

                            try {
                                String ret = new String(AesCipher.decrypt(alertString, key));
                                aps_Object.put("alert", ret);
                                json.put("aps", aps_Object);
                                DebugLog.detail(ret);
                            } catch (Exception e) {
                                DebugLog.debug("[IntentService] alert decrypt error");

                            }

                            try {
                                String ret = new String(AesCipher.decrypt(extString, key));
                                mps_Object.put("ext", ret);
                                json.put("mps", mps_Object);
                                DebugLog.detail(ret);
                            } catch (Exception e) {
                                DebugLog.debug("[IntentService] ext decrypt error");
                            }

                        }

                        // Receivers get the possibly decrypted JSON, the stored PSID, and the
                        // untouched payload both as a string and as its bytes in the platform
                        // default charset.
                        upnsMessageIntent.putExtra("JSON", json.toString());
                        upnsMessageIntent.putExtra("PSID", PushHelper.getStoredString("GCM_PSID", getApplicationContext()));
                        upnsMessageIntent.putExtra("ORIGINAL_PAYLOAD_STRING", JsonData);
                        upnsMessageIntent.putExtra("ORIGINAL_PAYLOAD_BYTES", JsonData.getBytes());
                        // The screen lock is on by default for data pushes; it is taken before
                        // dispatch and released 15 s later by a main-looper task.
                        boolean useScreenLock = PushHelper.getStoredBoolean("KEY_USE_SCREEN_LOCK", getApplicationContext(), true);
                        if (useScreenLock) {
                            UPNSJobService.getInstance().setScreenLock(true, getApplicationContext());
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    UPNSJobService.getInstance().setScreenLock(false, GCMIntentService.this);
                                }
                            }, 15 * 1000);
                        }
                        PushHelper.dispatchLocalBroadcast(getApplicationContext(), ".GCM_MESSAGE_ARRIVED", upnsMessageIntent);
                    }// else push message arrived
                } catch (JSONException e) {
                    // Parse errors are only printed; the sequence id saved above stays recorded.
                    e.printStackTrace();
                }
            }

            ;
        });
    }

    /**
     * On API 23 and up, sets an alarm-clock alarm 500 ms ahead that broadcasts to
     * UpnsActionReceiver; alarm-clock alarms are delivered even in Doze. Its intent has no action,
     * so it is a separate PendingIntent from the one in scheduleExactAlarm although both use
     * request code 0. Below API 23 nothing is scheduled, and any error is swallowed.
     */
    static void scheduleWakeAlarm(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pi = PendingIntent.getBroadcast
                        (context, 0, new Intent(context, UpnsActionReceiver.class), PendingIntent.FLAG_IMMUTABLE);
                long time = System.currentTimeMillis();
                amgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time + 500, null), pi);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onMessageSent(String messageId) {
        PushLog.info(GCMIntentService.class.getSimpleName(), "Upstream message sent. Id=" +
                messageId);
    }

    @Override
    public void onNewToken(String token) {
        // The token value itself is not used; refreshGcmToken receives only the context, as in the
        // instance-ID listener.
        super.onNewToken(token);
        PushHelper.refreshGcmToken(getApplicationContext());
    }


    /**
     * On API 23 and up, sets an exact RTC_WAKEUP alarm 2 s ahead that may fire while idle, sending
     * action "<package>.ACTION_UPNS" with BUNDLE ".ALARM_ON" to UpnsActionReceiver.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same action
     * and request code instead of creating a second one. Errors are swallowed.
     */
    private void scheduleExactAlarm() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent upnsIntent = new Intent(this, UpnsActionReceiver.class);
                String ACTION_UPNS = getApplicationContext().getPackageName() + ".ACTION_UPNS";
                upnsIntent.setAction(ACTION_UPNS);
                upnsIntent.putExtra("BUNDLE", ".ALARM_ON");
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, upnsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);
            }

        } catch (Exception e) {

        }
    }


    /**
     * With KEY_IS_DUMMY_RECONNECT set (default false), a pending reconnect is cancelled and the
     * connect service is started 100 ms later only if UPNSJobService reports it is not running.
     * Otherwise the service is started at once whatever its state, and
     * UPNSConnectService.onStartCommand checks the running flag itself.
     */
    private void restartConnection() {

        if (PushHelper.getStoredBoolean("KEY_IS_DUMMY_RECONNECT", getApplicationContext(), false)) {


            UPNSJobService.getInstance().cancelReconnect(getApplicationContext());
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!UPNSJobService.getInstance().isServiceRunning()) {
                        Intent intent = new Intent(GCMIntentService.this, UPNSConnectService.class);
                        // The action must match the exact equals check for ".RESTART_PUSHSERVICE"
                        // in UPNSConnectService.onStartCommand.
                        intent.setAction(".RESTART_PUSHSERVICE");
                        ContextCompat.startForegroundService(GCMIntentService.this, intent);
                        UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
                    }
                }
            }, 100);

        } else {
            Intent intent = new Intent(this, UPNSConnectService.class);
            intent.setAction(".RESTART_PUSHSERVICE");
            ContextCompat.startForegroundService(GCMIntentService.this, intent);
            UPNSJobService.getInstance().setScreenLock(true, GCMIntentService.this);
        }

    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        DebugLog.debug(" app is kill");
        // When the app's task is removed, the received intent is retargeted at this same service
        // class and started again.
        startService(intent.setComponent(
                new ComponentName(getPackageName(), GCMIntentService.class.getName())));
    }


}
