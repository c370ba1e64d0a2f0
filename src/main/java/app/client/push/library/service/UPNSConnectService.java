/*
 * Runs a foreground service for a limited window around push reconnects. Each start command first
 * promotes the service to foreground under notification id 1, then dispatches on the action.
 * ".RESTART_PUSHSERVICE" takes the screen lock, sets the running flag, asks UPNSJobService to
 * reconnect and schedules a self-sent ".ACTION_FOREGROUND_STOP"; the two stop actions end the
 * service. The running flag and screen lock are held by the UPNSJobService singleton: onCreate
 * sets them, onDestroy clears them, and the posted stop timer checks the flag.
 */
package app.client.push.library.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import app.push.sdk.core.common.DebugLog;
import app.push.util.PushHelper;

public class UPNSConnectService extends Service {
    @Override
    public void onCreate() {

        DebugLog.debug("Inside onCreate() API");
        // onCreate does the same start steps as the restart branch, so after a fresh create the
        // running flag is already set and that branch skips its own start block.
        if (!UPNSJobService.getInstance().isServiceRunning()) {
            DebugLog.info("start service");

            UPNSJobService.getInstance().setScreenLock(true, this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.startForegroundWithChannel(this);
            } else {
                Notification.Builder notificationBuilder = new Notification.Builder(this);
                notificationBuilder.setContentTitle("");
                startForeground(1, notificationBuilder.getNotification());
            }
            UPNSJobService.getInstance().setServiceRunning(true);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.trace("inside onDestroy() API");
        UPNSJobService.getInstance().setScreenLock(false, this);
        UPNSJobService.getInstance().setServiceRunning(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        DebugLog.trace(intent.getAction());
        // startForeground runs on every start command before any branch, including the stop
        // actions, so a service started with startForegroundService always calls it promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UPNSConnectService.ChannelHelper.startForegroundWithChannel(this);
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            notificationBuilder.setContentTitle("");
            startForeground(1, notificationBuilder.getNotification());
        }

        // ".ACTION_FOREGROUND_STOP" is matched with contains, the other actions only exactly.
        if (intent.getAction().contains(".ACTION_FOREGROUND_STOP")) {

            if (UPNSJobService.getInstance().isServiceRunning()) {
                stopSelfService();
            }

        } else if (intent.getAction().equals(".RESTART_PUSHSERVICE")) {
            if (!UPNSJobService.getInstance().isServiceRunning()) {
                DebugLog.info("start service");
                UPNSJobService.getInstance().setScreenLock(true, this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    UPNSConnectService.ChannelHelper.startForegroundWithChannel(this);
                } else {
                    Notification.Builder notificationBuilder = new Notification.Builder(this);
                    notificationBuilder.setContentTitle("");
                    startForeground(1, notificationBuilder.getNotification());
                }
                UPNSJobService.getInstance().setServiceRunning(true);
            }
            // Run time is read from KEY_FOREGROUND_SERVICE_RUN_TIME in milliseconds, falling back
            // to 15000 if the read throws. Each restart posts its own timer: with restarts at 0 s
            // and 10 s and the default, stop requests go out at 15 s and 25 s; the first stops the
            // service and the second finds the flag cleared by onDestroy.
            int time_millis = 15000;
            try {
                time_millis = PushHelper.getStoredInt("KEY_FOREGROUND_SERVICE_RUN_TIME", this, 15000);
            } catch (Exception e) {
            }
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UPNSJobService.getInstance().isServiceRunning()) {
                        // The stop is sent through startForegroundService, so it re-enters
                        // onStartCommand, which calls startForeground before stopping.
                        Intent intent = new Intent(UPNSConnectService.this, UPNSConnectService.class);
                        intent.setAction(".ACTION_FOREGROUND_STOP");
                        ContextCompat.startForegroundService(UPNSConnectService.this, intent);
                    }
                }
            }, time_millis);
            if (intent != null && intent.getAction().equals(".RESTART_PUSHSERVICE")) {
                UPNSJobService.getInstance().reconnect(this, false);

            }
        } else if (intent.getAction().equals("ACTION_UPNS_STOP")) {
            if (UPNSJobService.getInstance().isServiceRunning()) {
                // Cancels the notification tagged ".DOZE_DUMMY_STRING" with id 1 before stopping;
                // GCMIntentService cancels id 0 under the same tag.
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(ns);
                notificationManager.cancel(".DOZE_DUMMY_STRING", 1);
                stopSelfService();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * On API 26 and up, the foreground notification is removed before stopSelf, once with the
     * boolean form and once with the int flag form.
     */
    private void stopSelfService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopForeground(1);
            stopSelf();
        } else {
            stopSelf();
        }
    }


    /**
     * Builds the API 26+ foreground notification: a channel named after the app label, and a
     * notification on it whose small icon is a blank 1x1 bitmap.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static class ChannelHelper {

        private static Notification buildNotification(Service notificationService, String channelId) {

            // A 1x1 bitmap supplies the required small icon without needing any app resource.
            Bitmap iconBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Icon smallIcon = Icon.createWithBitmap(iconBitmap);
            Notification notification = new Notification.Builder(notificationService, channelId)
                    .setSmallIcon(smallIcon)
                    .build();

            return notification;
        }

        /**
         * Id and name are the app label, falling back to the package name when the lookup throws.
         * The system keeps one channel per id, so calling this on every start does not add
         * channels. IMPORTANCE_MIN and a single-zero vibration pattern keep the notification
         * quiet.
         */
        private static String createChannel(Service notificationService) {

            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager notificationManager = (NotificationManager)
                    notificationService.getSystemService(ns);

            String channelId = notificationService.getPackageName();
            try {
                channelId = (String) notificationService.getPackageManager()
                        .getApplicationLabel(notificationService.getPackageManager().
                                getApplicationInfo(notificationService.getPackageName(),
                                        PackageManager.MATCH_UNINSTALLED_PACKAGES));

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelId,
                            NotificationManager.IMPORTANCE_MIN);

            long[] vibratePattern = {0};
            notificationChannel.setVibrationPattern(vibratePattern);

            notificationManager.createNotificationChannel(notificationChannel);

            return channelId;
        }


        /**
         * Uses id 1, the same id as the pre-26 path, so each call replaces the service's single
         * foreground notification.
         */
        public static void startForegroundWithChannel(Service notificationService) {

            String channel = createChannel(notificationService);

            Notification notification = buildNotification(notificationService, channel);

            notificationService.startForeground(1, notification);

        }


    }


}
