/*
 * Fills two LinearLayouts with rows for the user's watchlist and followed series. onCreateView
 * finds the containers, registers userReceiver for ApiUserFacade.USER_INTENT_BROADCAST and loads
 * both lists with forceRefresh false; onDestroyView unregisters it. Each load asks
 * ApiUserFacade.user and shows an empty list on error. Watchlist rows open program pages through
 * SeriesPageFragment.pushProgramPage, and followed rows open a SeriesPageFragment for that series.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.Follows;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.Watchlist;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Root page of the right drawer: the user's watchlist and followed series. It follows the
 * "social-broadcast" events while its view exists. The pages it opens go to the main content.
 */
public class UserAreaParentFragment extends AbstractBaseFragment {

    /**
     * The row containers are emptied and refilled on every show call.
     */
    private LinearLayout watchlistRows;
    private LinearLayout followedRows;
    /**
     * The empty views are visible only when their list has no entries.
     */
    private View watchlistEmpty;
    private View followedEmpty;

    /**
     * A single final instance, so the receiver that is unregistered is the one that was
     * registered.
     */
    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which matches neither event, so both lists are fetched
            // again.
            String event = intent.getStringExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL);
            if (UserEvent.UPDATED_WATCHLIST.toString().equals(event)) {
                // The list has just been fetched, so it comes from the cache
                loadWatchlist(false);
            } else if (UserEvent.UPDATED_FOLLOWED_SERIES.toString().equals(event)) {
                loadFollowedSeries(false);
            } else {
                // Logins, registrations and logout change the user, so both lists are fetched anew
                loadWatchlist(true);
                loadFollowedSeries(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_user_area);
        if (view == null) {
            return null;
        }

        watchlistRows = view.findViewById(R.id.user_area_watchlist);
        followedRows = view.findViewById(R.id.user_area_follows);
        watchlistEmpty = view.findViewById(R.id.user_area_watchlist_empty);
        followedEmpty = view.findViewById(R.id.user_area_follows_empty);

        // Registration in onCreateView and removal in onDestroyView tie the receiver to the view's
        // lifetime; both calls use the application context.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(userReceiver, new IntentFilter(ApiUserFacade.USER_INTENT_BROADCAST));
        // The first load may be served from the cache; a forced fetch happens only on a general
        // user event.
        loadWatchlist(false);
        loadFollowedSeries(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(userReceiver);
        super.onDestroyView();
    }

    /**
     * Without a user, or when the request fails, the list is shown empty.
     */
    private void loadWatchlist(boolean forceRefresh) {
        // A failure shows the list as empty rather than keeping the old rows.
        ApiUserFacade.getInstance().user.getWatchlist(forceRefresh, this::showWatchlist,
                error -> showWatchlist(Collections.emptyList()));
    }

    private void loadFollowedSeries(boolean forceRefresh) {
        ApiUserFacade.getInstance().user.getFollowedSeries(forceRefresh, this::showFollowedSeries,
                error -> showFollowedSeries(Collections.emptyList()));
    }

    /**
     * A tap opens the whole watchlist as program pages, at the tapped entry.
     */
    private void showWatchlist(List<Watchlist> watchlist) {
        // Answers can arrive after the view is gone; then the fields point to stale views and
        // nothing is drawn.
        if (getView() == null) return;

        // Built alongside the rows so that row i and programs[i] match; every row's listener
        // shares this list.
        ArrayList<ProgramModel> programs = new ArrayList<>();
        watchlistRows.removeAllViews();
        for (Watchlist item : watchlist) {
            // Only id, title and start are set; all other ProgramModel fields keep their defaults.
            ProgramModel program = new ProgramModel();
            program.programId = item.programId;
            program.programTitle = item.title;
            // The watchlist keeps seconds, programs milliseconds
            program.programStart = item.startTime * 1000L;
            programs.add(program);

            // Captured per row: the third entry gets index 2.
            final int index = programs.size() - 1;
            addRow(watchlistRows, item.title, TimeHelper.formatDayForTimestamp(program.programStart, true) + " "
                    + TimeHelper.format(program.programStart, TimeHelper.Format.ONLY_TIME))
                    .setOnClickListener(v -> SeriesPageFragment.pushProgramPage(this, programs, index));
        }
        watchlistEmpty.setVisibility(watchlist.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showFollowedSeries(List<Follows> followedSeries) {
        if (getView() == null) return;

        followedRows.removeAllViews();
        for (Follows item : followedSeries) {
            // A null meta hides the second line of followed rows.
            addRow(followedRows, item.title, null).setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // The key matches SeriesPageFragment's own "series_id", read by its
                // initWithBundle.
                bundle.putLong("series_id", item.seriesId);
                SeriesPageFragment fragment = new SeriesPageFragment();
                fragment.initWithBundle(bundle);
                getOnFragmentChangeListener().pushFragment(fragment, null, true);
            });
        }
        followedEmpty.setVisibility(followedSeries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private View addRow(LinearLayout rows, String title, String meta) {
        // Inflated against the container without attaching, so it gets the container's layout
        // params and is added once below.
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_program_result_row, rows, false);
        ((TextView) row.findViewById(R.id.result_title)).setText(title);
        TextView metaView = row.findViewById(R.id.result_meta);
        metaView.setText(meta);
        // Hidden rather than left blank, so rows without meta have no empty second line.
        metaView.setVisibility(meta != null ? View.VISIBLE : View.GONE);
        rows.addView(row);
        return row;
    }
}
