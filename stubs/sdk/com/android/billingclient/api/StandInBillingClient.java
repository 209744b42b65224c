// Stand-in for Google Play Billing (served, but needs the Play Store): the client. It knows the two
// subscriptions, answers asynchronously on the main looper, and never reports a purchase: a
// purchase flow always ends as USER_CANCELED, and the purchase list is always empty.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StandInBillingClient extends BillingClient {
    private static final Map<String, String> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("sub.adfree.monthly", "{\"productId\":\"sub.adfree.monthly\",\"type\":\"subs\","
                + "\"title\":\"Ad-free (monthly)\",\"price\":\"£0.99\",\"subscriptionPeriod\":\"P1M\"}");
        PRODUCTS.put("sub.adfree.yearly", "{\"productId\":\"sub.adfree.yearly\",\"type\":\"subs\","
                + "\"title\":\"Ad-free (yearly)\",\"price\":\"£9.99\",\"subscriptionPeriod\":\"P1Y\"}");
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int state = ConnectionState.DISCONNECTED;

    StandInBillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds one main-looper turn later; the real client can instead report
        // errors such as BILLING_UNAVAILABLE when the Play Store service is missing.
        state = ConnectionState.CONNECTING;
        handler.post(() -> {
            state = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        handler.post(() -> {
            if (state != ConnectionState.CONNECTED) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            if (SkuType.SUBS.equals(params.getSkuType()) && params.getSkusList() != null) {
                for (String sku : params.getSkusList()) {
                    if (PRODUCTS.containsKey(sku)) {
                        try {
                            found.add(new SkuDetails(PRODUCTS.get(sku)));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
        });
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (state != ConnectionState.CONNECTED) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        SkuDetails sku = params.getSkuDetails();
        if (sku == null || !PRODUCTS.containsKey(sku.getSku())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(result(state == ConnectionState.CONNECTED
                ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // This stub never checks the connection state first, so a disconnected client still gets
        // DEVELOPER_ERROR or ITEM_NOT_OWNED; the real client answers SERVICE_DISCONNECTED when not
        // ready.
        String token = params.getPurchaseToken();
        // No purchase was ever made in this store, so no token is owned.
        int code = token == null || token.isEmpty()
                ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }
}
