/*
 * Opens Subscribe from the left menu and starts the monthly purchase flow and then the yearly one.
 * Each flow must disable both buttons while it runs and enable them again once it ends. The
 * analytics log must then show two Displayed and two Cancelled events. Ads stay on, the user is
 * not an ad-free subscriber, and the page shows its inactive area.
 */
package com.ralnoren.android.ui.fragments.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.DrawerItem;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.util.ApplicationProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SubscribeFragmentTest {

    /** With billing, Subscribe is in the menu; the monthly and yearly flows launch, end unpaid and give the buttons back. */
    @Test
    public void purchaseFlowsEndUnpaid() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        assertTrue(Settings.isBillingAvailable());
        ListView menu = main.findViewById(R.id.left_navigation_list);
        int row = 0;
        while (((DrawerItem) menu.getAdapter().getItem(row)).id != LeftMenuItem.SUBSCRIBE) row++;
        menu.performItemClick(null, row, row);
        AppFlow.until(() -> AppFlow.page(main) instanceof SubscribeFragment && AppFlow.page(main).isResumed());
        View monthly = main.findViewById(R.id.subscription_button_monthly);
        View yearly = main.findViewById(R.id.subscription_button_yearly);

        for (View button : new View[]{monthly, yearly}) {
            button.performClick();
            // Starting either flow disables both buttons, so a second purchase cannot start while
            // one is running.
            assertFalse(monthly.isEnabled() || yearly.isEnabled());
            AppFlow.until(() -> monthly.isEnabled() && yearly.isEnabled());
        }
        // One Displayed event and one Cancelled event are expected for each of the two buttons.
        assertEquals(2, ShadowLog.getLogsForTag("FA").stream().filter(log -> log.msg.contains("label=Displayed")).count());
        assertEquals(2, ShadowLog.getLogsForTag("FA").stream().filter(log -> log.msg.contains("label=Cancelled")).count());
        assertTrue(AdsManager.getInstance().areAdsEnabled());
        assertFalse(ApplicationProperties.isAdFreeSubscriber(main));
        // Since nothing was bought, the inactive area is shown and the active area is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.subscription_inactive_area).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.subscription_active_area).getVisibility());
    }
}
