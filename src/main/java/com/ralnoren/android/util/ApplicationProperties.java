package com.ralnoren.android.util;

import android.content.Context;

import java.util.UUID;

/**
 * App-wide values kept in the "app_properties" preferences.
 */
public class ApplicationProperties {

    private static final String PREFERENCES = "app_properties";
    private static final String DEVICE_UUID = "deviceUUID";
    private static final String GCM_TOKEN = "gcmToken";
    private static final String ADFREE_SUBSCRIBER = "adfreeSubscriber";
    private static final String APP_LAST_USED = "appLastUsed";

    /**
     * A session unused for longer than this is started again from the launcher.
     */
    private static final long SESSION_TIMEOUT_MS = 6 * TimeHelper.HOUR_IN_MS;

    private static SharedPreferencesWrapper preferences(Context context) {
        return new SharedPreferencesWrapper(context, PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A random id made on first use and kept for the life of the install.
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferencesWrapper preferences = preferences(context);
        String uuid = preferences.getString(DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.putString(DEVICE_UUID, uuid);
            preferences.save();
        }
        return uuid;
    }

    public static String getGcmToken(Context context) {
        return preferences(context).getString(GCM_TOKEN, null);
    }

    public static void saveGcmToken(Context context, String token) {
        SharedPreferencesWrapper preferences = preferences(context);
        preferences.putString(GCM_TOKEN, token);
        preferences.save();
    }

    public static boolean isAdFreeSubscriber(Context context) {
        return preferences(context).getBoolean(ADFREE_SUBSCRIBER, false);
    }

    public static void setAdfreeSubscriber(Context context, boolean subscriber) {
        SharedPreferencesWrapper preferences = preferences(context);
        preferences.putBoolean(ADFREE_SUBSCRIBER, subscriber);
        preferences.save();
    }

    public static void setAppLastUsed(Context context) {
        SharedPreferencesWrapper preferences = preferences(context);
        preferences.putLong(APP_LAST_USED, System.currentTimeMillis());
        preferences.save();
    }

    /**
     * True when the app was last used longer ago than the session timeout. Never true before the
     * first use is recorded.
     */
    public static boolean shouldRestartUserSession(Context context) {
        long lastUsed = preferences(context).getLong(APP_LAST_USED, 0);
        return lastUsed > 0 && System.currentTimeMillis() - lastUsed > SESSION_TIMEOUT_MS;
    }
}
