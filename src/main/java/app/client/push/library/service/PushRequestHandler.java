/*
 * Sends push-server requests over HTTP on a background thread pool and hands each result map to a
 * subclass through onResultReceived. executeRequest picks one private request method by an integer
 * type code. Most of these methods get an auth key through requestAuthKey, which caches one key
 * per pnsId under GCM_AUTHKEY or UPNS_AUTHKEY. Each then posts a form map with HttpPushClient and
 * turns the JSON reply into RESULT_CODE and RESULT_MSG entries, mostly via parseResponse.
 * Registration, unregistration and config replies also write PSID, CUID and UPNS server URL
 * preferences, and may start, reconnect or stop the UPNS connection through PushHandler or
 * UPNSJobService. A 400 or 40100 result clears the cached key and re-issues the same request, with
 * the static retryCount limiting this to one retry before the counter resets.
 */
package app.client.push.library.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DataMessage;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.IntervalConfig;
import app.push.sdk.core.common.NotifyMessage;
import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.common.RegistrationInfo;
import network.HttpPushClient;
import app.push.util.DateCalc;
import app.push.util.PushHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Push Server와 http 프로토콜을 통해서 통신하는 요청을 담당한다.
 * 
 */
public abstract class PushRequestHandler {
    
    /**
     * Points at the task most recently built by executeRequest on this instance and is set back to
     * null once that task's result has been handled. There is a single slot, so starting a second
     * request overwrites it even while the first is still running.
     */
    private AsyncTask<Void, Void, Void> currentTask;
    /**
     * Shared by all instances. This class never assigns it; it only sets it back to null when a
     * type 13 (registerServiceAndUser) task finishes, on either the success or the 400/40100 path.
     */
    public static AsyncTask<Void, Void, Void> registerTask;
    /**
     * Holds the key returned by the latest requestAuthKey or requestAuthKeyWithPrefix call made by
     * a request method, which then reads it back to fill the AUTHKEY form field. registerService
     * keeps its key in a local variable instead and never touches this field.
     */
    private String authKey = "";
    /**
     * Supplies the jitter for the first retry wait in the two registration loops: nextInt(1000) +
     * 2000 gives a value from 2000 to 2999 ms.
     */
    private final Random random=new Random();

    private static final String logTag = "d";
    /**
     * Static, so it is shared by every instance and every pool thread. It is read and changed only
     * inside the synchronized(PushRequestHandler.class) block in doInBackground. It counts the
     * automatic retries made after a 400 or 40100 result.
     */
    static int retryCount = 0;

    /**
     * Builds and starts an AsyncTask for one request. doInBackground runs the method chosen by
     * type and applies the auth-key retry rule. onPostExecute then passes a copy of the result to
     * onResultReceived. The request object must have the class each case casts it to:
     * RegistrationInfo, NotifyMessage, DataMessage, a String group sequence or a JSONObject.
     * Otherwise the ClassCastException is caught below, result stays null, and the callback later
     * receives an empty map.
     */
    protected void executeRequest(final Context context, final Object request, final int type) {

        try {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // Stays null in three cases: when the chosen method throws, when the type is
                // unknown, and when fetchServerConfig returns null because registration is
                // incomplete.
                Map<String, String> result = null;
                // Defaults to "200", so a task whose result stays null is treated as a success by
                // both the retry check and onPostExecute.
                String resultCode = "200";

                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        switch (type) {
                        case 1:

                            DebugLog.info("REGISTER_PUSHSERVICE");

                                // Types 1 and 2 both end in registerService. Type 1 sends the
                                // request exactly as the caller built it.
                                result = registerService(context, request);

                            break;

                        case 2: {
                            RegistrationInfo registrationInfo = (RegistrationInfo) request;
                            // Copies the PSID into the CUID, so this registration uses the PSID as
                            // its user id. If the PSID is empty, registerService falls back to
                            // GUEST.
                            registrationInfo.setCuid(registrationInfo.getPsid());
                            result = registerService(context, registrationInfo);
                            break;
                        }

                        case 3:

                            result = deleteService(context, request);
                            break;

                        case 4:

                            result = registerUser(context, request);
                            break;

                        case 5:

                            result = unregisterUser(context, request);
                            break;

                        case 6:

                            result = sendAckReport(context, request);
                            break;

                        case 7:

                            result = reportSendResult(context, request);
                            break;

                        case 8:

                            result = registerMessage(context, request);
                            break;

                        case 9:

                            // Takes no request object and can return null when PushHelper reports
                            // registration as incomplete.
                            result = fetchServerConfig(context);
                            break;

                        case 10:
                            // Types 10 and 11 expect the request to be the group sequence String
                            // that goes out as GROUPSEQ.
                            result = registerUsergroupUser(context, request);
                            break;

                        case 11:
                            result = deleteUsergroupUser(context, request);
                            break;

                        case 12:

                            // Makes no network call. result is still null here, because each
                            // task's doInBackground runs once, so a fresh map reporting 200
                            // SUCCESS is always created.
                            if (result == null) {
                                result = new HashMap<String, String>();
                            }
                            result.put("RESULT_CODE", "200");
                            result.put("RESULT_MSG", "SUCCESS");
                            break;
                        case 13:
                            
                            // Type 13 is the only type that clears registerTask when it finishes.
                            result = registerServiceAndUser(context, request);
                            break;
                            
                        case 14:
                            // Types 14 and 15 expect a JSONObject that may carry PNSID, and for
                            // type 14 also BADGENO.
                            result = initBadgeNo(context, request);
                            break;
                            
                        case 15:
                            result = getAuthorizedUser(context, request);
                            break;
                            
                        case 16:
                        		// Ignores the request object and works only from stored
                        		// preferences.
                        		result = reallocateUpns(context);
                        	
                        	break;
                        	
                        case 0:
                            // getService always fills RESULT_CODE and ISREGISTER, so the get calls
                            // here find values. When the lookup succeeds and ISREGISTER is N, the
                            // PSID is cleared and a full registerService runs, replacing result.
                            // For example, a server reply of ISREGISTERED "N" gives ISREGISTER
                            // "N", then a fresh registration whose map is what the callback
                            // receives.
                            result = getService(context, request);
                            if (result.get("RESULT_CODE").equals("200")
                                    || result.get("RESULT_CODE").equals("0000")) {
                                if (result.get("ISREGISTER").equals("N")) {
                                    DebugLog.debug("is register : N ==> re register push service");
                                    ((RegistrationInfo) request).setPsid("");
                                    result = registerService(context, request);
                                } else if (result.get("ISREGISTER").equals("C")) {
                                    DebugLog.warn("사용자 재등록 필요 ");
                                    // Forces a non-success code so the caller acts on it, while
                                    // the ISREGISTER entry of "C" stays in the map.
                                    result.put("RESULT_CODE", "500");
                                }
                            }
                            break;
                        default:

                            // An unknown type only logs. result stays null, so onResultReceived
                            // later receives an empty map without RESULT_CODE.
                            DebugLog.debug(":::::::::::::" + type);
                        }
                    } catch (Exception e) {

                        // Catches anything a request method lets escape, including a
                        // ClassCastException from a request of the wrong class. Details go to
                        // LogReporter only when PushHelper.logEnabled is set.
                        DebugLog.debug("error : network fail");
                        if(PushHelper.logEnabled){
                            LogReporter.getInstance(context).logError(
                                    DebugLog.getStackTrace(e));
                        }
                    }

                    if (result != null) {
                        // From here the map's own RESULT_CODE decides the retry and callback
                        // paths, replacing the "200" default.
                        resultCode = result.get("RESULT_CODE");
                        String resultMsg = result.get("RESULT_MSG");
                    }

                    // Locks on the class rather than the instance because retryCount is static and
                    // several pool threads may reach this block at once.
                    synchronized (PushRequestHandler.class) {
                    // Retry rule: if a task gets 400 or 40100 while the count is 0, it clears the
                    // cached key, re-issues the request and sets the count to 1. Any task that
                    // reaches this block while the count is 1 resets it to 0, whatever its code,
                    // and does not retry. Example: registration gets 400, UPNS_AUTHKEY is cleared
                    // and a new task starts. If that task also gets 400, it finds the count at 1,
                    // resets it, and the failure ends there.
                    if (retryCount < 1) {
                        if (resultCode != null && (resultCode.equals("400") || resultCode.equals("40100"))) {

                            try {
                                // The cast holds only for RegistrationInfo requests. For
                                // NotifyMessage, DataMessage, String or JSONObject requests it
                                // throws, and the catch below clears both cached keys instead. A
                                // null pnsId also clears both keys.
                                if (((RegistrationInfo)request).getPnsId() != null) {
                                    // Chooses the cache key the same way requestAuthKey does:
                                    // "GCM" maps to GCM_AUTHKEY and any other pnsId to
                                    // UPNS_AUTHKEY. Clearing it makes the next key request go to
                                    // the server.
                                    String name = ((RegistrationInfo)request).getPnsId()
                                                    .equals("GCM") ? "GCM_AUTHKEY"
                                                    : "UPNS_AUTHKEY";
                                    PushHelper.cacheString(context, name, "");
                                } else {
                                    PushHelper.cacheString(context, "GCM_AUTHKEY", "");
                                    PushHelper.cacheString(context, "UPNS_AUTHKEY", "");
                                }
                                // Starts a new task, which also replaces currentTask. The count is
                                // raised while this thread still holds the lock, so the new task's
                                // own pass through this block waits and sees 1.
                                executeRequest(context, request, type);
                                retryCount++;
                            } catch (Exception e) {
                                PushHelper.cacheString(context, "GCM_AUTHKEY", "");
                                PushHelper.cacheString(context, "UPNS_AUTHKEY", "");
                                executeRequest(context, request, type);
                                retryCount++;
                            }
                        }
                    } else {
                        retryCount = 0;
                    }
                    }

                    return null;
                }

