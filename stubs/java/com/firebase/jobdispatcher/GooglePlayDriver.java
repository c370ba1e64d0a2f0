// Stand-in for Firebase JobDispatcher's GooglePlayDriver, which can't be had here.
package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * The driver a dispatcher schedules through. This stand-in runs jobs inside the app process, so
 * it only carries the context.
 */
public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }
}
