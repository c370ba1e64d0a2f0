// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher, which can't be had here.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules jobs inside the app process on the main looper. A job's service is started at the
 * start of its trigger window; when its constraints do not hold then, it is tried again one
 * window later. A recurring job is scheduled again after each run. Schedules last as long as the
 * process.
 */
public class FirebaseJobDispatcher {

    private static final String TAG = "JobDispatcher";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Runnable> scheduled = new HashMap<String, Runnable>();

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; an existing job with its tag stays unless the job replaces it. */
    public void mustSchedule(final Job job) {
        synchronized (scheduled) {
            Runnable current = scheduled.get(job.tag);
            if (current != null) {
                if (!job.replaceCurrent) {
                    return;
                }
                handler.removeCallbacks(current);
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    boolean started = constraintsHold(job) && start(job);
                    synchronized (scheduled) {
                        if (scheduled.get(job.tag) != this) {
                            return;
                        }
                        if (started && !job.recurring) {
                            scheduled.remove(job.tag);
                        } else {
                            handler.postDelayed(this, job.trigger.windowStart * 1000L);
                        }
                    }
                }
            };
            scheduled.put(job.tag, run);
            handler.postDelayed(run, job.trigger.windowStart * 1000L);
        }
    }

    public void cancelAll() {
        synchronized (scheduled) {
            for (Runnable run : scheduled.values()) {
                handler.removeCallbacks(run);
            }
            scheduled.clear();
        }
    }

    private boolean start(Job job) {
        Intent intent = new Intent(context, job.service);
        intent.setAction(JobService.ACTION_EXECUTE);
        intent.putExtra(JobService.EXTRA_TAG, job.tag);
        intent.putExtra(JobService.EXTRA_EXTRAS, job.extras);
        try {
            return context.startService(intent) != null;
        } catch (RuntimeException e) {
            Log.w(TAG, "job " + job.tag + " not started: " + e);
            return false;
        }
    }

    private boolean constraintsHold(Job job) {
        if ((job.constraints & (Job.ON_ANY_NETWORK | Job.ON_UNMETERED_NETWORK)) != 0) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return false;
            }
            if ((job.constraints & Job.ON_UNMETERED_NETWORK) != 0 && cm.isActiveNetworkMetered()) {
                return false;
            }
        }
        if ((job.constraints & Job.DEVICE_CHARGING) != 0) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
                return false;
            }
        }
        return true;
    }
}
