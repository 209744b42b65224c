// Stand-in for Google's User Messaging Platform (not served here): the consent form, a plain
// AlertDialog. Either choice records OBTAINED, then the dismissed listener gets a null error.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConsentForm {
    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        DialogInterface.OnClickListener choice = (dialog, which) -> {
            consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            dialog.dismiss();
            listener.onConsentFormDismissed(null);
        };
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy choices")
                .setMessage("We and our partners use data on this device to show personalised ads.")
                .setCancelable(false)
                .setPositiveButton("Consent", choice)
                .setNegativeButton("Do not consent", choice)
                .show();
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
