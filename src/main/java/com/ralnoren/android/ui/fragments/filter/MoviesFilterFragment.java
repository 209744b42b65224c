/*
 * Switches a movie filter page between two modes, all movies and a top list, with two floating
 * buttons of which only one is shown at a time. The constructor sets the inherited type and
 * layoutFile fields before onCreateView runs. onCreateView wires both buttons: each click sets
 * type, swaps the buttons, refreshes the ad in adRow and the data, retitles the action bar and
 * records a screen view. onResume then derives button visibility and the tracked screen from type,
 * so a mode chosen earlier is shown again when the page comes back.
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

public class MoviesFilterFragment extends AbstractFilterFragment {
    private FloatingActionButton btnTopMode;
    private FloatingActionButton btnAllMode;

    public MoviesFilterFragment() {
        // The page starts in the all-movies mode, so the top-list button is the one offered first.
        this.type = FilterType.MOVIES;
        this.layoutFile = R.layout.fragment_page_filter_movies;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // A null view means the base class produced no layout, so there are no buttons to look up
        // and no listeners are set.
        if (view == null) {
            return null;
        }

        btnTopMode = view.findViewById(R.id.fab_movies_top_mode);
        btnTopMode.setOnClickListener(clickedView -> {
            // type is assigned first so the ad refresh, refreshData and the title lookup below all
            // run after the switch to the top list.
            type = FilterType.MOVIES_TOP_LIST;

            btnTopMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);

            refreshData();

            // The support action bar may be absent, hence the null check before setting the title
            // for the new type.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(
                        UiHelper.getProgramTypeMenuString(getResources(), type));
            }

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Movies / Top");
        });

        btnAllMode = view.findViewById(R.id.fab_movies_all_mode);
        btnAllMode.setOnClickListener(clickedView -> {
            // Mirror of the top-list handler: restores the default mode and offers the top-list
            // button again.
            type = FilterType.MOVIES;

            btnTopMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);

            refreshData();

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(
                        UiHelper.getProgramTypeMenuString(getResources(), type));
            }

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Movies / All");
        });

        // These defaults match the all mode; onResume, which runs after onCreateView, corrects
        // them when type is already the top list.
        btnTopMode.setVisibility(View.VISIBLE);
        btnAllMode.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any type other than the top list, including the constructor default, shows the top-list
        // button.
        if (type == FilterType.MOVIES_TOP_LIST) {
            btnTopMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Movies / Top");
        } else {
            btnTopMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AnalyticsHelper.trackScreenView(getActivity(), "Filter / Movies / All");
        }
    }
}
