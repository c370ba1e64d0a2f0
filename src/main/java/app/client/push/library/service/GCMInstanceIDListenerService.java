/*
 * Forwards each Firebase instance-ID token refresh to PushHelper.refreshGcmToken with the
 * application context, so token handling stays in the shared helper.
 */
package app.client.push.library.service;

import android.annotation.SuppressLint;

import com.google.firebase.iid.FirebaseInstanceIdService;

import app.push.util.PushHelper;

public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {

    @SuppressLint({"WrongThread", "StaticFieldLeak"})
    @Override
    public void onTokenRefresh() {
        PushHelper.refreshGcmToken(getApplicationContext());
    }
}
