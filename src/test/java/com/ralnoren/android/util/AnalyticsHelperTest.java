/*
 * Robolectric test that reads the messages logged under tag "FA" to check what AnalyticsHelper
 * sends: one screen view and one complete event arrive, and events missing a category or an action
 * send nothing.
 */
package com.ralnoren.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    /** Screen views and events reach Firebase Analytics; events without category or action are dropped. */
    @Test
    public void sendsScreenViewsAndCompleteEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AnalyticsHelper.trackScreenView(activity, "Subscription");
        AnalyticsHelper.trackEvent(activity, "Subscription", "Monthly", "Pressed", null);
        AnalyticsHelper.trackEvent(activity, null, "Monthly", "Pressed", null);
        AnalyticsHelper.trackEvent(activity, "Subscription", null, "Pressed", null);

        List<String> sent = ShadowLog.getLogsForTag("FA").stream().map(log -> log.msg).collect(Collectors.toList());
        // Only two messages: the two events with a null category or action are dropped before
        // anything is logged.
        assertEquals(2, sent.size());
        // A screen view is sent as view_item with the fixed category "screen" and the screen name
        // as item.
        assertEquals("view_item {item_category=screen, item_name=Subscription}", sent.get(0));
        assertEquals("view_item {item_category=Subscription, item_name=Monthly, label=Pressed}", sent.get(1));
    }
}
