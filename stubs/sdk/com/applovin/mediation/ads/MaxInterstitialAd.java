// Stand-in for the AppLovin MAX SDK (not served here): a full-screen ad. loadAd answers
// asynchronously with onAdLoaded; showAd reports onAdDisplayed and then onAdHidden, as when the
// user closes the ad.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd loadedAd;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /**
     * Loading always succeeds here; the real SDK can report onAdLoadFailed, which this stub never
     * calls.
     */
    public void loadAd() {
        handler.post(() -> {
            loadedAd = new MaxAd(adUnitId);
            if (listener != null) {
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd() {
        MaxAd ad = loadedAd;
        loadedAd = null;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null) {
                listener.onAdDisplayFailed(null, new MaxError("No ad is ready to show"));
                return;
            }
            listener.onAdDisplayed(ad);
            handler.post(() -> listener.onAdHidden(ad));
        });
    }
}
