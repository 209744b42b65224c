/*
 * Shows ads through one shared AdsManager: initialize sets up the Google, Audience Network and
 * Amazon SDKs, then starts AppLovin MAX and, once that is done, refreshes the user's consent
 * status before calling back. Consent state lives in consentInformation, which stays null until
 * that refresh has run, so the consent queries and the consent dialog fall back to fixed answers
 * before then. Interstitials and MREC banners both ask Amazon for a bid first and hand the bid or
 * its error to the MAX ad as a local extra before loading it. The areAdsEnabled flag gates both ad
 * kinds, and hasInterstitialBeenCancelled lets cancelInterstitialAd stop an interstitial that is
 * still loading.
 */
package com.ralnoren.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.ralnoren.android.R;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity;
import com.ralnoren.android.util.Logger;

/**
 * Ads manager to handle the initialization of the ads SDKs and the display of ads.
 * It also manages the consent status of the user in particular for GDPR.
 */
public class AdsManager {

    /**
     * The AppLovin init callback sets isInitialized through this field rather than through this,
     * so the flag lands on the shared instance.
     */
    private static AdsManager instance;
    /**
     * Becomes true only when the AppLovin SDK reports its initialization done; while it is false,
     * showInterstitialAd runs initialize first.
     */
    private boolean isInitialized = false;
    /**
     * Read by showInterstitialAd and requestOrRefreshMrec; starts true and is changed only by
     * enableAds and disableAds.
     */
    private boolean areAdsEnabled = true;
    /**
     * Set by cancelInterstitialAd and cleared when a cancel is used up, at the start of
     * showInterstitialAd or in onAdLoaded, and also at the end of each showInterstitialAd call
     * that starts a load.
     */
    private boolean hasInterstitialBeenCancelled = false;
    /**
     * Null until refreshConsentStatus runs; while null, the consent queries return false and
     * showConsentDialog grants consent without a form.
     */
    private ConsentInformation consentInformation;

    /**
     * Creates the instance on the first call and returns that same one afterwards; resetting
     * isInitialized only repeats the field default.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
            instance.isInitialized = false;
        }
        return instance;
    }

    public void disableAds() {
        this.areAdsEnabled = false;
    }

    public void enableAds() {
        this.areAdsEnabled = true;
    }

    public boolean areAdsEnabled() {
        return this.areAdsEnabled;
    }

    /**
     * Initializes the diverse Ad SDKs for mediation.
     * @param activity the current activity
     * @param callback called once initialization and the consent status update are done
     */
    public void initialize(Activity activity,  InitializationCallback callback) {
        Logger.d("AdsManager :: Initializing");
        // Ad networks are set up before AppLovin starts, as initAdNetworks requires; the callback
        // fires later, after the asynchronous AppLovin start and consent refresh.
        initAdNetworks(activity);
        initAdsSdk(activity, callback);
    }

    /**
     * Initializes the ad networks like Amazon DTBAdNetworkInfo. This must happen before
     * the ads SDK is initialized
     * @param context the current context (preferably activity)
     */
    public void initAdNetworks(Context context) {
        // Google Mobile Ads is started and muted before the Audience Network and Amazon setup.
        MobileAds.initialize(context);
        MobileAds.setAppMuted(true);
        AudienceNetworkAds.initialize(context);
        // Registers the Amazon SDK with the fixed identifier string, then names MAX as the
        // mediating network so Amazon bids go through it.
        AdRegistration.getInstance("6d4ad9ff-d434-468e-ba2d-aa3e4210ec98", context);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.useGeoLocation(true);
    }

    /**
     * Initializes the AppLovin ads sdk
     * @param activity the current activity
     */
    private void initAdsSdk(Activity activity, InitializationCallback callback) {
        Logger.i("AdsManager :: Init AppLovin");
        // The mediation provider has to be set before initializeSdk is called.
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        // The completion lambda runs later, so initAdsSdk returns before isInitialized is true and
        // before the callback fires.
        AppLovinSdk.initializeSdk(activity, appLovinSdkConfiguration -> {
            instance.isInitialized = true;
            AppLovinSdk.getInstance(activity).getSettings().setMuted(true);
            Logger.i("AdsManager :: Init AppLovin done");

            // Consent is refreshed only after AppLovin reports done, so the callback given to
            // initialize runs at the end of this chain.
            refreshConsentStatus(activity, callback);
        });
    }

