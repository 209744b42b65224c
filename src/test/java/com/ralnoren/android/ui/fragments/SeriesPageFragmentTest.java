/*
 * Takes a fresh first-run app into the series menu, opens a programme from day 1, and follows that
 * programme's series button to the series page. The series id is read from the server's programme
 * record. The expected row keys are fetched from the server once before the click and once after
 * it. The test passes if the shown list matches either fetch. Before the click, channel 9 is
 * removed from the user's selection, and every row on the series page must then use only selected
 * channels.
 */
package com.ralnoren.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.filter.SeriesFilterFragment;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SeriesPageFragmentTest {

    /** Job 8: the series button lists the series' coming broadcasts (as the stand-in has them) on the selected channels; a row opens its programme. */
    @Test
    public void listsTheSeriesAndOpensAProgramme() throws Exception {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        Browse.menu(activity, LeftMenuItem.SERIES);
        Browse.page(SeriesFilterFragment.class);
        // Selects day 1 in the filter page's picker.
        Browse.pick(1L);
        // Reads list position 1 before it is tapped, so its programme id and title are known
        // afterwards.
        FilterModel.Broadcast episode = (FilterModel.Broadcast) Browse.page(SeriesFilterFragment.class).listView.getItemAtPosition(1);
        Browse.tap(1);

        // The series id comes from the server's programme endpoint, not from the UI, so the
        // expected list does not depend on what the page renders.
        long series = Browse.server("/broadcast-v5/program?id=" + episode.programId).getJSONObject("program").getLong("series_id");
        // First snapshot of the expected keys, taken before the series page loads.
        List<String> before = Browse.keys("/broadcast-v5/series?id=" + series, 0);
        Set<Integer> selection = ApiUserFacade.getInstance().getUser().getChannelSelection();
        selection.remove(9); // One TV HD, which carries One TV's broadcasts
        Browse.program().findViewById(R.id.program_btn_series).performClick();

        Browse.page(SeriesPageFragment.class);
        List<String> shown = Browse.programKeys();
        // Either snapshot is accepted, so a server list that changes between the two reads still
        // passes.
        assertTrue(shown.equals(before) || shown.equals(Browse.keys("/broadcast-v5/series?id=" + series, 0)));
        assertEquals(episode.programTitle, activity.getSupportActionBar().getTitle());

        List<ProgramModel> rows = Browse.rows();
        // One TV must still appear even after channel 9 was removed from the selection.
        assertTrue(rows.stream().anyMatch(row -> row.channelNames().contains("One TV")));
        assertTrue(rows.stream().allMatch(row -> row.channels.stream().allMatch(channel -> selection.contains(channel.channelId))));
        // The tapped position, the row read from rows, and the pager item checked below are all 2.
        Browse.tap(2);
        assertEquals(TimeHelper.format(rows.get(2).programStart, TimeHelper.Format.ONLY_TIME),
                Browse.text(Browse.program(), R.id.program_time));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
