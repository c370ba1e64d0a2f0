/*
 * Static helpers for a push client: persisted settings in SharedPreferences with optional string
 * encryption, routing of push intents to BroadcastReceivers by action, FCM token refresh and
 * re-registration, duplicate-message tracking by sequence number, and device identity. Every read
 * and write first checks the KEY_IS_ENCRYPTION flag in the USER_PUSH_CONFIG file. When it is
 * false, all data lives in that user file. Otherwise writes go to PUSH_CONFIG_40, reads fall back
 * to PUSH_CONFIG, and strings are encrypted whenever KEY_IS_SECURITY is true. dispatchIntent picks
 * a route from the intent's action suffix and sends it to receivers created by reflection from
 * class names kept in static maps, falling back to system broadcasts. Those maps and the
 * set-top-box id fields are process-wide state shared by every caller, and PushHandler's config
 * must be obtainable before dispatchIntent, getDeviceId or refreshGcmToken runs.
 */
package app.push.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.IntervalConfig;
import app.push.sdk.core.common.PushConfig;
import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.common.RegistrationInfo;
import app.push.core.PushHandler;
import network.NetworkChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import m.client.push.library.receiver.GcmActionReceiver;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.receiver.UpnsActionReceiver;
import app.client.push.library.service.LogReporter;
import app.client.push.library.service.PushRegistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static, so every caller in the process shares the maps and fields declared
 * below.
 */
public class PushHelper {


    /**
     * In-memory cache used only by cacheString and getCachedString, so its contents are lost with
     * the process. When security is on, both its keys and its values are held in encrypted form.
     */
    public static HashMap<String,String> memoryStore = new HashMap<>();
    /**
     * Maps a receiver path key such as "fcm-action-receiver-path" to the one receiver that
     * dispatchActionReceivers registered with LocalBroadcastManager. Once a key is present, later
     * intents for that key are only broadcast, never registered again.
     */
    private static HashMap<String,BroadcastReceiver> receivers = new HashMap<>();
    /**
     * Maps a path key to a fully qualified receiver class name. registerDefaultReceivers adds only
     * missing keys, so any class name put here earlier takes precedence over the library defaults.
     */
    private static HashMap<String,String> receiverPaths = new HashMap<>();
    /**
     * Maps an action suffix such as ".ACTION_COMPLETED" to the class names of receivers to
     * instantiate for it. dispatchLocalBroadcast and dispatchActionReceivers read it.
     */
    static HashMap<String,ArrayList<String>> localPathsByAction = new HashMap<>();
    /**
     * Maps an action suffix to receivers that dispatchLocalBroadcast has already instantiated and
     * registered, so reflection runs only while the list for that action is empty.
     */
    static HashMap<String,List<BroadcastReceiver>> localReceiversByAction = new HashMap<>();
    /**
     * Set from the STB_ID field by saveDeviceInfo. It is held only in memory here, although
     * saveDeviceInfo also persists it separately.
     */
    public static String stbId;
    /**
     * Returned by getDeviceId when the configured device id type is "stb" and no DEVICE_ID is
     * stored yet. It is whatever saveDeviceInfo or setStbDeviceId last set in this process, and
     * null before that.
     */
    public static String stbDeviceId;
    /**
     * Gates whether failures are also sent to LogReporter in addition to the local debug log.
     */
    public static boolean logEnabled;

    /**
     * Returns the list previously stored under the key, or null, as HashMap.put does.
     */
    public static List<BroadcastReceiver> putLocalReceivers(String key, List<BroadcastReceiver> value){
        return localReceiversByAction.put(key , value);
    }

    public static List<BroadcastReceiver> getLocalReceivers(String key){
        return localReceiversByAction.get(key);
    }

    public static void putLocalPaths(String key , ArrayList<String> value){
        localPathsByAction.put(key , value);
    }

    public static   ArrayList<String> getLocalPaths(String key){
        return localPathsByAction.get(key);
    }


