// Stand-in for Google Play Billing (served, but needs the Play Store): callback for connection set-up and loss.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
