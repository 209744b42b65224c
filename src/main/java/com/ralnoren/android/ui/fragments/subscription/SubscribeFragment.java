/*
 * Shows the ad-free subscription page and runs the purchase of a monthly or yearly subscription
 * through the shared BillingManager. onCreateView registers one purchase-result listener and one
 * purchase-flow callback, and both buttons share them. Each button press disables both buttons,
 * starts the flow for its product id and records the chosen plan in googleEventMode, which labels
 * every later analytics event. Failure and cancellation re-enable the buttons, while a completed
 * purchase swaps the inactive area for the active one. onResume picks which of the two areas to
 * show from whether ads are currently enabled.
 */
package com.ralnoren.android.ui.fragments.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.billing.BillingManager;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.AnalyticsHelper;

public class SubscribeFragment extends AbstractBaseFragment {

    private Button buttonMonthly;
    private Button buttonYearly;
    private View subscriptionInActiveContainer;
    private View subscriptionActiveContainer;
    /**
     * Plan label, "Monthly" or "Yearly", passed as the action of every Subscription analytics
     * event; it stays null until the first button press.
     */
    private String googleEventMode = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_subscribe);

        /* Set up the action bar */
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.subscription_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        subscriptionActiveContainer = rootView.findViewById(R.id.subscription_active_area);
        subscriptionInActiveContainer = rootView.findViewById(R.id.subscription_inactive_area);


        buttonMonthly = rootView.findViewById(R.id.subscription_button_monthly);
        buttonYearly = rootView.findViewById(R.id.subscription_button_yearly);

        // Handles the final purchase result passed on by BillingManager, for a flow started by
        // either button.
        BillingManager.getInstance(getContext()).setPurchasesUpdatedListener((billingResult, purchases) ->{

            // Success needs both an OK code and a non-null purchase list; an OK code with null
            // purchases falls into the else branch and is tracked as "Error".
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
                Toast.makeText(getActivity(), R.string.subscription_bought, Toast.LENGTH_LONG).show();
                subscriptionActiveContainer.setVisibility(View.VISIBLE);
                subscriptionInActiveContainer.setVisibility(View.GONE);
                AnalyticsHelper.trackEvent(getContext(), "Subscription", googleEventMode, "Purchased", null);

            }else {
                // Any other result re-enables both buttons so the user can try again; a user
                // cancel is tracked apart from every other failure.
                buttonMonthly.setEnabled(true);
                buttonYearly.setEnabled(true);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                    AnalyticsHelper.trackEvent(getContext(), "Subscription", googleEventMode, "Cancelled", null);

                }else {
                    AnalyticsHelper.trackEvent(getContext(), "Subscription", googleEventMode, "Error", null);

                }
            }
        });


        // Reports whether the purchase screen could be opened: success only logs that it was
        // displayed, while error undoes the button lock set on press.
        BillingManager.PurchaseFlowCallback callback = new BillingManager.PurchaseFlowCallback() {
            @Override
            public void success() {
                AnalyticsHelper.trackEvent(getContext(), "Subscription", googleEventMode, "Displayed", null);
            }

            @Override
            public void error() {
                buttonMonthly.setEnabled(true);
                buttonYearly.setEnabled(true);
                AnalyticsHelper.trackEvent(getContext(), "Subscription", googleEventMode, "Error", null);

            }
        };

        buttonMonthly.setOnClickListener( v -> {
            // Both buttons are locked so a second flow cannot be started from this page while one
            // is running; the listener and callback above unlock them on failure.
            buttonMonthly.setEnabled(false);
            buttonYearly.setEnabled(false);
            BillingManager.getInstance(getActivity()).showSubscriptionPurchaseFlow(getActivity(), "sub.adfree.monthly", callback);
            googleEventMode = "Monthly";
            AnalyticsHelper.trackEvent(getContext(), "Subscription", googleEventMode, "Pressed", null);

        });

        buttonYearly.setOnClickListener( v ->{
            buttonMonthly.setEnabled(false);
            buttonYearly.setEnabled(false);
            BillingManager.getInstance(getActivity()).showSubscriptionPurchaseFlow(getActivity(), "sub.adfree.yearly", callback);
            googleEventMode = "Yearly";
            AnalyticsHelper.trackEvent(getContext(), "Subscription", googleEventMode, "Pressed", null);

        });

        /* Setup Menu */
        this.setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the search action on this page; the item may be absent from the menu, hence the
        // null check. This runs because onCreateView calls setHasOptionsMenu(true).
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        if (searchMenu != null){
            searchMenu.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreenView(getActivity(), "Subscription");
        // Ads being enabled is taken to mean there is no active subscription, so the buy area is
        // shown; otherwise the active area is. This runs on every resume and sets both areas
        // again.
        if (AdsManager.getInstance().areAdsEnabled()){
            subscriptionInActiveContainer.setVisibility(View.VISIBLE);
            subscriptionActiveContainer.setVisibility(View.GONE);
        }else {
            subscriptionActiveContainer.setVisibility(View.VISIBLE);
            subscriptionInActiveContainer.setVisibility(View.GONE);
        }

    }
}
