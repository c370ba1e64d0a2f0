// Stand-in for Firebase's FirebaseApp, which can't be had here.
package com.google.firebase;

import android.content.Context;

/**
 * The default Firebase app of this process. It only keeps the application context, which the
 * instance-id stand-in uses to keep its tokens.
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context appContext = context.getApplicationContext();
            defaultApp = new FirebaseApp(appContext != null ? appContext : context);
        }
        return defaultApp;
    }

    /** The application context of the default app, or null before initializeApp. */
    public static synchronized Context defaultContext() {
        return defaultApp == null ? null : defaultApp.applicationContext;
    }
}
