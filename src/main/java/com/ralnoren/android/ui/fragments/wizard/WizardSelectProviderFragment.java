/*
 * Fetches the provider list from the API and shows it as single-choice rows under a postcode
 * field, then hands the checked provider and the trimmed postcode to listener when confirm is
 * pressed. onCreateView wires the views, fills the postcode field and starts loadProviders. The
 * request's callbacks switch between the loading view, the error view (a tap on it loads again)
 * and the list, which showProviders refills. Confirm is enabled by a tap on a row or by finding
 * the user's saved provider.
 */
package com.ralnoren.android.ui.fragments.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.ProviderModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

import java.util.ArrayList;

/**
 * Lists the TV providers of the API and takes a postcode; the choice goes to the listener. The
 * user's saved provider and postcode are shown chosen.
 */
public class WizardSelectProviderFragment extends AbstractBaseFragment {

    public interface WizardProviderListFragmentInterface {
        void gotProvider(String provider, String providerName, String providerChannelCount, String postalCode, boolean showMessageAfterProviderSelection);
    }

    /**
     * Must be set before confirm is pressed; while it is null the confirm click does nothing.
     */
    public WizardProviderListFragmentInterface listener;
    /**
     * Handed on with the choice: true in the first-run wizard, which then shows a message.
     */
    public boolean showMessageAfterProviderSelection = true;

    private ArrayAdapter<ProviderModel> adapter;
    private ListView providerList;
    private View loadingView;
    private View errorView;
    private Button confirmButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_wizard_provider);
        // When the base class gives no view, nothing is wired and no request is made.
        if (view == null) return null;

        providerList = view.findViewById(R.id.wizard_provider_list);
        loadingView = view.findViewById(R.id.wizard_loading);
        errorView = view.findViewById(R.id.wizard_error);
        confirmButton = view.findViewById(R.id.wizard_confirm);
        final EditText postcode = view.findViewById(R.id.wizard_postcode);

        adapter = new ArrayAdapter<ProviderModel>(inflater.getContext(), android.R.layout.simple_list_item_single_choice) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                ProviderModel provider = getItem(position);
                // A null or empty channel count shows the bare name; otherwise the name and count
                // go through the wizard_provider_row format string.
                row.setText(provider.channelCount == null || provider.channelCount.isEmpty() ? provider.name
                        : getString(R.string.wizard_provider_row, provider.name, provider.channelCount));
                return row;
            }
        };
        providerList.setAdapter(adapter);
        // Any tap on a row enables confirm; the list itself keeps track of which row is checked.
        providerList.setOnItemClickListener((parent, row, position, id) -> confirmButton.setEnabled(true));

        String savedZip = ApiUserFacade.getInstance().getUser().getZipCode();
        // A null saved postcode or the value "glbl" leaves the field as the layout defines it.
        if (savedZip != null && !savedZip.equals("glbl")) postcode.setText(savedZip);

        confirmButton.setOnClickListener(v -> {
            int position = providerList.getCheckedItemPosition();
            // getCheckedItemPosition gives INVALID_POSITION when no row is checked, so nothing is
            // sent then.
            if (listener == null || position == ListView.INVALID_POSITION) return;
            ProviderModel provider = adapter.getItem(position);
            // The postcode may reach the listener as an empty string, and channelCount may be
            // null.
            listener.gotProvider(provider.id, provider.name, provider.channelCount, postcode.getText().toString().trim(),
                    showMessageAfterProviderSelection);
        });
        errorView.setOnClickListener(v -> loadProviders());
        loadProviders();
        return view;
    }

    private void loadProviders() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        ApiFacade.getInstance().broadcast.getProviders(providers -> {
            // A response that comes after the fragment has left its activity is dropped, so the
            // views are not changed then.
            if (!isAdded()) return;
            loadingView.setVisibility(View.GONE);
            showProviders(providers);
        }, error -> {
            // Same check as the success callback: the error view is only shown while the fragment
            // is still added.
            if (!isAdded()) return;
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        });
    }

    private void showProviders(ArrayList<ProviderModel> providers) {
        // Clearing first keeps a repeated load, such as a retry from the error view, from adding
        // the rows twice.
        adapter.clear();
        adapter.addAll(providers);
        User user = ApiUserFacade.getInstance().getUser();
        for (int i = 0; i < providers.size(); i++) {
            // A provider with a null id never matches. Finding the saved provider enables confirm,
            // so the user can confirm without tapping a row.
            if (providers.get(i).id != null && providers.get(i).id.equals(user.getProviderId())) {
                providerList.setItemChecked(i, true);
                confirmButton.setEnabled(true);
            }
        }
    }
}