    /**
     * Fetches the current FCM token on a pool thread and re-registers the device only when a
     * different token replaces one already stored. The result is reported as an ACTION_COMPLETED
     * intent through dispatchIntent.
     */
    public static void refreshGcmToken(final Context context) {
        if(context == null){
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                try {
                    /**
                     * Initialize config information
                     */
                    PushHandler.getInstance().initConfig(context);
                    // Without a stored CUID the user was never registered, so there is nothing to
                    // re-register.
                    if(TextUtils.isEmpty(getStoredString("CUID", context))){
                        DebugLog.warn("CUID IS NULL");
                      return null;
                    }
                    FirebaseApp.initializeApp(context);
                    /**
                     * Acquire token
                     */
                    String s = FirebaseInstanceId.getInstance().getToken(IntervalConfig.fcmSenderId, "FCM");
                    DebugLog.info("Refreshed token: " + s);

                    String psId = readString("GCM_PSID", context, "");

                    // Example: stored "abc" and fetched "abc" stop here. An empty stored value or
                    // a different token continues.
                    if (!TextUtils.isEmpty(psId) && psId.equals(s)) {
                      DebugLog.warn("TOKEN IS SAME");
                        return null;
                    }
                    PushConfig config = PushHandler.getInstance().getConfig(context);
                    if (config == null) {
                        return null;
                    }

                    // An empty token is only logged. Note that the empty-PSID check just below
                    // means a first token, with nothing stored before, is neither saved nor
                    // registered by this method.
                    if (TextUtils.isEmpty(s)) {
                        if (PushHelper.logEnabled) {
                            LogReporter.getInstance(context).logError(DebugLog.logErrorMessage("gcm goken is null"));
                        }
                        return null;
                    } else {
                        if (TextUtils.isEmpty(getStoredString("GCM_PSID", context))) {
                            /**
                             * Stop when no PSID was stored before
                             */
                            DebugLog.debug("old psid : " + getStoredString("GCM_PSID", context));
                            return null;
                        }
                    }

                    // Reaching here means the token is non-empty, differs from the stored one, and
                    // a previous one existed. It is saved before registration runs, so if
                    // registration fails, a later call with the same token stops at the same-token
                    // check.
                    putString("GCM_PSID", s, context);
                    RegistrationInfo registrationInfo = new RegistrationInfo();
                    // "GUEST" is used when no CUID or CNAME is stored.
                    registrationInfo.setCuid(readString("CUID", context, "GUEST"));
                    registrationInfo.setCname(readString("CNAME", context, "GUEST"));

                    /**
                     * Device based registration in ALL mode always uses guest values
                     */
                    if (PushHandler.getInstance().getConfig(context).getServerType().equals("ALL")
                            && config.getRegistrationMode().trim().equals("device")) {
                        registrationInfo.setCuid("GUEST");
                        registrationInfo.setCname("GUEST");
                    }
                    // These calls can have side effects: getAppPackageName may read an asset file
                    // and cache PACKAGE_NAME, and getDeviceId may generate and persist DEVICE_ID.
                    registrationInfo.setAppId(getAppPackageName(context));
                    registrationInfo.setDeviceId(getDeviceId(context));
                    registrationInfo.setPhoneNumber(getPhoneNumber(context));
                    registrationInfo.setPushType("GCM");
                    registrationInfo.setPsid(s);

                    // In the default mode the registrar's onUserRegistered runs and the result is
                    // tagged ".REG_PUSHSERVICE". Any other mode calls onUserUnregistered and tags
                    // ".REG_SERVICE_AND_USER". Both paths report through dispatchIntent.
                    if(PushHandler.mode == PushHandler.modeDefault){
                        new PushRegistrar() {
                            @Override
                            public void onResultReceived(Map<String, String> taskNo) {

                                PushLog.log("GCMInstanceIDListenerService", "[GCMInstanceIDListenerService] task Completed! taskNo : " + taskNo.toString());

                                // The action is the package name plus ".ACTION_COMPLETED", which
                                // is the suffix dispatchIntent's completion branch and the local
                                // receivers' filters match on.
                                Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                intent.putExtra("API_TYPE", "GCM");
                                intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                intent.putExtra("RESULT", taskNo.toString());
                                dispatchIntent(context, intent);
                            }
                        }.onUserRegistered(context, registrationInfo);
                    } else {
                        new PushRegistrar() {
                            @Override
                            public void onResultReceived(Map<String, String> taskNo) {


                                DebugLog.debug( "GCMInstanceIDListenerService" + "[GCMInstanceIDListenerService] task Completed! taskNo : " + taskNo.toString());

                                Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                intent.putExtra("API_TYPE", "GCM");
                                intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                intent.putExtra("RESULT", taskNo.toString());

                                dispatchIntent(context, intent);
                            }
                        }.onUserUnregistered(context, registrationInfo);
                    }

                } catch (Exception e) {
                    // Covers every step above, including the token fetch and the config calls. The
                    // toast shows only if the user enabled KEY_IS_TOKEN_ACQUIRE_INFO.
                    e.printStackTrace();
                    if (PushHelper.logEnabled) {
                        LogReporter.getInstance(context).logError(DebugLog.logException(e));
                    }
                    PushHelper.showTokenFailureToast(context);
                }


                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

    }

    /**
     * KEY_FCM_SEQNOS holds a JSON array of {"id","time"} objects written by saveFcmSeqno, which is
     * searched linearly for an exact id match. Empty and "0" are treated as absent, and unparsable
     * stored JSON is logged and reported as false.
     */
    public static  boolean isFcmSeqnoExists(Context context , String sno){
        if(context == null){
            return false;
        }
        if(TextUtils.isEmpty(sno) || sno.equals("0")){ return  false ;}
        String seqnos = readString("KEY_FCM_SEQNOS" , context , "");

        try {


            if(TextUtils.isEmpty(seqnos)){
                return false ;
            }

            JSONArray array = new JSONArray(seqnos);
            for(int i = 0 ;  i < array.length() ; i++){
                JSONObject obj = array.optJSONObject(i);
                if(obj != null){
                    String id = obj.optString("id");
                    if(sno.equals(id)){
                        return true ;
                    }

                }

            }



        }catch(Exception e){
            DebugLog.logException(e);
        }
        return false ;

    }

    /**
     * KEY_UPNS_SEQNOS is a comma-separated list written by saveUpnsSeqno. Matching is per element,
     * not by substring: with "12,15,20" stored, "15" gives true and "5" gives false.
     */
    public static  boolean isUpnsSeqnoExists(Context context , String sno){
        if(context == null){
            return false;
        }
        if(TextUtils.isEmpty(sno) || sno.equals("0")){ return  false ;}
        String seqnos = readString("KEY_UPNS_SEQNOS" , context , "");
        try{
            if(!TextUtils.isEmpty(seqnos)) {
                String seqnoArr[] = seqnos.split(",");
                List seqnoList = new ArrayList(Arrays.asList(seqnoArr));
                if (seqnoList.contains(sno)) {
                    return true;

                }
            }
        }catch(Exception e){
            DebugLog.logException(e);
        }
        return false ;

    }



    /**
     * Rebuilds the FCM list with the new entry first, dropping entries older than 24 hours,
     * entries with an empty id, and older copies of the same id. Example: stored [{7, now-30h},
     * {8, now-1h}] plus a save of "9" gives [{9, now}, {8, now-1h}].
     */
    public static void saveFcmSeqno(Context context, String seqno) {
        if(context == null ){
            return;
        }
        JSONObject seqnoPerTime = new JSONObject();
        try {
            seqnoPerTime.put ("id" , seqno);
            seqnoPerTime.put ("time" , System.currentTimeMillis());

        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            String seqnos = readString("KEY_FCM_SEQNOS" , context , "");
            PushLog.log("get fcm seqnos " , seqnos);
            JSONArray origArr ;
            if(!TextUtils.isEmpty(seqnos)) {
                origArr = new JSONArray(seqnos);
            } else {
                origArr = new JSONArray();
            }
            JSONArray newArr = new JSONArray();
            newArr.put(seqnoPerTime);
            for(int i = 0 ;  i < origArr.length() ; i++){
                // A stored element that is not an object makes getJSONObject throw, the outer
                // catch logs it, and nothing is written for this call.
                JSONObject obj = origArr.getJSONObject(i);
                long time =  obj.optLong("time");
                String id =  obj.optString("id");
                // optLong yields 0 for a missing time, so such an entry counts as expired and is
                // dropped.
                if(isExpired(24 , time) || TextUtils.isEmpty(id) || id.equals(seqno)){
                    continue;
                }
                newArr.put(obj);

            }
            PushLog.log("fcm seqnos" , newArr.toString());
            putString("KEY_FCM_SEQNOS" , newArr.toString(), context);
        }catch (Exception e){
            DebugLog.logException(e);
        }

    }


    /**
     * Routes a push intent by the suffix in its action. UPNS and GCM actions go to their action
     * receivers, completions go to local receivers first, and anything else goes to the
     * service-handler receiver if one is configured.
     */
    public static void dispatchIntent(Context context, Intent in) {

        if(context == null){
            return ;
        }

        try {
            // Used for logging only. An intent without extras throws here, and the empty catch
            // lets dispatch continue.
            String bundle = in.getExtras().getString("BUNDLE");
            String apiType = in.getExtras().getString("API_TYPE");
            DebugLog.info("action : [" + in.getAction() + "] bundle [" + bundle + "]event type ["+apiType+"]");

        } catch (Exception e) {

        }

        // A null config throws at getApiType below, and that is outside any try, so the caller
        // gets the exception.
        PushConfig config = PushHandler.getInstance().getConfig(context);
        boolean isFcm;
        // "GCM" or "FCM" registers only the FCM action receiver default. Any other type also fills
        // the service-handler and UPNS defaults.
        if(config.getApiType().equals("GCM") || config.getApiType().equals("FCM")){
            isFcm = true ;
        } else {
            isFcm = false ;
        }
        // This fills missing class names before routing, so the lookups by path key below find a
        // receiver class.
        registerDefaultReceivers(context , isFcm);
        try{
            // The checks run in this order with contains, so the first matching suffix wins. A
            // null action throws, and the catch then falls back to a system broadcast.
            if (in.getAction().contains(".ACTION_UPNS")) {
                dispatchActionReceivers(context, in, "upns-action-receiver-path", new String[] {".ACTION_UPNS"});

            } else if (in.getAction().contains(".ACTION_GCM")) {
                dispatchActionReceivers(context, in, "fcm-action-receiver-path", new String[] {".ACTION_GCM"});

            } else if (in.getAction().contains(".ACTION_COMPLETED")) {
                // Registered local receivers (the manifest's) get the intent first. The system
                // broadcast, with the MPUSH permission when usePermission is set, and a plain local
                // broadcast are sent only if no local receiver took it, which avoids delivering it
                // twice.
                boolean isFindLocalReceiver = dispatchLocalBroadcast(context , ".ACTION_COMPLETED" , in);
                if(!isFindLocalReceiver) {
                    if(config.isUsePermission()) {
                        context.sendOrderedBroadcast(in, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                    }  else {
                        context.sendBroadcast(in);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(in);



                }
            } else if (!TextUtils.isEmpty(getReceiverPaths().get("service-handler-path"))) {
                // Start and stop intents reach the service handler only if a class name exists for
                // "service-handler-path". With an FCM or GCM config the defaults do not add one,
                // so unless another caller set it, nothing is sent.
                dispatchActionReceivers(context, in, "service-handler-path", new String[] {".START_PUSHSERVICE", ".STOP_PUSHSERVICE", ".STOP_PUSHSERVICE"});

            }
        } catch (Exception e) {
            // The fallback for failures in the routing above is a system broadcast, ordered and
            // restricted to the package's MPUSH_PERMISSION when usePermission is set.
            // dispatchActionReceivers and dispatchLocalBroadcast log their own exceptions, so
            // mostly failures such as a null action reach here.
            if(config.isUsePermission()) {
                try {
                    context.sendOrderedBroadcast(in, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                } catch (Exception ex){
                    DebugLog.logException(ex);
                }
            } else{
                try {
                    context.sendBroadcast(in);
                } catch (Exception ex){
                    DebugLog.logException(ex);
                }
            }

        }
    }

    /**
     * On first use for an action, instantiates each class listed in localPathsByAction, registers
     * it for package name plus action, and caches the instances. It then sends the intent locally
     * with LOCAL_BROADCAST=TRUE and returns true only if at least one receiver exists.
     */
    public static boolean dispatchLocalBroadcast(Context context , String action ,Intent in)  {
        if(context == null){
            return false ;
        }
        try{
            PushConfig config = PushHandler.getInstance().getConfig(context);
            // If no path list is registered and no receivers are cached, iterating the null list
            // throws. The outer catch logs it and returns false without reaching the branches
            // below.
            List<String> localPath = getLocalPaths(action);
            List<BroadcastReceiver> receivers = PushHelper.getLocalReceivers(action);
           if(receivers == null){
                receivers = new ArrayList<BroadcastReceiver>() ;
            }

            DebugLog.verbose("localpath : " + localPath);
            DebugLog.verbose("action : " + action);

         if(receivers.size() <= 0) {
             for (String path : localPath) {

                 try {
                     // Reflection needs a public no-argument constructor. Only
                     // ClassNotFoundException is handled per path; other instantiation or cast
                     // failures go to the outer catch and skip the remaining paths.
                     BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(path).newInstance();
                     if (receivers.contains(receiver)) {
                         continue;
                     }
                     IntentFilter intfi = new IntentFilter();
                     // The filter action is the package name plus the suffix, matching intents
                     // built as package name plus ".ACTION_COMPLETED".
                     intfi.addAction(context.getPackageName() + action);
                     LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intfi);
                     DebugLog.debug(receiver.getClass().getName());
                     receivers.add(receiver);
                     putLocalReceivers(action ,receivers) ;
                 } catch (ClassNotFoundException e) {
                     DebugLog.warn("wrong localpath & fail : " + path);
                 }

             }
         }

            if(receivers != null && receivers.size() > 0){
                DebugLog.debug("send localbroadcast data");
                // Marks the caller's own intent object, so the extra stays set if the caller
                // reuses it.
                in.putExtra("LOCAL_BROADCAST", "TRUE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                return true ;

            } else if(action.contains(".ACTION_COMPLETED")){
                return false ;
            } else {
                dispatchIntent(context, in);
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return false ;
    }
    /**
     * Delivers an intent through LocalBroadcastManager to the receiver for a path key. If
     * localPathsByAction has classes for the first action, those are used. Otherwise a receiver is
     * registered once from receiverPaths and reused. An empty class name with nothing registered
     * means nothing is sent. Exceptions are logged here, not thrown.
     */
    public static void dispatchActionReceivers(Context context, Intent intent, String key, String[] action) throws Exception {

        try{
            PushConfig config = PushHandler.getInstance().getConfig(context);
            String className = getReceiverPaths().get(key);
            DebugLog.verbose(key + " path: " + className);
            // Set before any send, so every local delivery carries the marker.
            intent.putExtra("LOCAL_BROADCAST", "TRUE");


            // The first action in the array selects the local path list.
            ArrayList<String> localPath = getLocalPaths(action[0]);
            if(localPath != null && localPath.size() > 0){
                for(String path : localPath){
                    // A new instance is created on every call, but only the first one per key is
                    // registered, because of the getReceiverMap check below. Later instances are
                    // used only for the log line.
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(path).newInstance();

                    IntentFilter intfi = new IntentFilter();
                    if(action != null){
                        for(String act : action){
                            intfi.addAction(context.getPackageName() + act);
                        }
                    }else{
                        intfi.addAction(context.getPackageName() + key);
                    }
                    if(!getReceiverMap().containsKey(key)){
                        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intfi);
                        getReceiverMap().put(key, receiver);
                    }

                    DebugLog.verbose(receiver.getClass().getName());
                    // This send sits inside the loop, so the intent is broadcast once per listed
                    // path. With two paths, the registered receiver gets it twice.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                }

            } else  if (getReceiverMap().containsKey(key)) {
                // A receiver was already registered for this key on an earlier call, so only the
                // send is needed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                if (!TextUtils.isEmpty(className)) {
                    // Always null here, since the branch above handled a present key, so a
                    // receiver is created and registered.
                    BroadcastReceiver receiver = getReceiverMap().get(key);
                    if (receiver == null) {
                        receiver = (BroadcastReceiver) Class.forName(className).newInstance();
                        IntentFilter intfi = new IntentFilter();
                        if(action != null){
                            for(String act : action){
                                intfi.addAction(context.getPackageName() + act);
                            }
                        }else{
                            intfi.addAction(context.getPackageName() + key);
                        }
                        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intfi);
                        DebugLog.verbose(receiver.getClass().getName());
                        getReceiverMap().put(key, receiver);
                    }

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            }
        }catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Returns the live shared map, not a copy, so callers' changes affect all later dispatches.
     */
    public static HashMap<String,BroadcastReceiver> getReceiverMap(){
        return receivers ;
    }

    /**
     * Returns the live shared map, so callers can add or override receiver class names before
     * dispatching.
     */
    public static HashMap<String,String> getReceiverPaths(){
        return receiverPaths ;
    }

    /**
     * Shows a short failure toast on the main thread, only when KEY_IS_TOKEN_ACQUIRE_INFO is
     * stored as true. The default is false.
     */
    public static void showTokenFailureToast(final Context context) {
        if(context == null){
            return;
        }
        if (getStoredBoolean("KEY_IS_TOKEN_ACQUIRE_INFO", context , false)) {
            try {
                // Toast needs a Looper, and this runs on the AsyncTask worker thread, so the
                // toast is posted to the main thread. The toast is shown only
                // when KEY_IS_TOKEN_ACQUIRE_INFO is true.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Failed to acquire fcm token", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    /**
     * Adds the library's receiver class names only for path keys that are still missing, so custom
     * receivers set earlier are kept. The FCM case adds only the FCM action receiver.
     */
    private static void registerDefaultReceivers(Context context, boolean useFcm) {
        if(context == null){
            return;
        }
        if (!useFcm) {
            String[] paths = { "service-handler-path", "fcm-action-receiver-path", "upns-action-receiver-path" };
            String[] values = new String[] { ServiceHandleReceiver.class.getCanonicalName(), GcmActionReceiver.class.getCanonicalName(), UpnsActionReceiver.class.getCanonicalName() };
            for (int i = 0; i < 3; i++) {
                String path = paths[i];
                if (!getReceiverPaths().containsKey(path)) {
                    getReceiverPaths().put(path, values[i]);
                    DebugLog.verbose(values[i]);
                }
            }
        } else {
            String[] paths = { "fcm-action-receiver-path" };
            String[] values = new String[] { GcmActionReceiver.class.getCanonicalName() };
            for (int i = 0; i < 1; i++) {
                String path = paths[i];
                if (!getReceiverPaths().containsKey(path)) {
                    getReceiverPaths().put(path, values[i]);
                    DebugLog.verbose(values[i]);
                }
            }
        }

    }


    /**
     * Security defaults to on when KEY_IS_SECURITY has never been stored.
     */
    private static boolean isSecurityEnabled(Context context) {
        return getStoredBoolean("KEY_IS_SECURITY" , context , true);
    }

    /**
     * Stores a string only in memoryStore, not on disk. If encryption throws, the values produced
     * up to that point are stored and the failure is only logged.
     */
    public static void cacheString(Context context, String key, String value) {
        if(context == null){
            return;
        }
        if(isSecurityEnabled(context)){
            final CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);
            try{
                key = cryptoHelper.encrypt(key);
                value = cryptoHelper.encrypt(value);
            } catch(Exception e){
                PushLog.log("setStringToStorage", "setStringToStorage packge:  - key: " + key + " - value: " + value);
            }

        }
        if(memoryStore == null)
            memoryStore = new HashMap<>();
        memoryStore.put(key, value);
    }

    /**
     * A null context returns "" rather than the caller's default. With security on, the stored key
     * is found only if encrypting the same key gives the same text as when cacheString wrote it. A
     * decryption failure leaves the default.
     */
    public static String getCachedString(Context context, String key, String defaultValue) {
        if(context == null){
            return "";
        }
        if(isSecurityEnabled(context)){
            final CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);
            try{
                key = cryptoHelper.encrypt(key);
                if (memoryStore != null && memoryStore.containsKey(key))
                    defaultValue = cryptoHelper.decrypt(memoryStore.get(key));
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if (memoryStore != null && memoryStore.containsKey(key)) {
            defaultValue = memoryStore.get(key);
        }
        return defaultValue;
    }


    /**
     * Keeps at most the last 10 UPNS sequence numbers as a comma list, oldest first. Example: with
     * "1,...,10" stored, saving "11" gives "2,...,11". Saving a number already present rewrites
     * the list unchanged.
     */
    public static void saveUpnsSeqno(Context context, String sno) {
        if(context == null ){
            return;
        }
        try{
            String seqnos = readString("KEY_UPNS_SEQNOS" , context , "");
            StringBuffer seqnosBuf = new StringBuffer();
            if(TextUtils.isEmpty(seqnos)){
                seqnosBuf.append(sno);

            }else {
                String seqnoArr[] = seqnos.split(",");
                List seqnoList = new ArrayList (Arrays.asList(seqnoArr));
                if(!seqnoList.contains(sno)){
                    seqnoList.add(sno);
                    if(seqnoList.size() > 10)
                        seqnoList.remove(0);
                }

                // The list is non-empty here because splitting a non-empty string yields at least
                // one element, so the last-element append below is in range.
                for(int i = 0 ;  i< seqnoList.size() - 1 ; i++) {
                    seqnosBuf.append(seqnoList.get(i));
                    seqnosBuf.append(",");
                }
                seqnosBuf.append(seqnoList.get(seqnoList.size() - 1));

            }
            putString("KEY_UPNS_SEQNOS" , seqnosBuf.toString(), context);
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }

    /**
     * Builds a UUID whose high 64 bits come from the ANDROID_ID hash and whose low bits come from
     * the IMEI and SIM serial hashes. If the telephony calls throw, for example for missing
     * permission, it falls back to a name-based UUID of ANDROID_ID.
     */
    public static String createTelephonyDeviceUuid(Context context) {
        if(context == null){
            return "";
        }
        String clientUuid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        try{
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Concatenating with "" turns a null result into "null", so a missing value still
            // hashes to a fixed number.
            final String tmDevice = "" + tm.getDeviceId();

            final String tmSerial = "" + tm.getSimSerialNumber();

            UUID deviceUuid = new UUID(clientUuid.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            clientUuid = deviceUuid.toString();
        }catch(Exception e){
            try {
                // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always yields the
                // same UUID.
                clientUuid = UUID.nameUUIDFromBytes(clientUuid.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e2) {
                clientUuid = Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID );
                e2.printStackTrace();
            }
        }
        DebugLog.debug("createMobileDeviceUUID: " + clientUuid);
        return clientUuid;

    }

    /**
     * Used on API 28 and higher, where telephony identifiers are not read. Unlike the other
     * creators, it has no null-context guard.
     */
    public static String createAndroidIdUuid(Context context) {
        String clientUuid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        try {
            clientUuid = UUID.nameUUIDFromBytes(clientUuid.getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e2) {
            clientUuid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            e2.printStackTrace();
        }
        return clientUuid;
    }

    /**
     * Returns ANDROID_ID unchanged, for the "mobile_old" device id type.
     */
    public static  String createLegacyDeviceId(Context context){
        if(context == null){
            return "";
        }
        String clientUuid_OLD = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DebugLog.debug("createMobileDeviceUUID_OLD: " + clientUuid_OLD);
        return clientUuid_OLD ;
    }

    /**
     * Returns the stored DEVICE_ID if present. Otherwise it builds one according to the config's
     * device id type and persists it, so the id stays stable across calls. A DEVICE_ID written by
     * saveDeviceInfo therefore overrides any generated one.
     */
    public static String getDeviceId(Context context){
        final int sdk = android.os.Build.VERSION.SDK_INT;

        if(context == null){
            return "";
        }
        PushConfig config = PushHandler.getInstance().getConfig(context);

        String szDeviceId = config.getDeviceIdType();
        String deviceId = getStoredString("DEVICE_ID", context);
        if (TextUtils.isEmpty(deviceId)) {
            if(szDeviceId.equals("mobile")) {
                // Below API 28 telephony identifiers feed the UUID, and from 28 on only ANDROID_ID
                // is used. Any unrecognised type behaves like "mobile".
                if (sdk < 28) {
                    deviceId = createTelephonyDeviceUuid(context);
                } else {
                    deviceId = createAndroidIdUuid(context);
                }
            } else if (szDeviceId.equals("mobile_old")){
                deviceId = createLegacyDeviceId(context);
            } else if(szDeviceId.equals("stb")){
                // Returns the in-memory set-top-box id. If nothing set it in this process, that
                // value is null, and it is still passed to putString.
                deviceId = getStbDeviceId();
            } else {
                if(sdk < 28) {
                    deviceId = createTelephonyDeviceUuid(context);
                } else {
                    deviceId = createAndroidIdUuid(context);
                }
            }
            putString("DEVICE_ID", deviceId, context);
        }
        DebugLog.debug("getDeviceId: " + deviceId);
        return deviceId;
    }

    public static void setKeepAliveInterval(long interval, Context context){
        putLong("KEEPALIVE_INTERVAL", interval, context);
    }

    public static void setCbsLastConnectionInterval(long interval, Context context){
        putLong("CBS_LASTCONNECTION_INTERVAL", interval, context);
    }


    /**
     * Returns the stored line number, querying TelephonyManager only when none is stored. If the
     * user disallowed phone numbers, the stored value is cleared and "" is returned. A stored
     * empty value, including one saved when the line number was null, makes every call query
     * again.
     */
    public static String getPhoneNumber(Context context){
        if(context == null){
            return "";
        }
        String phoneNumber = "";
        if(isPhoneNumberAllowed(context)) {
            phoneNumber = getStoredString("PHONENUM", context.getApplicationContext());
            if (TextUtils.isEmpty(phoneNumber)) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager.getLine1Number() != null) {
                        phoneNumber = telephonyManager.getLine1Number();
                    }
                    putString("PHONENUM", phoneNumber, context.getApplicationContext());
                } catch (Exception e) {
                    return "";
                }
            }
        } else {
            putString("PHONENUM", "", context.getApplicationContext());
        }
        return phoneNumber;
    }

    public static void setMqttKeepAliveInterval(long interval, Context context){
        putLong("KEY_MQTT_KEEPALIVE_INTERVAL", interval, context);
    }

    public static void setMqttKeepAliveWaitSecs(long secs, Context context){
        putLong("KEY_MQTT_KEEPALIVE_WAITSECS", secs, context);
    }

    /**
     * Copies each non-empty field of the JSON into storage, so missing or empty fields keep their
     * stored values. STB_ID and DEVICE_ID also update the in-memory fields that getDeviceId reads
     * for the "stb" type.
     */
    public static void saveDeviceInfo(Context context, JSONObject jsonObject){
        if(jsonObject == null || context == null){
            return;
        }

        try{
            String cuid = jsonObject.has("CUID") ?jsonObject.getString("CUID") : "";
            if(!TextUtils.isEmpty(cuid)){
                putString("CUID", cuid, context);
            }
            String cname = jsonObject.has("CNAME") ? jsonObject.getString("CNAME") : "";
            if(!TextUtils.isEmpty(cname)){
                putString("CNAME", cname, context);
            }

            String stb = jsonObject.has("STB_ID") ? jsonObject.getString("STB_ID") : "";
            if(!TextUtils.isEmpty(stb)){
                putString("STB_ID", stb, context);
                setStbId(stb);
            }

            String deviceId = jsonObject.has("DEVICE_ID") ? jsonObject.getString("DEVICE_ID") : "";
            if(!TextUtils.isEmpty(deviceId)){
                putString("DEVICE_ID", deviceId, context);
                setStbDeviceId(deviceId);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    public static String getStbId(){
        return stbId;
    }

    public static void setStbId(String id){
        PushLog.log("setStbId", "setStbId: " + id);
        stbId = id;
    }

    public static String getStbDeviceId(){
        PushLog.log("mStbDeviceId", "getStbDeviceId: " + stbDeviceId);
        return stbDeviceId;
    }

    public static void setStbDeviceId(String id){
        stbDeviceId = id;
    }

    /**
     * Reads the package of the top activity of the first running task. An empty task list or any
     * other failure is logged and gives "".
     */
    public static String getTopPackageName(Context context) {
        try{
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

            ComponentName componentInfo = taskInfo.get(0).topActivity;

            return componentInfo.getPackageName();
        }catch(Exception e){
            DebugLog.logException(e);
            return "";
        }


    }

    /**
     * Compares the top task's package with this app's package, giving false on failure.
     */
    public static boolean isForegroundApp(Context context){
        try {
            return getTopPackageName(context).equals(context.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Zero is treated as unset, giving 180: stored 60 returns 60, and never-stored returns 180. A
     * stored 0 cannot be told apart from unset.
     */
    public static  long getMqttKeepAliveInterval(Context context){
        long interval = getStoredLong("KEY_MQTT_KEEPALIVE_INTERVAL", context);
        return interval == 0 ? 180L : interval;
    }

    /**
     * Zero is treated as unset, giving 10.
     */
    public static long getMqttKeepAliveWaitSecs(Context context){
        long secs = getStoredLong("KEY_MQTT_KEEPALIVE_WAITSECS", context);
        return secs == 0 ? 10L : secs;
    }

    /**
     * Returns true both when the key is unset and when reading fails.
     */
    public static boolean getStoredBooleanDefaultTrue(String key, Context context){
        try {
            return getStoredBoolean(key, context, true);
        } catch (Exception e) {
            DebugLog.logException(e);
            return true;
        }
    }
    /**
     * Ints are never encrypted. With KEY_IS_ENCRYPTION off they come from USER_PUSH_CONFIG.
     * Otherwise PUSH_CONFIG_40 is read if it holds the key, else PUSH_CONFIG. A value of the wrong
     * type is logged and the default returned.
     */
    public static int getStoredInt(String key, Context context , int defaultValue){
        if(!getUserBoolean("KEY_IS_ENCRYPTION" , context , true)){
            return getUserInt(key, context, defaultValue);
        }
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);

            if(prefs.contains(key)){
                return prefs.getInt(key,defaultValue);
            } else {
                SharedPreferences defaultPrefs = getDefaultPrefs(context);
                return defaultPrefs.getInt(key, defaultValue);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return defaultValue ;

    }

    /**
     * Returns 0 for unset keys, which the MQTT getters above treat as "use the built-in default".
     */
    public static long getStoredLong(String key , Context context){
        try {
            return  getStoredLongOrDefault(key, context, 0);
        } catch (Exception e) {
            DebugLog.logException(e);
            return 0;
        }
    }

    /**
     * Reads a long with the same file order as getStoredInt, including the USER_PUSH_CONFIG route
     * when KEY_IS_ENCRYPTION is off.
     */
    public static long getStoredLongOrDefault(String key , Context context ,long defaultValue){
        if(!getUserBoolean("KEY_IS_ENCRYPTION" , context , true)){
            return getUserLong(key, context, defaultValue);
        }
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
            if(prefs.contains(key)){
                return prefs.getLong(key,defaultValue);
            } else {
                SharedPreferences defaultPrefs = getDefaultPrefs(context);
                return defaultPrefs.getLong(key,defaultValue);
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return defaultValue ;

    }

    /**
     * PHONENUM is hidden as "" while the user disallows phone numbers. All other keys go through
     * readString with "" as the default.
     */
    public static String getStoredString(String key, Context context){
        try {
            if(!TextUtils.isEmpty(key)) {
                if (key.equals("PHONENUM")) {
                    if (!isPhoneNumberAllowed(context)) {
                        return "";
                    }
                }
            }
            return readString(key, context, "");
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return "" ;
    }

    /**
     * Reads a boolean with the same file order as getStoredInt. Booleans are stored unencrypted.
     */
    public static boolean getStoredBoolean(String key , Context context ,boolean defaultValue ){
        if(!getUserBoolean("KEY_IS_ENCRYPTION" , context , true)){
            return getUserBoolean(key,context,defaultValue);
        }
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
            if(prefs.contains(key)){
                return prefs.getBoolean(key,defaultValue);
            } else {
                SharedPreferences defaultPrefs = getDefaultPrefs(context);
                return defaultPrefs.getBoolean(key,defaultValue);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return defaultValue ;
    }

    /**
     * With KEY_IS_ENCRYPTION off, reads the user file directly. With security on, looks up the
     * encrypted key in PUSH_CONFIG_40, then PUSH_CONFIG, and decrypts the value. If crypto throws,
     * it retries with the plain key, which finds entries written before migrateEncryptedStorage or
     * written unencrypted by putString.
     */
    public static String readString(String key, Context context , String defaultValue){



        if(context == null){
            return defaultValue ;
        }

        if(!getUserBoolean("KEY_IS_ENCRYPTION" , context , true)){
            return getUserString(key, context, defaultValue);
        }
        try {


            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
            if (isSecurityEnabled(context)) {
                try {
                    final CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);
                    String encryptedKey = cryptoHelper.encrypt(key);

                    if (prefs.contains(encryptedKey)) {

                        // The lookup works only if encrypting the same key produces the same text
                        // as when putString wrote it.
                        return cryptoHelper.decrypt(prefs.getString(encryptedKey, defaultValue));
                    } else {
                        SharedPreferences defaultPrefs = getDefaultPrefs(context);
                        // When the encrypted key is absent from both files, the caller's default
                        // itself is passed to decrypt. If that throws, the catch repeats the
                        // lookup with the plain key and returns the default from there.
                        return cryptoHelper.decrypt(defaultPrefs.getString(encryptedKey, defaultValue));
                    }

                } catch (Exception e) {
                    PushLog.log("getStringFromStorage", "getStringFromStorage packge: " + context.getPackageName() + " - key: " + key + " - value: " + defaultValue);
                    if (prefs.contains(key)) {
                        return prefs.getString(key, defaultValue);
                    } else {
                        SharedPreferences defaultPrefs = getDefaultPrefs(context);
                        return defaultPrefs.getString(key, defaultValue);
                    }
                }

            } else {
                if (prefs.contains(key)) {
                    return prefs.getString(key, defaultValue);
                } else {
                    SharedPreferences defaultPrefs = getDefaultPrefs(context);
                    return defaultPrefs.getString(key, defaultValue);
                }
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return defaultValue ;
    }

    /**
     * Opens the PUSH_CONFIG file, which this class only reads, as a fallback whenever
     * PUSH_CONFIG_40 lacks a key.
     */
    private static SharedPreferences getDefaultPrefs(Context context){
        if(context == null){
            return null;
        }
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG", 4);
    }

    /**
     * Writes to USER_PUSH_CONFIG unencrypted when KEY_IS_ENCRYPTION is off. Otherwise it writes to
     * PUSH_CONFIG_40, encrypting both key and value when security is on. If encryption throws,
     * whatever has been produced so far is written and the failure is only logged.
     */
    public static void putString(String key, String value , Context context){
        if(!getUserBoolean("KEY_IS_ENCRYPTION" , context , true)){
            putUserString(key, value , context);
            return ;
        }
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
            SharedPreferences.Editor editor = prefs.edit();

            if (isSecurityEnabled(context)) {
                final CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);
                try {
                    key = cryptoHelper.encrypt(key);
                    value = cryptoHelper.encrypt(value);
                } catch (Exception e) {
                    PushLog.log("setStringToStorage", "setStringToStorage packge:  - key: " + key + " - value: " + value);
                }

            }
            editor.putString(key, value);
            // commit writes synchronously on the calling thread, so a value is readable right
            // after this returns. Its boolean result is not checked.
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }

    /**
     * Booleans are written unencrypted even when security is on, matching getStoredBoolean's
     * plain-key read.
     */
    public static void putBoolean(String key , boolean value , Context context){
        if(!getUserBoolean("KEY_IS_ENCRYPTION", context, true)){
            putUserBoolean(key, value , context);
             return ;
        }
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);

            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Longs are written unencrypted, matching getStoredLongOrDefault's plain-key read.
     */
    public static void putLong(String key , long value , Context context){
        if(!getUserBoolean("KEY_IS_ENCRYPTION" , context , true)){
            putUserLong(key, value , context);
            return ;
        }
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);

            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Ints are written unencrypted, matching getStoredInt's plain-key read.
     */
    public static void putInt(String key , int value , Context context){
        if(!getUserBoolean("KEY_IS_ENCRYPTION" , context , true)){
            putUserInt(key, value , context);
            return ;
        }
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);

            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
    /**
     * Reads USER_PUSH_CONFIG with no encryption and no fallback file. A null context or a value of
     * the wrong type is logged and gives the default.
     */
    public static String getUserString(String key , Context context ,  String defaultValue){
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            return  prefs.getString(key, defaultValue);
         } catch (Exception e) {
            DebugLog.logException(e);
        }

        return defaultValue ;
    }

    public static int getUserInt(String key , Context context ,  int defaultValue){
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            return  prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return defaultValue ;
    }

    public static long getUserLong(String key , Context context ,  long defaultValue){
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            return  prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return defaultValue ;
    }

    /**
     * Also reads the KEY_IS_ENCRYPTION switch that every other storage method consults first, with
     * true as the default when it is unset.
     */
    public static boolean getUserBoolean(String key , Context context ,  boolean defaultValue){
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            return  prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return defaultValue ;
    }

    /**
     * Writes to USER_PUSH_CONFIG, the only store used while KEY_IS_ENCRYPTION is false.
     */
    public static void putUserString(String key, String value , Context context){
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }

    public static void putUserInt(String key, int value , Context context){
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }
    public static void putUserLong(String key, long value , Context context){
        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }

    public static void putUserBoolean(String key, boolean value , Context context){

        try {

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", 4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);

            editor.commit();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Encrypts the plain-text entries once and marks the store with ENCRYPT_VERSION 1.
     */
    public static void migrateEncryptedStorage(Context context){
        // Does nothing when security is off, so plain entries stay plain and readString's
        // plain-key fallback keeps finding them.
        if(context == null){
            return;
        }
        if(!isSecurityEnabled(context)){
            return ;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", 4);
        CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);
        Map<String, ?> prefsMap = prefs.getAll();
        String[] keys = new String[] { "CUID", "CNAME", "UPNS_PSID", "GCM_PSID", "DEVICE_ID", "PHONENUM", "RECEIVER_SERVER_URL", "UPNS_SERVER_URL" };
        try {
            // A version of 1 or more means the migration already ran, so encryption is never
            // applied twice.
            int version = prefs.getInt("ENCRYPT_VERSION", 0);
            if(version < 1) {
                // Only the eight listed keys move, and only those with a non-empty value. If the
                // file is empty, ENCRYPT_VERSION is not written, so the check repeats on the next
                // call.
                if (prefsMap != null && prefsMap.size() > 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (String key : keys) {
                        String value = prefs.getString(key, "");
                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }
                        // Each moved entry is stored under its encrypted key and its plain key is
                        // removed in the same editor. If encryption throws partway, commit is
                        // never reached and the file is left unchanged with version 0.
                        editor.putString(cryptoHelper.encrypt(key), cryptoHelper.encrypt(value));
                        editor.remove(key);
                    }
                    editor.putInt("ENCRYPT_VERSION", 1);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips escape characters while keeping escaped line breaks.
     */
    public static String cleanJson(String json){
        // Escaped \n and \r are swapped for placeholders so that deleting every backslash keeps
        // them. Quoted nested objects are then unquoted. Example: {"a":"{\"b\":1}"} becomes
        // {"a":{"b":1}}. A null argument throws.
        json = json.replace("\\n", "^$n^!");
        json = json.replace("\\r", "^$r^!");
        json = json.replace("\\","");
        json = json.replace("\"{","{");
        json = json.replace("}\",","},");
        json = json.replace("}\"","}");
        json = json.replace("^$n^!","\\n");
        return json.replace("^$r^!","\\r");
    }

    /**
     * Null-safe: a null object or a missing name gives the default.
     */
    public static String optJsonString(JSONObject jsonObject, String name, String defaultValue){
        if(jsonObject == null || !jsonObject.has(name)){
            return defaultValue;
        }
        try {
            return jsonObject.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }

    }

    public static String getJsonString(JSONObject jsonObject, String name){
        return getJsonStringOrDefault(jsonObject, name, "");
    }

    /**
     * A null object throws NullPointerException, which only JSONException is caught against,
     * unlike optJsonString. A missing name gives the default.
     */
    public static String getJsonStringOrDefault(JSONObject jsonObject, String name, String defaultValue){
        try {
            if(!jsonObject.has(name)){
                return defaultValue;
            }
            return jsonObject.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }

    }

    /**
     * Stores the current epoch milliseconds under the given id as a long.
     */
    public static void saveCurrentTime(Context context, String id){
        if(context == null){
            return;
        }
        putLong(id, System.currentTimeMillis(), context);
    }
    /**
     * Compares whole elapsed hours, truncated, with the limit: 23h59m against 24 gives false, and
     * exactly 24h gives true. A time of 0 is always expired, and a future time gives negative
     * hours and is not expired.
     */
    public static boolean isExpired(int hours , long time){

        int h = (int) ((System.currentTimeMillis() - time) / (1000 * 60* 60));
        if(h >= hours){
            return true ;
        } else {
            return false;
        }


    }

    /**
     * Reads the text of the first project-id element from an XML asset. The path comes from
     * KEY_MANIFEST_FILE in the user file and defaults to res/Manifest.xml. A missing or unparsable
     * file returns "".
     */
    public static String readProjectIdFromManifest(Context context) {
        String projectId = "";
        String defaultPath = "res/Manifest.xml";

        InputStream is = null;
        try {
            Document doc;
            try {
                String manifestFile = getUserString("KEY_MANIFEST_FILE" , context, defaultPath);
                // An empty stored path also falls back to the default path.
                String path = TextUtils.isEmpty(manifestFile) == true ?  defaultPath : manifestFile;
                is = context.getAssets().open(path);
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(new InputSource(is));
                doc.getDocumentElement().normalize();
            } catch (SAXException | IOException | ParserConfigurationException e) {
                e.printStackTrace();
                return projectId;
            }

            try {
                NodeList nodeList = doc.getElementsByTagName("project-id");
                if (nodeList != null && nodeList.item(0) != null) {
                    // This takes the element's first child node, so an empty element throws. That
                    // failure is handled below with a warning and a toast posted to the main
                    // thread after 100 ms.
                    projectId = nodeList.item(0).getChildNodes().item(0).getNodeValue();
                    DebugLog.debug("project id : " + nodeList);
                }
            } catch (Exception e) {

                DebugLog.warn("project number is empty");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                   @Override
                    public void run() {
                        Toast.makeText(context, "project number is empty", Toast.LENGTH_LONG).show();

                    }
                    }, 100);

            }

        } finally {
            try {
                if (is != null) {
                    // The stream is closed in finally, so it is released on the early return above
                    // as well.
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return projectId;
    }

    /**
     * Stores the flag under KEY_BROADCAST_FCM. The name and the log line call it a refresh state.
     */
    public static void setFcmTokenRefreshed(Context context , boolean refresh)  {
        DebugLog.debug("refresh token : " + refresh);
        putBoolean("KEY_BROADCAST_FCM", refresh , context);
    }

    public static void setRefreshTokenRegistered(Context context , boolean refresh)  {
        DebugLog.debug("refresh token : " + refresh);
        putBoolean("KEY_REFRESH_TOKEN_REGIST" , refresh , context);
    }
    /**
     * False until setRefreshTokenRegistered stores true.
     */
    public static boolean isRefreshTokenRegistered(Context context)  {
        return getStoredBoolean("KEY_REFRESH_TOKEN_REGIST" , context ,false);
    }



    /**
     * Returns "UNKNOWN" when the package info cannot be found.
     */
    public static String getAppVersionName(Context context){
        String versionName = "UNKNOWN";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;

    }

    /**
     * With server type ALL, for GCM or FCM in any registration mode other than "user", returns
     * "GUEST". Otherwise returns the stored CUID, or the given cuid when none is stored.
     */
    public static String getRegistrationUserId(Context context, String cuid, String type){
        PushConfig config = PushHandler.getInstance().getConfig(context);
        if(config.getServerType().equals("ALL")){
            if(!config.getRegistrationMode().equals("user")){
                if(type.equals("GCM") || type.equals("FCM")){
                    return "GUEST";
                }
            }
        }
        return readString("CUID", context, cuid);
    }

    public static void setUsePhoneNumber(Context context, boolean bool){
        if(context == null)
            return;
        PushHelper.putBoolean("USE_PHONE_NUMBER", bool, context);
    }

    /**
     * Phone numbers are allowed by default and for a null context.
     */
    public static boolean isPhoneNumberAllowed(Context context){
        if(context == null)
            return true;
        return PushHelper.getStoredBoolean("USE_PHONE_NUMBER", context,true);
    }

    /**
     * Server type ALL requires CUID, UPNS_PSID and GCM_PSID. Otherwise type "GCM" requires CUID
     * and GCM_PSID, and any other type value requires CUID and UPNS_PSID.
     */
    public static boolean  isRegistrationComplete(Context context, String type){
        if(context == null){
            return false;
        }
        String cuid = readString("CUID", context, "");
        String psId = readString("UPNS_PSID", context, "");
        String psIdSecond  = readString("GCM_PSID", context, "");
        PushConfig config = PushHandler.getInstance().getConfig(context);
        if(config.getServerType().equals("ALL")){
            if(cuid.equals("") || psId.equals("") || psIdSecond.equals("") ){
                return false;
            }
        } else {
            if(type.equals("GCM")){
               if(cuid.equals("") || psIdSecond.equals("") ){
                  return false;
               }
            } else {
                if(cuid.equals("") || psId.equals("") ){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null type throws.
     */
    public static boolean isUpnsOrUpncType(String apiType){
        if(apiType.equals("UPNS") || apiType.equals("UPNC")){
            return true;
        }
        return false;
    }

    /**
     * Checks whether the OS release string is 3.1 or higher.
     */
    public static boolean isHoneycombMr1OrHigher(){
        String release = Build.VERSION.RELEASE;
        // For a release like "4.4.2" only the first three characters are parsed, giving 4.4.
        // Shorter strings of one to four characters are parsed whole.
        if(release != null && release.length() >= 5){
            return Float.parseFloat(release.substring(0, 3)) >= 3.1F;
        }
        // For example, "9" parses to 9.0 and gives true. A release string that is not numeric
        // throws NumberFormatException to the caller.
        return release != null && release.length() >= 1 && Float.parseFloat(release.substring(0, release.length())) >= 3.1F;
    }

    /**
     * "4.0EE" is read as 4.0 and so gives false, as does "4.0". "4.1" gives true. A missing or
     * unparsable version gives false.
     */
    public static boolean isConfigVersionAbove4(Context context){
        if(context == null){
            return false;
        }
        try {
            String version = PushHandler.getInstance().getConfig(context).getVersion();
            return Double.parseDouble("4.0EE".equals(version) ? "4.0" : version) > 4.0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks through up to 100 running services for one in this package whose class name ends with
     * ".UPNSJobService". Failures give false.
     */
    public static boolean isUpnsServiceRunning(Context context){
        try {
            List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningServices(100);
            for (int i = 0; i < runningServices.size(); i++) {
                ActivityManager.RunningServiceInfo info = runningServices.get(i);
                if (info.service.getPackageName().equals(context.getPackageName())
                        && info.service.getClassName().endsWith(".UPNSJobService")) {
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * Returns the first launcher activity belonging to this package, or null when there is none or
     * the context is null.
     */
    public static String getLauncherActivityName(Context context) {
        if(context == null) {
            return null;
        }
        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = manager.queryIntentActivities(intent, 0 /*no flags*/);
        for (ResolveInfo info : activities) {
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return info.activityInfo.name;
            }
        }

        return null;
    }

    public static String getAppPackageName(Context context){
        // Lookup order: replacement name, stored name, PackageNameReader, then the manifest project
        // id. The result is cached under PACKAGE_NAME even when empty. The replacement value is
        // never cached, so it is re-read on every call.
        String pkgName = getStoredString("PACKAGE_NAME_REPLACE", context);
        if(TextUtils.isEmpty(pkgName)){
            pkgName = getStoredString("PACKAGE_NAME", context);
            if(TextUtils.isEmpty(pkgName)){
                pkgName = PackageNameReader.readPackageName(context);
                if(TextUtils.isEmpty(pkgName)){
                    pkgName = readProjectIdFromManifest(context);
                }
                putString("PACKAGE_NAME", pkgName, context);
            }
        }

        return pkgName;
    }

    /**
     * Whether any network is connected, without the .NETWORK_CHECK report of
     * checkNetworkAvailable.
     */
    public static boolean isNetworkConnected(Context context){
        return new NetworkChecker(context).hasConnectedNetwork(context);
    }

    /**
     * Whether a wake-up (DOZ_DUMMY) message with this sequence number arrived before. The number is
     * recorded, so a second message with it reports true. Empty and "0" are never recorded.
     */
    public static boolean isDummyReceived(Context context, String seqno){
        if (isFcmSeqnoExists(context, seqno)) {
            return true;
        }
        if (!TextUtils.isEmpty(seqno) && !seqno.equals("0")) {
            // saveFcmSeqno prunes entries older than 24 hours, so a number last seen more than a
            // day ago counts as new again.
            saveFcmSeqno(context, seqno);
        }
        return false;
    }

    /**
     * When no network is connected, reports RESULT_CODE 600 as an ACTION_COMPLETED intent with
     * bundle ".NETWORK_CHECK" through dispatchIntent and returns false. If the check itself
     * throws, it returns true, so callers go on as if connected.
     */
    public static boolean checkNetworkAvailable(Context context){
        try{
            NetworkChecker checker = new NetworkChecker(context);
            if(!checker.hasConnectedNetwork(context)){
                PushLog.log("checkNetwork", "Network Error: Not connected.");
                JSONObject json = new JSONObject();
                try {
                    json.put("RESULT_CODE", "600");
                    json.put("RESULT_MSG", "Network Error : Not Connected");
                    Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                    intent.putExtra("BUNDLE", ".NETWORK_CHECK");
                    intent.putExtra("RESULT", json.toString());
                    intent.putExtra("API_TYPE", PushHandler.getInstance().getConfig(context).getApiType());
                    dispatchIntent(context, intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }catch (Exception e){
            DebugLog.logException(e);
            return true ;

        }
        return true ;
    }

}
