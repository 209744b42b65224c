package com.ralnoren.android.ui.fragments.program;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.AnalyticsHelper;

import java.util.ArrayList;

/**
 * The broadcasts found for a search text ("query"), titled with it. MainActivity keeps one such
 * page and gives it each new query. A tap opens the results as program pages at the tapped one.
 */
public class SearchResultsFragment extends AbstractListViewFragment<ListView, SeriesPageFragment.ProgramListAdapter> {
    private static final String QUERY = "query";

    private String query;
    /**
     * The last answer; null before it or after an error.
     */
    private ArrayList<ProgramModel> programs;
    private TextView errorText;
    /**
     * Set when a query came while the page was paused (a search from this page); it is searched
     * already, so the resume that follows does not search again.
     */
    private boolean searchedWhilePaused;

    public void initWithBundle(Bundle bundle) {
        if (bundle != null) {
            query = bundle.getString(QUERY);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWithBundle(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_programs);
        if (view == null) {
            return null;
        }

        errorText = view.findViewById(R.id.error_view);
        setDataAdapter(new SeriesPageFragment.ProgramListAdapter(getActivity()));
        listView.setOnItemClickListener((parent, row, position, id) ->
                SeriesPageFragment.pushProgramPage(this, programs, position));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!searchedWhilePaused) refreshData();
        searchedWhilePaused = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(QUERY, query);
    }

    /**
     * Searches for the current query. A page without a view searches once it is shown again.
     */
    @Override
    public void refreshData() {
        if (getView() == null || query == null) return;
        searchedWhilePaused = !isResumed();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ActionBarHelper.setActionBarShowTitle(actionBar, true);
        actionBar.setTitle(query);
        actionBar.setSubtitle(R.string.search_subtitle);
        AnalyticsHelper.trackScreenView(getActivity(), "Search / " + query);
        showLoadingView();

        // A newer query replaces the answer to an older one still on its way
        ApiFacade.getInstance().broadcast.cancelAll();
        ApiFacade.getInstance().broadcast.search(query, result -> {
            if (!isAdded()) return;

            programs = result;
            didTryToDownload = true;
            updateUI();
        }, error -> {
            if (!isAdded()) return;

            programs = null;
            didTryToDownload = true;
            updateUI();
        });
    }

    @Override
    protected void updateUI() {
        if (!shouldUpdateUI()) return;

        if (SeriesPageFragment.showPrograms(dataAdapter, programs, errorText, R.string.search_empty)) {
            listView.setSelection(0);
            showContentView();
        } else {
            showErrorView();
        }
    }
}
