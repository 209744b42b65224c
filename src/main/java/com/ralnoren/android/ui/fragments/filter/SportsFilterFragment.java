/*
 * Switches a sports filter page between all sports and only live events, with two floating buttons
 * of which only one is visible. The constructor puts the default mode and layout into the
 * inherited type and layoutFile fields. In onCreateView each button's handler sets type, hides
 * itself and shows the other, refreshes the ad in adRow and the data, retitles the action bar from
 * type and records a screen view. onResume then sets button visibility and the tracked screen from
 * the current type, so the last chosen mode is shown again.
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

public class SportsFilterFragment extends AbstractFilterFragment {
    private FloatingActionButton btnLiveMode;
    private FloatingActionButton btnAllMode;

    public SportsFilterFragment() {
        // Default is all sports, which is why the live button is the one visible at first.
        this.type = FilterType.SPORTS;
        this.layoutFile = R.layout.fragment_page_filter_sports;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // No layout from the base class means no buttons to find, so listeners are not attached.
        if (view == null) {
            return null;
        }

        btnLiveMode = view.findViewById(R.id.fab_sports_live_mode);
        btnLiveMode.setOnClickListener(clickedView -> {
            // Set before refreshData and the title lookup so both see the live-only mode.
            type = FilterType.SPORTS_ONLY_LIVE;

            btnLiveMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);

            refreshData();

            // The action bar can be missing; the title is only updated when it exists.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(
                        UiHelper.getProgramTypeMenuString(getResources(), type));
            }

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Sports / Live");
        });

        btnAllMode = view.findViewById(R.id.fab_sports_all_mode);
        btnAllMode.setOnClickListener(clickedView -> {
            // Returns to the default mode and offers the live button again.
            type = FilterType.SPORTS;

            btnLiveMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);

            refreshData();

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(
                        UiHelper.getProgramTypeMenuString(getResources(), type));
            }

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Sports / All");
        });

        // Initial state for the all mode; onResume, which follows onCreateView, flips it if type
        // is SPORTS_ONLY_LIVE.
        btnLiveMode.setVisibility(View.VISIBLE);
        btnAllMode.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only SPORTS_ONLY_LIVE shows the all button; any other type shows the live button.
        if (type == FilterType.SPORTS_ONLY_LIVE) {
            btnLiveMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Sports / Live");
        } else {
            btnLiveMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Sports / All");
        }
    }
}
