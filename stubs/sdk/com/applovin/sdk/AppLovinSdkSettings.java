// Stand-in for the AppLovin MAX SDK (not served here): SDK settings (mute flag).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean muted;

    AppLovinSdkSettings() {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
