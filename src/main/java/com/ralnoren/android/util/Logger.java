package com.ralnoren.android.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnoren.android.BuildConfig;

/**
 * App-wide logging. Verbose and debug lines are written only in debug builds.
 */
public class Logger {

    private static final String TAG = "TvGuide";

    /**
     * Extra data attached to the next error that is logged, then cleared.
     */
    private static String data;

    public static void v(String message) {
        if (BuildConfig.DEBUG) Log.v(TAG, message);
    }

    public static void d(String message) {
        if (BuildConfig.DEBUG) Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        if (data != null) {
            message = message + " [" + data + "]";
            data = null;
        }
        Log.e(TAG, message, throwable);
    }

    public static void setData(String data) {
        Logger.data = data;
    }

    /**
     * Reports a shown ad to analytics.
     */
    public static void logEventAdImpression(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, new Bundle());
    }
}
