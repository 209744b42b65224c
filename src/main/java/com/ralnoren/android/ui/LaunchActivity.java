package com.ralnoren.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.billing.BillingManager;
import com.ralnoren.android.io.tasks.AdvancedOperation;
import com.ralnoren.android.io.tasks.OperationFragmentManager;
import com.ralnoren.android.io.tasks.WizardOperation;

/**
 * The launcher. In turn it checks the subscription, sets up ads (with the consent form where
 * consent is required and not given), shows the start interstitial, logs in anonymously when
 * there is no user, runs the provider wizard when the user lacks a provider or postcode, and
 * then opens MainActivity with the wizard's dialog and the "program" and "event" extras of its
 * own intent. A failed login or wizard save can be tried again.
 */
public class LaunchActivity extends AppCompatActivity implements OperationFragmentManager, AdvancedOperation.OperationListener {

    /**
     * An interstitial that has not been shown by then is cancelled and start-up goes on.
     */
    private static final long INTERSTITIAL_TIMEOUT_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View progress;
    private WizardOperation wizardOperation;
    private boolean interstitialPassed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        progress = findViewById(R.id.launch_progress);

        // A connection is made first where there is none, so the query does not skip billing
        BillingManager.getInstance(this).startConnection(() ->
                BillingManager.getInstance(this).querySubscriptionStatus(this, this::setUpAds));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Subscribers (ads disabled) skip the ads set-up, consent and interstitial.
     */
    private void setUpAds() {
        if (isFinishing()) return;
        final AdsManager ads = AdsManager.getInstance();
        if (!ads.areAdsEnabled()) {
            continueWithUser();
            return;
        }
        ads.initialize(this, () -> {
            if (isFinishing()) return;
            if (ads.inJurisdictionThatRequiresConsent() && !ads.isConsentGiven()) {
                ads.showConsentDialog(this, this::showStartInterstitial);
            } else {
                showStartInterstitial();
            }
        });
    }

    /**
     * Start-up goes on once the ad is closed or has failed, or at the timeout unless the ad is
     * already on screen.
     */
    private void showStartInterstitial() {
        final Runnable timeout = () -> {
            AdsManager.getInstance().cancelInterstitialAd();
            interstitialPassed();
        };
        // Posted first: the ad may answer at once
        handler.postDelayed(timeout, INTERSTITIAL_TIMEOUT_MS);
        AdsManager.getInstance().showInterstitialAd(this, new AdsManager.AdsCallback() {
            @Override
            public void onAdDisplayed() {
                handler.removeCallbacks(timeout);
            }

            @Override
            public void onAdFailed() {
                interstitialPassed();
            }

            @Override
            public void onAdHidden() {
                interstitialPassed();
            }
        });
    }

    private void interstitialPassed() {
        if (interstitialPassed) return;
        interstitialPassed = true;
        handler.removeCallbacksAndMessages(null);
        continueWithUser();
    }

    private void continueWithUser() {
        if (isFinishing()) return;
        if (ApiUserFacade.getInstance().hasUser()) {
            beginWizard();
        } else {
            ApiUserFacade.getInstance().loginAnonymous(response -> beginWizard(), error -> offerRetry(this::continueWithUser));
        }
    }

    private void beginWizard() {
        if (isFinishing()) return;
        if (wizardOperation == null) {
            wizardOperation = new WizardOperation(this, this);
            wizardOperation.listener = this;
        }
        wizardOperation.begin();
    }

    @Override
    public void operationOpenFragment(Fragment fragment, String tag) {
        progress.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.launch_container, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Opens MainActivity; an open one is brought back (it reads the extras in onNewIntent).
     */
    @Override
    public void operationCompleted(Bundle result) {
        if (isFinishing()) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (result != null) intent.putExtras(result);
        Intent launchIntent = getIntent();
        if (launchIntent.hasExtra(MainActivity.INTENT_PROGRAM_DATA)) {
            intent.putExtra(MainActivity.INTENT_PROGRAM_DATA, launchIntent.getSerializableExtra(MainActivity.INTENT_PROGRAM_DATA));
        }
        if (launchIntent.hasExtra(MainActivity.INTENT_EVENT_DATA)) {
            intent.putExtra(MainActivity.INTENT_EVENT_DATA, launchIntent.getStringExtra(MainActivity.INTENT_EVENT_DATA));
        }
        startActivity(intent);
        finish();
    }

    /**
     * A retry resends the last choice.
     */
    @Override
    public void operationFailed() {
        offerRetry(() -> wizardOperation.begin());
    }

    private void offerRetry(final Runnable retry) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_connection_error_title)
                .setMessage(R.string.dialog_connection_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, (dialog, which) -> retry.run())
                .setNegativeButton(R.string.launch_close, (dialog, which) -> finish())
                .show();
    }
}
