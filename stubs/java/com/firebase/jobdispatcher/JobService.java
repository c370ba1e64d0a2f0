// Stand-in for Firebase JobDispatcher's JobService, which can't be had here.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Service that runs scheduled jobs. FirebaseJobDispatcher starts it with action ACTION_EXECUTE,
 * the job's tag in EXTRA_TAG and its extras in EXTRA_EXTRAS; onStartJob then runs, and the
 * service stops when it answers false (no work left running).
 */
public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EXTRAS = "extras";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            boolean running = onStartJob(new JobParameters() {
                @Override
                public String getTag() {
                    return tag;
                }

                @Override
                public Bundle getExtras() {
                    return extras;
                }
            });
            if (!running) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
