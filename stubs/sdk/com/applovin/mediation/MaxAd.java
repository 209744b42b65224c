// Stand-in for the AppLovin MAX SDK (not served here): a loaded ad, as passed to the listeners.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
