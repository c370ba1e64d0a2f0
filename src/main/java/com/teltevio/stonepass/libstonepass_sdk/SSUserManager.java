/*
 * Forwards calls to native code and to KeyStoreHelper. SSInit must run first: it creates the
 * shared native interface and keeps the context and provider only when native initialization
 * returns 0. StonePASS then passes JSON to native code together with that context. Among the
 * private wrappers, genKeyPair requires an earlier key to replace, while updateKeyPair does not.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;

import androidx.annotation.Keep;

import java.security.Provider;

@Keep
public class SSUserManager {
    /**
     * These static fields are shared by every instance, so a later SSInit call replaces them for
     * all instances.
     */
    public static NDKInterface ndkInterface;
    public static final String TAG = "SSUserManager";
    private static Context mContext;
    private static Provider mProvider;

    public int SSInit(Context context, Provider provider, String configPath) {
        ndkInterface = new NDKInterface();
        int res = ndkInterface.SSInit(context, configPath);
        if (res == 0) {
            mContext = context;
            mProvider = provider;
        } else {
            mContext = null;
            mProvider = null;
        }
        return res;
    }

    public String StonePASS(String jsonString) {
        String returnString;
        try {
            // If SSInit has not run, ndkInterface is null, the call throws, and the literal string
            // "null" is returned.
            returnString = ndkInterface.StonePASS(mContext, jsonString);
        } catch (Exception e) {
            returnString = "null";
        }
        return returnString;
    }

    private String loadKey(String keyAlias) {
        return KeyStoreHelper.loadKey(keyAlias);
    }
    private String getAlias(String keyAlias) {
        return KeyStoreHelper.findAlias(keyAlias);
    }
    private String genKeyPair(String keyAlias) {
        return KeyStoreHelper.generateKeyPair(keyAlias, true, mContext);
    }
    private String deleteKey(String keyAlias) {
        KeyStoreHelper.deleteKey(keyAlias);
        return "delKey";
    }

    private String updateKeyPair(String keyAlias) {
        return KeyStoreHelper.generateKeyPair(keyAlias, false, mContext);
    }

    private String getSHA256(String keyAlias) {
        return KeyStoreHelper.getSHA256(keyAlias);
    }
}
