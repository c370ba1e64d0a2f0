// Stand-in for Firebase's FirebaseInstanceIdService, which can't be had here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service told about token changes: a start intent with action ACTION_TOKEN_REFRESH calls
 * onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
