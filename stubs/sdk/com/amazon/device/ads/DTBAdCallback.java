// Stand-in for the Amazon APS SDK (not served here): bid request callbacks.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
