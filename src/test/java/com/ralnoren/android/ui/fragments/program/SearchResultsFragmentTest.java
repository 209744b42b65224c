/*
 * Runs two searches in a row the same way the action bar's search view sends them, and checks each
 * result list against the server's search answer. The second query must refresh the same results
 * page instead of creating a new one, and must log its screen view exactly once. A tapped row must
 * then open its programme at the matching pager position.
 */
package com.ralnoren.android.ui.fragments.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.Browse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {

    /** Job 3: a search lists the stand-in's matches, a new query refreshes the same page once, a row opens its programme. */
    @Test
    public void listsMatchesRefreshesForNewQueryAndOpensProgramme() throws Exception {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        SearchResultsFragment page = search(activity, "Harbour");
        assertSame(page, search(activity, "Wild"));
        // Exactly one view_item log for the second query means the refresh reported the screen
        // once, not again on reload.
        assertEquals(1, ShadowLog.getLogsForTag("FA").stream()
                .filter(log -> log.msg.equals("view_item {item_category=screen, item_name=Search / Wild}")).count());

        List<ProgramModel> rows = Browse.rows();
        Browse.tap(1);
        // Tap 1 must show rows.get(1), and the pager must open at item 1.
        assertEquals(rows.get(1).programTitle, Browse.text(Browse.program(), R.id.program_title));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    /** Sends the query as the action bar's search view does; checks the page against the stand-in's answer. */
    private static SearchResultsFragment search(MainActivity activity, String query) throws Exception {
        // The expected keys are fetched before the intent is sent and again after the page loads,
        // and either fetch is accepted.
        List<String> before = Browse.keys("/broadcast-v5/search?q=" + query, 0);
        activity.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(activity, MainActivity.class).putExtra(SearchManager.QUERY, query));
        // Waits until the action bar title equals the query, which marks the search page as
        // loaded.
        AppFlow.until(() -> query.equals(((MainActivity) Host.top()).getSupportActionBar().getTitle()));
        SearchResultsFragment page = Browse.page(SearchResultsFragment.class);
        // The search must be handled by the existing activity, not one stacked on top of it.
        assertSame(activity, Host.top());
        List<String> shown = Browse.programKeys();
        assertTrue(shown.equals(before) || shown.equals(Browse.keys("/broadcast-v5/search?q=" + query, 0)));
        return page;
    }
}
