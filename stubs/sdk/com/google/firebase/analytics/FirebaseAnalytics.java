// Stand-in for Firebase Analytics (not served here): each event is written to android.util.Log,
// tag "FA", as "name {key=value, ...}" (keys sorted).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Names and params are not validated here, unlike the real SDK, which drops events with
     * invalid or reserved names.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : new TreeSet<>(params.keySet())) {
                line.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i("FA", line.append('}').toString());
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String AD_IMPRESSION = "ad_impression";
    }

    public static class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
    }
}
