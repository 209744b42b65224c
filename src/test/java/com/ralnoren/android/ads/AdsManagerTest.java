/*
 * Drives the AdsManager singleton through the running app in three areas: MREC rows in an inflated
 * ad layout, the interstitial with its three callback events, and the consent dialog chosen by
 * locale. Each test reaches a real screen through AppFlow or Host and then waits with
 * AppFlow.until for asynchronous results. The record helper turns callbacks into strings in a
 * list, so a whole event sequence is compared with one assertEquals. Impressions are counted from
 * analytics log lines, so the count only rises when such a line is logged.
 */
package com.ralnoren.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.subscription.SubscribeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    /** An MREC row shows a spinner, then the ad; its teaser (only with billing) opens Subscribe; no ads when disabled. */
    @Test
    public void mrecRowShowsAdAndTeaserLeadsToSubscribe() {
        // The row is inflated without a parent, so it is not attached to any layout of the
        // activity and the manager fills it directly.
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        AdsManager ads = AdsManager.getInstance();
        View row = LayoutInflater.from(main).inflate(R.layout.ad_panorama, null);
        ads.requestOrRefreshMrec(main, row);
        ViewGroup box = row.findViewById(R.id.ads_container_actual);
        // Child 0 of the container is expected to be the loading spinner added by the request;
        // child 1 only appears once the ad has loaded.
        ProgressBar spinner = (ProgressBar) box.getChildAt(0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The spinner turning GONE marks the end of loading, after which the ad's first text view
        // must read "Ad".
        AppFlow.until(() -> spinner.getVisibility() == View.GONE);
        assertEquals("Ad", ((TextView) ((ViewGroup) box.getChildAt(1)).getChildAt(0)).getText().toString());
        // A second request on the same row is a refresh; one second of host time must add exactly
        // one impression log line.
        long impressions = impressions();
        ads.requestOrRefreshMrec(main, row);
        Host.run(Duration.ofSeconds(1));
        assertEquals(impressions + 1, impressions());

        // The teaser is visible while billing is available, and clicking it must lead the activity
        // to the subscribe page.
        View teaser = row.findViewById(R.id.ads_text_teaser);
        assertEquals(View.VISIBLE, teaser.getVisibility());
        teaser.performClick();
        AppFlow.until(() -> AppFlow.page(main) instanceof SubscribeFragment);
        // Turning billing off and requesting again shows the teaser is re-evaluated on each
        // request, not only on the first fill.
        Settings.setBillingAvailable(false);
        ads.requestOrRefreshMrec(main, row);
        assertEquals(View.GONE, teaser.getVisibility());

        // After disableAds a fresh row gets no children at all, not even the spinner.
        ads.disableAds();
        View offRow = LayoutInflater.from(main).inflate(R.layout.ad_panorama, null);
        ads.requestOrRefreshMrec(main, offRow);
        assertEquals(0, ((ViewGroup) offRow.findViewById(R.id.ads_container_actual)).getChildCount());
    }

    /** The interstitial loads after the bid and is shown then closed; a cancel before it loads stops it; disabled ads report hidden. */
    @Test
    public void interstitialShowsAndCancelStopsIt() {
        // The interstitial needs an activity; launchToWizard reuses the top one when the app is
        // already running.
        Activity launch = launchToWizard();
        AdsManager ads = AdsManager.getInstance();
        List<String> shown = new ArrayList<>();
        // A full run reports displayed then hidden, with nothing else in between.
        ads.showInterstitialAd(launch, record(shown));
        AppFlow.until(() -> shown.contains("hidden"));
        assertEquals(List.of("displayed", "hidden"), shown);

        List<String> cancelled = new ArrayList<>();
        // Cancelling straight after the request, before the ad has loaded, turns the outcome into
        // a single failed event.
        ads.showInterstitialAd(launch, record(cancelled));
        ads.cancelInterstitialAd();
        AppFlow.until(() -> !cancelled.isEmpty());
        assertEquals(List.of("failed"), cancelled);

        // After a cancel with no request pending, the next request has already reported failed
        // when showInterstitialAd returns, while the one after it runs normally.
        ads.cancelInterstitialAd();
        List<String> early = new ArrayList<>(), later = new ArrayList<>();
        ads.showInterstitialAd(launch, record(early));
        assertEquals(List.of("failed"), early);
        ads.showInterstitialAd(launch, record(later));
        AppFlow.until(() -> later.contains("hidden"));
        assertEquals(List.of("displayed", "hidden"), later);

        // With ads disabled the callback gets hidden at once, so callers carry on as if an ad had
        // been closed.
        ads.disableAds();
        List<String> off = new ArrayList<>();
        ads.showInterstitialAd(launch, record(off));
        assertEquals(List.of("hidden"), off);
    }

    /** In the UK consent is required: start-up shows the form and the choice reaches the ad SDKs. */
    @Test
    @Config(qualifiers = "en-rGB")
    public void consentFormInGbPassesChoiceToAdSdks() {
        Context app = RuntimeEnvironment.getApplication();
        // Both SDK flags are cleared first, so their true values at the end can only come from the
        // consent choice.
        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        // The form is found through the Robolectric shadow as the latest AlertDialog once start-up
        // has shown it.
        Host.launch();
        AppFlow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertTrue(AdsManager.getInstance().inJurisdictionThatRequiresConsent());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app));

        // The positive button accepts; the choice reaches the SDKs asynchronously, hence the wait
        // before checking the flags.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.until(() -> AppLovinPrivacySettings.hasUserConsent(app));
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled() && FacebookSdk.getAutoLogAppEventsEnabled());
        // The app must still reach the wizard after the form is dismissed.
        launchToWizard();
    }

    /** In the US no consent is required: no form, and consent is set for the ad SDKs at start-up. */
    @Test
    @Config(qualifiers = "en-rUS")
    public void noConsentFormInUs() {
        // Cleared first, so the true value read at the end proves start-up set it without any
        // dialog.
        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
        launchToWizard();
        assertFalse(AdsManager.getInstance().inJurisdictionThatRequiresConsent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()));
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled());
    }

    /**
     * Counts log lines under the FA tag that start with the ad impression event name; tests
     * compare two counts to isolate one refresh.
     */
    private static long impressions() {
        return ShadowLog.getLogsForTag("FA").stream().filter(log -> log.msg.startsWith(FirebaseAnalytics.Event.AD_IMPRESSION)).count();
    }

    /**
     * Launches only when no activity is on top, then waits until the wizard's provider list exists
     * and returns the result of that wait.
     */
    private static Activity launchToWizard() {
        if (Host.top() == null) Host.launch();
        return AppFlow.until(() -> AppFlow.list(Host.top(), R.id.wizard_provider_list) != null);
    }

    /**
     * Maps each AdsCallback event to a fixed string appended to the caller's list.
     */
    private static AdsManager.AdsCallback record(List<String> calls) {
        return new AdsManager.AdsCallback() {
            @Override
            public void onAdDisplayed() {
                calls.add("displayed");
            }

            @Override
            public void onAdFailed() {
                calls.add("failed");
            }

            @Override
            public void onAdHidden() {
                calls.add("hidden");
            }
        };
    }
}
