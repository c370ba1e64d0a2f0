/*
 * Handles boot, package-replaced, screen and user-present broadcasts, plus package-prefixed START,
 * STOP and RESTART_PUSHSERVICE actions. It starts, reconnects or disconnects the connection held
 * by UPNSJobService, and schedules or cancels a recurring FirebaseJobDispatcher job tagged "UPNS".
 * The stored boolean "UPNS_STOP" is the shared on/off switch: STOP sets it, START clears it, and a
 * boot schedule clears it. Boot, screen and restart handling return early while it is set. When
 * there is no config, no push type, or push type "GCM", the flag is forced on first and a STOP
 * action is handled at once. The dispatcher lives in a static field across broadcasts.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.IntervalConfig;
import app.push.sdk.core.common.PushConfig;
import app.push.sdk.core.common.PushLog;
import app.push.util.PushHelper;

import org.eclipse.paho.client.mqttv3.MqttException;

import app.client.push.library.service.UPNSJobService;

public class ServiceHandleReceiver extends BroadcastReceiver {

    /**
     * Created lazily and set back to null after every stop, so the next start builds a fresh one;
     * when it already exists, start paths call cancelAll before scheduling.
     */
    private static FirebaseJobDispatcher jobDriver;

    @Override
    public void onReceive(Context mContext, Intent intent) {

        PushConfig info = PushHandler.getInstance().getConfig(mContext);

        // Read once per broadcast; the early returns below test this local copy, which the config
        // check can force to true.
        boolean upnsStop = PushHelper.getStoredBoolean("UPNS_STOP", mContext, false);

        String localBroadcastType = intent.getStringExtra("LOCAL_BROADCAST");
        DebugLog.logBroadcast(localBroadcastType);
        if (intent != null) {
            try {
                String intentName = intent.getAction();
                DebugLog.info(intentName);
            } catch (Exception e) {
                // Do nothing. Not printing this call stack
            }
        }
        // For these configs, boot, screen and restart broadcasts end early because upnsStop is now
        // true, while a START action still runs, because it clears the flag itself.
        if (info == null || TextUtils.isEmpty(info.getPushType()) || info.getPushType().equals("GCM")) {
            try {
                upnsStop = true;
                PushHelper.putBoolean("UPNS_STOP",true,mContext);
                DebugLog.info((null == info ? "info null" : "info : not null"));
                DebugLog.info(info.getPushType());
            } catch (Exception e) { }
            //액션을 확인해서 Stop 요청일 때
            if (intent.getAction().equals(mContext.getPackageName() + ".STOP_PUSHSERVICE")) {
                DebugLog.info("[ServiceHandleReceiver] Stop Intent received!");
                try {
                    UPNSJobService.disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                if(null == jobDriver){
                    DebugLog.verbose("stop");
                    jobDriver = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
                }
                jobDriver.cancelAll();
                jobDriver = null;

                PushHelper.putBoolean("UPNS_STOP",true,mContext);

                return;
            }
        }



        // Falls back to IntervalConfig.defaultInterval when config is missing or the value is not
        // a number: a stored "300" gives 300, while "abc" or null gives the default.
        int REFRESH_INTERVAL = IntervalConfig.defaultInterval;
        try {
            REFRESH_INTERVAL = Integer.parseInt(info.getRestartInterval());
        } catch (Exception e) {
            REFRESH_INTERVAL = IntervalConfig.defaultInterval;
        }

        // The job window runs from the interval to 60 seconds past it: 300 gives a window of 300
        // to 360 seconds.
        int max = REFRESH_INTERVAL + 60;
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ) {
            PushLog.debug("ServiceHandleReceiver", "[ServiceHandleReceiver] BOOT_COMPLETED Intent received!");
            // A stopped service stays stopped after a reboot or app update.
            if(upnsStop){
                return;
            }
            // Connects immediately instead of waiting for the first scheduled job run.
            UPNSJobService.getInstance().actionStart(mContext, intent);
            // Reuses the dispatcher, clearing its jobs first; setReplaceCurrent on the same tag
            // also replaces an existing "UPNS" job.
            if(null == jobDriver ){
                jobDriver = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
            } else {
                jobDriver.cancelAll();
            }

            Bundle bundle = new Bundle();
            // The job carries ACTION ".START_PUSHSERVICE" in its extras for UPNSJobService to
            // read.
            bundle.putString("ACTION", ".START_PUSHSERVICE");
            Job.Builder builder = jobDriver.newJobBuilder();
            Job build = builder
                    .setTag("UPNS")
                    .setRecurring(true)
                    .setService(UPNSJobService.class)
                    .setLifetime(2)
                    // start between some seconds from now
                    .setTrigger(Trigger.executionWindow(REFRESH_INTERVAL, max))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    // constraints that need to be satisfied for the job to run: any network, on battery too
                    .setConstraints(2)
                    .setExtras(bundle)
                    .build();

            jobDriver.mustSchedule(build);
            // Cleared only after mustSchedule returns; if scheduling throws, the flag keeps its
            // old value.
            PushHelper.putBoolean("UPNS_STOP",false,mContext);

            DebugLog.info("restart interval : " + REFRESH_INTERVAL);
            DebugLog.info("max restart interval : " + max);

        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // Screen and unlock events only reconnect, and only while the service is not stopped;
            // the job schedule is left unchanged.
            if(upnsStop){
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("ACTION", ".RESTART_PUSHSERVICE");

            UPNSJobService.getInstance().reconnectNow(mContext);


        } else if (intent.getAction().equals(mContext.getPackageName() + ".START_PUSHSERVICE")) {
            // START ignores the stored flag and clears it before reconnecting.
            PushHelper.putBoolean("UPNS_STOP",false,mContext);
            UPNSJobService.getInstance().reconnectNow(mContext);
            if(null == jobDriver ){
                jobDriver = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
            } else {
                jobDriver.cancelAll();
            }

            // Unlike the boot job, this job is built without extras.
            Job.Builder builder = jobDriver.newJobBuilder();

            Job build = builder
                    .setTag("UPNS")
                    .setRecurring(true)
                    .setService(UPNSJobService.class)
                    .setLifetime(2)
                    .setTrigger(Trigger.executionWindow(REFRESH_INTERVAL, max))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(2)
                    .build();

            jobDriver.mustSchedule(build);
            DebugLog.info("restart interval : " + REFRESH_INTERVAL);
            DebugLog.info("max restart interval : " + max);
        } else if (intent.getAction().equals(mContext.getPackageName() + ".STOP_PUSHSERVICE")) {

            // Stop 요청이 오는 경우 JobDispatcher 삭제
            DebugLog.info("[ServiceHandleReceiver] Stop Intent received!");
            // Disconnect failures are printed and do not stop the job cancellation below.
            try {
                UPNSJobService.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }

            // A dispatcher is created even when none exists, so jobs scheduled earlier, for
            // example before a process restart, are still cancelled.
            if(null == jobDriver){
                DebugLog.verbose("stop");
                jobDriver = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
            }
            jobDriver.cancelAll();
            // Dropped so the next start creates a new dispatcher.
            jobDriver = null;

            DebugLog.info(".STOP_PUSHSERVICE");

            PushHelper.putBoolean("UPNS_STOP",true,mContext);

        } else if (intent.getAction().equals(mContext.getPackageName() + ".RESTART_PUSHSERVICE")) {
            DebugLog.info("[ServiceHandleReceiver] Reconnect Intent received!");
            // The dispatcher is created before the stop check, so it exists even when this
            // broadcast is ignored.
            if(null == jobDriver){
                jobDriver = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
            }

            //UPNSStop은 reconnect 수행 x
            if(upnsStop == true){
                return;
            }

            Bundle extras = intent.getExtras();
            String extra = extras.getString("ACTION");
            // The ACTION extra picks the step: a restart reconnects, a keep-alive does nothing, a
            // reallocate calls actionReallocate, and any other value is ignored.
            if (!TextUtils.isEmpty(extra)) {
                PushLog.debug("ServiceHandleReceiver", "[extra] " + extra);

                if (extra.equals(".RESTART_PUSHSERVICE")) {
                    UPNSJobService.getInstance().reconnectNow(mContext);
                } else if (extra.equals(".KEEPALIVE_PUSHSERVICE")) {
                    // keep-alive requests need no action here
                } else if (extra.equals(".REALLOCATE_PUSHSERVICE")) {
                    UPNSJobService.getInstance().actionReallocate(mContext);
                }

            }
        }
    }
}
