/*
 * Sends app events to Firebase Analytics and writes a debug log line for each one. Both methods
 * put an item category and an item name into a Bundle and log it as the VIEW_ITEM event. Screen
 * views and custom actions therefore share one event name and differ only by their category value.
 */
package com.ralnoren.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    /**
     * Sends a VIEW_ITEM event with the category "screen" and the screen's name.
     */
    public static void trackScreenView(Activity activity, String screenName) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);

        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(activity);
        fa.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Logger.d("FirebaseAnalytics :: " + screenName);
    }

    /**
     * Logs the action as a VIEW_ITEM event, with category as the item category, action as the item
     * name and label under a custom "label" key. A null category or action stops the method before
     * anything is sent and logs an error instead.
     */
    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        // Sanitise null category
        if (category == null) {
            Logger.e("Analytics Tracking :: Could not track null category", null);
            return;
        }

        // Sanitise null action
        if (action == null) {
            Logger.e("Analytics Tracking :: Could not track null action", null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
        bundle.putString("label", label); // custom param

        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(context);
        fa.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Logger.d("FirebaseAnalytics :: " + action);
    }
}
