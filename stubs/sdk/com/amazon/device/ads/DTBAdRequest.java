// Stand-in for the Amazon APS SDK (not served here): a bid request, answered asynchronously on the
// main looper with a bid (or an error if the SDK was never registered or no size was given).
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        DTBAdSize[] requested = sizes;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError("AdRegistration was not initialized"));
            } else if (requested == null || requested.length == 0) {
                callback.onFailure(new AdError("No ad size was set"));
            } else {
                callback.onSuccess(new DTBAdResponse(requested[0].getSlotUuid()));
            }
        });
    }
}
