package push.client.base.core.sync;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a received push is turned into a notification. The lock is released
 * by release() or, at the latest, after 10 seconds.
 */
public class PushLock {

    private static final long TIMEOUT_MS = 10 * 1000L;
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MPUSH:NOTIFICATION");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(TIMEOUT_MS);
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
