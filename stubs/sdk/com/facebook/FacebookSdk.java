// Stand-in for the Facebook SDK (served, but useless without Facebook): data collection flags.
package com.facebook;

public final class FacebookSdk {
    /**
     * Fixed true defaults; the real SDK reads them from manifest metadata.
     */
    private static boolean advertiserIdCollectionEnabled = true;
    private static boolean autoLogAppEventsEnabled = true;

    private FacebookSdk() {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIdCollectionEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }
}
