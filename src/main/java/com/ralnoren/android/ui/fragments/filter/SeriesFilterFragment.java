/*
 * Switches a series filter page between all series and only new series, showing one of two
 * floating buttons at a time. The constructor sets the inherited type and layoutFile before the
 * view is built. onCreateView looks up both buttons and gives each a click handler that changes
 * type, swaps which button is visible, refreshes the ad in adRow and the data, updates the action
 * bar title and records a screen view. onResume reads type again and sets the buttons and tracked
 * screen to match, so a mode chosen earlier is restored when the page returns.
 */
package com.ralnoren.android.ui.fragments.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.util.AnalyticsHelper;

public class SeriesFilterFragment extends AbstractFilterFragment {
    private FloatingActionButton btnNewMode;
    private FloatingActionButton btnAllMode;

    public SeriesFilterFragment() {
        // The default mode is all series, so the new-only button is shown first.
        this.type = FilterType.SERIES;
        this.layoutFile = R.layout.fragment_page_filter_series;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only SERIES_ONLY_NEW offers the all button; every other type, including the default,
        // offers the new-only button.
        if (type == FilterType.SERIES_ONLY_NEW) {
            btnNewMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Series / New");
        } else {
            btnNewMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Series / All");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Without a view from the base class there are no buttons, so setup stops here.
        if (view == null) {
            return null;
        }

        btnNewMode = view.findViewById(R.id.fab_series_new_mode);
        btnNewMode.setOnClickListener(clickedView -> {
            // type changes before the refresh and the title lookup so both run with the new-only
            // mode.
            type = FilterType.SERIES_ONLY_NEW;

            btnNewMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);

            refreshData();

            // getSupportActionBar can return null, so the title is only set when a bar exists.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(
                        UiHelper.getProgramTypeMenuString(getResources(), type));
            }

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Series / New");
        });

        btnAllMode = view.findViewById(R.id.fab_series_all_mode);
        btnAllMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the default mode and shows the new-only button again.
                type = FilterType.SERIES;

                btnNewMode.setVisibility(View.VISIBLE);
                btnAllMode.setVisibility(View.GONE);

                AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);

                refreshData();

                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(
                            UiHelper.getProgramTypeMenuString(getResources(), type));
                }

                AnalyticsHelper.trackScreenView(getActivity(), "Filter / Series / All");
            }
        });

        // Start-up state for the all mode; onResume, called after onCreateView, switches it when
        // type is SERIES_ONLY_NEW.
        btnNewMode.setVisibility(View.VISIBLE);
        btnAllMode.setVisibility(View.GONE);

        return view;
    }
}
