/*
 * Bridges calls from the host layer, with arguments as JSON strings, JSON objects or plain
 * strings, to the PushHandler singleton. Most operations read a "callback" field and pass it to
 * setCallback before the handler call that does the work, so the handler holds that callback when
 * the operation runs. Local messages are scheduled as AlarmManager broadcasts and tracked in a
 * static map keyed by message UID. The UID's hashCode is the PendingIntent request code, so
 * scheduling, starting, cancelling and listing all resolve to the same alarm. The methods in the
 * later part of the class delegate to earlier ones under other names.
 */
package app.client.library.plugin.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.push.core.PushHandler;
import app.push.util.PushHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance with no per-call state of its own; everything persistent lives in
 * PushHandler, PushHelper storage or the static alarm map.
 */
public class PushPlugin {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PushPlugin instance;
    /**
     * Local messages scheduled by scheduleLocalMessage, keyed by message UID (payloadJSON); being
     * static and in memory, entries last only as long as the process.
     */
    private static HashMap<String, PushIntentHolder> pendingAlarms = new HashMap<>();

    private PushPlugin(){}

    public static PushPlugin getInstance() {
        if (instance == null) {
            instance = new PushPlugin();
        }
        return instance;
    }

    /**
     * Expects {groupSeq, callback}; getString throws JSONException when either key is missing, so
     * in that case neither the callback nor the group is sent to the handler.
     */
    public void bindGroup(Context context,String data) throws Exception{
        JSONObject JSON = new JSONObject(data);

        String group = JSON.getString("groupSeq");
        String callback = JSON.getString("callback");
        PushHandler.getInstance().setCallback(context, callback);
        PushHandler.getInstance().registerGroup(context, group);
    }

    /**
     * Maps the stored PUSH_ENABLED flag to the strings "YES" or "NO" for callers that expect text
     * rather than a boolean.
     */
    public String isPushEnabled(Context context) {
        if (PushHelper.getStoredBooleanDefaultTrue("PUSH_ENABLED", context)) {
            return "YES";
        } else {
            return "NO";
        }
    }

    /**
     * Returns whatever value PushHandler holds as the callback, the same value stored by
     * setCallback.
     */
    public String getRegistrationId(Context context) {
        return PushHandler.getInstance().getCallback(context);
    }

    public String getChannelId(Context context) {
        return PushHandler.getInstance().getPsid(context);
    }

    public String getUserId(Context context) {
        return PushHandler.getInstance().getCuid(context);
    }

    public JSONObject getUserInfo(Context context) {
        return PushHandler.getInstance().getClientInfo(context);
    }

    /**
     * Returns the CUID, the same value as getUserId and getCuid.
     */
    public String getStatus(Context context) {
        return PushHandler.getInstance().getCuid(context);
    }

    /**
     * Example: {"badge":"3","badgeNo":"5","callback":"cb"} stores callback "cb" and sends "5";
     * when both badge keys are missing, the JSONException is thrown before the callback is stored.
     */
    public void setBadge(Context context, String data) throws Exception {
        JSONObject JSON = new JSONObject(data);
        String badge;
        // "badgeNo" takes precedence over "badge"
        if(JSON.has("badgeNo"))
            badge = JSON.getString("badgeNo");
        else
            badge = JSON.getString("badge");
        String callback = JSON.getString("callback");
        PushHandler.getInstance().setCallback(context, callback);
        PushHandler.getInstance().initBadgeNo(context, badge);
    }

    /**
     * Uses the same updateBadgeCount path as clearBadgeFromJson, with a fixed count of "0".
     */
    public void clearBadge(Context context) {
        PushHandler.getInstance().updateBadgeCount(context, "0");
    }