    /**
     * Figures out if consent is required and queries for the needed data from the CMP solution
     */
    private void refreshConsentStatus(Activity activity, InitializationCallback callback) {
        Logger.d("AdsManager :: Updating consent status");
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Stores the consent object; from here on the query methods and showConsentDialog use it
        // instead of their null fallbacks.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    int consentStatus = consentInformation.getConsentStatus();
                    Logger.i("AdsManager :: Consent information updated = " + consentStatus);
                    // Only OBTAINED or NOT_REQUIRED passes consent to the SDKs; for REQUIRED or
                    // UNKNOWN nothing is sent to them here.
                    if(consentStatus == ConsentInformation.ConsentStatus.OBTAINED
                            || consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        updateConsentStatusForAds(activity, true);
                    }
                    // The callback runs after both the success path and the error path, so
                    // initialization completes even when consent info can't be fetched.
                    callback.completed();
                },
                formError -> {
                    Logger.i("AdsManager :: Failed obtaining ConsentInformation: " + formError.getMessage());
                    callback.completed();
                }
        );
    }

    /**
     * Checks if the current user is in a jurisdiction wehere consent is required, e.g. GDPR.
     */
    public boolean inJurisdictionThatRequiresConsent() {
        // Before refreshConsentStatus has stored consentInformation, the answer is false.
        if(consentInformation == null) {
            Logger.w("consentInformation was null");
            return false;
        }
        int consentStatus = consentInformation.getConsentStatus();
        Logger.d("Consent status = " + consentStatus);
        // OBTAINED counts too, since a user who has consented is still in a region that requires
        // consent; NOT_REQUIRED and UNKNOWN give false.
        return consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                || consentStatus == ConsentInformation.ConsentStatus.OBTAINED;
    }

    public boolean isConsentGiven() {
        if(consentInformation == null) {
            Logger.w("consentInformation was null");
            return false;
        }
        // Only OBTAINED counts; NOT_REQUIRED returns false here even though refreshConsentStatus
        // treats it as consent for the ads SDKs.
        return consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;
    }

    /**
     * Call this with the consent result to start showing personalized or non-personalized ads.
     * Also sent the consent status to all ad SDKs that are able to handle it automatically.
     */
    public void updateConsentStatusForAds(Activity activity, boolean consentGiven) {
        // The one flag drives AppLovin's user consent and Facebook's advertiser ID collection and
        // automatic app event logging.
        AppLovinPrivacySettings.setHasUserConsent(consentGiven, activity);
        FacebookSdk.setAdvertiserIDCollectionEnabled(consentGiven);
        FacebookSdk.setAutoLogAppEventsEnabled(consentGiven);
    }

    /** Callback for user consent selection handling. */
    public interface ConsentFormCallback {
        /** Handles dismissal or failure of a consent form. */
        void dismissedOrFailed();
    }

    /**
     * Signals that initialize has finished the AppLovin start and the consent refresh, whether the
     * refresh succeeded or failed.
     */
    public interface InitializationCallback {
        void completed();
    }

    public void showConsentDialog(Activity activity, ConsentFormCallback callback) {
        Logger.i("AdsManager :: Loading consent dialog");
        // Without consent information, consent is granted to the SDKs and the callback fires at
        // once, without showing any form.
        if(consentInformation == null) {
            Logger.w("AdsManager :: consentInformation was null");
            updateConsentStatusForAds(activity, true);
            callback.dismissedOrFailed();
            return;
        }

        Logger.i("AdsManager :: Consent dialog loading");
        // The form is loaded with the application context but shown on the activity.
        UserMessagingPlatform.loadConsentForm(
                activity.getApplicationContext(),
                (ConsentForm consentForm) -> {
                    Logger.i("AdsManager :: Consent dialog loaded - showing");
                    consentForm.show(
                            activity,
                            formError -> {
                                Logger.d("AdsManager :: Consent step completed");
                                // After the form closes, consent is read again from
                                // consentInformation; the formError given to this listener is not
                                // inspected.
                                boolean consentGivenOrNotRequired = consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                                        || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED;
                                Logger.d("AdsManager :: Consent given or not required = " + consentGivenOrNotRequired);
                                updateConsentStatusForAds(activity, consentGivenOrNotRequired);
                                callback.dismissedOrFailed();
                            });
                },
                formError -> {
                    Logger.w("AdsManager :: Consent step failed " + formError.getMessage());
                    // If the form can't load, consent is withdrawn from the SDKs before the
                    // callback runs.
                    updateConsentStatusForAds(activity, false);
                    callback.dismissedOrFailed();
                }
        );
    }

    /**
     * showInterstitialAd reports disabled ads through onAdHidden, and cancels, load errors and
     * display errors through onAdFailed.
     */
    public interface AdsCallback {
        void onAdDisplayed();
        void onAdFailed();

        void onAdHidden();
    }

    /**
     * Shows an interstitial ad full screen. This is the real deal, not a banner fake.
     * @param activity the current activity
     * @param adsCallback this will be called on result of the ad live cycle
     */
    public void showInterstitialAd(Activity activity, AdsCallback adsCallback) {
        // With ads disabled the caller gets onAdHidden, the same signal as a closed ad, so it can
        // go on as if the ad had run.
        if(!areAdsEnabled) {
            Logger.i("AdsManager :: Skipping Interstitial - Ads are disabled");
            if (adsCallback != null) {
                adsCallback.onAdHidden();
            }
            return;
        }
        Logger.d("AdsManager :: showInterstitialAd");
        // A pending cancel makes this call fail immediately, without loading anything, and is
        // used up by it.
        if(hasInterstitialBeenCancelled) {
            Logger.w("AdsManager :: Interstitial was cancelled");
            hasInterstitialBeenCancelled = false;
            if(adsCallback != null) {
                adsCallback.onAdFailed();
            }
            return;
        }
        // If the SDK isn't ready, initialization starts and this method is called again from its
        // callback, which reruns the enabled and cancel checks.
        if(!isInitialized) {
            initialize(activity, () -> showInterstitialAd(activity, adsCallback));
            return;
        }

        // A new interstitial object is made on every call and is not kept in a field.
        MaxInterstitialAd interstitialAd = new MaxInterstitialAd("96f1614a2630f472", activity);

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Logger.d("AdsManager :: Interstitial.onAdLoaded");
                // Loading is asynchronous, so a cancel that arrives while the bid or load is in
                // flight is caught here and the ad is not shown; the cancel is used up.
                if(hasInterstitialBeenCancelled) {
                    hasInterstitialBeenCancelled = false;
                    if (adsCallback != null) {
                        adsCallback.onAdFailed();
                    }
                    return;
                }
                // showAd runs only when MAX reports the ad ready; otherwise nothing is shown and
                // no caller callback fires from here.
                if (interstitialAd.isReady()) {
                    interstitialAd.showAd();
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Logger.d("AdsManager :: Interstitial.onAdDisplayed");
                // The impression is logged before the caller's onAdDisplayed runs.
                Logger.logEventAdImpression(activity);
                if (adsCallback != null) {
                    adsCallback.onAdDisplayed();
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Logger.d("AdsManager :: Interstitial.onAdHidden");
                if (adsCallback != null) {
                    adsCallback.onAdHidden();
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Logger.d("AdsManager :: Interstitial.onAdClicked");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Logger.d("AdsManager :: Interstitial.onAdLoadFailed = " + error.getMessage());
                if (adsCallback != null) {
                    adsCallback.onAdFailed();
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Logger.d("AdsManager :: Interstitial.onAdDisplayFailed = " + error.getMessage());
                if (adsCallback != null) {
                    adsCallback.onAdFailed();
                }
            }
        });
        Logger.d("AdsManager :: Loading Interstitial - calling Amazon first");
        // The Amazon bid request goes out first; on success or failure its result is attached to
        // the MAX ad under a local extra key and only then does the MAX load start.
        DTBAdRequest dtbInterstitialLoader = new DTBAdRequest();
        dtbInterstitialLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize("9af27d2c-309e-4de8-98be-3648d4b1361c"));
        dtbInterstitialLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Logger.d("AdsManager :: Amazon interstitial error " + adError.getMessage());
                interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                interstitialAd.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse bid) {
                Logger.i("AdsManager :: Amazon returned bid");
                interstitialAd.setLocalExtraParameter("amazon_ad_response", bid);
                interstitialAd.loadAd();
            }
        });
        // Runs once the Amazon request is sent and before its callbacks, so the cancel that
        // onAdLoaded checks is one made after this point.
        hasInterstitialBeenCancelled = false;
    }

    /**
     * Cancel an interstitial ad from being rendered
     */
    public void cancelInterstitialAd() {
        Logger.d("AdsManager :: Cancelling Interstitial");
        // Used up by whichever check reads it first: onAdLoaded of a load in flight, or the start
        // of the next showInterstitialAd.
        hasInterstitialBeenCancelled = true;
    }

    /**
     * Shows a medium rectangle banner (MREC).
     * @param ctx the current activity of the calling view
     * @param view the view to add the MREC to
     */
    public void requestOrRefreshMrec(final Activity ctx, View view) {
        if(!areAdsEnabled) {
            Logger.i("AdsManager :: Skipping MREC refresh - Ads are disabled");
            return;
        }

        if(view == null) {
            Logger.w("AdsManager :: Can't refresh MREC. bannerContainer was NULL.");
            return;
        }
        // A missing or finishing activity gets no new ad views.
        if (ctx == null || ctx.isFinishing()) {
            Logger.w("AdsManager :: Skipping MREC display when activity is not active");
            return;
        }

        // view must contain an ads_container_actual layout; only view itself is null-checked.
        final RelativeLayout bannerContainer = view.findViewById(R.id.ads_container_actual);

        // Clearing the container stops repeated refreshes from stacking old ads and spinners; the
        // old ad view is destroyed.
        for (int i = 0; i < bannerContainer.getChildCount(); i++) {
            if (bannerContainer.getChildAt(i) instanceof MaxAdView) ((MaxAdView) bannerContainer.getChildAt(i)).destroy();
        }
        bannerContainer.removeAllViews();

        final ProgressBar progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall);
        // The spinner is 20dp square.
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(AppLovinSdkUtils.dpToPx(ctx, 20), AppLovinSdkUtils.dpToPx(ctx, 20));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(progressParams);
        bannerContainer.addView(progressBar);

        // The teaser is set up on every refresh, so its click action and visibility follow the
        // current activity and billing state.
        setupAdsTeaserTextAction(ctx, view);

        final MaxAdView mrecAdView = new MaxAdView("15e92b5ef7221d9d", MaxAdFormat.MREC, ctx);
        // With auto refresh off, a new ad appears only when this method is called again.
        mrecAdView.stopAutoRefresh();

        // Set the custom width and height
        int width = AppLovinSdkUtils.dpToPx(ctx, 300);
        int height = AppLovinSdkUtils.dpToPx(ctx, 250);
        // The 300 by 250 dp box matches the 300 by 250 size in the Amazon request and is centered
        // like the spinner.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mrecAdView.setLayoutParams(params);

        bannerContainer.addView(mrecAdView);

        // The spinner stays visible behind the ad until it is displayed or either failure occurs;
        // a plain load does not hide it.
        mrecAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {}

            @Override
            public void onAdDisplayed(MaxAd ad) {
                progressBar.setVisibility(View.GONE);
                Logger.logEventAdImpression(ctx);
            }

            @Override
            public void onAdHidden(MaxAd ad) {}

            @Override
            public void onAdClicked(MaxAd ad) {}

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdExpanded(MaxAd ad) {}

            @Override
            public void onAdCollapsed(MaxAd ad) {}
        });
        Logger.d("AdsManager :: Loading MREC - Calling Amazon first");
        // As with the interstitial, the Amazon bid or error is handed to MAX as a local extra, so
        // no MAX request goes out until Amazon answers.
        DTBAdRequest dtbRequest = new DTBAdRequest();
        dtbRequest.setSizes(new DTBAdSize(300, 250, "f7a23427-f0ee-4acc-b277-f1875e451853"));
        dtbRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Logger.w("AdsManager :: Amazon mrec error " + adError.getMessage());
                mrecAdView.setLocalExtraParameter("amazon_ad_error", adError);
                mrecAdView.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse bid) {
                Logger.i("AdsManager :: Amazon returned bid");
                mrecAdView.setLocalExtraParameter("amazon_ad_response", bid);
                mrecAdView.loadAd();
            }
        });
    }

    /**
     * Wires the ads_text_teaser view, if present, to open the subscribe menu item and shows it
     * only when billing is available.
     */
    private void setupAdsTeaserTextAction(Activity ctx, View view) {
        View adsTextView = view.findViewById(R.id.ads_text_teaser);
        if(adsTextView == null) {
            Logger.w("AdsManager :: ad free subscription text missing, skipping action setup");
            return;
        }

        Logger.i("AdsManager :: Setting up ad free subscription text action");
        // Only a MainActivity can open the subscribe item, so in other activities the teaser gets
        // no click listener.
        if(ctx instanceof MainActivity) {
            adsTextView.setOnClickListener(v -> {
                ((MainActivity) ctx).clickedMenu(NavigationDrawerActivity.LeftMenuItem.SUBSCRIBE);
            });
        }

        // Visibility depends only on billing availability, not on whether a click listener was set
        // above.
        if(Settings.isBillingAvailable()) {
            adsTextView.setVisibility(View.VISIBLE);
        } else {
            adsTextView.setVisibility(View.GONE);
        }
    }
}
