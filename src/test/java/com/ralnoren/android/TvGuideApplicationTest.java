/*
 * Checks that once the main looper has run the tasks queued at application start-up, the ad
 * network reports itself initialised and billing is marked available.
 */
package com.ralnoren.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.ads.AudienceNetworkAds;
import com.ralnoren.android.marketspecific.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvGuideApplicationTest {

    @Test
    public void startInitialisesAdsAndConnectsBilling() {
        // Runs every task queued on the main thread so start-up work posted to the looper finishes
        // before the checks read its results.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AudienceNetworkAds.isInitialized(RuntimeEnvironment.getApplication()));
        assertTrue(Settings.isBillingAvailable());
    }
}
