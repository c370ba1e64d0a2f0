/*
 * Binds two native methods to the stonepass_android library, which loads once when the class
 * initializes.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;

public class NDKInterface {

    public native int SSInit(Context context, String configPath);
    public native String StonePASS(Context context, String jsonString);

    static {
        System.loadLibrary("stonepass_android");
    }
}
