package com.ralnoren.android.marketspecific;

import java.util.Locale;

/**
 * Settings of the UK market.
 */
public class Settings {

    public static final Locale APP_LOCALE = Locale.UK;

    /**
     * Set by BillingManager once the billing service has answered; false until then.
     */
    private static boolean billingAvailable = false;

    public static boolean isBillingAvailable() {
        return billingAvailable;
    }

    public static void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }
}
