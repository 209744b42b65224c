// Stand-in for the Amazon APS SDK (not served here): registration and settings. Like the SDK's
// own init, the first call for an application registers and starts the OMID app-state tracker.
package com.amazon.device.ads;

import android.content.Context;

/**
 * Makes one instance on the first call and keeps that call's app key, so later keys are ignored;
 * the setters only store their values in static fields.
 */
public class AdRegistration {
    private static AdRegistration instance;
    private static Context trackedApplication;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidVersions;
    private static MRAIDPolicy mraidPolicy;
    private static boolean geoLocation;
    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration(appKey);
        }
        Context application = context.getApplicationContext();
        if (trackedApplication != application) {
            trackedApplication = application;
            com.iab.omid.library.amazon.b.b.a().a(application);
            com.iab.omid.library.amazon.b.b.a().b();
        }
        return instance;
    }

    static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void useGeoLocation(boolean enabled) {
        geoLocation = enabled;
    }
}
