/*
 * Turns the host app's push calls into Intents passed to PushHelper.dispatchIntent: registering
 * the service and the user, groups, badges, sending, read confirmations and unregistering. Each
 * Intent carries a "BUNDLE" extra naming the operation, plus a RegistrationInfo, DataMessage,
 * NotifyMessage or string payload. Calls are routed by one static PushConfig: propertyPushType
 * "ALL" goes to both the GCM (FCM) path and the UPNS path, and otherwise pushType picks one of
 * them. loadConfig builds that config once per process from an XML asset and writes many values
 * into PushHelper's stored preferences, which later calls read back (CUID, CNAME, GCM_PSID,
 * UPNS_PSID, RECEIVER_SERVER_URL). Most entry points load the config lazily when it is null, but
 * sendMessage, getPsid and registerGcmServiceAndUser need it to exist already.
 */
package app.push.core;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import app.client.push.library.service.LogReporter;
import app.client.push.library.service.PushRegistrar;
import app.push.sdk.core.common.DataMessage;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.IntervalConfig;
import app.push.sdk.core.common.NotifyMessage;
import app.push.sdk.core.common.PushConfig;
import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.common.RegistrationInfo;
import app.push.util.AppInfo;
import app.push.util.CryptoHelper;
import app.push.util.PushHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressLint("NewApi")
public class PushHandler {
    /**
     * Single instance for the process, created on the first getInstance call; every method works
     * on the static state below, so the instance carries no data of its own.
     */
    private static PushHandler mInstance;
    /**
     * Shared by every method and by every caller of getConfig. It is replaced only when loadConfig
     * parses the manifest and set to null only by clearConfig.
     */
    private static PushConfig config;
    /**
     * The two values stored into mode: registerService sets modeDefault and registerServiceAndUser
     * sets modeUser, in both cases only on their GCM-only branch.
     */
    public static int modeDefault = 1;
    public static int modeUser = 2;
    /**
     * Public and static, so the last GCM-only registration call decides its value for the whole
     * process; the ALL and UPNS branches leave it unchanged.
     */
    public static int mode = 1;

    /**
     * Log tag for the library banner that loadConfig writes once per process.
     */
    String logTag = "UPNS";
    /**
     * Static, so the manifest is parsed at most once per process unless clearConfig resets it.
     */
    public static boolean manifestLoaded = false; // manifest 파일 파싱 여부
    /**
     * Guards the library banner in loadConfig. clearConfig does not reset it, so the banner
     * appears once per process even when the manifest is parsed again.
     */
    static boolean legacyInfoLogged = false;

    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private PushHandler() {
    }

    // 초기화
    public static PushHandler getInstance() {
        // The check and the assignment are not guarded by a lock, so the first call is expected to
        // come from one thread.
        if (mInstance == null) {
            mInstance = new PushHandler();
        }
        return mInstance;
    }

    /**
     * Gives the action prefix that only the two UPNS service registrations use. An "agent" app
     * type sends to the agent service type taken from the manifest's agent-service-type tag, and
     * any other type sends to the app's own package name. Every other Intent in this class is
     * built from the package name directly.
     */
    private String getActionPrefix(Context context) {
        String prefix = context.getPackageName();
        // getConfig loads the config if needed, so this prefix is never computed against a null
        // config.
        if (getConfig(context).getAppType().equals("agent")) {
            prefix = getConfig(context).getAgentServiceType();
        }
        return prefix;
    }

    /**
     * gcm 뱃지 초기화
     *
     * @param context
     * @param badgeNo
     */
    private void initBadgeNoGcm(Context context, String badgeNo) {
        // Nothing is sent until PushHelper reports a completed GCM registration, so calling this
        // before the service is registered only logs and returns.
        if (!PushHelper.isRegistrationComplete(context, "GCM")) {
            DebugLog.debug("[initBadgeNoUPNS] unregister service");
            return;
        }
        Intent intent;
        intent = new Intent(context.getPackageName() + ".ACTION_GCM");
        intent.putExtra("BUNDLE", ".GCM_INITBADGENO");
        // The badge travels as a JSON string with PNSID and BADGENO. With fixed string keys, put
        // does not throw in practice, and the catch only prints.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("PNSID", "GCM");
            jObj.put("BADGENO", badgeNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("badge_info", jObj.toString());
        PushHelper.dispatchIntent(context, intent);
    }

    /**
     * upns 뱃지 초기화
     * @param context
     * @param badgeNo
     */
    private void initBadgeNoUpns(Context context, String badgeNo) {
        // Same completion check as the GCM variant, but against "UPNS"; initBadgeNo calls both in
        // ALL mode and each one checks its own registration.
        if (!PushHelper.isRegistrationComplete(context, "UPNS")) {
            DebugLog.debug("[initBadgeNoUPNS] unregister service");
            return;
        }
        Intent intent;
        intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        intent.putExtra("BUNDLE", ".UPNS_INITBADGENO");
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("PNSID", "UPNS");
            jObj.put("BADGENO", badgeNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("badge_info", jObj.toString());
        PushHelper.dispatchIntent(context, intent);
    }

    /**
     * gcm 유저 등록
     * @param context
     * @param cuid
     * @param cname
     */
    private void registerGcmUser(Context context, String cuid, String cname) {
        // checkUserId loads the config if it is missing, which is why the config fields below can
        // be read without another null check.
        if (!checkUserId(context, cuid)) {
            return;
        }
        RegistrationInfo obj = new RegistrationInfo();
        obj.setPackageName(PushHelper.getAppPackageName(context));
        obj.setDeviceId(PushHelper.getDeviceId(context));

        obj.setUid(cuid);
        obj.setName(cname);
        obj.setAppId(config.getAppId());
        obj.setAppSecret(config.getAppSecret());
        obj.setVersion(config.getVersion());
        obj.setPushType("GCM");
        // Uses the stored GCM_PSID instead of fetching a token. registerGcmServiceAndUser writes
        // that key, registerGcmService does not, so after a service-only registration this value
        // is whatever an earlier call left behind.
        obj.setPsid(PushHelper.getStoredString("GCM_PSID",context));

        Intent intent;
        intent = new Intent(context.getPackageName() + ".ACTION_GCM");
        intent.putExtra("BUNDLE", ".GCM_REG_USER");
        intent.putExtra("regist_push_info", obj);
        PushHelper.dispatchIntent(context, intent);

    }

    /**
     * upns 유저 등록
     * @param context
     * @param cuid
     * @param cname
     */
    private void registerUpnsUser(Context context, String cuid, String cname) {
        if (!checkUserId(context, cuid)) {
            return;
        }
        RegistrationInfo obj = new RegistrationInfo();
        obj.setPackageName(PushHelper.getAppPackageName(context));
        obj.setDeviceId(PushHelper.getDeviceId(context));

        obj.setUid(cuid);
        obj.setName(cname);
        obj.setAppId(config.getAppId());
        obj.setAppSecret(config.getAppSecret());
        obj.setVersion(config.getVersion());
        Intent intent;
        // Both branches send the same action and bundle and read UPNS_PSID; only the push type
        // differs. Example: pushType "UPNS" sends "UPNS", while "UPNC" (set when data-encryption
        // is y) sends "UPNC".
        if (config.getPushType().equals("UPNS")) {
            obj.setPushType("UPNS");
            obj.setPsid(PushHelper.getStoredString("UPNS_PSID",context));
            intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".UPNS_REG_USER");
        } else {
            obj.setPushType("UPNC");
            obj.setPsid(PushHelper.getStoredString("UPNS_PSID",context));
            intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".UPNS_REG_USER");
        }
        intent.putExtra("regist_push_info", obj);
        PushHelper.dispatchIntent(context, intent);

    }