    /**
     * Collects the label of each stored holder as a JSON object. Labels that do not parse as a
     * JSON object are printed and skipped, so the array can hold fewer entries than the map; with
     * no stored alarms it is empty.
     */
    public JSONArray getScheduledAlarms() {
        JSONArray alarmData = new JSONArray();
        Iterator iterator = pendingAlarms.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            String data = pendingAlarms.get(key).getLabel();
            try {
                alarmData.put(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return alarmData;
    }

    /**
     * Re-arms a stored local message with a new delay, then drops it from the map. delayTime is
     * parsed before the key check, so a non-numeric delay throws NumberFormatException even for an
     * unknown UID; a valid delay with an unknown UID does nothing.
     */
    public void startStoredAlarm(Context context, String payloadJSON, String delayTime) {
        int delayTimeInMill = Integer.parseInt(delayTime);
        if (!pendingAlarms.containsKey(payloadJSON)) {
            return;
        }
        Intent pushMessage = pendingAlarms.get(payloadJSON).getIntent();

        // The intent and request code match the ones used at scheduling, so the PendingIntent is
        // the same one and the alarm set below replaces the earlier one instead of adding a
        // second.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The message UID's request code matches the alarm scheduled for it. FLAG_UPDATE_CURRENT
        // replaces its extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, payloadJSON.hashCode(), pushMessage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The delay is added to the current wall-clock time; for example "5000" fires about five
        // seconds from now, and RTC_WAKEUP wakes the device for it.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, delayTimeInMill);
        // From API 19, set() may be deferred by the system, so setExact is used to keep the
        // requested time.
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }

        // Once removed, the UID is no longer listed by getScheduledAlarms and cancelAlarm returns
        // early for it.
        pendingAlarms.remove(payloadJSON);
    }

    /**
     * payloadJSON is the map key and the alarm's request code. Scheduling again with the same key
     * replaces the stored holder.
     */
    public void scheduleLocalMessage(Context context, String payloadJSON, String alert, String alertAction, String delayTime, String appID, String receiver, String additionalData) {
        // A non-numeric delay throws NumberFormatException here, before any alarm is set.
        int delayTimeInMill = Integer.parseInt(delayTime);
        Class<?> recieverClass = null;

        // The receiver class is resolved as <package>.push.<receiver>; for example, package
        // com.example with receiver "LocalReceiver" loads com.example.push.LocalReceiver. If
        // loading fails, the error is printed and nothing is scheduled or stored.
        try {
            String receiverClassName = context.getPackageName() + ".push." + receiver;
            ClassLoader loader = getClass().getClassLoader();
            recieverClass = loader.loadClass(receiverClassName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Broadcast action <package>.LOCAL_MESSAGE_ARRIVED, sent explicitly to the loaded receiver
        // class.
        String alarmActionName = context.getPackageName() + ".LOCAL_MESSAGE_ARRIVED";
        Intent pushMessage = new Intent();
        pushMessage.setClass(context.getApplicationContext(), recieverClass);
        pushMessage.setAction(alarmActionName);
        // The receiver gets the additional data as the "JSON" extra and an empty "PSID".
        pushMessage.putExtra("JSON", additionalData);
        pushMessage.putExtra("PSID", "");

        // let the alarm reach the app even when it is stopped, where required
        if (PushHelper.isHoneycombMr1OrHigher()) {
            pushMessage.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        // The request code comes from the message UID, so each local message has a PendingIntent,
        // and so an alarm, of its own.
        PendingIntent pi = PendingIntent.getBroadcast(context, payloadJSON.hashCode(), pushMessage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Same wall-clock timing as startStoredAlarm: now plus delayTimeInMill milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, delayTimeInMill);

        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }

        // Stored only after the alarm is set, so the map holds only messages that reached
        // AlarmManager; startStoredAlarm and cancelAlarm later reuse this intent.
        pendingAlarms.put(payloadJSON, new PushIntentHolder(pushMessage, delayTimeInMill, additionalData));
    }

    /**
     * Rebuilds the PendingIntent from the stored intent and the UID's hashCode so that it matches
     * the one AlarmManager holds, cancels it, and forgets the UID. An unknown UID, including one
     * already started by startStoredAlarm, is a no-op.
     */
    public void cancelAlarm(Context mUnityPlayerCtx, String payloadJSON) {
        if (!pendingAlarms.containsKey(payloadJSON)) {
            return;
        }
        Intent pushMessage = pendingAlarms.get(payloadJSON).getIntent();
        PendingIntent pi = PendingIntent.getBroadcast(mUnityPlayerCtx, payloadJSON.hashCode(), pushMessage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (pushMessage != null) {
            AlarmManager am = (AlarmManager) mUnityPlayerCtx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
        pendingAlarms.remove(payloadJSON);
    }

    /**
     * Cancels only the alarms still in the map, using the same request-code matching as
     * cancelAlarm, then empties the map.
     */
    public void cancelAllAlarms(Context mUnityPlayerCtx) {
        Iterator iterator = pendingAlarms.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            Intent pushMessage = pendingAlarms.get(key).getIntent();
            PendingIntent pi = PendingIntent.getBroadcast(mUnityPlayerCtx, key.hashCode(), pushMessage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (pushMessage != null) {
                AlarmManager am = (AlarmManager) mUnityPlayerCtx.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
            }
        }
        pendingAlarms.clear();
    }

    /**
     * Expects a callback key; the callback is stored, the service is registered, and then the
     * whole object is handed to loadConfig.
     */
    public void updateTags(Context context, JSONObject userInfo) throws Exception {
        String callback = userInfo.getString("callback");
        PushHandler.getInstance().setCallback(context, callback);
        PushHandler.getInstance().registerService(context);
        PushHandler.getInstance().loadConfig(context, userInfo);
    }

    /**
     * Requires cuid, name and callback; a missing key throws before any handler call. The user is
     * stored with the device phone number as custom data, then registered.
     */
    public void bindUser(Context context, JSONObject userInfo) throws Exception {
        String id = userInfo.getString("cuid");
        String name = userInfo.getString("name");
        String callback = userInfo.getString("callback");

        PushHandler.getInstance().setCallback(context, callback);
        String dataStr = PushHelper.getPhoneNumber(context);
        PushHandler.getInstance().setUserInfo(context, id, name, dataStr);
        //gcm register user
        PushHandler.getInstance().registerUser(context, id, name);

    }

    /**
     * Stores the given user with the phone number before unregistering, so afterwards the handler
     * still holds this CUID and name rather than empty values.
     */
    public void unbindUser(Context context, JSONObject userInfo) throws Exception {
        String id = userInfo.getString("cuid");
        String name = userInfo.getString("name");
        String callback = userInfo.getString("callback");

        PushHandler.getInstance().setCallback(context, callback);
        String dataStr = PushHelper.getPhoneNumber(context);
        PushHandler.getInstance().setUserInfo(context, id, name, dataStr);
        PushHandler.getInstance().unregisterUser(context, id, name);
    }

    /**
     * stopService runs before the new callback is stored, so only the handler's stopPushService
     * call follows setCallback.
     */
    public void stopPushService(Context context, JSONObject json) throws Exception {
        String callback = json.getString("callback");
        stopService(context);
        PushHandler.getInstance().setCallback(context, callback);
        PushHandler.getInstance().stopPushService(context);
    }

    public void unbindGroup(Context context,String data) throws Exception {
        JSONObject JSON = new JSONObject(data);
        String group = JSON.getString("groupSeq");
        String callback = JSON.getString("callback");
        PushHandler.getInstance().setCallback(context, callback);
        PushHandler.getInstance().unregisterGroup(context, group);
    }

    public void clearNotifications(Context context) {
        PushHandler.getInstance().clearNotifications(context);
    }

    public void stopService(Context context) {
        PushHandler.getInstance().unregisterPush(context);
    }

    /**
     * Expects {notification, callback}; the notification value is passed to removeNotification as
     * a string.
     */
    public void dismissNotification(Context context, String data) throws Exception {
        JSONObject JSON = new JSONObject(data);
        String data1 = JSON.getString("notification");
        String callback = JSON.getString("callback");
        PushHandler.getInstance().setCallback(context, callback);
        PushHandler.getInstance().removeNotification(context, data1);
    }

    /**
     * When id is empty, falls back to CLIENT_UID from the stored client info. If that key is
     * absent, the exception is printed and id is left as it was. The package name is the app
     * identifier and the remaining arguments are fixed values.
     */
    public void sendMessage(Context context, String id, String msg, String title, String custom, String action, String callback) {
        PushHandler.getInstance().setCallback(context, callback);
        Date dt = new Date();
        // Local-time send timestamp, formatted by the device clock at call time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        String time = format.format(dt);

        if(TextUtils.isEmpty(id)) {
            try {
                JSONObject userInfo = getUserInfo(context);
                id = userInfo.getString("CLIENT_UID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PushHandler.getInstance().sendMessage(context, id, context.getPackageName(), msg, "alert.aif", time, "E", "device-android", custom, "3", "N", title, action);
    }

    /**
     * Example: {"badgeNo":"2"} sends "2" to updateBadgeCount; unlike setBadge, no callback is read
     * or stored.
     */
    public void clearBadgeFromJson(Context context,String data) throws Exception {
        JSONObject JSON = new JSONObject(data);
        String badge;
        // "badgeNo" takes precedence over "badge"
        if(JSON.has("badgeNo"))
            badge = JSON.getString("badgeNo");
        else
            badge = JSON.getString("badge");
        PushHandler.getInstance().updateBadgeCount(context, badge);
    }

    public void setCallback(Context context, String callback) {
        PushHandler.getInstance().setCallback(context, callback);
    }

    public void setUserInfo(Context context, String id, String name, String custom) {
        PushHandler.getInstance().setUserInfo(context, id, name, custom);
    }

    public String getCuid(Context context) {
        return PushHandler.getInstance().getCuid(context);
    }

    public String getPsid(Context context) {
        return PushHandler.getInstance().getPsid(context);
    }

    /**
     * {CLIENT_UID, CLIENT_NAME, CLIENT_PHONENUMBER, CLIENT_PSID}.
     */
    public JSONObject getPushInfo(Context context) {
        return PushHandler.getInstance().getClientInfo(context);
    }

    public void setPushInfo(Context context, String cuid, String cname, String phoneNumber) {
        PushHandler.getInstance().setUserInfo(context, cuid, cname, phoneNumber);
    }

    /**
     * Clears the stored CUID, CNAME and phone number, with no server call.
     */
    public void removePushInfo(Context context) {
        PushHandler.getInstance().setUserInfo(context, "", "", "");
    }

    /**
     * {callback}: the callback that gets the results of later push calls.
     */
    public void setPushNotification(Context context, String data) {
        try {
            setCallback(context, new JSONObject(data).getString("callback"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "YES" when the push agent app named in res/Manifest.xml (agent-package-name) is installed.
     */
    public String isAgentInstalled(Context context) {
        // An empty or null agent name means no agent is configured, so "NO"; otherwise
        // getPackageInfo throws NameNotFoundException when the package is not installed.
        String agentPackage = PushHandler.getInstance().getConfig(context).getAgentPackageName();
        if (TextUtils.isEmpty(agentPackage)) {
            return "NO";
        }
        try {
            context.getPackageManager().getPackageInfo(agentPackage, 0);
            return "YES";
        } catch (PackageManager.NameNotFoundException e) {
            return "NO";
        }
    }

    /**
     * Opens the store page of the push agent app (agent-package-name) when it is not installed
     * yet. In-app push configurations name no agent, and nothing happens.
     */
    public void installAgent(Context context) {
        String agentPackage = PushHandler.getInstance().getConfig(context).getAgentPackageName();
        if (TextUtils.isEmpty(agentPackage) || "YES".equals(isAgentInstalled(context))) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + agentPackage));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * {cuid, name, callback}: registers the service and the user in one request.
     */
    public void registerServiceAndUser(Context context, JSONObject userInfo) throws Exception {
        String id = userInfo.getString("cuid");
        String name = userInfo.getString("name");
        String callback = userInfo.getString("callback");

        PushHandler.getInstance().setCallback(context, callback);
        PushHandler.getInstance().registerServiceAndUser(context, id, name);
    }

    /**
     * {callback, settings of loadConfig}: registers the push service.
     */
    public void registerService(Context context, JSONObject userInfo) throws Exception {
        updateTags(context, userInfo);
    }

    /**
     * {cuid, name, callback}: stores the user and registers it.
     */
    public void registerUser(Context context, JSONObject userInfo) throws Exception {
        bindUser(context, userInfo);
    }

    /**
     * {callback}: unregisters the push service and stops it.
     */
    public void unregisterService(Context context, JSONObject json) throws Exception {
        stopPushService(context, json);
    }

    /**
     * {groupSeq, callback}.
     */
    public void registerUserGroup(Context context, String data) throws Exception {
        bindGroup(context, data);
    }

    /**
     * {groupSeq, callback}.
     */
    public void unregisterUserGroup(Context context, String data) throws Exception {
        unbindGroup(context, data);
    }

    /**
     * {badgeNo or badge, callback}: sets the badge number kept by the push server.
     */
    public void initBadgeNumber(Context context, String data) throws Exception {
        setBadge(context, data);
    }

    /**
     * {badgeNo or badge}: sets the badge number on the launcher icon.
     */
    public void setDeviceBadgeCount(Context context, String data) throws Exception {
        clearBadgeFromJson(context, data);
    }

    /**
     * {notification, callback}: reports the notification as read.
     */
    public void readNotification(Context context, String data) throws Exception {
        dismissNotification(context, data);
    }

    /**
     * Arguments are passed by position, so serviceCode becomes the title, ext the custom data and
     * badge the action.
     */
    public void sendNotification(Context context, String cuid, String message, String serviceCode, String ext, String badge, String callback) {
        sendMessage(context, cuid, message, serviceCode, ext, badge, callback);
    }

    public void clearNotificationCenter(Context context) {
        clearNotifications(context);
    }

    /**
     * "SUCCESS" when a received notification is stored, else "FAIL".
     */
    public String hasNotification(Context context) {
        return PushHandler.getInstance().checkJsonData(context);
    }

    public String getLastNotification(Context context) {
        return PushHandler.getInstance().getJsonData(context);
    }

    /**
     * messageUID is the alarm key, wait the delay in milliseconds, receiver the class-name suffix
     * and data the extra delivered to the receiver.
     */
    public void scheduleLocalNotification(Context context, String messageUID, String message, String ext, String wait, String icon, String receiver, String data) {
        scheduleLocalMessage(context, messageUID, message, ext, wait, icon, receiver, data);
    }

    public void presentLocalNotification(Context context, String messageUID, String delayTime) {
        startStoredAlarm(context, messageUID, delayTime);
    }

    public JSONArray getLocalNotifications() {
        return getScheduledAlarms();
    }

    public void cancelLocalNotification(Context context, String messageUID) {
        cancelAlarm(context, messageUID);
    }

    public void cancelAllLocalNotifications(Context context) {
        cancelAllAlarms(context);
    }
}
