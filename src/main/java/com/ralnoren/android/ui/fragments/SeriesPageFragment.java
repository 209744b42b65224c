/*
 * Lists the coming broadcasts of one series, cut down to the user's selected channels, and opens
 * them as a set of program pages. The series id arrives through initWithBundle, from the creator
 * or from saved state in onCreate, and is saved again in onSaveInstanceState. On each resume,
 * refreshData fetches the broadcasts, filters them into the programs field and calls updateUI.
 * updateUI fills the list through the static showPrograms and titles the action bar with the first
 * program. The static helpers and ProgramListAdapter are also used by the search results and the
 * user area pages.
 */
package com.ralnoren.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

/**
 * The coming broadcasts of one series ("series_id") on the user's channels. A tap opens them all as
 * program pages, at the tapped one.
 */
public class SeriesPageFragment extends AbstractListViewFragment<ListView, SeriesPageFragment.ProgramListAdapter> {
    /**
     * The same key is used for the creator's bundle and for saved state, and
     * UserAreaParentFragment writes it as a literal.
     */
    private static final String SERIES_ID = "series_id";

    /**
     * Stays 0 until a bundle is read, and Bundle.getLong gives 0 when the key is absent.
     */
    private long seriesId;
    /**
     * The last answer; null before it or after an error.
     */
    private ArrayList<ProgramModel> programs;
    private TextView errorText;

    /**
     * Called by the creator before the page is pushed, and again from onCreate. A null bundle
     * leaves seriesId as it is, so the creator's id survives a first creation.
     */
    public void initWithBundle(Bundle bundle) {
        if (bundle != null) {
            seriesId = bundle.getLong(SERIES_ID);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation savedInstanceState is null and the creator's id is kept; after
        // recreation the saved id is read back.
        initWithBundle(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_programs);
        if (view == null) {
            return null;
        }

        errorText = view.findViewById(R.id.error_view);
        // The listener reads the programs field at click time, so it always uses the latest
        // answer; pushProgramPage ignores a null list or an out-of-range row.
        setDataAdapter(new ProgramListAdapter(getActivity()));
        listView.setOnItemClickListener((parent, row, position, id) -> pushProgramPage(this, programs, position));

        // This fixed title stands until updateUI replaces it with the first program's title.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ActionBarHelper.setActionBarShowTitle(actionBar, true);
        actionBar.setTitle(R.string.series_page_title);
        actionBar.setSubtitle(null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the page loads the broadcasts again.
        refreshData();
        AnalyticsHelper.trackScreenView(getActivity(), "Series / " + seriesId);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SERIES_ID, seriesId);
    }

    @Override
    protected void refreshData() {
        showLoadingView();

        ApiFacade.getInstance().broadcast.cancelAll();
        ApiFacade.getInstance().broadcast.getSeriesBroadcasts(seriesId, result -> {
            // The answer can arrive after the fragment was removed, and then nothing is touched.
            if (!isAdded()) return;

            // The selection is read when the answer arrives, not when the request was made.
            User.ChannelSelection selection = ApiUserFacade.getInstance().getUser().getChannelSelection();
            programs = new ArrayList<>();
            for (ProgramModel program : result) {
                // Only the selected channels are shown, as on the program page
                program.channels.removeIf(channel -> !selection.contains(channel.channelId));
                // For example, a program on channels 1 and 2 with only 2 selected keeps just
                // channel 2, and a program on channel 1 alone is dropped. removeIf changes the
                // received program objects themselves.
                if (!program.channels.isEmpty()) programs.add(program);
            }
            didTryToDownload = true;
            updateUI();
        }, error -> {
            if (!isAdded()) return;

            // Null rather than an empty list marks the error, so showPrograms shows the load error
            // and not the empty text.
            programs = null;
            didTryToDownload = true;
            updateUI();
        });
    }

    @Override
    protected void updateUI() {
        if (!shouldUpdateUI()) return;

        // showPrograms returns true only when there is at least one program, so get(0) has an
        // item.
        if (showPrograms(dataAdapter, programs, errorText, R.string.series_page_empty)) {
            // The series is named after its first broadcast
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(programs.get(0).programTitle);
            showContentView();
        } else {
            showErrorView();
        }
    }

    /**
     * Another series page is not the same page.
     */
    @Override
    public boolean isSame(@Nullable AbstractBaseFragment openedFragment) {
        // Two series pages count as the same only when their series ids match.
        return super.isSame(openedFragment) && ((SeriesPageFragment) openedFragment).seriesId == seriesId;
    }

    /**
     * Fills the adapter with the programs. Without programs it puts the load error, or emptyText
     * for an empty answer, into errorView and returns false.
     */
    public static boolean showPrograms(ProgramListAdapter adapter, ArrayList<ProgramModel> programs, TextView errorView, int emptyText) {
        // Clearing first means an error or an empty answer leaves no rows from an earlier answer.
        adapter.clear();
        if (programs == null || programs.isEmpty()) {
            // Null gives page_load_error. An empty list gives the caller's text: series_page_empty
            // here, search_empty on the search page.
            errorView.setText(programs == null ? R.string.page_load_error : emptyText);
            return false;
        }
        adapter.addAll(programs);
        return true;
    }

    /**
     * Opens the programs as swipeable program pages, at the given index.
     */
    public static void pushProgramPage(AbstractBaseFragment from, ArrayList<ProgramModel> programs, int index) {
        // With a null list or an index outside 0..size-1, nothing is pushed.
        if (programs == null || index < 0 || index >= programs.size()) return;

        Bundle bundle = new Bundle();
        bundle.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, index);
        // A new list is stored, so later changes to the caller's list do not change the pushed
        // pages; the ProgramModel objects are shared.
        bundle.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, new ArrayList<>(programs));
        ProgramPageFragment fragment = new ProgramPageFragment();
        fragment.initWithBundle(bundle);
        from.getOnFragmentChangeListener().pushFragment(fragment, null, true);
    }

    /**
     * Rows of programs: the title with season and episode, then day, time and channels.
     */
    public static class ProgramListAdapter extends ArrayAdapter<ProgramModel> {

        /**
         * The layout given to super is only the default; getView inflates its own rows.
         */
        public ProgramListAdapter(Context context) {
            super(context, R.layout.list_program_result_row);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reused rows are overwritten field by field, so every view in the row must be set
            // here.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_program_result_row, parent, false);
            ProgramModel program = getItem(position);

            String title = program.programTitle;
            // Both numbers must be positive, so season 2 with episode 0 shows the plain title.
            if (program.programSeasonNumber > 0 && program.programEpisodeNumber > 0) {
                title = getContext().getString(R.string.result_title_episode, title,
                        program.programSeasonNumber, program.programEpisodeNumber);
            }
            ((TextView) row.findViewById(R.id.result_title)).setText(title);
            ((TextView) row.findViewById(R.id.result_meta)).setText(formatTimeAndChannels(program));
            return row;
        }

        /**
         * Day and time, then the channels when there are any.
         */
        private static String formatTimeAndChannels(ProgramModel program) {
            // The day label and the start time are joined by a space, both from the same
            // programStart in milliseconds.
            String time = TimeHelper.formatDayForTimestamp(program.programStart, true) + " "
                    + TimeHelper.format(program.programStart, TimeHelper.Format.ONLY_TIME);
            String channels = program.channelNames();
            // When channelNames is empty, only the time is shown, with no trailing separator.
            return channels.isEmpty() ? time : time + " \u00b7 " + channels;
        }
    }
}
