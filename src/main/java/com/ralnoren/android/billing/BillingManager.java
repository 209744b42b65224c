package com.ralnoren.android.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    private static BillingManager instance;
    private final BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener;
    private boolean hasBeenDisconnected;

    private BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener((billingResult, purchases) -> {
            Logger.d("BillingManager :: Purchases updated");

            // Handle received purchases if such exists
            handlePurchaseQuery(context, billingResult, purchases);

            // Call original listener if it is configured
            if (purchaseListener != null) {
                purchaseListener.onPurchasesUpdated(billingResult, purchases);
            }

        }).enablePendingPurchases().build();
    }

    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    public void setPurchasesUpdatedListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchaseListener = purchasesUpdatedListener;
    }

    public void startConnection() {
        startConnection(() -> {
        });
    }

    public void startConnection(BillingCallback callback) {
        // Skip if we already have a connection
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED || billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
            // Assume billing is available when connection state is either CONNECTED or CONNECTING
            Settings.setBillingAvailable(true);
            callback.finished();
            return;
        }

        Logger.i("BillingManager :: starting connection");
        hasBeenDisconnected = false;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.i("BillingManager :: connection started, billing is available");
                    Settings.setBillingAvailable(true);
                } else {
                    Logger.i("BillingManager :: connection started, billing is NOT available");
                    Settings.setBillingAvailable(false);
                }

                callback.finished();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Service has been disconnected, should reconnect before any important operation
                hasBeenDisconnected = true;
            }
        });
    }

    /**
     *
     * @param activity - to start purchase flow on
     * @param skuId - product id
     * @param callback - callback
     */
    public void showSubscriptionPurchaseFlow(Activity activity, String skuId, PurchaseFlowCallback callback) {
        showSubscriptionPurchaseFlow(activity, skuId, callback, false);
    }

    /**
     *
     * @param activity - to start purchase flow on
     * @param skuId - product id
     * @param callback - callback
     * @param hasReconnected - has already been reconnected
     */
    private void showSubscriptionPurchaseFlow(Activity activity, String skuId, PurchaseFlowCallback callback, boolean hasReconnected) {
        // Remember if billing client has been disconnected
        if (hasBeenDisconnected) {
            if (hasReconnected) {
                // Already reconnected - abort
                Logger.w("BillingManager :: Reconnect failed");
                callback.error();
                return;
            }
            // The service was disconnected - reconnect it then show flow
            Logger.w("BillingManager :: Service was disconnected, reconnecting");
            startConnection(() -> showSubscriptionPurchaseFlow(activity, skuId, callback, true));
            return;
        }

        Logger.i("BillingManager :: Attempting to launch purchase flow");

        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            // Process the result.
            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

                if(responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.i("BillingManager :: launched purchase flow");
                    callback.success();
                } else {
                    Logger.w("BillingManager :: purchase flow launch failed - responseCode = " + responseCode.getResponseCode());
                    callback.error();
                }
            } else {
                Logger.w("BillingManager :: onSkuDetailsResponse - skuDetailsList was EMPTY");
                callback.error();
            }
        });
    }

    /**
     *
     * @param context to handle purchases on (for setting AdfreeSubscriber in application properties)
     * @param callback to propagate result
     */
    public void querySubscriptionStatus(Context context, BillingCallback callback) {
        querySubscriptionStatus(context, callback,false);
    }

    /**
     *
     * @param context to handle purchases on (for setting AdfreeSubscriber in application properties)
     * @param callback to propagate result
     * @param hasReconnected has already been reconnected
     */
    private void querySubscriptionStatus(Context context, BillingCallback callback, boolean hasReconnected) {
        // Skip if billing isnt available
        if (!Settings.isBillingAvailable()) {
            Logger.d("BillingManager :: billing was unavailable");
            callback.finished();
            return;
        }

        // Reconnect if billing client has been disconnected
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED
                || billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
            if (hasReconnected) {
                // Already reconnected - abort
                Logger.w("BillingManager :: Reconnect failed");
                callback.finished();
                return;
            }
            // The service was disconnected - reconnect it then query again
            Logger.w("BillingManager :: Service was disconnected, reconnecting");
            startConnection(() -> querySubscriptionStatus(context, callback,true));
            return;
        }

        // Fetch data if service is available
        billingClient.queryPurchasesAsync(
                // Selecting getting updates for subscriptions
                BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            handlePurchaseQuery(context, billingResult, purchases);
            callback.finished();
        });
    }

    private void handlePurchaseQuery(Context context, BillingResult billingResult, List<Purchase> purchases) {
        Logger.d("BillingManager :: handlePurchaseQuery - check status of previous purchases");

        // If user has any purchases, registering them
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // User has any previous purchases
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    // User has an active subscription
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Logger.d("BillingManager :: User has active subscription " + purchase.getOrderId());

                        // Setting flag for app that user is adfree subscriber
                        ApplicationProperties.setAdfreeSubscriber(context, true);

                        // Disabling ads
                        AdsManager.getInstance().disableAds();

                        // Acknowledge purchase is we havent already
                        if (!purchase.isAcknowledged()) {
                            Logger.d("BillingManager :: acknowledgePurchase " + purchase.getOrderId());

                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,  acknowledgePurchaseResponseResult -> {
                                if (acknowledgePurchaseResponseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Logger.d("BillingManager :: purchase " + purchase.getOrderId() + " acknowledged");
                                }
                            });
                        }
                    }
                }
            } else { // No active subscription
                Logger.d("BillingManager :: User did not have an active subscription");
                ApplicationProperties.setAdfreeSubscriber(context,false);
                AdsManager.getInstance().enableAds();
            }
        }
    }

    public interface PurchaseFlowCallback {
        void success();
        void error();
    }

    public interface BillingCallback {
        void finished();
    }
}
