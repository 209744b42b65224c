/*
 * Checks the filtered programme lists behind the left-menu pages. The first test walks each menu
 * page, picks day 1, and checks the action bar title and each row title against a regular
 * expression. The second checks that the mode buttons on the movies, sports and series pages
 * shorten the day-1 list to rows that pass a test, and that the top-list page contains only films
 * rated 7 or more on IMDb. The third compares today's kids list with server keys fetched at times
 * just before and just after the page loaded. programmes drops the ad row, checks each row's start
 * day and where the ad sits, and refuses an empty list.
 */
package com.ralnoren.android.ui.fragments.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.FilterModel.Broadcast;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.Browse;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AbstractFilterFragmentTest {

    /** Job 6: each menu page lists the picked day's programmes of its type (by the stand-in's titles). */
    @Test
    public void eachMenuPageListsItsTypeForThePickedDay() {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        // Each entry holds the menu item, the expected title resource, and a regular expression
        // that every row title on that page must fully match.
        Object[][] pages = {
                {LeftMenuItem.MOVIES, R.string.menu_movies, "The Long Tide|Glass Harbour|Northern Lights Express|A Quiet Fortune"
                        + "|The Last Train|Signal Lost|Iron Meadow|Paper Kingdoms"},
                {LeftMenuItem.SPORTS, R.string.menu_sports, ".+ v .+|Sports Roundup"},
                {LeftMenuItem.SERIES, R.string.menu_series, "Harbour Lights|The Night Desk"},
                {LeftMenuItem.REALITY, R.string.menu_reality, "Island Escape"},
                {LeftMenuItem.ENTERTAINMENT, R.string.menu_entertainment, "Quiz Royale|Saturday Night Laughs|Stand-Up Showcase|Talent Street"},
                {LeftMenuItem.DOCUMENTARIES, R.string.menu_docs, "Wild Coasts|Inside the Engine|The Salt Road|Cities at Night"},
                {LeftMenuItem.KIDS, R.string.menu_kids, "Rocket Rabbits"}};
        for (Object[] page : pages) {
            // The previous page is remembered so the wait below only ends once the menu has
            // actually replaced it.
            Fragment before = AppFlow.page(activity);
            Browse.menu(activity, (LeftMenuItem) page[0]);
            AppFlow.until(() -> AppFlow.page(activity) != before);
            Browse.page(AbstractFilterFragment.class);
            // Picks day 1 and then waits for the page again, so the rows read are from the
            // reloaded list.
            Browse.pick(1L);
            Browse.page(AbstractFilterFragment.class);
            assertEquals(activity.getString((int) page[1]), activity.getSupportActionBar().getTitle());
            // The title is used as the failure message, so a failing row names itself.
            for (Broadcast row : programmes(1)) assertTrue(row.programTitle, row.programTitle.matches((String) page[2]));
        }
    }

    /** Job 6: the buttons narrow films to the top list, sport to live and series to new; the top list page. */
    @Test
    public void buttonsNarrowToTopLiveAndNewAndTopListPage() {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        Browse.menu(activity, LeftMenuItem.MOVIES);
        assertNarrowed(MoviesFilterFragment.class, R.id.fab_movies_top_mode, row -> row.getRatingBySource(ProgramRating.RatingType.IMDB).ratingScore >= 7);
        Browse.menu(activity, LeftMenuItem.SPORTS);
        assertNarrowed(SportsFilterFragment.class, R.id.fab_sports_live_mode, row -> row.programIsLive);
        Browse.menu(activity, LeftMenuItem.SERIES);
        assertNarrowed(SeriesFilterFragment.class, R.id.fab_series_new_mode, row -> row.programIsNew);

        // The top list is opened by calling clickedMenu directly instead of through the drawer.
        activity.clickedMenu(LeftMenuItem.MOVIES_TOPLIST);
        Browse.page(TopListFragment.class);
        Browse.pick(1L);
        Browse.page(TopListFragment.class);
        assertEquals(activity.getString(R.string.filter_title_top_list), activity.getSupportActionBar().getTitle());
        for (Broadcast row : programmes(1)) assertTrue(row.getRatingBySource(ProgramRating.RatingType.IMDB).ratingScore >= 7);
    }

    /** Rule: the list of today leaves out the programmes that have ended (the stand-in lists them from 06:00). */
    @Test
    public void endedProgrammesAreLeftOut() throws Exception {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        // Times taken just before and just after the page loads bracket the moment its list was
        // built. Each one is passed to Browse.keys below.
        long before = System.currentTimeMillis();
        Browse.menu(activity, LeftMenuItem.KIDS);
        Browse.page(KidsFilterFragment.class);
        long after = System.currentTimeMillis();
        // The filter range runs from the start of today to one millisecond before the end of
        // today, so nothing from tomorrow is included.
        String path = "/broadcast-v5/filter?type=700&list=all&provider=2&from=" + TimeHelper.getStartOfDayInMs(0)
                + "&to=" + (TimeHelper.getEndOfDayInMs(0) - 1);
        List<String> shown = new ArrayList<>();
        // Rows are keyed as programme id and start time joined by @, so a programme shown twice at
        // different times counts as two keys.
        for (Broadcast row : programmes(0)) shown.add(row.programId + "@" + row.programStart);
        assertTrue(shown.equals(Browse.keys(path, before)) || shown.equals(Browse.keys(path, after)));
    }

    /** Tomorrow, the button leaves a shorter list whose rows all pass the test. */
    private static void assertNarrowed(Class<? extends AbstractFilterFragment> type, int button, Predicate<Broadcast> test) {
        // The page object is kept from before the reload, and its view is where the mode button is
        // found.
        AbstractFilterFragment page = Browse.page(type);
        Browse.pick(1L);
        Browse.page(AbstractFilterFragment.class);
        List<Broadcast> all = programmes(1);
        page.getView().findViewById(button).performClick();
        Browse.page(AbstractFilterFragment.class);
        List<Broadcast> narrowed = programmes(1);
        // The list must be strictly shorter, so the button has to remove at least one row.
        assertTrue(narrowed.size() < all.size());
        for (Broadcast row : narrowed) assertTrue(row.programTitle, test.test(row));
    }

    /** The rows but the ad, each checked to start on the day; the ad is at row 3, or last in a shorter list. */
    private static List<Broadcast> programmes(int day) {
        List<Broadcast> programmes = new ArrayList<>();
        List<Broadcast> rows = Browse.rows();
        for (Broadcast row : rows) {
            if (row.rowType == RowType.INLINE_AD) continue;
            // The start time must fall in the half-open day span, from the start of the day up to,
            // but not including, the end of the day.
            assertTrue(row.programStart >= TimeHelper.getStartOfDayInMs(day) && row.programStart < TimeHelper.getEndOfDayInMs(day));
            programmes.add(row);
        }
        // The ad must be at index 3, or at the last index if the list has fewer than four rows.
        // For example, 10 rows need it at 3, and 3 rows need it at 2.
        assertEquals(RowType.INLINE_AD, rows.get(Math.min(3, rows.size() - 1)).rowType);
        // Fails when the only row was the ad.
        assertFalse(programmes.isEmpty());
        return programmes;
    }
}
