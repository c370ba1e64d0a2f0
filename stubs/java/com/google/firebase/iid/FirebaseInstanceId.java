// Stand-in for Firebase's FirebaseInstanceId, which can't be had here.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out push tokens. A token is made once per sender id and scope and then returned again
 * until deleteInstanceId(); after that the next getToken makes a new one. Tokens are kept in
 * shared preferences once FirebaseApp.initializeApp has run, otherwise in memory.
 */
public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id_stand_in";
    private static FirebaseInstanceId instance;

    private final Map<String, String> memoryTokens = new HashMap<String, String>();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (TextUtils.isEmpty(senderId)) {
            throw new IOException("MISSING_SENDER_ID");
        }
        String key = senderId + "|" + scope;
        SharedPreferences prefs = prefs();
        String token = prefs != null ? prefs.getString(key, null) : memoryTokens.get(key);
        if (token == null) {
            token = senderId + ":" + UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) {
                prefs.edit().putString(key, token).commit();
            } else {
                memoryTokens.put(key, token);
            }
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        memoryTokens.clear();
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
    }

    private SharedPreferences prefs() {
        Context context = FirebaseApp.defaultContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
