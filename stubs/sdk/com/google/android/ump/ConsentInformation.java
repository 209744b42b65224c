// Stand-in for Google's User Messaging Platform (not served here): the consent status, kept in
// SharedPreferences. An update decides REQUIRED or NOT_REQUIRED from the device locale's country
// (EEA countries and GB require consent) and keeps OBTAINED once given.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConsentInformation {
    private static final String PREFS = "ump_consent";
    private static final String KEY_STATUS = "consent_status";
    private static final Set<String> CONSENT_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getConsentStatus() {
        return prefs().getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        prefs().edit().putInt(KEY_STATUS, status).apply();
    }

    /**
     * params and failureListener are ignored here: under-age tagging changes nothing and no update
     * ever fails, unlike the real SDK.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getConsentStatus() != ConsentStatus.OBTAINED) {
                setConsentStatus(CONSENT_COUNTRIES.contains(country)
                        ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED);
            }
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
