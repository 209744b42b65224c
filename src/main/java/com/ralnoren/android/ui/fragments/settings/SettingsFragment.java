package com.ralnoren.android.ui.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The user's TV provider and postcode (changed through the wizard's provider page), and the
 * channels of that provider: ticked ones are shown on What's on, in the order of this list. Every
 * change of the channels is saved at once.
 */
public class SettingsFragment extends AbstractListViewFragment<ListView, SettingsFragment.ChannelAdapter> {

    /**
     * The provider's channels, the chosen ones first in their order; null after an error.
     */
    private ArrayList<ChannelRow> rows;
    private TextView providerText;
    private TextView postcodeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_settings);
        if (view == null) {
            return null;
        }

        providerText = view.findViewById(R.id.settings_provider);
        postcodeText = view.findViewById(R.id.settings_postcode);
        view.findViewById(R.id.settings_change_provider).setOnClickListener(v -> {
            WizardSelectProviderFragment wizard = new WizardSelectProviderFragment();
            wizard.showMessageAfterProviderSelection = false;
            wizard.listener = (provider, providerName, providerChannelCount, postalCode, showMessage) ->
                    saveProvider(wizard, provider, providerName, providerChannelCount, postalCode);
            getOnFragmentChangeListener().pushFragment(wizard);
        });
        setDataAdapter(new ChannelAdapter(getActivity()));

        ActionBarHelper.setActionBarTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), R.string.menu_settings, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        User user = ApiUserFacade.getInstance().getUser();
        providerText.setText(user.getProviderName() != null ? user.getProviderName() : user.getProviderId());
        String zip = user.getZipCode();
        // "glbl" stands for no postcode
        postcodeText.setText(zip == null || zip.isEmpty() || zip.equals("glbl") ? getString(R.string.settings_postcode_none) : zip);

        refreshData();
        AnalyticsHelper.trackScreenView(getActivity(), "Settings");
    }

    @Override
    protected void refreshData() {
        showLoadingView();

        ApiFacade.getInstance().broadcast.cancelAll();
        ApiFacade.getInstance().broadcast.getOverview(System.currentTimeMillis(), ApiUserFacade.getInstance().getUser().getProviderId(), model -> {
            if (!isAdded()) return;

            rows = new ArrayList<>();
            for (OverviewModel.Channel channel : model.getFilteredAndSorted()) {
                rows.add(new ChannelRow(channel, true));
            }
            User.ChannelSelection selection = ApiUserFacade.getInstance().getUser().getChannelSelection();
            for (OverviewModel.Channel channel : model.channels) {
                if (!selection.contains(channel.channelId)) rows.add(new ChannelRow(channel, false));
            }
            didTryToDownload = true;
            updateUI();
        }, error -> {
            if (!isAdded()) return;

            rows = null;
            didTryToDownload = true;
            updateUI();
        });
    }

    @Override
    protected void updateUI() {
        if (!shouldUpdateUI()) return;

        dataAdapter.clear();
        if (rows == null) {
            showErrorView();
            return;
        }
        dataAdapter.addAll(rows);
        showContentView();
    }

    /**
     * Saves the picked provider and postcode as the first-run wizard does ("0" is sent as "all", no
     * postcode as "glbl"), keeps the provider's name and channel count locally, and goes back here.
     */
    private void saveProvider(WizardSelectProviderFragment wizard, String provider, String providerName,
                              String providerChannelCount, String postalCode) {
        if (provider == null || provider.isEmpty()) return;

        UserInfoData data = new UserInfoData();
        data.providerId = provider.equals("0") ? "all" : provider;
        data.zip = postalCode == null || postalCode.isEmpty() ? "glbl" : postalCode;
        ApiUserFacade.getInstance().user.saveOnServer(data, response -> {
            User user = ApiUserFacade.getInstance().getUser();
            user.setProviderName(providerName);
            user.setProviderChannelsLabel(providerChannelCount);
            ApiUserFacade.getInstance().user.saveLocalUser();
            // Only while the wizard is still on screen; the user may have left it already
            if (wizard.isResumed()) {
                wizard.getParentFragmentManager().popBackStack();
            }
        }, error -> {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.settings_save_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Moves a channel one place up (-1) or down (+1) and saves the order.
     */
    private void moveChannel(int position, int offset) {
        int target = position + offset;
        if (rows == null || target < 0 || target >= rows.size()) return;

        Collections.swap(rows, position, target);
        updateUI();
        saveChannels();
    }

    /**
     * The ticked channels in list order become the user's selection, locally and on the server.
     */
    private void saveChannels() {
        ArrayList<String> channelIds = new ArrayList<>();
        for (ChannelRow row : rows) {
            if (row.selected) channelIds.add(String.valueOf(row.channel.channelId));
        }
        ApiUserFacade.getInstance().updateChannelOrder(channelIds.toArray(new String[0]));
    }

    private static class ChannelRow {
        final OverviewModel.Channel channel;
        boolean selected;

        ChannelRow(OverviewModel.Channel channel, boolean selected) {
            this.channel = channel;
            this.selected = selected;
        }
    }

    /**
     * Rows with a check box named after the channel and buttons to move it up and down.
     */
    class ChannelAdapter extends ArrayAdapter<ChannelRow> {

        ChannelAdapter(Context context) {
            super(context, R.layout.list_settings_channel_row);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_settings_channel_row, parent, false);
            ChannelRow row = getItem(position);

            CheckBox check = view.findViewById(R.id.settings_channel_check);
            String numbers = row.channel.channelNumbersStr();
            check.setText(numbers.isEmpty() ? row.channel.channelName : row.channel.channelName + " (" + numbers + ")");
            check.setChecked(row.selected);
            // A click listener, unlike a change listener, ignores the setChecked of a reused row
            check.setOnClickListener(v -> {
                row.selected = check.isChecked();
                saveChannels();
            });

            View up = view.findViewById(R.id.settings_channel_up);
            up.setEnabled(position > 0);
            up.setOnClickListener(v -> moveChannel(position, -1));
            View down = view.findViewById(R.id.settings_channel_down);
            down.setEnabled(position < getCount() - 1);
            down.setOnClickListener(v -> moveChannel(position, 1));
            return view;
        }
    }
}
