// Stand-in for the Google Mobile Ads SDK (not served here): init and app-wide mute do nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
