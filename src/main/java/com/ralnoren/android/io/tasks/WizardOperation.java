/*
 * Runs the setup step in which the user picks a TV provider and a postal code, then saves both on
 * the server. begin checks the saved user through ApiUserFacade. If either value is missing, it
 * opens WizardSelectProviderFragment with this object as listener; otherwise it completes at once.
 * The fragment calls gotProvider, which stores the choice and sends it, and a later begin call
 * resends the stored values. The server response decides whether the listener gets
 * operationCompleted, possibly with a follow-up dialog, or operationFailed.
 */
package com.ralnoren.android.io.tasks;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.DialogData;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment;
import com.ralnoren.android.util.Logger;

/*
 * Wizard operation
 *  In this operation the user sets up the tv-provider and postal code
 *  After operation is successfully completed, operationCompleted is called on the listener
 */
public class WizardOperation extends AdvancedOperation implements WizardSelectProviderFragment.WizardProviderListFragmentInterface {

    /**
     * The provider, name and channel count are remembered from gotProvider so that a repeated
     * begin can resend them.
     */
    private String provider;
    private String providerName;
    private String providerChannelCount;
    /**
     * Starts as "glbl", the same fallback gotProvider uses when no postal code is given.
     */
    private String postalCode = "glbl";
    /**
     * Set once the selection fragment has been opened. Any later begin takes the retry path
     * instead of opening it again.
     */
    private boolean didStartOperation = false;
    private boolean showMessageAfterProviderSelection = false;

    private Activity parentActivity;

    public WizardOperation(OperationFragmentManager fragmentParent, Activity parent) {
        super(fragmentParent);
        parentActivity = parent;
    }

    @Override
    public void begin() {
        String savedProvider = ApiUserFacade.getInstance().getUser().getProviderId();
        String savedZip = ApiUserFacade.getInstance().getUser().getZipCode();
        boolean showWizard = false;

        // A null or empty provider or zip means setup is not finished.
        if (savedProvider == null
                || savedZip == null
                || savedProvider.equals("")
                || savedZip.equals("")) {
            showWizard = true;
        }
        if (showWizard) {
            if (!didStartOperation) {
                WizardSelectProviderFragment selectionFragment = new WizardSelectProviderFragment();
                selectionFragment.listener = this;
                fragmentManager.operationOpenFragment(selectionFragment, "wizard-list");
                didStartOperation = true;
            } else {
                // Later begin calls resend whatever gotProvider last stored, so the server save
                // can be retried after operationFailed.
                Logger.v("WizardOperation :: Retrying to send postalcode and provider.");
                sendProviderIdAndPostal(provider, postalCode, providerName, providerChannelCount);
            }
        }
        else {
            // Both values are already saved, so the operation ends without showing the wizard.
            listener.operationCompleted(null);
        }
    }

    @Override
    public void gotProvider(String provider, String providerName, String providerChannelCount, String postalCode, boolean showMessageAfterProviderSelection) {
        this.showMessageAfterProviderSelection = showMessageAfterProviderSelection;
        // An empty or null provider is ignored and nothing is sent, although the message flag is
        // still updated.
        if (provider != null && !provider.equals("")) {
            this.provider = provider;
            this.providerName = providerName;
            this.providerChannelCount = providerChannelCount;
            if (postalCode == null || postalCode.equals("")) this.postalCode = "glbl";
            else this.postalCode = postalCode;
            sendProviderIdAndPostal(this.provider, this.postalCode, this.providerName,this.providerChannelCount);
        }
    }

    private void sendProviderIdAndPostal(final String provider, String postalCode, final String providerName, final String providerChannels) {
        String providerCode = provider;
        // Provider id "0" is sent to the server as "all"; any other id is sent unchanged.
        if (provider != null && provider.equals("0")) {
            providerCode = "all";
        }
        UserInfoData udata = new UserInfoData();
        udata.zip = postalCode;
        udata.providerId = providerCode;
        ApiUserFacade.getInstance().user.saveOnServer(
            udata,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The name and channel label are only kept locally, and only after the server
                    // accepted the provider and zip.
                    ApiUserFacade.getInstance().getUser().setProviderName(providerName);
                    ApiUserFacade.getInstance().getUser().setProviderChannelsLabel(providerChannels);
                    ApiUserFacade.getInstance().user.saveLocalUser();
                    // The follow-up dialog is passed to the listener under the "openWithDialog"
                    // key, with its message and neutral button text taken from resources.
                    if (showMessageAfterProviderSelection) {
                        Bundle b = new Bundle();
                        DialogData dd = new DialogData();
                        dd.message = parentActivity.getResources().getString(R.string.dialog_wizard_after_message);
                        dd.neutralButton = parentActivity.getResources().getString(R.string.dialog_wizard_after_neutral);
                        b.putSerializable("openWithDialog", dd);
                        listener.operationCompleted(b);
                    } else {
                        listener.operationCompleted(null);
                    }
                }
            },
            new Response.ErrorListener() {

                // A failed save reports operationFailed, and nothing is stored locally.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.v("WizardOperation :: Failed to set new user information.");
                    listener.operationFailed();
                }

            }
        );
    }
}
