/*
 * Permission helpers for a speech recognizer. One logs a manifest hint when a permission is
 * missing, and one checks microphone access for an Activity. When the microphone is not granted,
 * it either shows a long toast asking the user to allow it in settings or starts the system
 * request.
 */
package com.kakao.sdk.newtoneapi.impl.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionUtils {
    /**
     * Request code passed to requestPermissions; the Activity's permission result callback
     * receives this same code.
     */
    public static final int REQUEST_RECORD_AUDIO = 1;

    public static boolean checkMandatoryPermission(Context context, String permission) {
        if (!hasPermission(context, permission)) {
            Log.e("SpeechRecognizer", "[speechRecognizer] Library requires permission " + permission + "\n"
                    + "Please add a \"uses-permission\" element in the \"AndroidManifest.xml\" />");
            return false;
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission grants when either the calling process or this app holds
        // the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when already granted. After a request it still returns false, so the
     * caller must wait for the permission result callback before recording. If a rationale is due,
     * the toast replaces a new request.
     */
    public static boolean checkAudioRecordPermission(final Activity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(activity, "마이크 사용 권한이 없습니다. 설정에서 마이크 사용 권한을 허용으로 바꿔야 음성인식이 가능합니다.",
                        Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            }
            return false;
        }
        return true;
    }
}