                // AsyncTask runs this on the main thread. For codes other than 400 and 40100, the
                // callback is moved to a new plain Thread so onResultReceived may block without
                // stalling the UI. currentTask is cleared only after the callback returns.
                protected void onPostExecute(Void param) {

                    // A 400 or 40100 result is never delivered to onResultReceived. If a retry was
                    // started, that retry's task delivers its own result.
                    if (resultCode.equals("400") || resultCode.equals("40100")) {
                    } else {
                        if (result == null) {
                            result = new HashMap<String, String>();
                        }
                        // Copies the map so the callback thread works on its own map rather than
                        // the task's field.
                        final Map<String, String> temp = new HashMap<String, String>();
                        temp.putAll(result);

                        new Thread() {
                            public void run() {
                                onResultReceived(temp);
                                currentTask = null;
                                if (type == 13) {
                                    registerTask = null;
                                }
                            };
                        }.start();

                    }

                    // On the auth-failure path nothing is posted to another thread, so the task
                    // references are cleared right here.
                    if (resultCode.equals("400") || resultCode.equals("40100")) {
                        currentTask = null;
                        if (type == 13) {
                            registerTask = null;
                        }
                    }
                }
            };
            // Assigned before launch, so currentTask points at this task while it runs.
            currentTask = task;

            // From API 11 the shared pool below runs tasks in parallel. Older versions fall back
            // to AsyncTask's default execute.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(executor, new Void[] {});
            } else {
                task.execute(new Void[] {});
            }
        } catch (Exception e) {
            DebugLog.getStackTrace(e);
        }
    }

    static Executor executor;
    static {
        ThreadPoolExecutor threadPoolExecutor = null;
        // The core size is 5, the maximum is 50 and idle threads live for 60 s. With an unbounded
        // LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core only when the queue
        // is full, so at most 5 requests run at once and the rest wait in order.
        threadPoolExecutor = new ThreadPoolExecutor(5, 50, 60,
                        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even the core threads end after 60 s idle, so the pool can shrink to zero threads
        // between bursts.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
    }

    /**
     * Called on a worker thread with a map the handler no longer uses. The map can be empty when a
     * request failed before producing a result or the type was unknown.
     */
    public abstract void onResultReceived(Map<String, String> result);

    /**
     * 푸시 서비스 등록요청을 하고 나서 응답결과를 처리하는 메소드
     */
    private Map<String, String> registerService(Context context, Object request) {

        // The map starts as 200 SUCCESS and is returned unchanged only on the short-circuit path
        // below. A key failure returns 400, which executeRequest answers with its key-clearing
        // retry. A non-GCM request that already has a PSID skips the HTTP registration. Otherwise
        // the form is posted up to twice with a backoff wait between attempts.
        Map<String, String> result = new HashMap<String, String>();

        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        RegistrationInfo registrationInfo = (RegistrationInfo) request;

        PushLog.info(logTag, "registering device (regId = " + registrationInfo.getPsid() + ")");

        
        // The RECEIVER_SERVER_URL preference wins, and the request's own URL is only the default.
        // The endpoint name is appended with no separator, so the base must end with a slash.
        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context,
                        registrationInfo.getReceiverServerUrl());

        String url = receiverServerUrl + "rcv_register_service.ctl";

        String cuid = registrationInfo.getCuid();

        // The request goes out as GUEST when either the CUID or the PSID is empty. For example,
        // CUID "u1" with an empty PSID still registers as GUEST.
        if (TextUtils.isEmpty(cuid) || TextUtils.isEmpty(registrationInfo.getPsid())) {
            cuid = "GUEST";
        }

        String requestKey;
        try {
            // Can return a key cached by an earlier call. With an empty PSID, the key is requested
            // for user TMP0GUEST.
            requestKey = requestAuthKey(context, cuid, registrationInfo.getPsid(), receiverServerUrl,
                            registrationInfo.getPnsId());
        } catch (Exception e) {
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
            return result;
        }
        
        // For any pnsId other than "GCM", an existing PSID means no registration post is made. The
        // key is returned in the result and the push service is started directly.
        if (!registrationInfo.getPnsId().equals("GCM") && registrationInfo.getPsid() != null
                        && !registrationInfo.getPsid().equals("")) {
            result.put("RESULT_CODE", "200");
            result.put("RESULT_MSG", "SUCCESS");
            result.put("AUTHKEY", requestKey);
            PushHandler.getInstance().startPushService(context);
            return result;
        }

        Map<String, String> data = new HashMap<String, String>();

        data.put("AUTHKEY", requestKey);
        data.put("APP_ID", registrationInfo.getAppId());
        data.put("CUID", cuid);
        data.put("DEVICE_ID", registrationInfo.getDeviceId());
        data.put("DEVICE_TYPE", registrationInfo.getDeviceType());
        data.put("PNSID", registrationInfo.getPnsId());
        data.put("PSID", registrationInfo.getPsid());
        data.put("PHONENUM", registrationInfo.getPhoneNum());
        data.put("CNAME", registrationInfo.getCname());
        
        // All three device fields fall back to UNKNOWN together. If any lookup throws, the values
        // already put are overwritten.
        try{
            data.put("DEVICE_MD", Build.MODEL);
            data.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
            data.put("APP_VER", PushHelper.getAppVersionName(context));
        } catch(Exception e){
            data.put("DEVICE_MD", "UNKNOWN");
            data.put("OS_VER", "UNKNOWN");
            data.put("APP_VER", "UNKNOWN");
        }
        
        
        
        // Only two attempts. The first wait is 2000 to 2999 ms and doubles after each failed
        // attempt; for example, 2400 ms becomes 4800 ms. The last attempt never sleeps.
        int maxRetries = 2; //Maximum retry attempts
        long waitTime = random.nextInt(1000) + 2000; // Initial wait time in milliseconds
        
        // Any reply that parses ends the loop through the break below, whether it reports success
        // or a server error. Only an exception, such as a network failure, unparsable JSON or a
        // missing field, leads to another attempt.
        for(int attempt = 1; attempt <= maxRetries; attempt ++){
            try {
                PushLog.debug(logTag, "Attempt #"+ attempt + " to register");
                
                HttpPushClient httpPushClient = new HttpPushClient();

                httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                                context, 10000));
                String responseBody = httpPushClient.postRequest(url, data, context);
                PushLog.debug(logTag, "#### 푸쉬서비스 등록 요청 응답값:");

                // parseResponse sets RESULT_CODE, mapping 0000 to 200. Because BODY is an array in
                // this reply, org.json's optJSONObject returns null and no BODY entry is stored.
                // The reply is then parsed again with Gson to read the array.
                parseResponse(responseBody, result);
                JsonParser parser = new JsonParser();
                JsonObject resultObject = parser.parse(responseBody).getAsJsonObject();
                JsonObject resultHeader = resultObject.getAsJsonObject("HEADER");
                JsonArray bodyArray = resultObject.getAsJsonArray("BODY");
                // Only a trimmed "0000" counts as success. The first BODY element must hold
                // AUTHKEY and PSID, otherwise an exception sends the loop to its next attempt.
                if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                    JsonObject body = bodyArray.get(0).getAsJsonObject();
                    // This local key, not the field, is what the success result returns under
                    // AUTHKEY.
                    String authKey = body.get("AUTHKEY").getAsString();
                    String psid = body.get("PSID").getAsString();
                    DateCalc date = new DateCalc();

                    if (!registrationInfo.getPnsId().equals("GCM")
                                    && PushHelper.isUpnsOrUpncType(registrationInfo.getPnsId())) {

                        // The old PSID is read before it is overwritten so the reconnect choice
                        // below can tell whether the server handed out a new one.
                        String prevPsid = PushHelper.readString("UPNS_PSID", context.getApplicationContext(),
                                        null);

                        PushHelper.putString("UPNS_PSID", psid, context.getApplicationContext());
                        // Key "0" receives the first eight characters of DateCalc's current
                        // date-time string, recording when registration succeeded.
                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8),
                                        context);

                        String upnsIp = null;
                        String upnsPort = null;
                        String preUpnsIp = null;
                        String prePort = null;
                        if (body.has("UPNSIP")) {
                            upnsIp = body.get("UPNSIP").getAsString();
                        }
                        if (body.has("PORT")) {
                            upnsPort = body.get("PORT").getAsString();
                        }
                        if(body.has("PRE_UPNSIP")){
                            preUpnsIp = body.get("PRE_UPNSIP").getAsString();
                        }
                      	if (body.has("PRE_PORT")) {
                      		prePort = body.get("PRE_PORT").getAsString();
                       	}                          		
                        PushLog.info("UPNS IP", "upnServerUrl tcp://" + upnsIp + ":" + upnsPort);
                        PushLog.info("UPNS IP", "preUpnServerUrl tcp://" + preUpnsIp + ":" + prePort);

                        // UPNS_SERVER_URL is updated, and the connection acted on, only when the
                        // reply carries both UPNSIP and PORT.
                        if (upnsIp != null && upnsPort != null) {
                            
                            String oldReceiverUrl = upnsIp.replaceAll("tcp://", "")
                                            .replaceAll("tcp//", "");

                            // Read before the new URL is written, so the comparison below sees the
                            // previous value.
                            String storedUpnsUrl = PushHelper.readString("UPNS_SERVER_URL",
                                            context, null);

                            String upnsServerUrl = "tcp://" + oldReceiverUrl + ":" + upnsPort;
                            PushHelper.putString("UPNS_SERVER_URL", upnsServerUrl, context);

                            
                            String preUpnsServerUrl = "tcp://" + preUpnsIp + ":" + prePort;
                            // The first matching case wins. With no stored URL, the push service
                            // is started. Otherwise a changed PSID reports CHANGED_PSID, a
                            // different URL reports CHANGED_UPNS_URL, and anything else reports
                            // RECONNECT_IF_NECESSARY. A reply that changes both the PSID and the
                            // URL is therefore reported as CHANGED_PSID.
                            if (TextUtils.isEmpty(storedUpnsUrl)) {

                                PushLog.warn("UPNS IP", "#### call startPushService");
                                PushHandler.getInstance().startPushService(context);
                            } else if (!TextUtils.isEmpty(prevPsid) && !prevPsid.equals(psid)) {
                                PushLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                                UPNSJobService.getInstance().handleConfigChange(context, "CHANGED_PSID",
                                                preUpnsServerUrl);
                            } else if (!storedUpnsUrl.equals(upnsServerUrl)) {
                                PushLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                                UPNSJobService.getInstance().handleConfigChange(context,
                                                "CHANGED_UPNS_URL", preUpnsServerUrl);
                            }else {
                            	PushLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                            	UPNSJobService.getInstance().handleConfigChange(context, "RECONNECT_IF_NECESSARY",preUpnsServerUrl);                            	
                            }
                        }

                    } else if (registrationInfo.getPnsId().equals("GCM")) {
                        // In the GCM case the PSID saved is the one from the request, not the one
                        // in the reply.
                        PushHelper.putString("GCM_PSID", registrationInfo.getPsid(), context);

                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8),
                                        context);
                    }

                    // With push type ALL, only a non-GCM registration writes CUID, so the UPNS
                    // registration sets the stored user id. Any other push type writes it every
                    // time.
                    if (PushHandler.getInstance().getConfig(context).getPropertyPushType().equals("ALL")) {
                        if(!registrationInfo.getPnsId().equals("GCM"))
                            PushHelper.putString("CUID", registrationInfo.getCuid(),
                                            context.getApplicationContext());
                    } else {
                        PushHelper.putString("CUID", registrationInfo.getCuid(),
                                        context.getApplicationContext());
                    }
                   
                        result.put("RESULT_CODE", "200");
                        result.put("RESULT_MSG", "SUCCESS");
                        result.put("AUTHKEY", authKey);
                   
                } else {
                    // On a server error the raw header code replaces parseResponse's value.
                    // RESULT_MSG receives RESULT_BODY as JSON text, and Gson's toString keeps the
                    // quotes around a string value.
                    result.put("RESULT_CODE", resultHeader.get("RESULT_CODE").getAsString());
                    result.put("RESULT_MSG", resultHeader.get("RESULT_BODY").toString());
                }
                
                break;
                
            } catch (Exception e) {

                            // A failure on the last attempt yields 600. Earlier failures sleep and
                            // try again.
                            if(attempt == maxRetries) {
                                result.put("RESULT_CODE", "600");
                                result.put("RESULT_MSG", "푸시 등록 오류가 발생: " + e.getMessage());
                            } else{
            
                                try{
                                    Thread.sleep(waitTime);
                                } catch(InterruptedException ex){
    
                                    // Restores the interrupt flag and records 600. The loop still
                                    // continues, so the next attempt can overwrite this result.
                                    Thread.currentThread().interrupt();
                                    result.put("RESULT_CODE", "600");
                                    result.put("RESULT_MSG", "푸시 등록 오류가 발생");
                                }
                                waitTime *= 2; // Exponentially increase the waiting time
                            }
            }
            
        }
        // Runs only after the HTTP loop, not on the early returns above. It always clears the
        // cached key for this pnsId, whatever the outcome, so the next request fetches a fresh
        // key.
        PushHelper.cacheString(context, registrationInfo.getPnsId().equals("GCM") ? "GCM_AUTHKEY"
                        : "UPNS_AUTHKEY", "");

        return result;
    }

    /**
     * 사용자 등록 요청을 하고 나서 응답결과를 처리하는 메소드
     */
    private Map<String, String> registerUser(Context context, Object request) {

        RegistrationInfo registrationInfo = (RegistrationInfo) request;

        String psid = registrationInfo.getPsid();

        // With no PSID in the request, UPNS_PSID is read first and then replaced by GCM_PSID when
        // the pnsId is "GCM".
        if (TextUtils.isEmpty(psid)) {
            psid = PushHelper.getStoredString("UPNS_PSID", context.getApplicationContext());

            if (registrationInfo.getPnsId().equals("GCM")) {
                psid = PushHelper.getStoredString("GCM_PSID", context.getApplicationContext());
            }
        }

        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context,
                        registrationInfo.getReceiverServerUrl());

        String url = receiverServerUrl + "rcv_register_user.ctl";

        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        try {
            // The key is stored in the shared field and read back for the AUTHKEY form entry
            // below. A failure returns 400, which leads to executeRequest's retry.
            authKey = requestAuthKey(context, registrationInfo.getCuid(), psid, receiverServerUrl,
                            registrationInfo.getPnsId());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return result;
        }

        Map<String, String> data = new HashMap<String, String>();

        data.put("AUTHKEY", authKey);
        data.put("PSID", psid);
        data.put("APP_ID", registrationInfo.getAppId());
        data.put("DEVICE_ID", registrationInfo.getDeviceId());
        data.put("DEVICE_TYPE", registrationInfo.getDeviceType());
        data.put("PNSID", registrationInfo.getPnsId());
        data.put("PHONENUM", registrationInfo.getPhoneNum());

        data.put("CNAME", registrationInfo.getCname());
        data.put("CUID", registrationInfo.getCuid());

        try {

            HttpPushClient httpPushClient = new HttpPushClient();

            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);

            PushLog.debug(logTag, "#### 사용자 등록:" + responseBody);

            JsonParser parser = new JsonParser();
            JsonObject resultObject = parser.parse(responseBody).getAsJsonObject();
            JsonObject resultHeader = resultObject.getAsJsonObject("HEADER");

            // On success CUID is stored by the same push-type rule as registerService, and key "0"
            // receives the current date prefix.
            if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {

                DateCalc date = new DateCalc();
                if (PushHandler.getInstance().getConfig(context).getPropertyPushType().equals("ALL")) {
                    if (!registrationInfo.getPnsId().equals("GCM")) {
                        PushHelper.putString("CUID", registrationInfo.getCuid(), context);
                    }
                } else {
                    PushHelper.putString("CUID", registrationInfo.getCuid(), context);
                }
                PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);
                PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);
            } else {
                result.put("RESULT_CODE", resultHeader.get("RESULT_CODE")
                                .getAsString());
                result.put("RESULT_MSG", resultHeader.get("RESULT_BODY")
                                .toString());

                // A server-side failure resets key "0" to "0".
                PushHelper.putString("0", "0", context);
                PushHelper.putString("0", "0", context);
            }
        } catch (IOException e) {
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
        }
        return result;
    }

    /**
     * 푸시 서비스 삭제 요청을 하고 나서 응답결과를 처리하는 메소드
     */
    private Map<String, String> deleteService(Context context, Object request) {

        RegistrationInfo registrationInfo = (RegistrationInfo) request;

        // 등록요청시 전달한 psid값이 세팅되어있으면 사용하고, 아니면 preference 에 저장되어있는 값을
        // 사용한다.
        String psid = registrationInfo.getPsid();

        // Same PSID fallback order as registerUser: UPNS_PSID first, then GCM_PSID when the pnsId
        // is "GCM".
        if (TextUtils.isEmpty(psid)) {
            psid = PushHelper.getStoredString("UPNS_PSID", context);

            if (registrationInfo.getPnsId().equals("GCM")) {
                psid = PushHelper.getStoredString("GCM_PSID", context);
            }
        }

        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context,
                        registrationInfo.getReceiverServerUrl());

        String url = receiverServerUrl + "rcv_delete_service.ctl";

        Map<String, String> result = new HashMap<String, String>();

        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        // With no PSID there is nothing to delete, so 200 SUCCESS is returned without any network
        // call.
        if (TextUtils.isEmpty(psid)) {
            return result;
        }

        try {
            authKey = requestAuthKey(context, registrationInfo.getCuid(), psid, receiverServerUrl,
                            registrationInfo.getPnsId());
        } catch (Exception e) {
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return result;
        }

        Map<String, String> data = new HashMap<String, String>();

        data.put("AUTHKEY", authKey);
        data.put("PSID", psid);
        data.put("APP_ID", registrationInfo.getAppId());
        data.put("CUID", registrationInfo.getCuid());
        data.put("DEVICE_ID", registrationInfo.getDeviceId());
        // Always sends DEVICE_TYPE "A", whatever the request carries.
        data.put("DEVICE_TYPE", "A");
        data.put("PNSID", registrationInfo.getPnsId());
        data.put("PHONENUM", registrationInfo.getPhoneNum());

        try {

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));

            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);

            JsonParser parser = new JsonParser();
            JsonObject resultObject = parser.parse(responseBody).getAsJsonObject();
            JsonObject resultHeader = resultObject.getAsJsonObject("HEADER");

            // Removing one registration clears that PSID and resets key "0". CUID is cleared only
            // when the other PSID is also empty, so the stored user id survives while either
            // registration remains.
            if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                if (registrationInfo.getPnsId().equals("GCM")) {

                    PushHelper.putString("0", "0", context);
                    PushHelper.putString("GCM_PSID", "", context);
                    if (PushHelper.getStoredString("UPNS_PSID", context).equals("")) {
                        PushHelper.putString("CUID", "", context);

                    }
                } else {
                    PushHelper.putString("0", "0", context);
                    PushHelper.putString("UPNS_PSID", "", context);
                    if (PushHelper.getStoredString("GCM_PSID", context).equals("")) {
                        PushHelper.putString("CUID", "", context);
                    }
                }
            } else {
                result.put("RESULT_CODE", resultHeader.get("RESULT_CODE").getAsString());
                result.put("RESULT_MSG", resultHeader.get("RESULT_BODY").toString());
            }
        } catch (IOException e) {
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
        }

        return result;
    }

    /**
     * 사용자 등록 취소 요청을 하고 나서 응답결과를 처리하는 메소드
     */
    private Map<String, String> unregisterUser(Context context, Object request) {

        RegistrationInfo registrationInfo = (RegistrationInfo) request;

        String psid = registrationInfo.getPsid();

        if (TextUtils.isEmpty(psid)) {
            psid = PushHelper.getStoredString("UPNS_PSID", context);
            if (registrationInfo.getPnsId().equals("GCM")) {
                psid = PushHelper.getStoredString("GCM_PSID", context);
            }
        }

        // Uses the request's receiver URL directly rather than the RECEIVER_SERVER_URL preference.
        // It posts to the same endpoint as registerUser, with CUID GUEST and empty PHONENUM and
        // GROUPSEQ, so the device is re-registered as a guest.
        String url = registrationInfo.getReceiverServerUrl() + "rcv_register_user.ctl";

        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        try {
            authKey = requestAuthKey(context, registrationInfo.getCuid(), psid,
                            registrationInfo.getReceiverServerUrl(), registrationInfo.getPnsId());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return result;
        }

        try {
            Map<String, String> data = new HashMap<String, String>();

            data.put("AUTHKEY", authKey);
            data.put("PSID", psid);
            data.put("APP_ID", registrationInfo.getAppId());
            data.put("CUID", "GUEST");
            data.put("DEVICE_ID", registrationInfo.getDeviceId());
            data.put("DEVICE_TYPE", registrationInfo.getDeviceType());
            data.put("PNSID", registrationInfo.getPnsId());
            data.put("PHONENUM", "");
            data.put("GROUPSEQ", ""); // 그룹사용자 key도 빈값으로 처리

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));

            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);

            JsonParser parser = new JsonParser();
            JsonObject resultObject = parser.parse(responseBody).getAsJsonObject();
            JsonObject resultHeader = resultObject.getAsJsonObject("HEADER");

            // On success the stored CUID becomes GUEST and key "0" receives the current date
            // prefix.
            if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                DateCalc date = new DateCalc();

                PushHelper.putString("CUID", "GUEST", context);

                PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);
                PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);

            } else {
                result.put("RESULT_CODE", resultHeader.get("RESULT_CODE").getAsString().trim());
                result.put("RESULT_MSG", resultHeader.get("RESULT_BODY").toString());
            }

            PushLog.debug(logTag, "########## unreg user success.");
        } catch (IOException e) {
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
        }
        return result;
    }

    /**
     * 수신확인 요청을 보내고 응답결과를 처리하는 메소드
     */
    private Map<String, String> sendAckReport(Context context, Object request) {

        // Unlike most requests here, no auth key is sent and no timeout is set, so
        // HttpPushClient's own default applies. DEVICE_ID comes from PushHelper, not from the
        // message.
        NotifyMessage pushMessage = (NotifyMessage) request;

        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context,
                        pushMessage.getReceiverServerUrl());

        String url = receiverServerUrl + "rcv_register_sent_ack.ctl";

        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        Map<String, String> data = new HashMap<String, String>();
        data.put("SEQNO", pushMessage.getSeqNo());
        data.put("CUID", pushMessage.getCuid());
        data.put("APP_ID", pushMessage.getAppId());
        data.put("PSID", pushMessage.getPsid());
        data.put("PNSID", pushMessage.getPnsId());
        data.put("SENDDATE", pushMessage.getSendDate());
        data.put("SENDERCODE", pushMessage.getSenderCode());
        data.put("STATUS_KIND", pushMessage.getStatusKind());
        data.put("DB_IN", pushMessage.getDbIn());
        data.put("DEVICE_ID", PushHelper.getDeviceId(context));

        try {
            HttpPushClient httpPushClient = new HttpPushClient();

            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);

            PushLog.debug(logTag, "###수신확인 응답: " + responseBody);
        } catch (IOException e) {

            e.printStackTrace();
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", "수신 확인 오류 발생");
        }
        return result;
    }

    /**
     * Upns에 jsonObject 형태의 response에 대하여 parsing하여 HashMap 형태로 반환하는 메소드
     */
    private void parseResponse(String responseBody, Map<String, String> result) {
        try {
            // Copies HEADER.RESULT_CODE, trimmed, into the map and turns "0000" into "200"; other
            // codes are kept as they are. BODY is stored as text only when it is a JSON object. On
            // malformed JSON the map is left unchanged. A reply without HEADER makes headerObject
            // null, and the resulting NullPointerException reaches the caller's catch.
            JSONObject bodyObject = new JSONObject(responseBody);
            JSONObject headerObject = bodyObject.optJSONObject("HEADER");
            String resultCode = headerObject.optString("RESULT_CODE").trim();
            result.put("RESULT_CODE", resultCode);
            if (resultCode.equals("0000"))
                result.put("RESULT_CODE", "200");

            JSONObject body = bodyObject.optJSONObject("BODY");
            if (body != null) {
                result.put("BODY", body.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 푸쉬 수신 확인 응답 요청 처리
     */
    private Map<String, String> reportSendResult(Context context, Object request) {

        // Sends the same fields as sendAckReport plus MESSAGEUNIQUEKEY, BADGENO and KEY_PUSH_KEY.
        // It also posts without an auth key, but does set the stored timeout.
        NotifyMessage pushMessage = (NotifyMessage) request;

        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context,
                        pushMessage.getReceiverServerUrl());
        String url = receiverServerUrl + "rcv_register_send_result.ctl";

        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        Map<String, String> data = new HashMap<String, String>();
        data.put("SEQNO", pushMessage.getSeqNo());
        data.put("CUID", pushMessage.getCuid());
        data.put("APP_ID", pushMessage.getAppId());
        data.put("PSID", pushMessage.getPsid());
        data.put("PNSID", pushMessage.getPnsId());
        data.put("SENDDATE", pushMessage.getSendDate());
        data.put("SENDERCODE", pushMessage.getSenderCode());
        data.put("MESSAGEUNIQUEKEY", pushMessage.getMessageUniqueKey());
        data.put("STATUS_KIND", pushMessage.getStatusKind());
        data.put("DB_IN", pushMessage.getDbIn());
        data.put("DEVICE_ID", PushHelper.getDeviceId(context));
        data.put("BADGENO", pushMessage.getBadgeNo());
        data.put("KEY_PUSH_KEY", pushMessage.getPushKey());

        try {

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));

            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);
        } catch (IOException e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", "읽음 확인 오류 발생");
        }

        return result;
    }

    /**
     * Push Server와 인증키를 가져오는 메소드 Push Server로 부터 받은 응답값으로부터 AUTHKEY 를
     * 추출하고 RESULT_CODE 값이 0000일 경우에만 결과를 반환한다.
     */
    private String requestAuthKey(Context context, String userId, String psid,
                    String receiverUrl, String pnsId) throws Exception {
        // The user id sent depends on the PSID. An empty PSID always asks as TMP0GUEST, whatever
        // userId was passed. A non-empty PSID with a blank or null userId asks as GUEST.
        String url = receiverUrl + "asking_authorization.ctl";

        if (TextUtils.isEmpty(psid)) {
            userId = "TMP0GUEST";
        } else {
            if (userId == null || userId.trim().equals("")) {
                userId = "GUEST";
            }
        }

        if (TextUtils.isEmpty(userId)) {
            userId = "GUEST";
        }

        Map<String, String> data = new HashMap<String, String>();

        data.put("CUID", userId);
        data.put("PSID", psid);
        data.put("APP_ID", PushHelper.getAppPackageName(context));

        // One cache slot per channel: "GCM" uses GCM_AUTHKEY and every other pnsId uses
        // UPNS_AUTHKEY. This is the same slot executeRequest and registerService clear.
        String keyPreferencesKey = "UPNS_AUTHKEY";
        if (pnsId.equals("GCM")) {
            keyPreferencesKey = "GCM_AUTHKEY";
        }

        String authKey = PushHelper.getCachedString(context, keyPreferencesKey, "");

        try {

            // A non-empty cached key is returned without any network call. The request data built
            // above is then unused.
            if (authKey != null && !authKey.equals("")) {
                return authKey;
            }

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));

            String responseBody = httpPushClient.postRequest(url, data, context);

            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(responseBody).getAsJsonObject();
            JsonObject header = root.getAsJsonObject("HEADER");
            JsonArray bodyArray = root.getAsJsonArray("BODY");
            // The first BODY element is read before the code check. A failure reply without a BODY
            // array therefore throws here and ends in the catch, which has the same effect as the
            // check below.
            JsonObject body = bodyArray.get(0).getAsJsonObject();

            if (!header.get("RESULT_CODE").getAsString().equals("0000")) {
                PushHelper.cacheString(context, keyPreferencesKey, "");

                throw new Exception(header.get("RESULT_BODY").toString());
            }
            PushHelper.cacheString(context, keyPreferencesKey,
                            body.get("AUTHKEY").getAsString());

            return body.get("AUTHKEY").getAsString().trim();

        } catch (Exception Exception) {
            PushHelper.cacheString(context, keyPreferencesKey, "");
            throw new Exception(Exception.getMessage());
        }
    }

    /**
     * Push Server와 인증키를 가져오는 메소드 Push Server로 부터 받은 응답값으로부터 AUTHKEY 를
     * 추출하고 RESULT_CODE 값이 0000일 경우에만 결과를 반환한다.
     */
    private String requestAuthKeyWithPrefix(Context context, String userId, String psid,
                    String receiverUrl, String pnsId) throws Exception {
        String url = receiverUrl + "asking_authorization.ctl";

        // Differs from requestAuthKey only when the PSID is empty: TMP0 is prefixed to the given
        // user id instead of replacing it. For example, "u1" is sent as "TMP0u1". It shares the
        // same cache slots, so a key cached by either method is returned by both.
        if (TextUtils.isEmpty(psid)) {
            userId = "TMP0"+userId;
        } else {
            if (userId == null || userId.trim().equals("")) {
                userId = "GUEST";
            }
        }

        if (TextUtils.isEmpty(userId)) {
            userId = "GUEST";
        }

        Map<String, String> data = new HashMap<String, String>();

        data.put("CUID", userId);
        data.put("PSID", psid);
        data.put("APP_ID", PushHelper.getAppPackageName(context));

        String keyPreferencesKey = "UPNS_AUTHKEY";
        if (pnsId.equals("GCM")) {
            keyPreferencesKey = "GCM_AUTHKEY";
        }

        String authKey = PushHelper.getCachedString(context, keyPreferencesKey, "");

        try {

            if (authKey != null && !authKey.equals("")) {
                return authKey;
            }

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));

            String responseBody = httpPushClient.postRequest(url, data, context);

            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(responseBody).getAsJsonObject();
            JsonObject header = root.getAsJsonObject("HEADER");
            JsonArray bodyArray = root.getAsJsonArray("BODY");
            JsonObject body = bodyArray.get(0).getAsJsonObject();

            if (!header.get("RESULT_CODE").getAsString().equals("0000")) {
                PushHelper.cacheString(context, keyPreferencesKey, "");

                throw new Exception(header.get("RESULT_BODY").toString());
            }
            PushHelper.cacheString(context, keyPreferencesKey,
                            body.get("AUTHKEY").getAsString());

            return body.get("AUTHKEY").getAsString().trim();

        } catch (Exception Exception) {
            PushHelper.cacheString(context, keyPreferencesKey, "");
            throw new Exception(Exception.getMessage());
        }
    }

    /**
     * Push Server와 server config 데이터를 통신하여 가져와서 사용하는 메소드
     */
    private Map<String, String> fetchServerConfig(Context context) {

        // Returns null when PushHelper reports the registration for the stored API_TYPE as
        // incomplete. executeRequest then passes an empty map to the callback.
        String url = PushHelper.getStoredString("RECEIVER_SERVER_URL", context)
                        + "rcv_comm_configuration.ctl";

        String pnsId = PushHelper.getStoredString("API_TYPE", context);

        if (!PushHelper.isRegistrationComplete(context, pnsId)) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();

        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        String userId = PushHelper.getStoredString("CUID", context);

        if (TextUtils.isEmpty(userId)) {
            userId = "GUEST";
        }

        try {
            // The PSID used for the key follows the stored API_TYPE, while the PSID field of the
            // form below is always UPNS_PSID.
            authKey = requestAuthKey(context, userId,
                            PushHelper.getStoredString(pnsId.equals("GCM") ? "GCM_PSID"
                                            : "UPNS_PSID", context),
                            PushHelper.getStoredString("RECEIVER_SERVER_URL", context), pnsId);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return result;
        }

        // The UPNS default applies only to the PNSID form field; the key lookup above has already
        // run.
        if (TextUtils.isEmpty(pnsId)) {
            pnsId = "UPNS";
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("AUTHKEY", authKey);
        data.put("PNSID", pnsId);
        data.put("PSID", PushHelper.getStoredString("UPNS_PSID", context));
        data.put("DEVICE_ID", PushHelper.getDeviceId(context));
        data.put("APP_ID", PushHelper.getAppPackageName(context));

        try {

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);

            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(responseBody).getAsJsonObject();
            JsonObject resultHeader = root.getAsJsonObject("HEADER");
            // In this reply BODY is an object, not an array as in the registration replies.
            JsonObject body = root.getAsJsonObject("BODY");

            if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                // The app's own version name is the default, and a VERSION value in the reply
                // overrides it before it is stored below.
                String version = context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0).versionName;
                // RECONNECT_PERIOD is multiplied by 60 * 1000 before storing; for example, 30
                // becomes 1,800,000. KEEPALIVE_PERIOD is first capped at 3 and then multiplied by
                // 60, so 10 becomes 3 and then 180, while 2 becomes 120.
                long reconnectPeriod = body.get("RECONNECT_PERIOD").getAsLong();
                long keepAlivePeriod = body.get("KEEPALIVE_PERIOD").getAsLong();
                if (keepAlivePeriod >= 3L)
                    keepAlivePeriod = 3L;
                
                // SERVICE_STOP is required. If it is missing, get returns null, the call throws
                // and the result becomes 600.
                String serviceStop = body.get("SERVICE_STOP").getAsString();
                if (body.has("VERSION")) {
                    version = body.get("VERSION").getAsString();
                }
                String upnsIp = null;
                String upnsPort = null;
                if (body.has("CONNECT_IP")) {
                    upnsIp = body.get("CONNECT_IP").getAsString();
                }
                if (body.has("CONNECT_PORT")) {
                    upnsPort = body.get("CONNECT_PORT").getAsString();
                }
                PushLog.info("UPNS IP","tcp://"+upnsIp+":"+upnsPort);

                // The URL is saved only when both CONNECT_IP and CONNECT_PORT are present. Unlike
                // registerService, no tcp prefix is stripped here.
                if (upnsIp != null && upnsPort != null) {
                    String upnsServerUrl = "tcp://"+upnsIp+":"+upnsPort;
                    PushHelper.putString("UPNS_SERVER_URL", upnsServerUrl, context);
                }
                boolean changedKeepAliveInterval = false;
                keepAlivePeriod = keepAlivePeriod * 60;
                long currentKeepAliveInterval = PushHelper.getMqttKeepAliveInterval(context);
                PushHelper.setCbsLastConnectionInterval(reconnectPeriod * 60 * 1000, context);
                if (keepAlivePeriod > 60000) {
                    keepAlivePeriod = 60000;
                }

                PushHelper.setMqttKeepAliveInterval(keepAlivePeriod, context);
                // A changed keep-alive value triggers a reconnect unless a connect task is already
                // running. The flag stops the first-config check below from reconnecting a second
                // time.
                if (keepAlivePeriod != currentKeepAliveInterval) {
                    changedKeepAliveInterval = true;
                    if(UPNSJobService.getInstance().connectTask == null || UPNSJobService.getInstance().connectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PushLog.debug(logTag, "########## 이곳이 실행됨 다시 Reconnect");
                        UPNSJobService.getInstance().reconnect(context, false);
                    }
                    
                }

                PushHelper.putString("VERSION", version, context);

                // A SERVICE_STOP of "Y" stores UPNS_STOP and disconnects unless a connect task is
                // running. Any other value stores false.
                if (TextUtils.equals(serviceStop, "Y")) {
                    DebugLog.debug("UPNS STOP : TRUE");
                    PushHelper.putBoolean("UPNS_STOP", true, context);

                    if(UPNSJobService.getInstance().connectTask == null || UPNSJobService.getInstance().connectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PushLog.debug(logTag, "########## 이곳이 실행됨 다시 STOP");
                        UPNSJobService.disconnect();
                    }
                } else {
                    PushHelper.putBoolean("UPNS_STOP", false, context);
                }
                
                // Until UPNS_CONFIG is set, the first successful config fetch forces one reconnect
                // even when the keep-alive value is unchanged. After that, only a keep-alive
                // change reconnects.
                if(!changedKeepAliveInterval && !PushHelper.getStoredBoolean("UPNS_CONFIG", context, false)){
                    if(UPNSJobService.getInstance().connectTask == null || UPNSJobService.getInstance().connectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PushLog.debug(logTag, "########## 이곳이 실행됨 다시 Reconnect");
                        UPNSJobService.getInstance().reconnect(context, false);
                    }
                }
                PushHelper.putBoolean("UPNS_CONFIG", true, context);
                
            } else {
                result.put("RESULT_CODE", resultHeader.get("RESULT_CODE").getAsString().trim());
                result.put("RESULT_MSG", resultHeader.get("RESULT_BODY").toString());
            }

            PushLog.debug(logTag, "########## get server config!");
        } catch (IOException e) {
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
        }
        return result;
    }
    
    /**
     * Asks the server to assign a UPNS address, sending the currently stored one, and saves the
     * new address from the reply.
     */
    private Map<String, String> reallocateUpns(Context context) {
        String receiverServerUrl = PushHelper.getStoredString("RECEIVER_SERVER_URL", context);

        String url = receiverServerUrl + "reAllocateUpns.ctl";

        String pnsId = PushHelper.getStoredString("API_TYPE", context);

        Map<String, String> result = new HashMap<String, String>();

        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        String userId = PushHelper.getStoredString("CUID", context);

        if (TextUtils.isEmpty(userId)) {
            userId = "GUEST";
        }

        if (TextUtils.isEmpty(pnsId)) {
            pnsId = "UPNS";
        }

        // Unlike the other request methods, a key failure does not return here. The 400 is
        // recorded and the post still goes out with the current value of the authKey field; a
        // parsed reply then overwrites the code.
        try {
            authKey = requestAuthKey(context, userId,
                            PushHelper.getStoredString(pnsId.equals("GCM") ? "GCM_PSID"
                                            : "UPNS_PSID", context),
                            PushHelper.getStoredString("RECEIVER_SERVER_URL", context), pnsId);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("AUTHKEY", authKey);
        data.put("APP_ID", PushHelper.getAppPackageName(context));
        data.put("DEVICE_ID", PushHelper.getDeviceId(context));
        data.put("PNSID", pnsId);
        data.put("UPNSIP", "");
        data.put("PORT", "");

        try {
            String storedUpnsUrl = PushHelper.getStoredString("UPNS_SERVER_URL", context);
            if (!TextUtils.isEmpty(storedUpnsUrl)) {
                String output = storedUpnsUrl.replaceAll("tcp://", "");
                output = output.replaceAll("tcp//", "");
                String[] parts = output.split(":");
                data.put("UPNSIP", parts[0]);

                if (parts.length > 1) {
                    data.put("PORT", parts[1]);
                }
            }
        } catch (Exception e) {
            PushLog.warn(logTag, e.getMessage());
            data.put("UPNSIP", "");
            data.put("PORT", "");
        }

        try {

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);

            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(responseBody).getAsJsonObject();
            JsonObject resultHeader = root.getAsJsonObject("HEADER");
            JsonObject body = root.getAsJsonObject("BODY");

            if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {

                String upnsIp = null;
                String upnsPort = null;
                if (body.has("UPNSIP")) {
                    upnsIp = body.get("UPNSIP").getAsString();
                }
                if (body.has("PORT")) {
                    upnsPort = body.get("PORT").getAsString();
                }
                PushLog.info("UPNS IP","tcp://"+upnsIp+":"+upnsPort);

                // Empty strings are rejected here as well as missing values, unlike the null-only
                // check in the registration methods.
                if (!TextUtils.isEmpty(upnsIp) && !TextUtils.isEmpty(upnsPort)) {
                    String upnsServerUrl = "tcp://"+upnsIp+":"+upnsPort;
                    PushHelper.putString("UPNS_SERVER_URL", upnsServerUrl, context);
                }

            } else {
                result.put("RESULT_CODE", resultHeader.get("RESULT_CODE").getAsString().trim());
                result.put("RESULT_MSG", resultHeader.get("RESULT_BODY").toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", "서버 재할당 요청 오류");
        }
        return result;
    }

    /**
     * 메시지 등록 요청을 Push server로 보내고 응답결과를 처리하는 메소드
     */

    private Map<String, String> registerMessage(Context context, Object request) {

        // Both the URL and the key request use the message's own receiver URL, not the
        // RECEIVER_SERVER_URL preference.
        DataMessage dataMessage = (DataMessage) request;

        String url = dataMessage.getReceiverServerUrl() + "rcv_register_message.ctl";

        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        String psid = dataMessage.getPsid();

        // The fallback PSID is used only for the key request. The PSID form field below still
        // sends the message's own value.
        if (TextUtils.isEmpty(psid)) {
            psid = PushHelper.getStoredString("UPNS_PSID", context);
            if (dataMessage.getPnsId().equals("GCM"))
                psid = PushHelper.getStoredString("GCM_PSID", context);
        }

        try {
            authKey = requestAuthKey(context, dataMessage.getCuid(), psid, dataMessage.getReceiverServerUrl(),
                            dataMessage.getPnsId());
        } catch (Exception e) {
            e.printStackTrace();
            // A key failure returns 600 rather than 400, so executeRequest's key-clearing retry
            // does not run for this request.
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
            return result;
        }

        try {

            Map<String, String> data = new HashMap<String, String>();
            data.put("AUTHKEY", authKey);
            data.put("CUID", dataMessage.getCuid());
            data.put("PSID", dataMessage.getPsid());
            data.put("APP_ID", dataMessage.getAppId());
            data.put("MESSAGE", dataMessage.getMessage());
            data.put("SOUNDFILE", dataMessage.getSoundFile());
            data.put("BADGENO", dataMessage.getBadgeNo());
            data.put("PRIORITY", dataMessage.getPriority());
            data.put("RESERVEDATE", dataMessage.getReserveDate());
            data.put("TYPE", dataMessage.getType());
            data.put("EXT", dataMessage.getExt());
            data.put("SENDERCODE", dataMessage.getSenderCode());
            data.put("ISPUBLICPUSH", dataMessage.getIsPublicPush());
            data.put("SERVICECODE", dataMessage.getServiceCode());
            data.put("DB_IN", "Y");
            data.put("TARGET", "CUID");

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));

            String responseBody = httpPushClient.postRequest(url, data, context);

            JSONObject resultJSON = new JSONObject(responseBody);

            // RESULT_BODY holds the raw BODY text, which is empty when BODY is absent, since
            // optString then returns "". parseResponse also adds BODY when it is an object.
            result.put("RESULT_BODY", resultJSON.optString("BODY"));
            parseResponse(responseBody, result);
        } catch (IOException e) {
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
        }

        return result;

    }

    /**
     * 그룹사용자를 등록하는 메소드
     */
    private Map<String, String> registerUsergroupUser(Context context, Object request) {

        String groupSeq = (String) request;

        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context, "");
        String url = receiverServerUrl + "rcv_register_usergroup_user.ctl";

        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        // The PSID and user id come from stored preferences chosen by API_TYPE, not from the
        // request, which carries only the group sequence.
        String pnsId = PushHelper.getStoredString("API_TYPE", context);
        String psid = PushHelper.getStoredString(pnsId.equals("GCM") ? "GCM_PSID" : "UPNS_PSID",
                        context);
        String cuid = PushHelper.getRegistrationUserId(context, "", pnsId);

        try {
            authKey = requestAuthKey(context, cuid, psid, receiverServerUrl, pnsId);
        } catch (Exception e) {
            // The 400 leads to executeRequest's retry. Its cast to RegistrationInfo then fails on
            // this String request, so both cached keys are cleared before the retry.
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return result;
        }

        try {
            Map<String, String> data = new HashMap<String, String>();

            data.put("AUTHKEY", authKey);
            data.put("CUID", cuid);
            data.put("PSID", psid);
            data.put("GROUPSEQ", groupSeq);

            HttpPushClient httpPushClient = new HttpPushClient();

            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);
        } catch (IOException e) {
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", "그룹 등록 오류가 발생");
        }
        return result;
    }

    /**
     * 그룹사용자를 삭제하는 메소드
     */
    private Map<String, String> deleteUsergroupUser(Context context, Object request) {

        String groupSeq = (String) request;

        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context, "");
        String url = receiverServerUrl + "rcv_delete_usergroup_user.ctl";

        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        // Same preference lookup and key handling as registerUsergroupUser; only the endpoint and
        // the error text differ.
        String pnsId = PushHelper.getStoredString("API_TYPE", context);
        String psid = PushHelper.getStoredString(pnsId.equals("GCM") ? "GCM_PSID" : "UPNS_PSID",
                        context);
        String cuid = PushHelper.getRegistrationUserId(context, "", pnsId);

        try {
            authKey = requestAuthKey(context, cuid, psid, receiverServerUrl, pnsId);
        } catch (Exception e) {
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return result;
        }

        try {
            Map<String, String> data = new HashMap<String, String>();

            data.put("AUTHKEY", authKey);
            data.put("CUID", cuid);
            data.put("PSID", psid);
            data.put("GROUPSEQ", groupSeq);

            HttpPushClient httpPushClient = new HttpPushClient();

            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);
        } catch (IOException e) {
            result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", "사용자 그룹 해제 오류 발생");
        }
        return result;
    }

    /**
     * 서비스등록,사용자등록을 동시에 처리하는 메소드
     */
    private Map<String, String> registerServiceAndUser(Context context, Object request) {

        // Registers the service and the user in one call to the combined endpoint. Every attempt
        // fetches its key again through requestAuthKeyWithPrefix. A key failure is therefore a
        // retryable exception here, not a 400 result.
        RegistrationInfo registrationInfo = (RegistrationInfo) request;
        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context,
                        registrationInfo.getReceiverServerUrl());

        String url = receiverServerUrl + "new_rcv_register_service_and_user.ctl";

        int maxRetries = 2; // 최대 시도 횟수 설정
        long waitTime = random.nextInt(1000) + 2000; // 초기 대기 시간 (ms)

        try {
            // "auto" gives Integer.MAX_VALUE attempts, a numeric string gives that many, and an
            // unparsable value, including null, keeps 2. A value of 0 or less skips the loop, and
            // 200 SUCCESS is returned with no request sent.
            maxRetries = "auto".equals(IntervalConfig.retryRegistCount) ? Integer.MAX_VALUE : Integer.parseInt(IntervalConfig.retryRegistCount);
        } catch (NumberFormatException e) {
            PushLog.debug(logTag, "retry-regist-count check!!");
        }


        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                PushLog.debug(logTag, "Attempt registerServiceAndUser#" + attempt + " to register");
                
                String cuid = registrationInfo.getCuid();
                String psid = registrationInfo.getPsid();
                String pnsId = registrationInfo.getPnsId();

                // AUTHKEY 요청
                authKey = requestAuthKeyWithPrefix(context, cuid, psid, receiverServerUrl, pnsId);

                // 요청 데이터 구성
                Map<String, String> data = new HashMap<>();
                data.put("AUTHKEY", authKey);
                data.put("APP_ID", registrationInfo.getAppId());
                data.put("DEVICE_ID", registrationInfo.getDeviceId());
                data.put("DEVICE_TYPE", registrationInfo.getDeviceType());
                data.put("PNSID", registrationInfo.getPnsId());
                data.put("PSID", registrationInfo.getPsid());
                data.put("PHONENUM", registrationInfo.getPhoneNum());
                data.put("DEVICE_MD", Build.MODEL);
                data.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
                data.put("APP_VER", PushHelper.getAppVersionName(context));

                data.put("CNAME", registrationInfo.getCname());
                data.put("CUID", registrationInfo.getCuid());

                // HTTP 요청
                HttpPushClient httpPushClient = new HttpPushClient();
                httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
                String responseBody = httpPushClient.postRequest(url, data, context);

                // 응답 데이터 파싱
                parseResponse(responseBody, result);
                PushLog.debug(logTag, "#### regServiceAndUser: 푸쉬서비스 등록 and 사용자 등록 요청 응답값:");
                JsonParser parser = new JsonParser();
                JsonObject resultObject = parser.parse(responseBody).getAsJsonObject();
                JsonObject resultHeader = resultObject.getAsJsonObject("HEADER");
                JsonArray bodyArray = resultObject.getAsJsonArray("BODY");

                // Success is a trimmed "0000". The first BODY element must contain AUTHKEY and
                // PSID, or the resulting exception is retried.
                if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                    JsonObject body = bodyArray.get(0).getAsJsonObject();
                    String newAuthKey = body.get("AUTHKEY").getAsString();
                    String newPsid = body.get("PSID").getAsString();
                    DateCalc date = new DateCalc();

                    // PSID 및 날짜 저장
                    if (pnsId.equals("GCM")) {
                        // In the GCM case the PSID saved is the request's own; only the UPNS case
                        // saves the PSID from the reply.
                        PushHelper.putString("GCM_PSID", registrationInfo.getPsid(), context);
                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);

                    } else if (PushHelper.isUpnsOrUpncType(registrationInfo.getPnsId())) {
                        String prevPsid = PushHelper.readString("UPNS_PSID", context.getApplicationContext(), null);
                        PushHelper.putString("UPNS_PSID", newPsid, context.getApplicationContext());
                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);

                        // IP 및 포트 저장
                        String upnsIp = body.has("UPNSIP") ? body.get("UPNSIP").getAsString() : null;
                        String upnsPort = body.has("PORT") ? body.get("PORT").getAsString() : null;

                        String preUpnsIp = body.has("PRE_UPNSIP") ? body.get("PRE_UPNSIP").getAsString() : null;
                      	String prePort = body.has("PRE_PORT") ? body.get("PRE_PORT").getAsString() : null;
                        
                        PushLog.info("UPNS IP", "upnServerUrl tcp://" + upnsIp + ":" + upnsPort);

                        if (upnsIp != null && upnsPort != null) {

                        	// Same URL normalising and reconnect order as registerService. The one
                        	// difference is that the RECONNECT_IF_NECESSARY case is posted to the
                        	// main looper with a 100 ms delay instead of being called at once.
                        	String oldReceiverUrl = upnsIp.replaceAll("tcp://", "").replaceAll("tcp//", "");
                            String storedUpnsUrl = PushHelper.readString("UPNS_SERVER_URL", context, null);
                            String upnsServerUrl = "tcp://" + oldReceiverUrl + ":" + upnsPort;
                            PushHelper.putString("UPNS_SERVER_URL", upnsServerUrl, context);

                            String preUpnsServerUrl = "tcp://" + preUpnsIp + ":" + prePort;                            
                            if (TextUtils.isEmpty(storedUpnsUrl)) {
                                PushLog.warn("UPNS IP", "#### call startPushService");
                                PushHandler.getInstance().startPushService(context);
                            } else if (!TextUtils.isEmpty(prevPsid) && !prevPsid.equals(newPsid)) {
                                PushLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                                UPNSJobService.getInstance().handleConfigChange(context, "CHANGED_PSID", preUpnsServerUrl);
                            } else if (!storedUpnsUrl.equals(upnsServerUrl)) {
                                PushLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                                UPNSJobService.getInstance().handleConfigChange(context, "CHANGED_UPNS_URL", preUpnsServerUrl);
                            }else {
                            	PushLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                            	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UPNSJobService.getInstance().handleConfigChange(context, "RECONNECT_IF_NECESSARY",preUpnsServerUrl);
                                    }
                                }, 100);
                            }

                        }                      
                    }

                    // 사용자 ID 저장
                    if (PushHandler.getInstance().getConfig(context).getPropertyPushType().equals("ALL")) {
                        if (!registrationInfo.getPnsId().equals("GCM")) {
                            PushHelper.putString("CUID", registrationInfo.getCuid(), context.getApplicationContext());
                        }
                    } else {
                        PushHelper.putString("CUID", registrationInfo.getCuid(), context.getApplicationContext());
                    }
                    PushLog.debug(logTag, "#### regServiceAndUser: 정상등록 등록아이디:" + registrationInfo.getCuid());

                    result.put("RESULT_CODE", "200");
                    result.put("RESULT_MSG", "SUCCESS");
                    // AUTHKEY is added only when the reply's key is non-empty.
                    if (!TextUtils.isEmpty(newAuthKey)) {
                        result.put("AUTHKEY", newAuthKey);
                    }
                } else {
                    PushLog.debug(logTag, "#### regServiceAndUser: 등록 실패 등록아이디:" + registrationInfo.getCuid());
                    result.put("RESULT_CODE", resultHeader.get("RESULT_CODE").getAsString());
                    result.put("RESULT_MSG", resultHeader.get("RESULT_BODY").toString());
                }
                // Any parsed reply, success or server error, ends the loop here.
                return result;
                
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                result.put("RESULT_CODE", "600");
                result.put("RESULT_MSG", "사용자 등록 내부 오류 발생: " + e.getMessage());
                return result;
            }  catch (Exception e) {
                e.printStackTrace();

                // 최대 시도 횟수 내에서는 재시도
                if (attempt == maxRetries) {
                    result.put("RESULT_CODE", "600");
                    result.put("RESULT_MSG", "사용자 등록 내부 오류 발생: " + e.getMessage());
                    return result;
                }

                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    result.put("RESULT_CODE", "600");
                    result.put("RESULT_MSG", "사용자 등록 내부 오류 발생");
                }

                // The wait doubles and is capped at 120000 ms. For example, 2500 ms becomes 5000,
                // 10000, 20000, 40000 and 80000, then 160000 is capped to 120000, after which
                // every wait stays at the cap.
                waitTime *= 2; // 대기 시간을 지속적으로 증가시켜 지수적 백오프 방식 적용
                
                if(waitTime >= 120000) {
                    waitTime = 120000;
                }
            }
        }

        // Reached only when maxRetries is below 1, because the last attempt's catch returns at
        // attempt == maxRetries.
        return result;
    }

    /**
     * 인증된 유저인지 아닌지 체크하기 위한 API
     */
    private Map<String, String> getAuthorizedUser(Context context, Object request) {

        // PNSID is optional. When it is missing it stays "", which selects UPNS_PSID and the UPNS
        // key slot. A key failure returns 600, so no key-clearing retry follows.
        JSONObject reqJson = (JSONObject) request;
        String deviceId = PushHelper.getDeviceId(context);
        String pnsId = "";
        try {
            if (reqJson.has("PNSID")) {
                pnsId = reqJson.getString("PNSID");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context, "");

        String cuid = PushHelper.getRegistrationUserId(context, "", pnsId);

        Map<String, String> result = new HashMap<String, String>();

        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        String psid = PushHelper
                        .getStoredString(pnsId.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);

        try {
            authKey = requestAuthKey(context, cuid, psid, receiverServerUrl, pnsId);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
            return result;
        }

        try {

            // Posts the alive check. Any failure, network or parsing, yields 600.
            String url = receiverServerUrl + "rcv_appAlive.ctl";

            Map<String, String> data = new HashMap<String, String>();
            data.put("AUTHKEY", authKey);
            data.put("APP_ID", PushHelper.getAppPackageName(context));
            data.put("PSID", psid);
            data.put("CUID", cuid);
            data.put("DEVICE_ID", deviceId);
            data.put("PNSID", pnsId);
            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);
            PushLog.debug(logTag, "### appalive result : " + responseBody);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
            return result;
        }

        return result;
    }

    /**
     * 배지 번호를 초기화하는 메소드
     */
    private Map<String, String> initBadgeNo(Context context, Object request) {

        // BADGENO defaults to "0" when absent. If reading PNSID throws, the error is only printed
        // and the defaults stay: pnsId "" and badgeNo "".
        JSONObject reqJson = (JSONObject) request;
        String deviceId = PushHelper.getDeviceId(context);
        String pnsId = "";
        String badgeNo = "";
        try {
            if (reqJson.has("PNSID")) {
                pnsId = reqJson.getString("PNSID");
            }
            if (reqJson.has("BADGENO")) {
                badgeNo = reqJson.getString("BADGENO");
            } else {
                badgeNo = "0";
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String receiverServerUrl = PushHelper.readString("RECEIVER_SERVER_URL", context, "");

        String psid = PushHelper.getStoredString(pnsId.equals("GCM") ? "GCM_PSID" : "UPNS_PSID",
                        context);

        String cuid = PushHelper.getRegistrationUserId(context, "", pnsId);

        Map<String, String> result = new HashMap<String, String>();

        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");

        try {
            authKey = requestAuthKey(context, cuid, psid, receiverServerUrl, pnsId);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
            return result;
        }

        try {

            // Sends the badge number with the stored PSID and user id for the channel. Any failure
            // yields 600.
            String url = receiverServerUrl + "rcv_init_badgeNo.ctl";

            Map<String, String> data = new HashMap<String, String>();
            data.put("AUTHKEY", authKey);
            data.put("DEVICE_ID", deviceId);
            data.put("PNSID", pnsId);
            data.put("APP_ID", PushHelper.getAppPackageName(context));
            data.put("BADGENO", badgeNo);
            data.put("PSID", psid);
            data.put("CUID", cuid);

            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);
            PushLog.debug(logTag, "###badge count 초기화 : " + responseBody);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", e.getMessage());
            return result;
        }

        return result;
    }

    /**
     * PushInfo 조회 메소드
     */
    private Map<String, String> getService(Context context, Object request) {

        // Uses the request's receiver URL directly. ISREGISTER starts as "Y" and keeps that value
        // when the server reports an error code, so executeRequest always finds the entry.
        RegistrationInfo registrationInfo = (RegistrationInfo) request;
        String url = registrationInfo.getReceiverServerUrl() + "rcv_get_service.ctl";
        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "200");
        result.put("RESULT_MSG", "SUCCESS");
        result.put("ISREGISTER", "Y");
        try {
            authKey = this.requestAuthKey(context, registrationInfo.getCuid(),
                            registrationInfo.getPsid(), registrationInfo.getReceiverServerUrl(), registrationInfo.getPnsId());
        } catch (Exception exception) {
            result.put("RESULT_CODE", "400");
            result.put("RESULT_MSG", "인증키 오류: " + exception.getMessage());
            return result;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("AUTHKEY", this.authKey);
        data.put("PSID", registrationInfo.getPsid());
        data.put("APP_ID", registrationInfo.getAppId());
        data.put("CUID", registrationInfo.getCuid());
        data.put("DEVICE_ID", registrationInfo.getDeviceId());
        data.put("DEVICE_TYPE", registrationInfo.getDeviceType());
        data.put("PNSID", registrationInfo.getPnsId());
        data.put("PHONENUM", registrationInfo.getPhoneNum());
        
        try{
            data.put("DEVICE_MD", Build.MODEL);
            data.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
            data.put("APP_VER", PushHelper.getAppVersionName(context));
            // If any lookup above throws, the catch sets only the three device fields, and
            // APNS_MODE is not sent.
            data.put("APNS_MODE", "UNKNOWN");
        } catch(Exception e){
            data.put("DEVICE_MD", "UNKNOWN");
            data.put("OS_VER", "UNKNOWN");
            data.put("APP_VER", "UNKNOWN");
        }
        
        
        try {
            
            HttpPushClient httpPushClient = new HttpPushClient();
            httpPushClient.setTimeoutMillis(PushHelper.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT",
                            context, 10000));
            String responseBody = httpPushClient.postRequest(url, data, context);

            parseResponse(responseBody, result);
            JsonParser parser = new JsonParser();
            JsonObject resultObject = parser.parse(responseBody).getAsJsonObject();
            JsonObject resultHeader = resultObject.getAsJsonObject("HEADER");
            JsonArray bodyArray = resultObject.getAsJsonArray("BODY");
            DateCalc date = new DateCalc();
            
            // ISREGISTERED "Y" or "C" stores the PSID, taken from the request or else from
            // preferences, together with the date prefix under key "0"; "C" also sets ISREGISTER
            // to "C". Any other value clears that channel's stored PSID, resets key "0" and sets
            // ISREGISTER to "N".
            if (resultHeader.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                JsonObject body = bodyArray.get(0).getAsJsonObject();
                if (body.get("ISREGISTERED").getAsString().equals("Y")) {
                    String psid = registrationInfo.getPsid();
                    if (TextUtils.isEmpty(psid)) {
                        psid = PushHelper.getStoredString("UPNS_PSID", context);
                        if (registrationInfo.getPnsId().equals("GCM"))
                            psid = PushHelper.getStoredString("GCM_PSID", context);
                    }
                    if (registrationInfo.getPnsId().equals("GCM")) {

                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);
                        PushHelper.putString("GCM_PSID", psid, context);
                    } else {
                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);
                        PushHelper.putString("UPNS_PSID", psid, context);
                    }
                } else if (body.get("ISREGISTERED").getAsString().equals("C")) {
                    String psid = registrationInfo.getPsid();
                    if (TextUtils.isEmpty(psid)) {
                        psid = PushHelper.getStoredString("UPNS_PSID", context);
                        if (registrationInfo.getPnsId().equals("GCM"))
                            psid = PushHelper.getStoredString("GCM_PSID", context);
                    }
                    if (registrationInfo.getPnsId().equals("GCM")) {

                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);
                        PushHelper.putString("GCM_PSID", psid, context);
                    } else {
                        PushHelper.putString("0", date.getCurrentDateTime().substring(0, 8), context);
                        PushHelper.putString("UPNS_PSID", psid, context);
                    }
                    result.put("ISREGISTER", "C");
                } else {
                    if (registrationInfo.getPnsId().equals("GCM")) {

                        PushHelper.putString("0", "0", context);
                        PushHelper.putString("GCM_PSID", "", context);

                    } else {
                        PushHelper.putString("0", "0", context);
                        PushHelper.putString("UPNS_PSID", "", context);

                    }
                    result.put("ISREGISTER", "N");
                }

            } else {
                result.put("RESULT_CODE", resultHeader.get("RESULT_CODE").getAsString());
                result.put("RESULT_MSG", resultHeader.get("RESULT_BODY").toString());
            }
        } catch (IOException ioException) { result.put("RESULT_CODE", "300");
            result.put("RESULT_MSG", ioException.getMessage());
            return result;
        } catch (Exception exception) {
            result.put("RESULT_CODE", "600");
            result.put("RESULT_MSG", exception.getMessage());
        }
       

        return result;
    }

    /**
     * Apart from onResultReceived, this class never calls any of these abstract callbacks.
     * Subclasses and their callers decide when each one fires.
     */
    public abstract void onServiceRegistered(Context context, RegistrationInfo registrationInfo);

    public abstract void onUserRegistered(Context context, RegistrationInfo registrationInfo);

    public abstract void onUserUnregistered(Context context, RegistrationInfo registrationInfo);

    public abstract void onMessageReceived(Context context, JSONObject json);

    public abstract void onSendResultReported(Context context, NotifyMessage pushMessage);
    
    public abstract void onMessageRegistered(Context context, DataMessage pushMessage);
    
    public abstract void onSendAckReported(Context context, NotifyMessage pushMessage);

    public abstract void onPushStarted(Context context, String mode);

    public abstract void onGroupChanged(Context context, String mode);

    public abstract void onServiceRegistrationChanged(Context context,
                    RegistrationInfo registrationInfo);

    public abstract void onServiceDeleted(Context context, RegistrationInfo registrationInfo);

    public abstract void onServiceUpdated(Context context, RegistrationInfo registrationInfo);

    public abstract void onStopped(Context context);

    public abstract void onReset(Context context);

    public abstract void onStart(Context context);

    public abstract void onBadgeUpdated(Context context, JSONObject json);
}
