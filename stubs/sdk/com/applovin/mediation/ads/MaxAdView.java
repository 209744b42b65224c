// Stand-in for the AppLovin MAX SDK (not served here): a banner/MREC view. loadAd answers
// asynchronously on the main looper with onAdLoaded, then shows a plain "Ad" placeholder, starts
// an OMID ad session over this view and calls onAdDisplayed. destroy ends the session.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private String adUnitId;
    private MaxAdViewAdListener listener;
    private com.iab.omid.library.amazon.adsession.a adSession;
    private boolean autoRefresh = true;
    private boolean destroyed;

    /**
     * adFormat is ignored here; the real view uses it to size the ad.
     */
    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    /**
     * adUnitId stays null here; the real view reads it from layout attributes.
     */
    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    /**
     * Loading never fails and never auto-refreshes here, so stopAutoRefresh has no effect; the
     * real SDK can call onAdLoadFailed.
     */
    public void loadAd() {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            MaxAd ad = new MaxAd(adUnitId);
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
            handler.post(() -> display(ad));
        });
    }

    private void display(MaxAd ad) {
        if (destroyed) {
            return;
        }
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (adSession == null) {
            adSession = new com.iab.omid.library.amazon.adsession.a(this);
            adSession.start();
        }
        if (listener != null) {
            listener.onAdDisplayed(ad);
        }
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (adSession != null) {
            adSession.finish();
            adSession = null;
        }
        listener = null;
        removeAllViews();
    }
}
