package app.client.push.library.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import app.push.core.PushHandler;
import push.callback.UpnsCallback;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.IntervalConfig;
import app.push.sdk.core.common.PushConfig;
import app.push.sdk.core.common.PushLog;
import network.NetworkChecker;
import app.push.util.PushHelper;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import m.client.push.library.receiver.ServiceHandleReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class UPNSJobService extends JobService {
    private final String logTag = UPNSJobService.class.getSimpleName();
    /**
     * Registered by reconnectIfNecessary for screen on/off and package-restart broadcasts; the
     * null check keeps it from being registered twice in one process.
     */
    static ServiceHandleReceiver handleReceiver = null;
    /**
     * Shared context read by isNetworkAvailable, the timers and posted callbacks; nearly every
     * public entry point overwrites it with its caller's context before doing anything else.
     */
    private static Context appContext;
    /**
     * Lazily created by getInstance; per-instance fields such as reconnectCount and reconnectTimer
     * are shared only by callers that go through that same object.
     */
    static UPNSJobService instance;
    static boolean serviceRunning = false;
    /**
     * The one broker client for the process; set in connect's background task, cleared by
     * disconnect, closeConnectionForcibly and the config-change paths, and checked for null and
     * isConnected before each use.
     */
    public static MqttAsyncClient mqttConnection;
    /**
     * Stored PSID read in connect; it serves as the MQTT client id, the user name, the password
     * seed and the only subscribed topic.
     */
    public static String clientId = "";
    public AsyncTask<Void, Void, Void> connectTask = null;
    /**
     * Re-entry guard for connect: set when a task is built and cleared by onPostExecute, a caught
     * connect exception or the timeout path; startService also clears it before connecting.
     */
    private boolean connecting = false;
    private static boolean receiverRegistered = false;
    private PushConfig pushConfig;
    /**
     * Wall-clock time of the first failure in the current streak, set by scheduleReconnect and
     * zeroed after a successful subscribe; it is only logged, never used to pick a delay.
     */
    private long firstFailureTime = 0;
    /**
     * Counts direct connect attempts started by reconnectIfNecessary; reaching 3 on the server-URL
     * path switches to reallocation and resets it, as do a successful subscribe and each explicit
     * disconnect.
     */
    private int reconnectCount = 0;
    /**
     * At most one pending reconnect Timer, because scheduleReconnect cancels the previous one
     * before creating a new one.
     */
    Timer reconnectTimer = null;
    /**
     * Pool for connect tasks: 5 core threads, 50 maximum, idle threads end after 10 seconds. With
     * an unbounded LinkedBlockingQueue, work queues once 5 threads are busy instead of adding
     * threads.
     */
    static Executor connectExecutor = new ThreadPoolExecutor(5, 50, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    static {
        ((ThreadPoolExecutor) connectExecutor).allowCoreThreadTimeOut(true);
    }

    /**
     * Process-wide time of the last accepted reconnect call; reconnect rejects any call within
     * 3000 ms of it.
     */
    static long lastReconnectTime = 0;

    /**
     * Created lazily in setScreenLock and set back to null after each release, so the next lock
     * builds a new one.
     */
    static PowerManager.WakeLock wakeLock = null;
    static boolean screenLockEnabled = false;

    /**
     * Registered in startService for connectivity broadcasts: with a network it reconnects and
     * subscribes, and without one it tears the client down without a disconnect handshake so a
     * fresh connect can follow later.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushLog.logInfo(logTag, "[UPNSService] 네트워크 상태:"
                    + isNetworkAvailable() + " :: 브로커 연결상태 :"
                    + mqttConnection);
            if (isNetworkAvailable()) {
                try {
                    reconnectIfNecessary(context);
                    // If reconnectIfNecessary has not produced a connected client yet, subscribe
                    // falls back to connect, whose connecting flag stops a duplicate attempt.
                    subscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                closeConnectionForcibly();
            }
        }
    };

    /**
     * Creates the shared object on its first call and returns that same object on every later
     * call.
     */
    public static UPNSJobService getInstance() {
        if (instance == null) {
            PushLog.logError("UPNSJOBSERVIE", "CREATE UPNSJOBSERVICE");
            instance = new UPNSJobService();

        }
        return instance;
    }

    // 네트워크 상태 체크
    public static boolean isNetworkAvailable() {
        // Reads the static appContext, so a context must have been set earlier by one of the entry
        // points; the actual check is delegated to NetworkChecker.
        NetworkChecker networkChecker = new NetworkChecker(appContext);
        return networkChecker.hasConnectedNetwork(appContext);
    }

    /**
     * Acknowledges a received message whose id arrives as a decimal string, at QoS 1; this serves
     * the manual-ack mode set up in connect. A non-numeric string only prints the parse error, and
     * a missing or disconnected client does nothing.
     */
    private void publishMessage(String string) {
        try {
            if (mqttConnection != null) {
                if (mqttConnection.isConnected()) {
                    mqttConnection.messageArrivedComplete(Integer.parseInt(string), 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subscribes at QoS 1 to the topic named by the client id when connected; otherwise it starts
     * connect, which subscribes on its own after connecting.
     */
    private void subscribe() {
        try {
            if(mqttConnection != null) {
                if (mqttConnection.isConnected()) {
                    mqttConnection.subscribe(clientId, 1);
                    DebugLog.info("subscribe [" + clientId + "]");
                } else {
                    connect(appContext);
                }
            } else {
                connect(appContext);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 서버 아이피 정보로 다시 접속을 시도한다.
     */
    private void reconnectWithServerInfo(final Context context) {
        // Proceeds only with a network and a stored server URL; the task's result callback drops
        // any connected client and resets the attempt count, so reconnectIfNecessary builds a new
        // connection.
        String url = PushHelper.getStoredString("UPNS_SERVER_URL", context);
        if((PushHelper.checkNetworkAvailable(appContext)) && (!TextUtils.isEmpty(url))) {
            PushServiceImpl task = new PushServiceImpl() {
                @Override
                public void onResultReceived(Map<String, String> result) {
                    PushLog.logInfo(logTag, logTag + " RECONNECT_SERVERINFO task Completed! resultCode:: " + result);
                    // Only a connected client is disconnected here; a client that exists but is
                    // not connected stays, and connect replaces it with a new one.
                    if(mqttConnection != null) {
                        if(mqttConnection.isConnected()) {
                            try {
                                mqttConnection.disconnect(0);
                                mqttConnection = null;
                                reconnectCount = 0;
                            } catch(MqttException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    reconnectIfNecessary(context);
                }
            };

            task.onReset(appContext);
        } else {
            // An empty URL ends the method with a debug log; no retry is scheduled from here.
            if(TextUtils.isEmpty(url)) {
                DebugLog.debug("UPNS SERVER INFO( Url ) is NULL");
                return;
            }

            if(PushHelper.checkNetworkAvailable(appContext)) {
                DebugLog.debug("Network Error: Not connected.");
                return;
            }
        }
    }

    /**
     * Reconnects to the broker only if we are not connected.
     */
    private synchronized void reconnectIfNecessary(final Context context) {
        // The stored UPNS_STOP flag wins over everything: the client is dropped and the service
        // stopped before any receiver registration or reconnect work.
        boolean stopService = PushHelper.getStoredBoolean("UPNS_STOP", context, false);
        if(stopService == true) {
            try {
                disconnect();
                stopSelf();
                DebugLog.info("UPNS STOP");
                return;
            } catch(MqttException e) {
                e.printStackTrace();
            }
        }

        // Saved before the registration and the connect threads below, because those read the
        // static field rather than the parameter.
        appContext = context;

        // Registered on the application context once per process, guarded by the static null
        // check.
        if(handleReceiver == null) {
            handleReceiver = new ServiceHandleReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
            appContext.getApplicationContext().registerReceiver(handleReceiver, screenFilter);
        }

        PushLog.logInfo(logTag, "[UPNSService] reconnectIfNecessary Reconnecting...");

        // A live client only gets a ping check; no new connection is made and reconnectCount is
        // left alone.
        if (mqttConnection != null && mqttConnection.isConnected()) {
            PushLog.logInfo(logTag, "[UPNSService] reconnectIfNecessary else.");
            try {
                mqttConnection.checkPing(null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (isNetworkAvailable()) {
                PushLog.logInfo(logTag, "[UPNSService] Reconnecting...isNetworkAvailable");
                PushLog.logInfo(logTag, "[UPNSService] Reconnecting...mReconnectCount: " + reconnectCount);
                String serverUrl = PushHelper.getStoredString("UPNS_SERVER_URL", appContext);
                boolean isServerVersionAbove4 = PushHelper.isConfigVersionAbove4(appContext);
                // Only on the server-version-4 path with a stored URL does the count decide
                // anything: counts 0, 1 and 2 each start one direct connect and increment, so the
                // fourth call after three attempts takes the reallocation branch instead.
                if (isServerVersionAbove4 && !TextUtils.isEmpty(serverUrl)) {
                    if (reconnectCount >= 3) {
                        Random rand = new Random();
                        // The stored reallocation bound moves one step per reallocation:
                        // reallocateInterval1 becomes 2, 2 becomes 3, and any other value, 3
                        // included, goes back to 1; a successful subscribe resets it to 1.
                        int maxInterval = PushHelper.getStoredInt("retryReallocateInterval", appContext, IntervalConfig.reallocateInterval1);
                        int reallocInterval = IntervalConfig.reallocateInterval1;
                        if (maxInterval == IntervalConfig.reallocateInterval1) {
                            reallocInterval = IntervalConfig.reallocateInterval2;
                        } else if (maxInterval == IntervalConfig.reallocateInterval2) {
                            reallocInterval = IntervalConfig.reallocateInterval3;
                        }
                        PushHelper.putInt("retryReallocateInterval", reallocInterval, appContext);

                        // Random delay in milliseconds from 1 to maxInterval inclusive, using the
                        // bound read before it was advanced; nextInt needs a positive bound. For a
                        // bound of 5000 the delay falls in 1..5000 ms.
                        int restartIvtl = rand.nextInt(maxInterval) + 1;

                        long curTime = System.currentTimeMillis();
                        reconnectCount = 0;

                        PushLog.logInfo(logTag, "[UPNSService] Reconnecting...interval: " + restartIvtl);

                        String intenAction = appContext.getPackageName() + ".RESTART_PUSHSERVICE";
                        String restartAction = ".REALLOCATE_PUSHSERVICE";

                        Intent intent = new Intent();
                        intent.setClass(appContext, ServiceHandleReceiver.class);
                        intent.setAction(intenAction);
                        intent.putExtra("ACTION", restartAction);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PendingIntent sender = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable runnable;
                        // After this delay actionReallocate reads the already advanced bound and
                        // waits a second random delay before reconnectWithServerInfo, so the total
                        // wait can reach both bounds added together.
                        handler.postDelayed(runnable = new Runnable() {
                            @Override
                            public void run() {
                                actionReallocate(appContext);

                            }
                        }, restartIvtl);
                    } else {
                        // Each direct attempt runs connect on a new thread, because connect can
                        // block its caller for up to 6000 ms while it waits on the task.
                        reconnectCount++;
                        new Thread(new Runnable() {
                            public void run() {
                                connect(appContext);
                            }
                        }).start();
                    }
                } else {
                    // Without version-4 config or a stored URL every call retries directly, and
                    // the count only grows until a success or a disconnect resets it.
                    reconnectCount++;
                    new Thread(new Runnable() {
                        public void run() {
                            connect(appContext);
                        }
                    }).start();
                }
            } else {

                DebugLog.info("isNetworkAvailable : false");
                // No network: retry in 180000 ms through the timer; if startService registered the
                // connectivity receiver, a broadcast can reconnect sooner.
                scheduleReconnect(appContext, 180000);
            }
        }
    }

    // Starts the UPNSJobService service.
    private synchronized void startService(Context context) {
        // The connecting flag is cleared first so a value left set by an earlier call cannot block
        // this connect.
        appContext = context;
        PushLog.logInfo(logTag, "[UPNSService] Starting service...");
        connecting = false;
        if (mqttConnection != null && mqttConnection.isConnected()) {
            PushLog.logInfo(logTag, "[UPNSService] Attempt to start connection that is already active");
        } else {
            // connect runs before the receiver is registered; without a network it does nothing,
            // and the receiver registered next triggers the attempt once connectivity returns.
            connect(context);
            try {
                if (connectivityReceiver != null) {
                    // Unregistering first keeps a repeated startService from registering the same
                    // receiver twice; the IllegalArgumentException thrown when it was never
                    // registered is ignored.
                    try {
                        appContext.getApplicationContext().unregisterReceiver(connectivityReceiver);
                    } catch (IllegalArgumentException e) {
                    }
                }
                appContext.getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Static, usable without an instance; any failure of the graceful disconnect is printed and
     * the field is still cleared in finally, so callers see null afterwards.
     */
    public static void disconnect() throws MqttException {
        try {
            if (mqttConnection != null) {
                mqttConnection.disconnect(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mqttConnection = null;
        }
    }

    // Ends the client at once, even while it is still connecting, and drops it.
    private static void closeConnectionForcibly() {
        if (mqttConnection != null) {
            try {
                // Zero quiesce and disconnect timeouts and no DISCONNECT packet, so nothing waits
                // on the broker; close then frees the client, and the field is cleared even if
                // either call throws.
                mqttConnection.disconnectForcibly(0, 0, false);
                mqttConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mqttConnection = null;
        }
    }

    /**
     * Cancelling the Timer also discards its pending task, so only the delay from the next
     * schedule call counts.
     */
    private void cancelTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Builds and runs one connect task, then blocks the calling thread for up to 6000 ms waiting
     * on it; every failure path ends in a scheduled reconnect.
     */
    private void connect(final Context context) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        appContext = context;

        // Same stop check as reconnectIfNecessary, repeated because connect is also reached from
        // startService, subscribe and the connectivity receiver.
        boolean stopService = PushHelper.getStoredBoolean("UPNS_STOP", context, false);
        if(stopService == true) {
            DebugLog.info("UPNS SERVICE already stopped");
            try {

                disconnect();
                stopSelf();
            } catch(MqttException e) {
                e.printStackTrace();
            }
            return;
        }

        // Config is loaded once per instance and kept for later attempts.
        if(pushConfig == null) {
            PushHandler.getInstance().initConfig(appContext);
            pushConfig = PushHandler.getInstance().getConfig(appContext);
        }

        PushLog.logInfo(logTag, "[UPNSService] Connecting...");
        // Only one attempt at a time per instance; a second call while one runs returns at once.
        if(connecting == true) {
            PushLog.logInfo(logTag, "[UPNSService] isConnecting..." + connecting);
            return;
        }

        if (isNetworkAvailable()) {
            clientId = PushHelper.getStoredString("UPNS_PSID", appContext);
            PushLog.logInfo(logTag, "[UPNSService] connect mMqttClientId: " + clientId);

            // Without a stored PSID there is nothing to connect as; it returns with connecting
            // still false and schedules no retry.
            if (TextUtils.isEmpty(clientId)) {
                PushLog.logError(logTag,"[UPNSService] psid is null");
                return;
            }

            if (mqttConnection != null && mqttConnection.isConnected()) {
                connecting = true;

                DebugLog.debug("is connect [ connected ]");
                return;
            } else {
                connecting = true;

                AsyncTask<Void, Void, Void> connectTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            // Every connection setting is re-read from preferences on each
                            // attempt, so values stored elsewhere take effect on the next connect.
                            boolean isSsl = PushHelper.getStoredBoolean("KEY_IS_UPNS_SSL", appContext, false);
                            String serverUrl = PushHelper.getStoredString("UPNS_SERVER_URL", appContext);
                            String sslPort = PushHelper.getStoredString("KEY_SSL_PORT", context);
                            String tcpPort = PushHelper.getStoredString("KEY_TCP_PORT", context);

                            String host_url;
                            if (isSsl == true) {
                                host_url = serverUrl.replaceFirst("^tcp:", "ssl:");
                                if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                                    host_url = host_url.replaceFirst(":" + Pattern.quote(tcpPort) + "(?=/|$)", ":" + sslPort);
                                }
                            } else {
                                host_url = serverUrl.replaceFirst("^ssl:", "tcp:");
                                if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                                    host_url = host_url.replaceFirst(":" + Pattern.quote(sslPort) + "(?=/|$)", ":" + tcpPort);
                                }
                            }

                            // With confirm type manual the client uses manual acks, so each
                            // delivered message stays unacknowledged until publishMessage calls
                            // messageArrivedComplete; any other value, auto by default, lets the
                            // client ack by itself.
                            String type = PushHelper.readString("KEY_RECEIVE_CONFIRM_TYPE", appContext, "auto");

                            // Paho's java.util.logging output is switched on only while PushLog
                            // debugging is on.
                            java.util.logging.Logger.getLogger("org.eclipse.paho.client.mqttv3").setLevel(PushLog.debugEnabled ? java.util.logging.Level.ALL : java.util.logging.Level.OFF);

                            PushLog.logInfo(logTag, "[UPNSService] Request upns server url:"+host_url);
                            if(TextUtils.isEmpty(host_url) != true) {
                                if (!TextUtils.isEmpty(type) && "manual".equals(type)) {
                                    // In-flight message state is kept in memory only, so it does
                                    // not outlive the process.
                                    mqttConnection = new MqttAsyncClient(host_url, clientId, new MemoryPersistence());
                                    mqttConnection.setManualAcks(true);
                                } else {
                                    mqttConnection = new MqttAsyncClient(host_url, clientId, new MemoryPersistence());
                                }

                                // UpnsCallback receives message arrivals and connection events for
                                // this client.
                                mqttConnection.setCallback(new UpnsCallback(appContext));

                                MqttConnectOptions options = new MqttConnectOptions();
                                // A non-clean session asks the broker to keep this client id's
                                // subscription and queued QoS 1 messages across reconnects.
                                options.setCleanSession(false);
                                String type2 = PushHelper.readString("KEY_RECEIVE_CONFIRM_TYPE", appContext, "auto");
                                // Connection timeout in seconds, 10 when the stored value is
                                // absent or cannot be read.
                                int mqttTimeout = 10;
                                try {
                                    mqttTimeout = PushHelper.getStoredInt("KEY_MQTT_TIMEOUT", context, 10);
                                    DebugLog.info("mqtt timeout : " + mqttTimeout + " sec");
                                } catch(Exception e) {}
                                options.setConnectionTimeout(mqttTimeout);

                                options.setKeepAliveInterval((int) PushHelper.getMqttKeepAliveInterval(appContext));

                                // The password is the hex form of the client id's hashCode: a hash
                                // of 255 gives ff, and negative hashes give eight hex digits, such
                                // as ffffffff for -1.
                                String hexClientId = Integer.toHexString(clientId.hashCode());
                                options.setUserName(clientId);
                                options.setPassword(hexClientId.toCharArray());

                                // While ROLLBACK_CON is Y, the literal user name ROLLBACK_CON
                                // replaces the client id; the successful subscribe below resets it
                                // to N, so it applies until a connection succeeds.
                                String isRollbackMode = PushHelper.readString("ROLLBACK_CON", appContext, "N");
                                if("Y".equals(isRollbackMode)) {
                                    options.setUserName("ROLLBACK_CON");
                                }
                                // Blocks this background thread until the connect finishes or
                                // fails; a failure throws into the catch below.
                                mqttConnection.connect(options).waitForCompletion();

                                final String finalUrl = host_url;
                                // The subscription runs on the main thread 3500 ms after connect,
                                // and only then are the failure time, attempt count, rollback flag
                                // and both retry ladders reset, so a connection that drops inside
                                // that window keeps the old backoff state.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mqttConnection.subscribe(clientId, 1);
                                            firstFailureTime = 0;
                                            reconnectCount = 0;
                                            PushLog.logInfo(logTag, "[UPNSService] 접속 성공!! upns server url:" + finalUrl);
                                            PushLog.logInfo(logTag, "[UPNSService] 접속 성공!! 접속아이디:" + clientId + " ::: 구독정보:" + clientId);
                                            PushLog.logInfo(logTag, "[UPNSService] 접속 성공!! Keep alive time:" + (int) PushHelper.getMqttKeepAliveInterval(appContext));
                                            PushLog.logInfo(logTag, "[UPNSService] 접속 성공!! Keep alive wait secs:" + (int) PushHelper.getMqttKeepAliveWaitSecs(appContext));
                                            PushHelper.putString("ROLLBACK_CON", "N", appContext);

                                            PushHelper.putLong("retryInterval", IntervalConfig.reconnectInterval1, appContext);
                                            PushHelper.putInt("retryReallocateInterval", IntervalConfig.reallocateInterval1, appContext);
                                        } catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }, 3500);
                            }
                        } catch (Exception e) {
                            // Clears the guard at once and logs the broker reason code, with codes
                            // 6 and 2 getting their own log lines; the retry itself is left to
                            // onPostExecute.
                            connecting = false;
                            if(e instanceof MqttException) {
                                MqttException mqttE = (MqttException) e;
                                if(mqttE.getReasonCode() == 6) {
                                    PushLog.logInfo(logTag, "[UPNSService] ResponseCode: 6 (접속할 다른 서버를 알아내는 로직 구현해야함.)");
                                } else if(mqttE.getReasonCode() == 2) {
                                    PushLog.logInfo(logTag, "[UPNSService] ResponseCode: 2 (해당 클라이언트아이디 허용하지 않음.)");
                                }
                                PushLog.logInfo(logTag, "[UPNSService] ResponseCode: " + mqttE.getReasonCode());
                                DebugLog.error(DebugLog.stackTraceOf(e));
                            } else {
                                DebugLog.error(DebugLog.stackTraceOf(e));
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        connecting = false;
                        if (mqttConnection != null) {
                            if (!mqttConnection.isConnected()) {
                                scheduleDefaultReconnect(context);
                            }
                        } else {
                            scheduleDefaultReconnect(context);
                        }

                        // With the network down, a fixed 60000 ms retry replaces the timer just
                        // set, since scheduleReconnect cancels the earlier one; both calls still
                        // advance the stored retry ladder.
                        if(isNetworkAvailable() != true) {
                            scheduleReconnect(context, 60000);
                        }
                    }
                };

                DebugLog.debug(connectTask.getStatus().toString());
                if (connectTask.getStatus() != AsyncTask.Status.PENDING) {
                    if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                        connectTask.executeOnExecutor(connectExecutor);
                    } else {
                        connectTask.execute();
                    }
                }

                try {
                    PushLog.logInfo(logTag, "[UPNSService] Start 상태:" + connectTask.getStatus());
                    // A freshly built task is PENDING, so it starts here on connectExecutor, or
                    // serially before Honeycomb, and the caller waits at most 6000 ms for it.
                    if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                            connectTask.executeOnExecutor(connectExecutor).get(6000, TimeUnit.MILLISECONDS);
                        } else {
                            connectTask.execute().get(6000, TimeUnit.MILLISECONDS);
                        }
                    }
                } catch (Exception te) {
                    // A timeout or other wait failure with no live client cancels the task if it
                    // is still running, clears the guard, force-closes the client and schedules a
                    // ladder retry; if the client connected meanwhile, nothing is undone.
                    PushLog.logError(logTag, "[UPNSService] Connection Error: "
                            + te.getMessage() + "::: mConnectTask.getStatus(): " + connectTask.getStatus() + " :::mConnection: " + mqttConnection);
                    if (mqttConnection == null || !mqttConnection.isConnected()) {
                        if (connectTask.getStatus() == AsyncTask.Status.RUNNING) {
                            connectTask.cancel(true);
                            connectTask = null;
                        }

                        connecting = false;
                        // The connect goes on in the client's own threads: end it with the client.
                        closeConnectionForcibly();
                        DebugLog.debug("scheduleReconnt 01");
                        scheduleDefaultReconnect(context);
                    }
                }
                // The local task shadows the field; storing it keeps a reference to the latest
                // attempt, or null after a cancel.
                this.connectTask = connectTask;
            }
        }
    }

    /**
     * When the timer fires, the task calls reconnectNow on the Timer's thread, which goes through
     * reconnect's 3000 ms throttle and may start the agent config task once.
     */
    private TimerTask createReconnectTask() {
        TimerTask reconnectTask = new TimerTask() {
            @Override
            public void run() {
                String intenAction = appContext.getPackageName() + ".RESTART_PUSHSERVICE";
                String restartAction = ".RESTART_PUSHSERVICE";

                Intent intent = new Intent();
                intent.setClass(appContext, ServiceHandleReceiver.class);
                intent.setAction(intenAction);
                intent.putExtra("ACTION", restartAction);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                reconnectNow(appContext);
            }
        };

        return reconnectTask;
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    public boolean isScreenLockEnabled() {
        return screenLockEnabled;
    }

    /**
     * A delay of -1 tells scheduleReconnect to use the next step of the stored retry ladder.
     */
    public void scheduleDefaultReconnect(Context context) {
        scheduleReconnect(context, -1);
    }

    /**
     * Advances the stored retry ladder on every call, even when an explicit delay is given. A
     * stored reconnectInterval1 yields 2, 2 yields 3, and anything else yields 1; the new value is
     * both stored and used for a -1 delay. Example: after a success stores 1, consecutive default
     * retries wait interval 2, then 3, then 1.
     */
    public void scheduleReconnect(Context context, int interval) {
        appContext = context;

        PushLog.logInfo(logTag,"[UPNSService] scheduleReconnect...");
        // Only the first failure after a success sets the start time, so the logged elapsed time
        // covers the whole failure streak.
        if (firstFailureTime == 0) {
            firstFailureTime = System.currentTimeMillis();
        }

        long cur = System.currentTimeMillis();
        long total = cur - firstFailureTime;
        int interval3 = interval;

        PushLog.logInfo(logTag, "[UPNSService] (현재시간-시작시간) = 경과시간: (" + cur + "-" + firstFailureTime + ") =" + total + "ms.");
        long retryInterval = PushHelper.getStoredLongOrDefault("retryInterval", appContext, IntervalConfig.reconnectInterval1);
        long retryInterval2 = IntervalConfig.reconnectInterval1;
        if(retryInterval == IntervalConfig.reconnectInterval1) {
            retryInterval2 = IntervalConfig.reconnectInterval2;
        } else if(retryInterval == IntervalConfig.reconnectInterval2) {
            retryInterval2 = IntervalConfig.reconnectInterval3;
        }
        PushHelper.putLong("retryInterval", retryInterval2, appContext);
        try {
            cancelTimer();

            TimerTask task = createReconnectTask();
            reconnectTimer = new Timer();
            if (interval == -1) {
                DebugLog.verbose("[UPNSService] scheduleReconnect: " + retryInterval2 + "ms.");
                reconnectTimer.schedule(task, retryInterval2);
            } else {
                DebugLog.verbose("[UPNSService] scheduleReconnect: " + interval3 + "ms.");
                reconnectTimer.schedule(task, interval3);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    /**
     * Holds or releases a screen-dim wake lock that also wakes the screen; when the stored
     * KEY_USE_SCREEN_LOCK flag (default true) is false the method does nothing, and
     * screenLockEnabled is not updated either.
     */
    public void setScreenLock(boolean lock, Context context) {
        try {
            // The given context is used only if none was stored yet.
            if (appContext == null && context != null) {
                appContext = context;
            }

            boolean useScreenLock = PushHelper.getStoredBoolean("KEY_USE_SCREEN_LOCK", appContext, true);
            if (!useScreenLock) {
                return;
            }

            screenLockEnabled = lock;

            if (wakeLock == null && appContext != null) {
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MPUSH:POWER");
            }

            if (lock) {
                if (wakeLock != null) {
                    if (!wakeLock.isHeld()) {
                        // Acquire the wake lock if possible
                        wakeLock.acquire();
                    }
                }
            } else {
                // The release waits 500 ms on the calling thread's Looper; the Handler constructor
                // needs that Looper, and any exception is swallowed by the outer catch.
                android.os.Handler lockHandler = new android.os.Handler();
                lockHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (wakeLock != null) {
                            if (wakeLock.isHeld()) {
                                // Release the wake lock only if it is held
                                wakeLock.release();
                            }

                            // Dropping the reference makes the next lock call create a new wake
                            // lock.
                            wakeLock = null;
                        }
                    }
                }, 500);
            }
        } catch(Exception ex) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // With an FCM or GCM api type the UPNS path is stopped; otherwise the job only triggers
        // reconnectIfNecessary. Returning false reports the job as finished, because the
        // connection lives on in the static client and its threads.
        DebugLog.info("UPNS start job service ["+jobParameters.getTag()+"]");
        DebugLog.info(PushHandler.getInstance().getConfig(this).getApiType());
        if(PushHandler.getInstance().getConfig(this).getApiType().equals("FCM") || PushHandler.getInstance().getConfig(this).getApiType().equals("GCM") ) {

            PushHandler.getInstance().stopPushService(getApplicationContext());
        } else {
            reconnectIfNecessary(getApplicationContext());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Disconnects the shared client and unregisters the connectivity receiver; unregistering a
        // receiver that was never registered throws, and the catch absorbs it. Returning false
        // asks for no reschedule.
        DebugLog.debug("stop job");
        try {
            disconnect();
            if(connectivityReceiver != null) {
                getApplicationContext().unregisterReceiver(connectivityReceiver);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void actionStart(final Context context, Intent intent) {
        // Sets up config from the intent or from storage, then starts the connection, first asking
        // the server config task when a network is up.
        appContext = context;
        PushLog.logInfo(logTag, logTag + " upnsservice actionStart");

        if(intent.getSerializableExtra("push_config_info") != null) {
            PushConfig config = (PushConfig) intent.getSerializableExtra("push_config_info");
            pushConfig = config;
            if(pushConfig != null) {

                PushHelper.putString("RESTART_INTERVAL", pushConfig.getRestartInterval(),context);
                PushHelper.putString("API_TYPE", pushConfig.getApiType(), context);
                PushHelper.putString("KEY_RECEIVE_CONFIRM_TYPE", pushConfig.getReceiveConfirmType(), context);

                try {
                    // The restart interval is configured in seconds, so "30" gives 30000 ms; a
                    // value that does not parse falls back to 60000 ms and reloads config from
                    // storage.
                    IntervalConfig.restartIntervalMs = Integer.parseInt(pushConfig.getRestartInterval()) * 1000;
                } catch (Exception ex) {
                    IntervalConfig.restartIntervalMs = 60000;
                    try {
                        PushHandler.getInstance().initConfig(appContext);
                        pushConfig = PushHandler.getInstance().getConfig(appContext);
                    } catch(Exception ex2) {}
                }
            }
        }

        if(pushConfig == null) {
            PushHandler.getInstance().initConfig(appContext);
            PushConfig config = PushHandler.getInstance().getConfig(appContext);
            pushConfig = config;
            if(config != null && config.isFileLog() == true) {
                PushLog.storeFlag(appContext, "Y", true);
            }
        }

        // Only a missing config or a GCM api type stops here; other types, FCM included, continue.
        if(pushConfig == null || (pushConfig != null && pushConfig.getApiType().equals("GCM")) ) {
            PushLog.logError("UPNSService", "[UPNSService] UPNS SERVICE ActionStop.");
            return;
        }

        if (PushHelper.checkNetworkAvailable(appContext)) {
            DebugLog.info(" [upnsservice actionStart] network true.");
            PushServiceImpl task = new PushServiceImpl() {
                @Override
                public void onResultReceived(Map<String, String> result) {
                    PushLog.logInfo(logTag, "SERVER CONFIG task Completed! resultCode:: " + result);
                    try {
                        if (result == null) {
                            DebugLog.info("result is null");
                        } else {
                            // RESULT_CODE 200 starts the connection, and 500 re-registers the
                            // stored user when a CUID exists; any other code, or a missing key,
                            // only logs and does not start the service.
                            if (result != null && !result.isEmpty() && result.containsKey("RESULT_CODE")) {
                                if (result.get("RESULT_CODE").equals("200")) {
                                    startService(context);
                                    DebugLog.info("start");
                                } else {
                                    DebugLog.info("result code :" + result.get("RESULT_CODE"));
                                    if (result.get("RESULT_CODE").equals("500")) {
                                        String uid = PushHelper.getStoredString("CUID", context);
                                        if (!TextUtils.isEmpty(uid)) {
                                            String name = PushHelper.getStoredString("CNAME", context);
                                            PushHandler.getInstance().registerUser(context, uid, name);
                                        }
                                    }
                                }
                            } else {
                                DebugLog.info("result key is null");
                            }
                        }
                    } catch(Exception ex) {
                        DebugLog.error(DebugLog.stackTraceOf(ex));
                    }
                }
            };
            task.onStart(appContext);
        } else {
            // Without a network the server check is skipped; startService registers the
            // connectivity receiver so the connect happens once the network returns.
            startService(context);
        }
    }

    public void actionSubscribe(Context context) {
        appContext = context;
        subscribe();
    }

    /**
     * The context is not used; the string is handled as a message id to acknowledge.
     */
    public void sendMessage(Context context, String msg) {
        publishMessage(msg);
    }

    /**
     * Waits a random 1 to retryReallocateInterval ms (stored bound, default reallocateInterval1)
     * on the context's main Looper, then asks the server for connection info and reconnects.
     */
    public void actionReallocate(final Context context) {
        appContext = context;
        Random rand = new Random();
        int maxInterval = PushHelper.getStoredInt("retryReallocateInterval", appContext, IntervalConfig.reallocateInterval1);
        int restartIvtl = rand.nextInt(maxInterval) + 1;

        PushLog.logInfo(logTag,"[UPNSService] actionReallocate...interval: " + restartIvtl);

        Handler handler = new Handler(context.getMainLooper());
        Runnable runnable;
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                reconnectWithServerInfo(context);
            }
        }, restartIvtl);
    }

    /**
     * Agent-initiated reconnect, subject to the same 3000 ms throttle as any other.
     */
    public void reconnectNow(Context context) {
        reconnect(context, true);
    }

    /**
     * Drops a connected client and resets the attempt count, then runs reconnectIfNecessary, which
     * connects again right away; a client that is not connected is left for reconnectIfNecessary.
     */
    public void cancelReconnect(Context context) {
        appContext = context;
        PushLog.logInfo(logTag,"[UPNSService] cancelReconnect...");
        if(mqttConnection != null) {
            if(mqttConnection.isConnected()) {
                try {
                    mqttConnection.disconnect(0);
                    mqttConnection = null;
                    reconnectCount = 0;
                } catch(MqttException e) {
                    e.printStackTrace();
                }
            }
        }
        reconnectIfNecessary(context);
    }

    public void handleConfigChange(Context context, String actionType, String appsId) {
        appContext = context;
        if(PushHelper.checkNetworkAvailable(context)) {
            // Drop the current connection when the PSID or the server URL changed.
            if(!TextUtils.isEmpty(actionType)) {
                if(mqttConnection != null) {
                    if(mqttConnection.isConnected()) {
                        try {
                            // Both recognized change types drop the client the same way; other
                            // action types, a disconnected client or no network leave it as it is,
                            // and reconnectIfNecessary runs in every case.
                            if("CHANGED_PSID".equals(actionType)) {
                                mqttConnection.disconnect(0);
                                mqttConnection = null;
                                reconnectCount = 0;
                            } else if("CHANGED_UPNS_URL".equals(actionType)) {
                                mqttConnection.disconnect(0);
                                mqttConnection = null;
                                reconnectCount = 0;
                            }
                        } catch(MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        reconnectIfNecessary(context);
    }

    /**
     * Throttled process-wide: a call within 3000 ms of the last accepted one returns with nothing
     * done. Calls at t=0 and t=2500 ms run once; calls at t=0 and t=3001 ms run twice.
     */
    public void reconnect(final Context context, boolean isUpnsAgent) {
        appContext = context;

        long curTime = System.currentTimeMillis();
        if((curTime - lastReconnectTime) <= 3000L) {
            DebugLog.warn("not yet time to reconnect.");
            return;
        }

        lastReconnectTime = curTime;

        if(pushConfig == null) {
            PushHandler.getInstance().initConfig(appContext);
            PushConfig config = PushHandler.getInstance().getConfig(appContext);
            pushConfig = config;
            if(config != null && config.isFileLog() == true) {
                PushLog.storeFlag(appContext, "Y", true);
            }
        }

        // For agent calls the server config task starts once per process, flagged by the static
        // receiverRegistered; its result map is only logged as indented JSON.
        if(receiverRegistered == false && isUpnsAgent == true) {
            PushServiceImpl task = new PushServiceImpl() {
                @Override
                public void onResultReceived(Map<String, String> result) {

                    try {
                        JSONObject o = new JSONObject(result);
                        DebugLog.info(o.toString(2));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            task.onStart(appContext);
            receiverRegistered = true;
        }
        reconnectIfNecessary(context);
    }
}
