// Stand-in for Firebase (not served here): the default app, holding the application context.
// Initialised by FirebaseInitProvider, as the real SDK is.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.applicationContext != application) {
            instance = new FirebaseApp(application);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process;"
                    + " FirebaseInitProvider must run first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