    /**
     * Registers the device for GCM without a user: it fetches an FCM token in the background and
     * sends it with the app's policy but no uid or name. getToken blocks on network I/O, which is
     * why it runs in an AsyncTask, and the Intent is dispatched from that worker thread.
     */
    private void registerGcmService(final Context context) {
        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Without a network the task ends quietly: there is no toast and no error
                    // report, unlike the exception path below.
                    if (!PushHelper.checkNetworkAvailable(context)) {
                        DebugLog.debug("Network is Not Support");
                        return null;
                    }
                    /** fcm 토큰 */
                    String regId = FirebaseInstanceId.getInstance().getToken(config.getFcmSenderId(), "FCM");
                    // An empty token is only reported, and no registration is sent.
                    // Unlike registerGcmServiceAndUser, the token is not stored as GCM_PSID.
                    if (TextUtils.isEmpty(regId)) {

                        if(PushHelper.logEnabled) {
                            LogReporter.getInstance(context).logError(DebugLog.format("gcm token is null"));
                        }
                        return null;
                    }
                    // From here the fresh token becomes the PSID directly; no stored key is read
                    // or written.
                    PushLog.info("PushHandler", "registerGcmService regId:: " + regId);
                    RegistrationInfo obj = new RegistrationInfo();
                    obj.setPackageName(PushHelper.getAppPackageName(context));
                    obj.setDeviceId(PushHelper.getDeviceId(context));
                    obj.setPhoneNumber(PushHelper.getPhoneNumber(context));
                    obj.setPsid(regId);
                    obj.setPushType("GCM");
                    obj.setAppId(config.getAppId());
                    obj.setAppSecret(config.getAppSecret());
                    obj.setVersion(config.getVersion());
                    obj.setPolicy(config.getPolicy());
                    Intent intent;
                    intent = new Intent(context.getPackageName() + ".ACTION_GCM");
                    intent.putExtra("BUNDLE", ".GCM_REG_PUSHSERVICE");
                    intent.putExtra("regist_push_info", obj);
                    PushHelper.dispatchIntent(context, intent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if(PushHelper.logEnabled) {
                        LogReporter.getInstance(context).logError(DebugLog.formatException(ex));
                    }
                    PushHelper.showTokenFailureToast(context);
                }
                return null;
            }
        };

        // On API 11 and later the task runs on the shared thread pool instead of the serial
        // default executor, so it does not wait behind other AsyncTasks in the app.
        if (Build.VERSION.SDK_INT >= 11) {
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            async.execute(null, null, null);
        }

    }

    /**
     * upns 서비스 등록
     * @param context
     */
    private void registerUpnsService(final Context context) {

        // Only "inapp" apps run the push service themselves. It is started only when a
        // UPNS_SERVER_URL is stored, though the log line below is written either way.
        if (getConfig(context).getAppType().equals("inapp")) {
            if (!PushHelper.isUpnsServiceRunning(context)) {
                String url = PushHelper.readString("UPNS_SERVER_URL", context, null);
                if (url != null) {
                    startPushService(context);
                }
                PushLog.info("PushHandler", "registerUpnsService start pushservice!!");
            }
        }

        RegistrationInfo obj = new RegistrationInfo();
        obj.setPackageName(PushHelper.getAppPackageName(context));
        obj.setDeviceId(PushHelper.getDeviceId(context));
        obj.setPhoneNumber(PushHelper.getPhoneNumber(context));
        // Reuses the PSID stored by an earlier UPNS registration; on a first registration this is
        // whatever PushHelper returns for a missing key.
        obj.setPsid(PushHelper.getStoredString("UPNS_PSID",context));

        // Chooses the registered type. Examples: property "ALL" without encryption sends "UPNS";
        // property "ALL" with data-encryption y has pushType "UPNC" and sends "UPNC"; property
        // "UPNS" sends "UPNS". The GCM check keeps a GCM config from being relabelled even when
        // dataEncryption is set.
        String pushType = ("ALL".equals(config.getPropertyPushType()) ? "UPNS" : config.getPushType());
        obj.setPushType(((!config.getPushType().equals("GCM") && config.isDataEncryption()) ? "UPNC" : pushType));

        // The user comes from storage with "GUEST" as the default, so a service registration made
        // before setUserInfo registers as GUEST.
        obj.setUid(PushHelper.readString("CUID", context, "GUEST"));
        obj.setName(PushHelper.readString("CNAME", context, "GUEST"));

        obj.setAppId(config.getAppId());
        obj.setAppSecret(config.getAppSecret());
        obj.setVersion(config.getVersion());
        obj.setPolicy(config.getPolicy());

        // The check runs after the object is built because the uid comes from storage. When guests
        // are not allowed and no real CUID is stored, nothing is sent.
        if (!checkUserId(context, obj.getUid())) {
            return;
        }
        obj.setCustomerCode(config.getCustomerCode());

        // Set-top boxes register under a box identifier instead of the user name: first the live
        // id, then the stored STB_ID. When both are empty, the stored CNAME stays.
        if (config.getDeviceType().equals("stb")) {
            String name = PushHelper.getStbId();
            if (TextUtils.isEmpty(name)) {
                name = PushHelper.getStoredString("STB_ID",context);
            }
            if (!TextUtils.isEmpty(name))
                obj.setName(name);
        }

        String prefix = getActionPrefix(context);

        Intent intent = new Intent(prefix + ".ACTION_UPNS");
        intent.putExtra("BUNDLE", ".UPNS_REG_PUSHSERVICE");
        intent.putExtra("regist_push_info", obj);
        PushLog.info("PushHandler", "registerUpnsService sendBroadcast!!");
        PushHelper.dispatchIntent(context, intent);
    }

    /**
     * upns 서비스 등록 및 유저 등록
     * @param context
     * @param cuid
     * @param cname
     */
    private void registerUpnsServiceAndUser(Context context, String cuid, String cname) {
        // Unlike registerUpnsService, the caller's cuid is checked up front, before the push
        // service is started.
        if (!checkUserId(context, cuid)) {
            return;
        }
        if (getConfig(context).getAppType().equals("inapp")) {
            if (!PushHelper.isUpnsServiceRunning(context)) {

                String url = PushHelper.readString("UPNS_SERVER_URL", context, null);
                if (url != null) {
                    startPushService(context);
                }
                PushLog.info("PushHandler", "[registerUpnsServiceAndUser] start pushservice!!");
            }
        }

        // Only CNAME is stored here; CUID keeps whatever setUserInfo or the GCM path last wrote.
        PushHelper.putString("CNAME", cname, context);
        RegistrationInfo obj = new RegistrationInfo();
        obj.setPackageName(PushHelper.getAppPackageName(context));
        obj.setUid(cuid);
        obj.setDeviceId(PushHelper.getDeviceId(context));
        obj.setPhoneNumber(PushHelper.getPhoneNumber(context));
        obj.setPsid(PushHelper.getStoredString("UPNS_PSID",context));

        // Same push type rule as registerUpnsService, so both UPNS registration paths always
        // report the same type for one config.
        String pushType = ("ALL".equals(config.getPropertyPushType()) ? "UPNS" : config.getPushType());
        obj.setPushType(((!config.getPushType().equals("GCM") && config.isDataEncryption()) ? "UPNC" : pushType));
        obj.setAppId(config.getAppId());
        obj.setAppSecret(config.getAppSecret());
        obj.setVersion(config.getVersion());
        obj.setCustomerCode(config.getCustomerCode());
        obj.setName(cname);

        String prefix = getActionPrefix(context);

        Intent intent = new Intent(prefix + ".ACTION_UPNS");
        intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER");
        intent.putExtra("regist_push_info", obj);
        PushLog.info("PushHandler", "[registerUpnsServiceAndUser] sendBroadcast!!");
        PushHelper.dispatchIntent(context,intent);
    }

    /**
     * Registers service and user with GCM in a single request: it fetches an FCM token in the
     * background, stores it as GCM_PSID and sends it with the caller's uid and name.
     * registerServiceAndUser calls it with GUEST/GUEST in ALL mode under a non-user policy. It
     * reads config without loading it, so a loaded config is a precondition; otherwise the
     * resulting exception takes the error path below.
     */
    public void registerGcmServiceAndUser(final Context context, final String cuid, final String cname) {

        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (!PushHelper.checkNetworkAvailable(context)) {
                        DebugLog.debug("Network is Not Support");
                        return null;
                    }

                    PushLog.info("PushHandler","Firebase App Init");
                    // Firebase is initialised before any FirebaseInstanceId call. That matters
                    // when this runs before the app has initialised Firebase itself.
                    FirebaseApp.initializeApp(context);
                    // With the refresh-token option on and a token already stored, deleting the
                    // instance id makes the getToken call below return a new token instead of the
                    // old one.
                    if(PushHelper.isRefreshTokenRegistered(context)) {
                        DebugLog.info("delete fcm token");
                        String oldToken = PushHelper.readString("GCM_PSID",context,"");
                        if(!TextUtils.isEmpty(oldToken)) {
                            DebugLog.info("old token : " +oldToken);
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        }
                    }
                    PushLog.info("PushHandler","Firebase App Init end ");

                    String regId = FirebaseInstanceId.getInstance().getToken(config.getFcmSenderId(), "FCM");

                    PushLog.info("PushHandler","[registerGcmServiceAndUser] regId: " + regId);
                    if (TextUtils.isEmpty(regId)) {
                        if(PushHelper.logEnabled) {
                            LogReporter.getInstance(context).logError(DebugLog.format("gcm token is null"));
                        }
                        return null;
                    }

                    // The user is stored only when GCM is the active type. In ALL mode the type is
                    // UPNS or UPNC, so the GUEST/GUEST pair that registerServiceAndUser may pass
                    // here does not overwrite the stored user.
                    if (config.getPushType().equals("GCM")) {
                        PushHelper.putString("CUID", cuid, context);
                        PushHelper.putString("CNAME", cname, context);
                    }
                    // Stored on every successful call. registerGcmUser, unregisterUser,
                    // sendMessage, getPsid and removeNotification read it later.
                    PushHelper.putString("GCM_PSID", regId, context);

                    RegistrationInfo obj = new RegistrationInfo();
                    obj.setPackageName(PushHelper.getAppPackageName(context));
                    obj.setUid(cuid);
                    obj.setName(cname);
                    obj.setDeviceId(PushHelper.getDeviceId(context));
                    obj.setPhoneNumber(PushHelper.getPhoneNumber(context));
                    obj.setPsid(regId);
                    obj.setPushType("GCM");
                    obj.setAppId(config.getAppId());
                    obj.setAppSecret(config.getAppSecret());
                    obj.setVersion(config.getVersion());
                    obj.setCustomerCode(config.getCustomerCode());

                    Intent intent;
                    intent = new Intent(context.getPackageName() + ".ACTION_GCM");
                    intent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER");
                    intent.putExtra("regist_push_info", obj);
                    PushHelper.dispatchIntent(context,intent);


                } catch (Exception ex) {
                    ex.printStackTrace();
                    if(PushHelper.logEnabled) {
                        LogReporter.getInstance(context).logError(DebugLog.formatException(ex));
                    }
                    PushHelper.showTokenFailureToast(context);
                }
                return null;
            }
        };
        if (Build.VERSION.SDK_INT >= 11) {
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            async.execute(null, null, null);
        }

    }

    /**
     * 그룹 등록
     * @param context
     * @param gnames
     */
    public void registerGroup(Context context, String gnames) {
        Intent intent;
        if (config == null) {
            initConfig(context);
        }
        // In ALL mode groups go to UPNS only, unlike unregisterPush, which unregisters both paths.
        if (config.getPropertyPushType().equals("ALL") || config.getPushType().equals("UPNS")) {
            intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".UPNS_REG_GROUP");
        } else {
            intent = new Intent(context.getPackageName() + ".ACTION_GCM");
            intent.putExtra("BUNDLE", ".GCM_REG_GROUP");
        }
        // gnames is passed on as one string; this method does not split or check it.
        intent.putExtra("group_info", gnames);
        PushHelper.dispatchIntent(context, intent);
    }


    /**
     * Setting config to null also resets manifestLoaded, so the next initConfig parses the
     * manifest again and fills config.
     */
    public void clearConfig() {
        if (config != null) {
            config = null;
        }
        // Stored values from the last parse, such as RECEIVER_SERVER_URL and API_TYPE, stay in
        // preferences. legacyInfoLogged also stays set.
        manifestLoaded = false;
    }

    public void clearJsonData(Context context) {
        // Writes an empty string instead of removing the key, which is enough for checkJsonData to
        // return "FAIL" afterwards.
        PushHelper.putString("JSON_DATA", "",context);
    }

    /**
     * 유저 데이터 조회
     * @param context
     */
    public void readUserInfo(Context context) {
        String CUID = PushHelper.getStoredString("CUID",context);
        String CNAME = PushHelper.getStoredString("CNAME",context);
        String PHONENUM = PushHelper.getStoredString("PHONENUM",context);
    }

    /**
     * 메시지 전송
     * @param context
     * @param pid
     * @param pkg
     * @param title
     * @param title2
     * @param message
     * @param badgeno
     * @param url
     * @param img
     * @param link
     * @param push_date
     * @param push_type
     * @param send_type
     */
    public void sendMessage(Context context, String pid, String pkg, String title, String title2, String message, String badgeno, String url,
                            String img, String link, String push_date, String push_type,
                            String send_type) {
        DataMessage obj;
        Intent intent;
        // The two branches below differ only in PnsId, the PSID key and the action. The UPNS
        // branch sends the configured type itself, so "UPNC" reaches the receiver unchanged, while
        // the GCM branch always sends "GCM".
        String packageName = PushHelper.getAppPackageName(context);
        // Every non-GCM type, including "UPNC", sends over UPNS with UPNS_PSID. From pid on, the
        // arguments are the fields of rcv_register_message.ctl in this order: CUID, APP_ID,
        // MESSAGE, SOUNDFILE, RESERVEDATE, TYPE, SENDERCODE, EXT, PRIORITY, ISPUBLICPUSH,
        // SERVICECODE, BADGENO.
        if (!config.getPushType().equals("GCM")) {
            obj = new DataMessage();
            obj.setCuid(pid);
            obj.setPackageName(packageName);
            obj.setMessage(title);
            obj.setSoundFile(title2);
            obj.setReserveDate(message);
            obj.setType(badgeno);
            obj.setSenderCode(url);
            obj.setExt(img);
            obj.setPriority(link);
            obj.setIsPublicPush(push_date);
            obj.setServiceCode(push_type);
            obj.setBadgeNo(send_type);
            obj.setPnsId(config.getPushType());
            obj.setReceiverServerUrl(config.getReceiverServerUrl());
            obj.setPsid(PushHelper.getStoredString("UPNS_PSID", context));
            obj.setAppId(config.getAppId());
            obj.setAppSecret(config.getAppSecret());
            obj.setVersion(config.getVersion());

            intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".UPNS_SEND_MESSAGE");
            intent.putExtra("send_msg_info", obj);
            PushHelper.dispatchIntent(context, intent);
        } else {
            obj = new DataMessage();
            obj.setCuid(pid);
            obj.setPackageName(packageName);
            obj.setMessage(title);
            obj.setSoundFile(title2);
            obj.setReserveDate(message);
            obj.setType(badgeno);
            obj.setSenderCode(url);
            obj.setExt(img);
            obj.setPriority(link);
            obj.setIsPublicPush(push_date);
            obj.setServiceCode(push_type);
            obj.setBadgeNo(send_type);
            obj.setPnsId("GCM");
            obj.setReceiverServerUrl(config.getReceiverServerUrl());
            obj.setPsid(PushHelper.getStoredString("GCM_PSID", context));
            obj.setAppId(config.getAppId());
            obj.setAppSecret(config.getAppSecret());
            obj.setVersion(config.getVersion());

            intent = new Intent(context.getPackageName() + ".ACTION_GCM");
            intent.putExtra("BUNDLE", ".GCM_SEND_MESSAGE");
            intent.putExtra("send_msg_info", obj);
            PushHelper.dispatchIntent(context, intent);
        }

    }

    /**
     * 콜백 url 세팅
     * @param context
     * @param callback
     */
    public void setCallback(Context context, String callback) {
        PushHelper.putString("CALLBACK", callback, context);
    }

    /**
     * alarm 인터벌 세팅
     * @param context
     * @param interval
     */
    public void setAlarmInterval(Context context, long interval) {
        // The value goes straight to the keep-alive setter. loadConfig passes seconds times 1000
        // to the same setter, so milliseconds are expected, and a later manifest parse with UPNS
        // settings overwrites this value.
        PushHelper.setKeepAliveInterval(interval, context);
    }

    /**
     * json 데이터 저장
     * @param context
     * @param json
     */
    public void setJsonData(Context context, String json) {
        PushHelper.putString("JSON_DATA", json, context);
    }

    /**
     * 유저정보 세팅
     * @param context
     * @param cuid
     * @param cname
     * @param phonenum
     */
    public void setUserInfo(Context context, String cuid, String cname, String phonenum) {
        // These keys feed the UPNS service registration (CUID and CNAME, default GUEST), GCM
        // unregistration, getClientInfo and the CUID in read confirmations built by
        // removeNotification.
        PushHelper.putString("CUID", cuid, context);
        PushHelper.putString("CNAME", cname, context);
        PushHelper.putString("PHONENUM", phonenum, context);
    }

    /**
     * 서비스시작
     * @param context
     */
    public void startPushService(Context context) {
        Intent intent;
        if (config == null) {
            initConfig(context);
        }
        // Only UPNS-type configs run the push service, and only once a UPNS_SERVER_URL is stored;
        // otherwise the call does nothing.
        if (!config.getPushType().equals("GCM")) {
            String url = PushHelper.readString("UPNS_SERVER_URL", context, null);
            if (url != null) {
                intent = new Intent(context.getPackageName() + ".START_PUSHSERVICE");
                // The whole current config is handed to the service, so settings that loadConfig
                // applies later reach it only on the next start.
                intent.putExtra("push_config_info", config);
                PushHelper.dispatchIntent(context, intent);
            }
        }
    }

    /**
     * 서비스종료
     * @param context
     */
    public void stopPushService(Context context) {
        if (config == null) {
            initConfig(context);
        }
        // The stop Intent is sent whatever the push type is, and any exception from dispatching it
        // is dropped.
        DebugLog.info("stop upns service");
        try {
            Intent intent = new Intent(context.getPackageName() + ".STOP_PUSHSERVICE");
            PushHelper.dispatchIntent(context, intent);
        } catch (Exception ex) {
        }
    }

    // UPNS 해지
    private void unregisterUpnsService(Context context) {
        // Carries no payload; the receiver of .UPNS_UNREG_PUSHSERVICE works from its own stored
        // state.
        Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        intent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE");
        PushHelper.dispatchIntent(context, intent);
    }

    // GCM 해지
    private void unregisterGcmService(Context context) {
        // Unregisters GCM in the background, because deleteInstanceId blocks on network I/O. Only
        // IOException is caught, so other failures end the task without a report.
        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (config == null) {
                        initConfig(context);
                    }
                    FirebaseApp.initializeApp(context);
                    // Deleting the instance id invalidates the current FCM token. The GCM_PSID
                    // read next is the stored preference value, not a new token.
                    FirebaseInstanceId.getInstance().deleteInstanceId();

                    String regId = PushHelper.getStoredString("GCM_PSID",context);
                    RegistrationInfo obj = new RegistrationInfo();

                    if (config.getPolicy().equals("user")) {
                        obj.setUid(PushHelper.readString("CUID", context, "GUEST"));
                    } else {
                        obj.setUid("GUEST");
                        DebugLog.log("UnRegister GCM [ GUEST ]");
                    }

                    obj.setName(PushHelper.readString("CNAME", context, "GUEST"));
                    obj.setPackageName(PushHelper.getAppPackageName(context));
                    obj.setDeviceId(PushHelper.getDeviceId(context));
                    obj.setPhoneNumber(PushHelper.getPhoneNumber(context));
                    obj.setPushType("GCM");
                    obj.setPsid(regId);

                    // The result comes back through onResultReceived and is broadcast as
                    // ACTION_COMPLETED with API_TYPE "GCM", the .UNREG_PUSHSERVICE bundle and the
                    // result map's toString as RESULT.
                    new PushRegistrar() {
                        @Override
                        public void onResultReceived(Map<String, String> param) {

                            PushLog.info("unregisterGcmService", "[unregisterGcmService] task Completed! resultCode : " + param.toString());

                            Intent completedIntent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                            completedIntent.putExtra("API_TYPE", "GCM");
                            completedIntent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                            completedIntent.putExtra("RESULT", param.toString());
                            PushHelper.dispatchIntent(context, completedIntent);
                        }
                    }.onStopped(context);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                return null;
            }
        };
        if (Build.VERSION.SDK_INT >= 11) {
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            async.execute(null, null, null);
        }

    }

    public void unregisterPush(Context context) {
        if (config == null) {
            initConfig(context);
        }
        // ALL unregisters both services. Types accepted by PushHelper.isUpnsOrUpncType go to UPNS
        // only, and everything else to GCM only.
        if (config.getPropertyPushType().equals("ALL")) {
            unregisterGcmService(context);
            unregisterUpnsService(context);
        } else if (PushHelper.isUpnsOrUpncType(config.getPushType())) {
            unregisterUpnsService(context);
        } else {
            unregisterGcmService(context);
        }

    }

    // 그룹 해지
    public void unregisterGroup(Context context, String gnames) {
        Intent intent;
        if (config == null) {
            initConfig(context);
        }
        // Same routing as registerGroup, so a group is removed from the same service it was added
        // to.
        if (config.getPropertyPushType().equals("ALL") || config.getPushType().equals("UPNS")) {
            intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".UPNS_UNREG_GROUP");
        } else {
            intent = new Intent(context.getPackageName() + ".ACTION_GCM");
            intent.putExtra("BUNDLE", ".GCM_UNREG_GROUP");
        }
        intent.putExtra("group_info", gnames);
        PushHelper.dispatchIntent(context, intent);
    }

    /**
     * get Callback url
     * @param context
     */
    public String getCallback(Context context) {
        return PushHelper.getStoredString("CALLBACK",context);
    }

    /**
     * get Push config
     * @param context
     */
    public PushConfig getConfig(Context context) {
        // Lazy load. The returned object is the shared static config, so changes made to it are
        // seen by every later call.
        if (config == null) {
            initConfig(context);
        }
        return config;
    }

    /**
     * get CUID
     * @param context
     * @return
     */
    public String getCuid(Context context) {
        return PushHelper.getStoredString("CUID",context);
    }

    /**
     * gcm - json data 조회
     * @param context
     * @return
     */
    public String getJsonData(Context context) {
        return PushHelper.getStoredString("JSON_DATA",context);
    }

    /**
     * 푸시 아이디 조회
     * @param context
     * @return
     */
    public String getPsid(Context context) {
        // config must already be loaded. GCM configs return GCM_PSID, and every other type, UPNC
        // included, returns UPNS_PSID.
        if(config.getPushType().equals("GCM")) {
            return PushHelper.getStoredString("GCM_PSID",context);
        }else{
            return PushHelper.getStoredString("UPNS_PSID",context);
        }
    }


    public JSONObject getClientInfo(Context context) {

        JSONObject obj = new JSONObject();
        // When getPsid throws, for example because config is not loaded yet, the exception is
        // printed and the object is returned with only the keys put before it.
        try {
            obj.put("CLIENT_UID", PushHelper.getStoredString("CUID",context));
            obj.put("CLIENT_NAME", PushHelper.getStoredString("CNAME",context));
            obj.put("CLIENT_PHONENUMBER", PushHelper.getStoredString("PHONENUM",context));
            obj.put("CLIENT_PSID", getPsid(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * json 데이터 체크
     * @param context
     * @return
     */
    public String checkJsonData(Context context) {
        String jsonData = PushHelper.getStoredString("JSON_DATA",context);
        // Any non-empty stored value counts, so after clearJsonData or before any setJsonData the
        // result is "FAIL".
        if (!TextUtils.isEmpty(jsonData)) {
            return "SUCCESS";
        } else {
            return "FAIL";
        }
    }

    /**
     * 뱃지 초기화 upns or gcm
     * @param context
     * @param badgeNo
     */
    public void initBadgeNo(final Context context, final String badgeNo) {
        if (config == null) {
            initConfig(context);
        }
        // In ALL mode UPNS is reset at once and GCM 50 ms later through a Handler. new Handler()
        // needs a Looper on the calling thread, so ALL mode must be called from a thread that has
        // one, such as the main thread.
        if (config.getPropertyPushType().equals("ALL")) {
            initBadgeNoUpns(context, badgeNo);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    initBadgeNoGcm(context, badgeNo);
                }
            }, 50);
        } else if (config.getPushType().equals("UPNS")) {
            initBadgeNoUpns(context, badgeNo);
        } else {
            initBadgeNoGcm(context, badgeNo);
        }
    }

    /**
     * Same as loadConfig with no settings. It parses the manifest only on the first call per
     * process, or the first call after clearConfig.
     */
    public void initConfig(Context context) {
        loadConfig(context, null);
    }


    /**
     * 환경 설정
     * @param context
     * @param settings
     */
    public void loadConfig(Context context, JSONObject settings) {
        // manifest init
        String manifestName = "res/Manifest.xml";

        // Action suffixes that get resolved into PushHelper's local path cache below, once per
        // name per process.
        String[] manifestNameGroup = {
                ".UPNS_MESSAGE_ARRIVED", ".GCM_MESSAGE_ARRIVED", ".ACTION_COMPLETED",
                ".ACTION_GCM", ".ACTION_UPNS"
        };
        // The library banner is written only on the first call in the process.
        if (!legacyInfoLogged) {
            Log.i(logTag, "============================ Push Library Info ============================");
            Log.i(logTag, "Push Library Release Version : 5.1.1.51");
            Log.i(logTag, "Push Library Release Date : 2020.11.02");
            Log.i(logTag, "Push Library Release TYPE : FCM");
            Log.i(logTag, "===========================================================================");
            legacyInfoLogged = true;
        }

        String custom_receiver_url = "";

        // Custom URLs are stored on every call that passes settings, even when a key is absent.
        // Passing {} stores "" for both and so clears any custom URL saved earlier.
        if (settings != null) {
            try {
                if (settings.has("CUSTOM_RECEIVER_SERVER_URL")) {
                    custom_receiver_url = settings.getString("CUSTOM_RECEIVER_SERVER_URL");
                }

                String custom_push_url = "";
                if (settings.has("CUSTOM_UPNS_SERVER_URL")) {
                    custom_push_url = settings.getString("CUSTOM_UPNS_SERVER_URL");
                }

                PushHelper.putString("CUSTOM_RECEIVER_SERVER_URL", custom_receiver_url, context);
                PushHelper.putString("CUSTOM_UPNS_SERVER_URL", custom_push_url, context);

                if (config != null) {

                    if (!TextUtils.isEmpty(custom_receiver_url)) {

                        if (!custom_receiver_url.endsWith("/")) {
                            custom_receiver_url += "/";
                        }
                        config.setReceiverServerUrl(custom_receiver_url);
                        PushHelper.putString("RECEIVER_SERVER_URL", custom_receiver_url, context);

                    }
                }
                Log.i("Push", "CUSTOM URL SETTIING" + "[" + custom_receiver_url + "]");
            } catch (JSONException je) {
                PushLog.warn("PushHandler", "[initPushConfigInfo] Check user settings.");
            }
        }

        // The settings block above runs on every call, but the manifest below is parsed only once
        // per process, or again after clearConfig, because manifestLoaded is static.
        if (manifestLoaded) {
            return;
        }

        // Only names not yet in the cache are resolved, so a repeated parse after clearConfig
        // reuses the earlier results.
        ActionResolver resolver = new ActionResolver(context);

        for (String name : manifestNameGroup) {
            if (PushHelper.getLocalPaths(name) == null) {
                ArrayList d = (ArrayList) resolver.resolvePaths(new String[]{name});
                PushHelper.putLocalPaths(name, d);
            }
        }

        InputStream xml = null;
        try {
            // The asset path can be replaced through the KEY_MANIFEST_FILE user string; an empty
            // value keeps the default "res/Manifest.xml".
            String filePath = PushHelper.getUserString("KEY_MANIFEST_FILE", context, "res/Manifest.xml");
            if (!TextUtils.isEmpty(filePath)) {
                manifestName = filePath;
            }
            // A missing asset or malformed XML jumps to the outer catch before a new config is
            // created, so config keeps its previous value, which is null on the first call.
            xml = context.getAssets().open(manifestName);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(xml));

            document.getDocumentElement().normalize();

            // The new config replaces the shared one as soon as the document parses, so a failure
            // later on leaves a partly filled config in use.
            config = new PushConfig();

            // Starting values, used when the manifest has no receiver element or the receiver loop
            // fails before the push type is read.
            config.setPushType("UPNS");
            config.setPropertyPushType("UPNS");
            try {
                NodeList nodeList = document.getElementsByTagName("security-indexes");
                // Reads the text of the first security-indexes element. A missing tag leads to a
                // NullPointerException that selects the built-in indexes with security disabled,
                // and that branch alone writes KEY_IS_SECURITY.
                String securityIndex = ((org.w3c.dom.Element) nodeList.item(0)).getChildNodes().item(0).getNodeValue();
                config.setSecurityIndexes(securityIndex);
                config.setSecurityEnabled(true);
            } catch (Exception ex) {
                PushLog.info("init", "security-indexes defalut setting.");
                config.setSecurityIndexes("0x4ba 0x36e 0x72f 0x7ab 0x243 0x276 0x4fa 0x77d 0x598 0x72e 0x21b 0x5de 0x267 0x296 0x5f2 0x694");
                config.setSecurityEnabled(false);
                PushHelper.putBoolean("KEY_IS_SECURITY", false, context);
            }

            String packageName = "";
            boolean hasProjectNode = false;
            try {
                // A project-id tag marks the project: its text becomes the stored PACKAGE_NAME, it
                // forces pushType to GCM below and it skips the migration check. Without it the
                // code comes from AppInfo.
                NodeList nodeList_project = document.getElementsByTagName("project-id");
                if (nodeList_project != null && nodeList_project.item(0) != null) {
                    packageName = ((org.w3c.dom.Element) nodeList_project.item(0)).getChildNodes().item(0).getNodeValue();
                    hasProjectNode = true;
                    DebugLog.info("project code :: " + packageName);
                } else {
                    packageName = AppInfo.getProjectCode(context);
                    hasProjectNode = false;
                }
            } catch (Exception ex) {
                packageName = AppInfo.getProjectCode(context);
            }

            try {
                // The search covers the whole document, so a log tag inside a receiver is matched
                // here as well and read again in the receiver loop. Any value other than "y" in
                // any case turns logging off.
                NodeList logEnableList = document.getElementsByTagName("log");
                if (logEnableList != null && logEnableList.item(0) != null) {
                    String LOG_ENABLE_STR = ((org.w3c.dom.Element) logEnableList.item(0)).getChildNodes().item(0).getNodeValue();

                    boolean logEnabled = LOG_ENABLE_STR.equalsIgnoreCase("y") ? true : false;
                    PushLog.setLogEnabled(logEnabled);
                    if (logEnabled) {
                        PushLog.setLogFlag("Y",context);
                        DebugLog.level = PushLog.logLevel;
                    } else {
                        PushLog.setLogFlag("N",context);
                    }
                }

                NodeList optionsList = document.getElementsByTagName("option");
                // No option element at all means storage encryption is on.
                if (optionsList == null || optionsList.getLength() == 0) {
                    PushHelper.putUserBoolean("KEY_IS_ENCRYPTION",true,context);
                }

                // Each option element writes the same keys, so with several options the last one
                // decides.
                for (int x = 0, size = optionsList.getLength(); x < size; x++) {

                    org.w3c.dom.Node optionNode = optionsList.item(x);
                    org.w3c.dom.Element optionElement = (org.w3c.dom.Element) optionNode;

                    try {
                        String strIsEncryption = optionElement.getElementsByTagName("storage-encrypt").item(0).getChildNodes().item(0).getNodeValue();
                        // An empty value or "y" in any case turns storage encryption on, and a
                        // missing tag does the same through the catch; only an explicit other
                        // value turns it off.
                        if (TextUtils.isEmpty(strIsEncryption) || strIsEncryption.equalsIgnoreCase("y")) {
                            PushHelper.putUserBoolean("KEY_IS_ENCRYPTION", true, context);
                        } else {
                            PushHelper.putUserBoolean("KEY_IS_ENCRYPTION", false, context);
                        }
                    } catch (Exception ex) {
                        PushHelper.putUserBoolean("KEY_IS_ENCRYPTION", true, context);
                    }

                    // openssl hostname check (for ssl/tls)
                    try {
                        String openSSLHostname = optionElement.getElementsByTagName("openssl-hostname").item(0).getChildNodes().item(0).getNodeValue();
                        if (TextUtils.isEmpty(openSSLHostname)) {
                            PushHelper.putString("KEY_OPENSSL_HOSTNAME", "", context);
                        } else {
                            PushHelper.putString("KEY_OPENSSL_HOSTNAME", openSSLHostname, context);
                        }
                    } catch (Exception ex) {
                        PushHelper.putString("KEY_OPENSSL_HOSTNAME", "", context);
                    }
                    // openssl hostname check end


                    // refresh token
                    try {
                        // Trimmed and lower-cased before comparison, so " Y " enables it.
                        // registerGcmServiceAndUser reads this flag to decide whether to delete
                        // the old token.
                        String useRefreshToken = optionElement.getElementsByTagName("refresh-token").item(0).getChildNodes().item(0).getNodeValue();
                        if (TextUtils.isEmpty(useRefreshToken)) {
                            PushHelper.setRefreshTokenRegistered(context, false);
                        } else {
                            if (useRefreshToken.trim().toLowerCase().equals("y")) {
                                PushHelper.setRefreshTokenRegistered(context, true);
                            } else {
                                PushHelper.setRefreshTokenRegistered(context, false);
                            }
                        }
                    } catch (Exception ex) {
                        PushHelper.setRefreshTokenRegistered(context, false);
                    }

                    // fcm token refresh broadcast 사용 유무
                    try {
                        // Same parsing as refresh-token, so only "y" after trimming enables the
                        // FCM refresh broadcast and a missing tag disables it.
                        String sendBroadcast = optionElement.getElementsByTagName("broadcast-fcm").item(0).getChildNodes().item(0).getNodeValue();
                        if (TextUtils.isEmpty(sendBroadcast)) {
                            PushHelper.setFcmTokenRefreshed(context, false);
                        } else {
                            if (sendBroadcast.trim().toLowerCase().equals("y")) {
                                PushHelper.setFcmTokenRefreshed(context, true);
                            } else {
                                PushHelper.setFcmTokenRefreshed(context, false);
                            }
                        }
                    } catch (Exception ex) {
                        PushHelper.setFcmTokenRefreshed(context, false);
                    }



                }//for end

                // Migration runs only for manifests without a project-id and with storage
                // encryption off. Otherwise KEY_IS_MIGRATION is reset to false, so a later run
                // with encryption off migrates again.
                if (!hasProjectNode) {
                    if (!PushHelper.getUserBoolean("KEY_IS_ENCRYPTION",context,true)) {
                        // 기존 데이터 복구
                        migratePreferences(context);
                    }else{
                        PushHelper.putUserBoolean("KEY_IS_MIGRATION",false,context);
                    }
                }

                NodeList nodeList_receiver = document.getElementsByTagName("receiver");
                // Every receiver element overwrites the same config fields, so with several
                // receivers the last one decides.
                for (int i = 0, size = nodeList_receiver.getLength(); i < size; i++) {

                    org.w3c.dom.Node receiver = nodeList_receiver.item(i);
                    org.w3c.dom.Element element_receiver = (org.w3c.dom.Element) receiver;

                    try {
                        String strFileLog = element_receiver.getElementsByTagName("file-log").item(0).getChildNodes().item(0).getNodeValue();
                        // Only "y" in any case enables file logging; a missing tag leaves it off.
                        config.setFileLog(strFileLog.toLowerCase().equals("y"));
                        PushLog.info("init", "file log :" + config.isFileLog());
                        if (config.isFileLog()) {
                            PushLog.enableFileLog(context, "Y", true);
                        } else {
                            PushLog.disableFileLog();
                        }
                    } catch (Exception ex) {
                        PushLog.info("init", "allow-guest defalut setting : true");
                        config.setFileLog(false);
                    }

                    try {
                        String strAllowGuest = element_receiver.getElementsByTagName("allow-guest").item(0).getChildNodes().item(0).getNodeValue();
                        // Only "y" in any case allows guests. A missing tag allows them, and
                        // checkUserId reads this flag.
                        config.setAllowGuest(strAllowGuest.toLowerCase().equals("y"));
                        PushLog.info("init", "allow-guest :" + config.isAllowGuest());
                    } catch (Exception ex) {
                        PushLog.info("init", "allow-guest defalut setting : true");
                        config.setAllowGuest(true);
                    }

                    // Order of precedence: a project-id forces GCM, then a stored EDIT_PUSH_TYPE
                    // applies, then the android-push-type tag. If all three are missing, the
                    // NullPointerException skips the rest of the receiver, umpc and upns parsing.
                    String pushType = PushHelper.getStoredString("EDIT_PUSH_TYPE",context);
                    if (hasProjectNode)
                        pushType = "GCM";
                    if (TextUtils.isEmpty(pushType)) {
                        pushType = element_receiver.getElementsByTagName("android-push-type").item(0).getChildNodes().item(0).getNodeValue();
                        PushLog.info("android - push - type ", "pushtype [" + pushType + "]");
                    } else {
                        PushLog.info("android - push - type  EDIT_PUSH_TYPE", "pushtype [" + pushType + "]");
                    }
                    /**
                     * fcm 푸시 설정 값 "FCM" GCM 설정
                     */
                    if (pushType.equals("FCM")) {
                        pushType = "GCM";
                    }
                    if (pushType.equals("ALL")) {
                        config.setPushType("UPNS");
                    } else {
                        config.setPushType(pushType);
                    }
                    config.setPropertyPushType(pushType);

                    PushLog.info("android - push - type  ", "setpushtype [" + config.getPushType() + "]");
                    PushLog.info("android - push - type  ", "propertyPushType [" + config.getPropertyPushType() + "]");

                    String strDataEncryption = "n";
                    try {
                        strDataEncryption = element_receiver.getElementsByTagName("data-encryption").item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception e) {
                    }
                    // This runs after the type has been chosen, so data-encryption y turns any
                    // type, GCM included, into "UPNC", while propertyPushType keeps its value.
                    if (!TextUtils.isEmpty(strDataEncryption) && strDataEncryption.toLowerCase().trim().equals("y")) {
                        config.setPushType("UPNC");
                        config.setDataEncryption(true);
                    }
                    // The final type is stored so that code outside this class can read it without
                    // the config.
                    PushHelper.putString("API_TYPE", config.getPushType(), context);
                    PushLog.info("init", "data-encryption : " + strDataEncryption);


                    try {
                        String page = element_receiver.getElementsByTagName("page").item(0).getChildNodes().item(0).getNodeValue();
                        // A single leading slash is removed, e.g. "/main" becomes "main"; a
                        // missing tag gives "".
                        if (page.startsWith("/"))
                            page = page.substring(1, page.length());
                        config.setPage(page);
                    } catch (Exception e) {
                        PushLog.verbose("PushHandler", "page tag default setting.");
                        config.setPage("");
                    }

                    String receiverServerUrl = "";

                    try {
                        receiverServerUrl = element_receiver.getElementsByTagName("server").item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception e) {
                        PushLog.warn("PushHandler", "Not exist upmc server tag.");
                    }

                    // A stored custom receiver URL always wins over the tag.
                    if (!PushHelper.readString("CUSTOM_RECEIVER_SERVER_URL", context, "").equals("")) {
                        receiverServerUrl = PushHelper.getStoredString("CUSTOM_RECEIVER_SERVER_URL", context);
                    }
                    // The trailing slash is always added, so a missing server tag with no custom
                    // URL becomes "/".
                    if (!receiverServerUrl.endsWith("/")) {
                        receiverServerUrl += "/";
                    }
                    config.setReceiverServerUrl(receiverServerUrl);
                    PushHelper.putString("RECEIVER_SERVER_URL", receiverServerUrl, context);

                    String logServerUrl = "";
                    try {
                        logServerUrl = element_receiver.getElementsByTagName("log-server").item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception e) {
                        PushLog.debug("PushHandler", "Not exist log server tag.");
                    }

                    if (!PushHelper.readString("CUSTOM_LOG_SERVER_URL", context, "").equals("")) {
                        logServerUrl = PushHelper.getStoredString("CUSTOM_LOG_SERVER_URL", context);
                    }

                    // The log server URL is set only when one exists, from the tag or from a
                    // stored custom value, and then always ends in a slash.
                    if (!TextUtils.isEmpty(logServerUrl)) {
                        if (!logServerUrl.endsWith("/")) {
                            logServerUrl += "/";
                        }

                        config.setLogServerUrl(logServerUrl);
                        PushHelper.putString("LOG_SERVER_URL", logServerUrl, context);
                    } else {
                        PushHelper.putString("", logServerUrl, context);
                    }

                    NodeList timeoutNodeList = element_receiver.getElementsByTagName("timeout");
                    // The timeout is stored both as given and as an int. A non-numeric value
                    // throws here and skips the rest of the manifest.
                    if (timeoutNodeList != null && timeoutNodeList.item(0) != null) {
                        String timeout = ((org.w3c.dom.Element) timeoutNodeList.item(0)).getChildNodes().item(0).getNodeValue();
                        config.setReceiverTimeout(timeout);
                        PushHelper.putInt("KEY_RECEIVER_SERVER_TIMEOUT", Integer.parseInt(timeout),context);
                    }


                    NodeList logList = element_receiver.getElementsByTagName("log");
                    if (logList.item(0) != null) {

                        String LOG_ENABLE_STR = ((org.w3c.dom.Element) logList.item(0)).getChildNodes().item(0).getNodeValue();
                        boolean logEnabled = LOG_ENABLE_STR.equalsIgnoreCase("y") ? true : false;
                        PushLog.setLogEnabled(logEnabled);
                        if (logEnabled) {
                            PushLog.setLogFlag("Y",context);
                            DebugLog.level = PushLog.logLevel;
                        } else {
                            PushLog.setLogFlag("N",context);
                        }
                    }

                    try {
                        // Defaults when a tag is missing: device type "mobile", version "4.0",
                        // customer code "" and policy "user".
                        String str = element_receiver.getElementsByTagName("device-type").item(0).getChildNodes().item(0).getNodeValue();
                        config.setDeviceType(str);
                    } catch (Exception e) {
                        PushLog.warn("PushHandler", "device-type tag default setting.");
                        config.setDeviceType("mobile");
                    }

                    try {
                        String str = element_receiver.getElementsByTagName("version").item(0).getChildNodes().item(0).getNodeValue();
                        config.setVersion(str);
                    } catch (Exception e) {
                        PushLog.warn("PushHandler", "version tag default setting.");
                        config.setVersion("4.0");
                    }

                    try {
                        String str = element_receiver.getElementsByTagName("customer-code").item(0).getChildNodes().item(0).getNodeValue();
                        config.setCustomerCode(str);
                    } catch (Exception e) {
                        PushLog.debug("PushHandler", "customer-code tag default setting.");
                        config.setCustomerCode("");
                    }

                    try {
                        String str = element_receiver.getElementsByTagName("policy").item(0).getChildNodes().item(0).getNodeValue();
                        config.setPolicy(str);
                    } catch (Exception e) {
                        PushLog.warn("PushHandler", "policy tag default setting.");
                        config.setPolicy("user");
                    }


                    // show fail acquire token
                    try{

                        String strToken = element_receiver.getElementsByTagName("show-fail-acquire-token").item(
                                0).getChildNodes().item(0).getNodeValue();
                        String lowToken = strToken.toLowerCase();
                        // Only "y" in any case turns the token failure notice on; a missing tag
                        // turns it off.
                        boolean isShowTokenInfo = lowToken.equals("y") ? true:false;
                        PushHelper.putBoolean("KEY_IS_TOKEN_ACQUIRE_INFO",isShowTokenInfo,context);
                        PushLog.debug("PushHandler","show token info : " + isShowTokenInfo);
                    }catch(Exception ex){
                        PushHelper.putBoolean("KEY_IS_TOKEN_ACQUIRE_INFO",false,context);
                    }


                    try {
                        // Sender ids are read only for GCM-type configs or ALL mode. gcm-sender-id
                        // is used when it has text; when its text is empty, fcm-sender-id is used
                        // instead; when it is absent, fcm-sender-id is read directly. Any failure
                        // falls back to fcm-sender-id in the catch, and the id is copied to
                        // IntervalConfig for code without the config.
                        if (config.getPushType().equals("GCM") || config.getPushType().equals("FCM")
                                || config.getPropertyPushType().equals("ALL")) {
                            NodeList nodelist = element_receiver.getElementsByTagName("gcm-sender-id");
                            if (nodelist != null && nodelist.getLength() > 0) {
                                String senderId = element_receiver.getElementsByTagName("gcm-sender-id").item(0)
                                        .getChildNodes().item(0).getNodeValue();
                                if (TextUtils.isEmpty(senderId)) {
                                    nodelist = element_receiver.getElementsByTagName("fcm-sender-id");
                                }

                                senderId = nodelist.item(0).getChildNodes().item(0).getNodeValue();

                                config.setFcmSenderId(senderId);
                                IntervalConfig.fcmSenderId = senderId;
                            }else{
                                nodelist = element_receiver.getElementsByTagName("fcm-sender-id");
                                String senderId = nodelist.item(0).getChildNodes().item(0).getNodeValue();
                                config.setFcmSenderId(senderId);
                                IntervalConfig.fcmSenderId = senderId;
                            }

                        }
                    } catch (Exception ex) {
                        try {
                            String senderId = element_receiver.getElementsByTagName("fcm-sender-id").item(0).getChildNodes().item(0).getNodeValue();

                            config.setFcmSenderId(senderId);
                            IntervalConfig.fcmSenderId = senderId;
                        } catch (Exception ex1) {
                            DebugLog.debug("Not declared SENDER ID");
                        }
                    }

                    try {
                        // The tag name uses an underscore. Only "y" in any case enables it, and a
                        // missing tag disables it.
                        boolean usePhoneNumber = (element_receiver.getElementsByTagName("use-phone_number").item(
                                0).getChildNodes().item(0).getNodeValue().toLowerCase().equals("y"));
                        PushHelper.setUsePhoneNumber(context,usePhoneNumber);
                    } catch (Exception ex) {
                        PushLog.warn("PushHandler", "use-phone_number tag default setting. = false");
                        PushHelper.setUsePhoneNumber(context, false);
                    }

                    try {
                        String usePermission = element_receiver.getElementsByTagName("use-permission").item(0).getChildNodes()
                                .item(0)
                                .getNodeValue();
                        // Only "Y" in any case enables it; a missing tag disables it.
                        config.setUsePermission("Y".equalsIgnoreCase(usePermission));
                        PushLog.info("PushHandler", "useReceivePermission: " + usePermission);
                    } catch (Exception ex) {
                        PushLog.info("PushHandler", "use-permission tag default setting. useReceivePermission: N");

                        config.setUsePermission(false);
                    }

                }

                NodeList upnsList = null;
                NodeList nodeList_umpc = document.getElementsByTagName("umpc");
                // Each umpc element overwrites the stored URL and timeout, so the last one wins.
                for (int i = 0, size = nodeList_umpc.getLength(); i < size; i++) {

                    org.w3c.dom.Node umpc_node = nodeList_umpc.item(i);
                    org.w3c.dom.Element umpc_element = (org.w3c.dom.Element) umpc_node;
                    String umpcServerUrl = "";

                    try {
                        upnsList = umpc_element.getElementsByTagName("server");
                        umpcServerUrl = upnsList.item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception ex) {
                        PushLog.warn("PushHandler", "Not exist umpc server tag.");

                    }

                    try {
                        // A stored custom UMPC URL replaces the tag value. The slash is added
                        // before the emptiness check, so a missing tag is stored as "/".
                        if (!TextUtils.isEmpty(PushHelper.readString("CUSTOM_UMPC_SERVER_URL", context, ""))) {
                            umpcServerUrl = PushHelper.getStoredString("CUSTOM_UMPC_SERVER_URL", context);
                        }

                        if (!umpcServerUrl.endsWith("/")) {
                            umpcServerUrl += "/";
                        }

                        if (!TextUtils.isEmpty(umpcServerUrl)) {

                            PushHelper.putString("UMPC_SERVER_URL", umpcServerUrl, context);
                            PushLog.debug("PushHandler", "umpc url : " + umpcServerUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The timeout is trimmed and parsed as an int; a missing or non-numeric
                        // value stores 30000.
                        PushHelper.putInt("UMPC_UMPC_TIMEOUT", Integer.parseInt(umpc_element.getElementsByTagName("timeout").item(0).getChildNodes().item(0).getNodeValue().trim()),context);
                    } catch (Exception ex) {
                        PushHelper.putInt("UMPC_UMPC_TIMEOUT", 30000,context);
                    }

                }


                NodeList nodeList_Upns = document.getElementsByTagName("upns");
                PushHelper.putString("PACKAGE_NAME", packageName,context);


                // The upns settings are read for every type except GCM, so for UPNS, UPNC and ALL.
                if (!config.getPushType().equals("GCM")) {
                    for (int i = 0, size = nodeList_Upns.getLength(); i < size; i++) {
                        org.w3c.dom.Element element_upns = (org.w3c.dom.Element) nodeList_Upns.item(i);
                        if (element_upns == null)
                            continue;
                        org.w3c.dom.NodeList serviceTypeList = element_upns.getElementsByTagName("agent-service-type");
                        // The agent service type is read for every app type; getActionPrefix uses
                        // it only for agent apps.
                        if (serviceTypeList != null && serviceTypeList.item(0) != null)
                            config.setAgentServiceType(((org.w3c.dom.Element) serviceTypeList.item(0)).getChildNodes().item(
                                    0).getNodeValue());

                        if ("agent".equals(config.getAppType())) {

                            org.w3c.dom.NodeList apkNameList = element_upns.getElementsByTagName("agent-apk-name");
                            if (apkNameList != null)
                                config.setAgentApkName(((org.w3c.dom.Element) apkNameList.item(0)).getChildNodes().item(0)
                                        .getNodeValue());

                            org.w3c.dom.NodeList packageNameList = element_upns.getElementsByTagName("agent-package-name");
                            if (packageNameList != null)
                                config.setAgentPackageName(((org.w3c.dom.Element) packageNameList.item(0)).getChildNodes().item(
                                        0).getNodeValue());

                            org.w3c.dom.NodeList classPathList = element_upns.getElementsByTagName("agent-classpath");
                            if (classPathList != null)
                                config.setAgentClassPath(((org.w3c.dom.Element) classPathList.item(0)).getChildNodes().item(
                                        0).getNodeValue());
                        }

                        if (config.getPushType().equals("GCM")) {
                            continue;
                        }
                        try {
                            element_upns.getElementsByTagName("agent-server-url")
                                    .item(0).getChildNodes().item(0)
                                    .getNodeValue();
                        } catch (Exception ex) {
                            PushLog.info("PushHandler", "Not exist agent-server-url tag.");
                        }

                        String restartInterval = "";
                        if (!PushHelper.readString("CUSTOM_UPNS_SERVER_URL", context, "").equals("")) {
                            PushHelper.getStoredString("CUSTOM_UPNS_SERVER_URL", context);
                        }

                        org.w3c.dom.NodeList restartNodeList = element_upns.getElementsByTagName("agent-restart-interval");

                        // The restart interval is given in seconds. A missing tag uses 60, which
                        // becomes a keep-alive of 60000 ms; "90" gives 90000. A non-numeric value
                        // is stored as text but leaves the keep-alive interval unchanged.
                        if (restartNodeList == null || restartNodeList.item(0) == null) {
                            restartInterval = "60";
                            PushHelper.putString("RESTART_INTERVAL", restartInterval,context);
                            DebugLog.info("restart interval (default setting) :" + restartInterval);
                            PushHelper.setKeepAliveInterval(Integer.parseInt(restartInterval) * 1000, context);
                            PushHelper.setMqttKeepAliveWaitSecs(10,context);
                        } else {
                            restartInterval = ((org.w3c.dom.Element) restartNodeList.item(0)).getChildNodes().item(0).getNodeValue();
                            config.setRestartInterval(restartInterval);

                            try {
                                long restartIntervalLong = Long.parseLong(restartInterval);
                                DebugLog.debug("restart interval : " + restartIntervalLong);
                                PushHelper.setKeepAliveInterval(restartIntervalLong * 1000,context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            PushHelper.putString("RESTART_INTERVAL", restartInterval,context);

                            PushHelper.setMqttKeepAliveWaitSecs(10,context);
                        }

                        // Stored only when the tag exists, so a missing tag keeps the confirm type
                        // written by an earlier parse.
                        org.w3c.dom.NodeList confirmNodeList = element_upns.getElementsByTagName("agent-receive-confirm");
                        if (confirmNodeList != null && confirmNodeList.item(0) != null) {
                            String confirmType = ((org.w3c.dom.Element) confirmNodeList.item(0)).getChildNodes().item(0).getNodeValue();
                            config.setReceiveConfirmType(confirmType);
                            PushHelper.putString("KEY_RECEIVE_CONFIRM_TYPE",confirmType,context);
                        }

                        try {
                            org.w3c.dom.NodeList reconnInterNodeList = element_upns.getElementsByTagName("reconnect-interval");

                            String reconnectInterval = ((org.w3c.dom.Element) reconnInterNodeList.item(0)).getChildNodes().item(
                                    0).getNodeValue();

                            // Values are in seconds. One value sets all three intervals, and three
                            // or more set the first three. "5, 10, 30" gives 5000, 10000 and
                            // 30000; exactly two values match neither branch and leave
                            // IntervalConfig as it was. The multiplication is done in int, so
                            // values above 2147483 seconds wrap.
                            String[] reconnIntervalArray = reconnectInterval.split(",");

                            if ((reconnIntervalArray != null) && (reconnIntervalArray.length == 1)) {
                                long reconnInterStr = Integer.parseInt(reconnIntervalArray[0].trim()) * 1000;

                                IntervalConfig.reconnectInterval1 = reconnInterStr;
                                IntervalConfig.reconnectInterval2 = reconnInterStr;
                                IntervalConfig.reconnectInterval3 = reconnInterStr;
                            } else if ((reconnIntervalArray != null) && (reconnIntervalArray.length > 2)) {
                                int reconnInter1 = Integer.parseInt(reconnIntervalArray[0].trim());
                                int reconnInter2 = Integer.parseInt(reconnIntervalArray[1].trim());
                                int reconnInter3 = Integer.parseInt(reconnIntervalArray[2].trim());
                                IntervalConfig.reconnectInterval1 = reconnInter1 * 1000;
                                IntervalConfig.reconnectInterval2 = reconnInter2 * 1000;
                                IntervalConfig.reconnectInterval3 = reconnInter3 * 1000;
                            }

                            PushLog.info("PushHandler", "reconnect-interval: " + " reconnect-interval1: "
                                    + IntervalConfig.reconnectInterval1 + " reconnect-interval2: " + IntervalConfig.reconnectInterval2
                                    + " reconnect-interval3: " + IntervalConfig.reconnectInterval3);
                        } catch (Exception ex) {
                            PushLog.info("PushHandler",
                                    "reconnect-interval tag default setting: " + " reconnect-interval1: "
                                            + IntervalConfig.reconnectInterval1 + " reconnect-interval2: "
                                            + IntervalConfig.reconnectInterval2 + " reconnect-interval3: "
                                            + IntervalConfig.reconnectInterval3);
                        }

                        try {
                            org.w3c.dom.NodeList realloInterNodeList = element_upns.getElementsByTagName("reallocate-interval");

                            String reallocateInterval = ((org.w3c.dom.Element) realloInterNodeList.item(0)).getChildNodes()
                                    .item(0).getNodeValue();

                            // Same rules as reconnect-interval: one value fills all three, three
                            // or more set them in order, and two values change nothing.
                            String[] reallocIntervalArray = reallocateInterval.split(",");

                            if ((reallocIntervalArray != null) && (reallocIntervalArray.length == 1)) {
                                int reallocInterStr = Integer.parseInt(reallocIntervalArray[0].trim()) * 1000;

                                IntervalConfig.reallocateInterval1 = reallocInterStr;
                                IntervalConfig.reallocateInterval2 = reallocInterStr;
                                IntervalConfig.reallocateInterval3 = reallocInterStr;
                            } else if ((reallocIntervalArray != null) && (reallocIntervalArray.length > 2)) {

                                int reallocInter1 = Integer.parseInt(reallocIntervalArray[0].trim());
                                int reallocInter2 = Integer.parseInt(reallocIntervalArray[1].trim());
                                int reallocInter3 = Integer.parseInt(reallocIntervalArray[2].trim());
                                IntervalConfig.reallocateInterval1 = reallocInter1 * 1000;
                                IntervalConfig.reallocateInterval2 = reallocInter2 * 1000;
                                IntervalConfig.reallocateInterval3 = reallocInter3 * 1000;
                            }

                            PushLog.info("PushHandler", "reallocate-interval: " + " reallocate-interval1: "
                                    + IntervalConfig.reallocateInterval1 + " reallocate-interval2: " + IntervalConfig.reallocateInterval2
                                    + " reallocate-interval3: " + IntervalConfig.reallocateInterval3);
                        } catch (Exception ex) {
                            PushLog.info("PushHandler",
                                    "reallocate-interval tag default setting: " + " reallocate-interval1: "
                                            + IntervalConfig.reallocateInterval1 + " reallocate-interval2: "
                                            + IntervalConfig.reallocateInterval2 + " reallocate-interval3: "
                                            + IntervalConfig.reallocateInterval3);
                        }

                        try {
                            org.w3c.dom.NodeList retryRegCountNodeList = element_upns.getElementsByTagName("retry-regist-count");

                            // The count is stored as raw text; a missing tag keeps
                            // IntervalConfig's current value.
                            IntervalConfig.retryRegistCount = ((org.w3c.dom.Element) retryRegCountNodeList.item(0))
                                    .getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                            PushLog.info("PushHandler", "retry-regist-count tag default setting. retry-regist-count: "
                                    + IntervalConfig.retryRegistCount);
                        }
                        try {
                            NodeList nodeList = element_upns.getElementsByTagName("mqtt-timeout");

                            // An empty value means 10 and anything below 4 is raised to 4, e.g.
                            // "2" stores 4 and "15" stores 15. A missing or non-numeric value
                            // stores 10. The log line shows the raw text, not the stored number.
                            String strMqttTimeout = ((org.w3c.dom.Element) nodeList.item(0)).getChildNodes().item(0).getNodeValue();
                            if (TextUtils.isEmpty(strMqttTimeout)) {
                                strMqttTimeout = String.valueOf(10);
                            }

                            int mqttTimeout = Integer.parseInt(strMqttTimeout);

                            if (mqttTimeout <= 4) {
                                mqttTimeout = 4;
                            }

                            PushHelper.putInt("KEY_MQTT_TIMEOUT", mqttTimeout, context);

                            PushLog.info("PushHandler", "mqtt-timeout: " + strMqttTimeout);
                        } catch (Exception ex) {
                            PushLog.info("PushHandler", "mqtt-timeout tag default setting. mqtt-timeout: " + 10);
                            PushHelper.putInt("KEY_MQTT_TIMEOUT", 10, context);
                        }


                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set even after a failed open or parse, so the manifest is not read again until
        // clearConfig. Example: a missing asset on the first call leaves config null and stops
        // later initConfig calls from retrying.
        manifestLoaded = true;
    }

    /**
     * 읽음 확인 전송
     *
     * @param param
     */
    public void sendReadConfirm(Context context, NotifyMessage param) {
        Intent intent;
        // Routed by the message's own push type, not the config's: "GCM" goes to GCM, and every
        // other value goes to UPNS.
        if (param.getPushType().equals("GCM")) {
            intent = new Intent(context.getPackageName() + ".ACTION_GCM");
            intent.putExtra("BUNDLE", ".GCM_READ_CONFIRM");
        } else {
            intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".UPNS_READ_CONFIRM");
        }
        intent.putExtra("read_msg_info", param);
        PushHelper.dispatchIntent(context, intent);
    }

    /**
     * gcm, upns 사용시 실행 gcm, upns 등록 처리 gcm 설정값에따라 SDK 내부에서 upns 와 gcm 구분처리
     *
     * @param context
     * @param uid
     * @param name
     */
    public void registerUser(Context context, String uid, String name) {
        // checkUserId loads the config, so the routing below always has one.
        if (!checkUserId(context, uid)) {
            return;
        }
        // In ALL mode the GCM user is registered only under the "user" policy, while UPNS always
        // gets the user. Outside ALL mode an exact "UPNS" type goes to UPNS and anything else to
        // GCM.
        if (config.getPropertyPushType().equals("ALL")) {
            if (config.getPolicy().equals("user")) {
                registerGcmUser(context, uid, name);
            }
            registerUpnsUser(context, uid, name);
        } else if (config.getPushType().equals("UPNS")) {
            registerUpnsUser(context, uid, name);
        } else {
            registerGcmUser(context, uid, name);
        }
    }

    /**
     * 서비스 등록
     *
     * @param context
     */
    public void registerService(Context context) {
        if (config == null) {
            initConfig(context);
        }
        // ALL registers both services, and the GCM token fetch runs in the background while the
        // UPNS Intent is sent at once.
        if (config.getPropertyPushType().equals("ALL")) {
            registerGcmService(context);
            registerUpnsService(context);
        } else if (PushHelper.isUpnsOrUpncType(config.getPushType())) {
            registerUpnsService(context);
        } else {
            mode = modeDefault;
            registerGcmService(context);
        }
    }

    public void registerServiceAndUser(Context context, String cuid, String cname) {
        if (config == null) {
            initConfig(context);
        }
        if (!checkUserId(context, cuid)) {
            return;
        }
        // In ALL mode GCM gets the real user only under the "user" policy and GUEST/GUEST
        // otherwise, while UPNS always gets the real user.
        if (config.getPropertyPushType().equals("ALL")) {
            if (config.getPolicy().equals("user")) {
                registerGcmServiceAndUser(context, cuid, cname);
            } else {
                registerGcmServiceAndUser(context, "GUEST", "GUEST");
            }
            registerUpnsServiceAndUser(context, cuid, cname);
        } else if (PushHelper.isUpnsOrUpncType(config.getPushType())) {
            registerUpnsServiceAndUser(context, cuid, cname);
        } else {
            mode = modeUser;
            registerGcmServiceAndUser(context, cuid, cname);
        }
    }

    /**
     * 유저 해제: the push server binds this device to "GUEST" again. Routed like registerUser.
     * @param context
     * @param cuid
     * @param cname
     */
    public void unregisterUser(Context context, String cuid, String cname) {
        if (config == null) {
            initConfig(context);
        }
        if (config.getPropertyPushType().equals("ALL")) {
            // ALL sends two requests, first GCM, then the configured UPNS or UPNC type.
            unregisterUser(context, cuid, cname, "GCM");
            unregisterUser(context, cuid, cname, config.getPushType());
        } else if (PushHelper.isUpnsOrUpncType(config.getPushType())) {
            unregisterUser(context, cuid, cname, config.getPushType());
        } else {
            unregisterUser(context, cuid, cname, "GCM");
        }
    }

    private void unregisterUser(Context context, String cuid, String cname, String pushType) {
        // The single flag selects the PSID key, the action and the bundle, so a pushType such as
        // "UPNC" takes the UPNS values for all three.
        boolean gcm = pushType.equals("GCM");
        RegistrationInfo obj = new RegistrationInfo();
        obj.setPackageName(PushHelper.getAppPackageName(context));
        obj.setDeviceId(PushHelper.getDeviceId(context));
        obj.setUid(cuid);
        obj.setName(cname);
        obj.setAppId(config.getAppId());
        obj.setPushType(pushType);
        obj.setPsid(PushHelper.getStoredString(gcm ? "GCM_PSID" : "UPNS_PSID", context));
        // The receiver URL comes from storage, i.e. from the last manifest parse or custom
        // setting, not from the config.
        obj.setReceiverServerUrl(PushHelper.getStoredString("RECEIVER_SERVER_URL", context));

        Intent intent = new Intent(context.getPackageName() + (gcm ? ".ACTION_GCM" : ".ACTION_UPNS"));
        intent.putExtra("BUNDLE", gcm ? ".GCM_UNREG_USER" : ".UPNS_UNREG_USER");
        intent.putExtra("regist_push_info", obj);
        PushHelper.dispatchIntent(context, intent);
    }

    /**
     * 알림 센터 비우기: removes the app's notifications and the stored last push.
     * @param context
     */
    public void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        clearJsonData(context);
    }

    /**
     * 읽음 처리: reports a received push (the payload handed to the page, "ns" = push type) as
     * read and removes its notification.
     * @param context
     * @param notification
     */
    public void removeNotification(Context context, String notification) throws JSONException {
        // Malformed JSON throws JSONException to the caller before anything is sent.
        JSONObject payload = new JSONObject(notification);
        // GCM payloads keep the message fields in "mps", UPNS payloads at the top level.
        JSONObject fields = payload;
        if (payload.has("mps")) {
            Object mps = payload.get("mps");
            // mps may hold an object or its JSON text; the text is parsed, and a bad string throws
            // JSONException.
            fields = (mps instanceof JSONObject) ? (JSONObject) mps : new JSONObject(mps.toString());
        }
        // Only an explicit "GCM" in ns selects GCM; every other value, including a missing ns,
        // uses the config type, loading the config if needed.
        String pushType = "GCM".equals(payload.optString("ns")) ? "GCM" : getConfig(context).getPushType();

        NotifyMessage msg = new NotifyMessage();
        msg.setPnsId(pushType);
        msg.setReceiverServerUrl(PushHelper.getStoredString("RECEIVER_SERVER_URL", context));
        msg.setCuid(PushHelper.getStoredString("CUID", context));
        msg.setAppId(PushHelper.getAppPackageName(context));
        msg.setPsid(PushHelper.getStoredString(pushType.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context));
        msg.setSeqNo(readField(fields, "SEQNO"));
        msg.setSendDate(readField(fields, "SENDDATE"));
        msg.setSenderCode(readField(fields, "SENDERCODE"));
        msg.setStatusKind(readField(fields, "STATUS_KIND"));
        msg.setDbIn(readField(fields, "DB_IN"));
        msg.setMessageUniqueKey(readField(fields, "MESSAGEUNIQUEKEY"));
        msg.setBadgeNo(readField(fields, "BADGENO"));
        msg.setPushKey(readField(fields, "PUSH_KEY"));
        // The read confirmation is sent before the notification is cancelled, so it goes out even
        // when the id below cannot be parsed.
        sendReadConfirm(context, msg);

        try {
            // The notification id is SEQNO as an int, e.g. "123" cancels id 123 both with the
            // "upns" tag and without a tag. An empty or non-numeric SEQNO throws
            // NumberFormatException, which is only logged and leaves the notification in place.
            int id = Integer.parseInt(msg.getSeqNo());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel("upns", id);
            manager.cancel(id);
        } catch (NumberFormatException e) {
            DebugLog.debug("no notification id: " + msg.getSeqNo());
        }
    }

    /** A payload field under its upper- or lower-case name, or "". */
    private String readField(JSONObject fields, String name) {
        // The upper-case name is tried first and the lower-case one only when it is absent.
        // Example: for "SEQNO" a payload with only "seqno" still gives its value, and one with
        // neither gives "".
        return fields.optString(name, fields.optString(name.toLowerCase(Locale.US), ""));
    }

    /**
     * 런처 뱃지: asks the launcher to show the count on the app icon (the badge broadcast of the
     * launchers that support one).
     * @param context
     * @param count
     */
    public void updateBadgeCount(Context context, String count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // A non-numeric count throws NumberFormatException before anything is broadcast.
        intent.putExtra("badge_count", Integer.parseInt(count));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", PushHelper.getLauncherActivityName(context));
        context.sendBroadcast(intent);
    }

    /**
     * Returns false only when guests are not allowed and the id is empty, null or "guest" in any
     * case, e.g. "Guest". When guests are allowed, every id passes, null included. It also loads
     * the config, which its callers rely on.
     */
    private boolean checkUserId(Context context,String id) {
        if(config==null)initConfig(context);
        if(!config.isAllowGuest()) {
            if(TextUtils.isEmpty(id)||(id.toLowerCase().equals("guest"))){
                DebugLog.info("CUID IS Empty : "+id);
                return false;
            }
        }

        return true;
    }

    /**
     * 기존 데이터 복구
     * @param context
     */
    private void migratePreferences(Context context) {
        // Runs once: KEY_IS_MIGRATION is set after the loop even when single entries failed, and
        // loadConfig resets it only while storage encryption is on.
        if (!PushHelper.getUserBoolean("KEY_IS_MIGRATION",context,false)) {
            try{
                // The old values come from the preference file named after the package with the
                // ".PUSH_CONFIG_40" suffix, and each one is copied into PushHelper's user store.
                SharedPreferences pref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS); // 중요 [ MODE_MULTI_PROCESS ]
                Map m = pref.getAll();
                if (m == null) {
                    PushHelper.putUserBoolean("KEY_IS_MIGRATION", true, context);
                } else {
                    Set<String> set = m.keySet();
                    Iterator<String> iterator = set.iterator();
                    while (iterator.hasNext()) {
                        // key
                        String key = iterator.next();
                        // value
                        Object v = m.get(key);
                        try {
                            CryptoHelper ch = CryptoHelper.getInstance(context);
                            // String entries are decrypted in both key and value. If either
                            // decrypt throws, the entry is copied as stored, and string entries
                            // with an empty key are skipped.
                            if (v instanceof String) {
                                String value = pref.getString(key, "");
                                if (!TextUtils.isEmpty(key)) {
                                    try{
                                        value = ch.decrypt(value);
                                        String tempKey = ch.decrypt(key);
                                        PushHelper.putUserString(tempKey,value,context);
                                    }catch(Exception e){
                                        // Not Encrypt
                                        PushHelper.putUserString(key,value,context);
                                    }
                                }
                            } else if (v instanceof Boolean) {
                                // Booleans, ints and longs are copied as they are; other types,
                                // such as floats and string sets, are not migrated.
                                boolean value = pref.getBoolean(key, false);
                                PushHelper.putUserBoolean(key,value,context);
                            } else if (v instanceof Integer) {
                                int value = pref.getInt(key, 0);
                                PushHelper.putUserInt(key,value,context);
                            } else if (v instanceof Long) {
                                long value = pref.getLong(key, 0);
                                PushHelper.putUserLong(key,value,context);
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    PushHelper.putUserBoolean("KEY_IS_MIGRATION", true, context);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
