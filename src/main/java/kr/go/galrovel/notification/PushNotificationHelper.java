/*
 * Turns an incoming push intent into either an in-app hand-off or a system notification.
 * dispatchPush is the entry point. If the app extension config is set and the app is in the
 * foreground, it forwards the payload to an activity. Otherwise UPNS pushes go to
 * handleEncryptedPush, and other pushes go to postNotification unless the phone is in a call.
 * postNotification reads "aps.alert" and "mps.seqno" from the payload and uses seqno as both the
 * PendingIntent request code and the notification id. Exceptions from parsing, posting or
 * launching are caught and logged only in dispatchPush.
 */
package kr.go.galrovel.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import push.client.base.core.sync.PushLock;
import app.push.util.PushHelper;

import kr.go.galrovel.PushMessageManager;
import kr.go.galrovel.R;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationHelper {

    /***
     * 메시지 푸시 세팅
     */
    public static void postNotification(Context context, Intent intent) throws Exception {
        // The payload must hold "aps.alert" and "mps.seqno", or a JSONException reaches the
        // caller; "mps.ext" is optional and defaults to an empty string.
        String message = intent.getExtras().getString("JSON");
        String PSID = intent.getExtras().getString("PSID");
        JSONObject json = new JSONObject(message);
        JSONObject notificationJson = json.getJSONObject("aps");
        JSONObject parameterJson = json.getJSONObject("mps");
        String alert_str = notificationJson.getString("alert");
        // seqno must parse as an int, or the parseInt calls below throw NumberFormatException. For
        // example, "1024" gives request code 1024 and notification id 1024, so a later push with
        // the same seqno replaces the shown notification.
        String notiId = parameterJson.getString("seqno");
        String ext = "";
        if(parameterJson.has("ext")) {
            ext = parameterJson.getString("ext");
        }

        int push_icon = R.drawable.icon;
        // From Lollipop on, the dedicated push icon replaces the app icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            push_icon = R.drawable.ic_push_noti;
        }
        long when = System.currentTimeMillis();
        String app_name = context.getString(R.string.app_name);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentNoti = new Intent(context, PushMessageManager.class);
        intentNoti.putExtra("JSON", json.toString());
        intentNoti.putExtra("PSID", PSID);
        intentNoti.putExtra("EXT", ext);
        intentNoti.putExtra("PUSH_TYPE", "GCM");

        // If PushMessageManager is already on top, the tap reuses that instance instead of
        // stacking a new one; activities above it are cleared.
        intentNoti.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pIntent = null;
        // From M on, the PendingIntent is made immutable; older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(context, Integer.parseInt(notiId), intentNoti, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, Integer.parseInt(notiId), intentNoti, 0);
        }

        String channelId = "defaultId";
        //노티 채널 생성
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "safety_Report";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);

        builder.setAutoCancel(true);
        builder.setContentIntent(pIntent);
        builder.setSmallIcon(push_icon);
        builder.setContentTitle(app_name);
        builder.setContentText(alert_str);
        builder.setTicker(alert_str);
        builder.setWhen(when);
        builder.setSound(notification);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        manager.notify(Integer.parseInt(notiId), builder.build());
    }

    /***
     * 푸시 수신 시 동작
     */
    public static void dispatchPush(Context context, Intent intent, String PUSH_TYPE) {
        if (context == null || intent == null) {
            return;
        }
        try {
            // Both conditions must hold before the push is forwarded in-app; otherwise it takes
            // the background path below.
            if (AppConfig.getInstance().extension != null && PushHelper.isForegroundApp(context)) {
                String message = intent.getExtras().getString("JSON");
                String PSID = intent.getExtras().getString("PSID");
                JSONObject json = new JSONObject(message);
                String ext = "";
                // UPNS payloads carry "EXT" at the top level, while other payloads carry it as
                // "mps.ext".
                if("UPNS".equals(PUSH_TYPE)) {
                    if(json.has("EXT")) ext = json.getString("EXT");
                }else{
                    JSONObject parameterJson = json.getJSONObject("mps");
                    if(parameterJson.has("ext")) ext = parameterJson.getString("ext");
                }
                Intent intentFilter = new Intent();
                // The activity is resolved by the implicit action "<package>.notification". If
                // nothing matches, ActivityNotFoundException is caught below.
                intentFilter.setAction(context.getPackageName() + ".notification");
                // NEW_TASK is set because this context may not be an activity.
                intentFilter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentFilter.putExtra("JSON", message);
                intentFilter.putExtra("PSID", PSID);
                intentFilter.putExtra("EXT", ext);
                intentFilter.putExtra("PUSH_TYPE", PUSH_TYPE);
                context.startActivity(intentFilter);
            } else {
                // 포그라운드 상태가 아닌경우
                if (PUSH_TYPE.equals("UPNS")) {
                    handleEncryptedPush(context, intent);
                } else {
                    //일반푸시 처리
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int callstate = audioManager.getMode();
                    // During a call a non-UPNS push is dropped, with no notification posted.
                    if (callstate == AudioManager.MODE_IN_CALL) { // in call.
                        return;
                    } else { // not in call.
                        postNotification(context, intent);
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            Logger.e(e);
            System.out.println("ActivityNotFoundException occured.");
        } catch (JSONException e) {
            Logger.e(e);
            System.out.println("JSONException occured.");
        } catch (Exception e) {
            Logger.e(e);
            e.printStackTrace();
        }
    }

    /***
     * UPNS 푸시 수신 시 처리 로직
     */
    public static void handleEncryptedPush(Context context, Intent intent) throws Exception {
        String jsonString = intent.getExtras().getString("JSON");
        String encrptedMsg = intent.getExtras().getString("message_encrypt");

        String message = "createNotification: " + jsonString;
        JSONObject rootJO = new JSONObject(jsonString);
        String PSID = intent.getExtras().getString("PSID");
        // The lock is taken before NotificationHelper handles the encrypted message and released
        // after it returns.
        PushLock.acquire(context);
        NotificationHelper.onPushReceived(context, rootJO, PSID, encrptedMsg);
        PushLock.release();
    }

}
