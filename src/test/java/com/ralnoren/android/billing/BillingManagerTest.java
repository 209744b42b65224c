/*
 * Tests the billing manager under Robolectric by putting a hand-made BillingClient into its
 * private billingClient field by reflection, then checking ad state, the stored subscriber flag,
 * acknowledgements and the subscription page. inject changes the instance that
 * BillingManager.getInstance returns for the application, so it must run before the code under
 * test uses the client. TestClient reports a fixed connection state and finishes setup at once,
 * and each test overrides only the calls it needs. The second test needs no client: it edits the
 * API server's account records by reflection so the server reports an ad-free user.
 */
package com.ralnoren.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.util.ApplicationProperties;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apistub.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * Robolectric's application, which the ApplicationProperties reads and writes go through.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Ad state is read from this instance after the app flow has run.
     */
    private final AdsManager ads = AdsManager.getInstance();

    /** A paying subscriber found at start-up gets ads off, the purchase acknowledged and the active subscription page. */
    @Test
    public void subscriberHasAdsOffAndPurchaseAcknowledged() throws Exception {
        // Gets every token passed to acknowledgePurchase, so the test can check that there was
        // exactly one acknowledgement, for token-1.
        List<String> acknowledged = new ArrayList<>();
        // Reports CONNECTED, so the purchase query and the acknowledgement are the only calls this
        // test needs to answer.
        inject(new TestClient(BillingClient.ConnectionState.CONNECTED) {
            @Override
            public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
                try {
                    // purchaseState 0 with acknowledged false is a purchase the manager must
                    // acknowledge. The Purchase constructor parses this JSON, which is why
                    // JSONException has to be caught.
                    listener.onQueryPurchasesResponse(ok(), List.of(new Purchase("{\"orderId\":\"GPA.1\","
                            + "\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":false}", "signature")));
                } catch (JSONException e) {
                    // A parse failure becomes an AssertionError, so the test fails here instead of
                    // the query getting no answer.
                    throw new AssertionError(e);
                }
            }

            @Override
            public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
                // The token is recorded before the OK reply, inside the call, so the list is
                // already filled when the caller goes on.
                acknowledged.add(params.getPurchaseToken());
                listener.onAcknowledgePurchaseResponse(ok());
            }
        });
        // Start-up runs here. The fake client answers inside each call, so the checks below can
        // follow at once.
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        assertFalse(ads.areAdsEnabled());
        assertTrue(ApplicationProperties.isAdFreeSubscriber(app));
        // Comparing with a one-element list checks both the token and that it was acknowledged
        // only once.
        assertEquals(List.of("token-1"), acknowledged);

        main.clickedMenu(LeftMenuItem.SUBSCRIBE);
        // The subscription page is built later, so wait until its view exists before reading
        // visibility.
        AppFlow.until(() -> main.findViewById(R.id.subscription_active_area) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.subscription_active_area).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.subscription_inactive_area).getVisibility());
    }

    /** Without purchases a former subscriber gets ads back at start-up; a user ad free on the server loses them. */
    @Test
    public void adsFollowPurchasesAndServerProfile() throws Exception {
        // Starts as a stored subscriber with ads off. No purchase is found at start-up, so both
        // must flip back.
        ApplicationProperties.setAdfreeSubscriber(app, true);
        ads.disableAds();
        Host.launch();
        // The wizard's provider list showing marks the end of start-up.
        AppFlow.until(() -> AppFlow.list(Host.top(), R.id.wizard_provider_list) != null);
        assertTrue(ads.areAdsEnabled());
        assertFalse(ApplicationProperties.isAdFreeSubscriber(app));

        ApiStubServer server = Host.server();
        // The private tokens map holds one record per account, and the change is made under the
        // server's monitor.
        Field tokens = ApiStubServer.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        synchronized (server) {
            for (Object account : ((Map<?, ?>) tokens.get(server)).values()) {
                Field adFreeUntil = account.getClass().getDeclaredField("adFreeUntil");
                adFreeUntil.setAccessible(true);
                // adFreeUntil is in epoch seconds: at 1,000,000 s now, it becomes 1,003,600, one
                // hour ahead.
                adFreeUntil.setLong(account, System.currentTimeMillis() / 1000 + 3600);
            }
        }
        // Null callbacks are passed. Ads go off only after the refreshed profile arrives, hence
        // the wait.
        ApiUserFacade.getInstance().refreshUserInfo(null, null);
        AppFlow.until(() -> !ads.areAdsEnabled());
    }

    /** A lost billing connection is restarted once before a purchase or query; when it is lost again they give up. */
    @Test
    public void lostConnectionIsRetriedOnce() throws Exception {
        // A one-element array so the anonymous class can count calls.
        int[] connects = {0};
        // DISCONNECTED makes the manager reconnect before each operation.
        inject(new TestClient(BillingClient.ConnectionState.DISCONNECTED) {
            @Override
            public void startConnection(BillingClientStateListener listener) {
                // Each attempt reports the loss before the OK setup, so the connection is lost
                // again every time. The explicit start counts 1, the purchase flow's single retry
                // makes 2, and the query's makes 3.
                connects[0]++;
                listener.onBillingServiceDisconnected();
                listener.onBillingSetupFinished(ok());
            }
        });
        BillingManager billing = BillingManager.getInstance(app);
        billing.startConnection();
        List<String> flow = new ArrayList<>();
        // A bare Activity that is not started, given only so the purchase call has one.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        billing.showSubscriptionPurchaseFlow(activity, "sub.adfree.monthly", new BillingManager.PurchaseFlowCallback() {
            @Override
            public void success() {
                flow.add("success");
            }

            @Override
            public void error() {
                flow.add("error");
            }
        });
        // Only error is reported, never success.
        assertEquals(List.of("error"), flow);
        assertEquals(2, connects[0]);

        boolean[] finished = {false};
        // Even when it gives up, the query calls its callback, synchronously here.
        billing.querySubscriptionStatus(app, () -> finished[0] = true);
        assertTrue(finished[0]);
        assertEquals(3, connects[0]);
    }

    /**
     * Swaps the private client of the manager built for the application. Later getInstance calls
     * must return this same object for the fake to be used.
     */
    private static void inject(BillingClient client) throws ReflectiveOperationException {
        Field field = BillingManager.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(BillingManager.getInstance(RuntimeEnvironment.getApplication()), client);
    }

    /** A billing client at a fixed connection state that connects at once and answers nothing else. */
    private static class TestClient extends BillingClient {
        /**
         * One of the BillingClient.ConnectionState values, returned unchanged for the client's
         * whole life.
         */
        private final int state;

        TestClient(int state) {
            this.state = state;
        }

        /**
         * The OK result that every fake answer uses.
         */
        static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        }

        @Override
        public int getConnectionState() {
            return state;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            listener.onBillingSetupFinished(ok());
        }

        /**
         * Never calls its listener, so a details query gets no answer.
         */
        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        }

        /**
         * Returns null instead of a BillingResult.
         */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return null;
        }

        /**
         * Does nothing, so no purchases are reported unless a test overrides this.
         */
        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        }
    }
}
