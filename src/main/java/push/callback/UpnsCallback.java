/*
 * Receives MQTT callbacks for the push connection and turns them into service actions or local
 * broadcasts. messageArrived decodes the payload as UTF-8; text starting with "#SYSMSG_" goes to
 * handleAction, which reallocates or stores a new server address, and other payloads go to
 * handleSendMessage, with URL decoding and a duplicate check first unless the push type is "UPNC".
 * handleSendMessage broadcasts SENDMSG bodies locally, decrypting MESSAGE and EXT for "UPNC",
 * stores the sequence number, drives setScreenLock, and may schedule a stop of the foreground
 * service. connectionLost asks UPNSJobService to reconnect unless a connect task is already
 * running.
 */
package push.callback;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.push.core.PushHandler;
import app.push.sdk.core.crypto.AesCipher;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.PushLog;
import app.push.util.PushHelper;

import java.net.URLDecoder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import app.client.push.library.service.UPNSConnectService;
import app.client.push.library.service.UPNSJobService;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnsCallback implements MqttCallback {
    private static final String TAG = "a";
    private Context context;
    /**
     * Last non-empty, non-"0" SEQNO seen on the URL-decoded path; it is static, so all instances
     * share it, and it starts as "" so the first message is never dropped.
     */
    static String lastSeqNo;

    static {
        System.currentTimeMillis();
        lastSeqNo = "";
    }

    public UpnsCallback(Context context) {
        this.context = context;
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        PushLog.debug(TAG, "[UPNSCallback] deliveryComplete!");
    }

    @Override
    public void connectionLost(Throwable cause) {
        PushLog.info(TAG, "[UPNSCallback] connectionLost:: 서버 연결 끊김 (1.클라이언트 네트웍이 끊겼을경우, 2.서버가 죽었을경우 ");
        if (UPNSJobService.getInstance().connectTask != null) {
            PushLog.debug(TAG, "[UPNSCallback] connectionLost:: 테스크 상태: " + UPNSJobService.getInstance().connectTask.getStatus());
        }
        if (UPNSJobService.getInstance().connectTask == null || UPNSJobService.getInstance().connectTask.getStatus() != AsyncTask.Status.RUNNING) {
            PushLog.debug(TAG, "[UPNSCallback] connectionLost:: UPNSService Reconnect");
            UPNSJobService.getInstance().reconnectNow(context);
        }
    }

    public void pingResponse() {
        PushLog.debug(TAG, "[UPNSCallback] pingResponse!");
        System.currentTimeMillis();
    }


    private void handleAction(String action) {
        if (TextUtils.isEmpty(action)) {
            PushLog.error(TAG, "action is null.");
            return;
        }
        if (action.startsWith("#SYSMSG_01")) {
            PushLog.error(TAG, "action: "+action);
            UPNSJobService.getInstance().actionReallocate(context);
        } else if (action.startsWith("#SYSMSG_04")) {
            try {
                String[] subItems = action.split("\\|");
                // At least four '|' parts are needed and any extra parts are ignored; split drops
                // trailing empty strings, so "#SYSMSG_04|h|1883|" gives three parts and is
                // rejected.
                if (subItems != null && subItems.length > 3) {
                    String upnsAddress = subItems[1];
                    String upnsPort = subItems[2];
                    String conStr = subItems[3];
                    PushHelper.putString("UPNS_SERVER_URL", "tcp://" + upnsAddress + ":" + upnsPort, context);
                    PushHelper.putString("ROLLBACK_CON", conStr, context);
                    UPNSJobService.getInstance().handleConfigChange(context, "CHANGED_UPNS_URL", null);
                } else {
                    PushLog.error(TAG, "#SYSMSG PARAMS ERROR: " + action);
                }
            } catch (Exception e) {
                PushLog.error(TAG, "#SYSMSG PARAMS ERROR: " + e.getLocalizedMessage());
            }
        } else {
            PushLog.error(TAG, "Undefined action: " + action);
        }
    }

    /**
     * Needs HEADER.ACTION and BODY in the JSON, otherwise a JSONException goes to the caller; only
     * the SENDMSG action broadcasts, but the self-stop check after it runs for every action.
     */
    private void handleSendMessage(String convertString, String upnsMessageId, byte[] receivePayloadByte) throws Exception {
        JSONObject jsonObject = new JSONObject(convertString);
        JSONObject headerObject = jsonObject.getJSONObject("HEADER");
        String action = headerObject.getString("ACTION");
        JSONObject bodyObject = jsonObject.getJSONObject("BODY");
        if (TextUtils.equals(action, "SENDMSG")) {
			String appId = bodyObject.getString("APPID");
            String longPsid = bodyObject.getString("PSID");
            // APPID and PSID must exist (getString throws when they are absent), while a missing
            // SEQNO becomes "".
            String seqNo = bodyObject.optString("SEQNO");
            PushHelper.putString("UPNS_PSID", longPsid, context.getApplicationContext());

            String intentAction = context.getPackageName() + ".UPNS_MESSAGE_ARRIVED";
            Intent localIntent = new Intent(intentAction);
            localIntent.putExtra("PSID", longPsid);
            localIntent.putExtra("UPNSMESSAGEID", upnsMessageId);
            localIntent.putExtra("ORIGINAL_PAYLOAD_STRING", convertString);
            localIntent.putExtra("ORIGINAL_PAYLOAD_BYTES", receivePayloadByte);

            // For "UPNC" each of MESSAGE and EXT is decrypted with the PSID as key and falls back
            // to the stored value when decryption fails; a missing field still throws from the
            // fallback getString.
            if ("UPNC".equals(PushHandler.getInstance().getConfig(context).getPushType())) {
                String upnsMessage;
                try {
                    upnsMessage = new String(AesCipher.decrypt(bodyObject.getString("MESSAGE"), longPsid));
                    PushLog.info("MQTT", "pushString: " + upnsMessage);
                } catch (Exception e) {
                    upnsMessage = bodyObject.getString("MESSAGE");
                    e.printStackTrace();
                }
                // The body is changed in place, so the JSON extras added later carry the decrypted
                // text while ORIGINAL_PAYLOAD_* keep the received payload.
                bodyObject.put("MESSAGE", upnsMessage);
                String ext;
                try {
                    ext = new String(AesCipher.decrypt(bodyObject.getString("EXT"), longPsid));
                    PushLog.info("MQTT", "ext: " + ext);
                } catch (Exception e) {
                    ext = bodyObject.getString("EXT");
                    e.printStackTrace();
                }
                bodyObject.put("EXT", ext);
            }

            // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state
            // get the intent.
            if (PushHelper.isHoneycombMr1OrHigher()) {
                localIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            localIntent.putExtra("JSON", bodyObject.toString());
            localIntent.putExtra("JSON_DECRYPT", PushHelper.cleanJson(bodyObject.toString()));
            PushHelper.dispatchLocalBroadcast(context, ".UPNS_MESSAGE_ARRIVED", localIntent);
            PushLog.debug(TAG, "[UPNSCallback] sendBroadcast");
            System.currentTimeMillis();
            // Calls setScreenLock(false) and then setScreenLock(true), and a delayed
            // setScreenLock(false) is scheduled below.
            UPNSJobService.getInstance().setScreenLock(false, context);
            UPNSJobService.getInstance().setScreenLock(true, context);
            PushHelper.saveUpnsSeqno(context, seqNo);

            // The delay is 10000 ms when at least one local receiver is registered for
            // ".UPNS_MESSAGE_ARRIVED" and 15000 ms when none is or the lookup returns null.
            final boolean isReceivedBroadcast = PushHelper.getLocalReceivers(".UPNS_MESSAGE_ARRIVED") == null
                    ? false : (PushHelper.getLocalReceivers(".UPNS_MESSAGE_ARRIVED").size() > 0) ? true : false;
            int delay = (isReceivedBroadcast) ? 10000 : 15000;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UPNSJobService.getInstance().setScreenLock(false, context);
                }
            }, delay);
        }
        // Defaults to true both when the key is missing and when reading it fails; the stop is
        // then sent 3 s later, only if the service is still running.
        boolean isStop = true;
        try {
            isStop = PushHelper.getStoredBoolean("KEY_IS_LIB_SELF_STOP", context, true);
        } catch (Exception e) {

        }
        if (isStop) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UPNSJobService.getInstance().isServiceRunning()) {
                        Intent stopIntent = new Intent(context, UPNSConnectService.class);
                        stopIntent.setAction(".ACTION_FOREGROUND_STOP");
                        // ContextCompat uses startForegroundService from API 26 and startService
                        // below it.
                        androidx.core.content.ContextCompat.startForegroundService(context, stopIntent);
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String messageId = String.valueOf(message.getId());

        byte[] receivePayloadByte = null;
        String convertString = null;


        try {
            receivePayloadByte = message.getPayload();
            convertString = new String(receivePayloadByte, "UTF-8");

            try {
                DebugLog.log("[UPNSCallback] messageArrived with id: raw data: " + "\n" + new JSONObject(convertString).toString(2));
            } catch (JSONException e) {
                DebugLog.log("[UPNSCallback] messageArrived with id: raw data: " + convertString);
            }

            // System messages are plain text and skip JSON parsing, decoding and the duplicate
            // check.
            if (!TextUtils.isEmpty(convertString) && convertString.startsWith("#SYSMSG_")) {
                handleAction(convertString);
            } else {
                try {
                    // For "UPNC" the payload goes to handleSendMessage without URL decoding or
                    // duplicate check, and the return skips the rest; if it throws, the catch
                    // below tries it once more.
                    if ("UPNC".equals(PushHandler.getInstance().getConfig(context).getPushType())) {
                        handleSendMessage(convertString, messageId, receivePayloadByte);
                        return;
                    } else {
                        // Other push types send URL-encoded text, e.g. "%7B%22" becomes "{\"" and
                        // '+' becomes a space.
                        convertString = URLDecoder.decode(convertString, "UTF-8");
                        DebugLog.log("[UPNSCallback] messageArrived_2 decoded data: " + convertString);
                    }
                } catch (Exception e) {
                    // retry once without the duplicate check
                    try {
                        DebugLog.log("[UPNSCallback] messageArrived_2 decoded data: " + convertString);

                        // 수신된 메시지가 있으면
                        if (convertString != null && !convertString.equals("$session_check")) {
                            handleSendMessage(convertString, messageId, receivePayloadByte);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Returning here keeps the duplicate check and the dispatch below from running
                    // after the retry.
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(convertString);
                    JSONObject sendmsgObject = jsonObject.optJSONObject("BODY");
                    // When BODY is absent, sendmsgObject is null and the exception is swallowed,
                    // so the message is processed without a duplicate check.
                    String dupiSeqno = sendmsgObject.optString("SEQNO").trim();
                    // An empty or "0" SEQNO is never treated as a duplicate; only the last value
                    // is kept, so 7, 7 drops the second while 7, 8, 7 delivers all three.
                    if (TextUtils.isEmpty(dupiSeqno) || dupiSeqno.equals("0")) {
                    } else {
                        if (lastSeqNo.equals(dupiSeqno)) {
                            //중복메시지
                            return;
                        } else {
                            lastSeqNo = dupiSeqno;
                        }
                    }
                } catch (Exception e) {

                }

                try {
                    // 수신된 메시지가 있으면
                    if (convertString != null && !convertString.equals("$session_check")) {
                        handleSendMessage(convertString, messageId, receivePayloadByte);
                    }
                } catch (Exception e) {
                    // On failure the same string is handed to handleSendMessage once more,
                    // skipping "$session_check"; a second failure is only printed.
                    try {
                        DebugLog.log("[UPNSCallback] messageArrived_2 decoded data: " + convertString);

                        // 수신된 메시지가 있으면
                        if (convertString != null && !convertString.equals("$session_check")) {
                            handleSendMessage(convertString, messageId, receivePayloadByte);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
