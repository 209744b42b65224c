/*
 * Opens programme pages from the movies list and checks what they show. Tapping a row opens a
 * pager, and moving the pager shows the next programme. The details test compares the cast, crew,
 * ratings, duration and remaining time with the server's programme record, then taps a cast name
 * and follows the search it starts. Tapping the IMDb rating loads a web page. Two edge cases are
 * covered: a page given an empty programme list must open and close, and a tapped row must still
 * show its listed title and time when the API address points at a port with no listener. films,
 * programmes, assertShows, assertPeople and minutes are helpers shared by these tests.
 */
package com.ralnoren.android.ui.fragments.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.FilterModel.Broadcast;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.Browse;
import com.ralnoren.android.ui.fragments.filter.MoviesFilterFragment;
import com.ralnoren.android.util.TimeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ProgramPageFragmentTest {

    /** Job 7: a row below the ad opens its programme's page, and a swipe shows the next programme. */
    @Test
    public void rowOpensItsPageAndSwipeMovesOn() {
        MainActivity activity = films();
        Browse.pick(1L);
        List<Broadcast> programmes = programmes();
        // Tap 5 is expected to open the fourth programme, at index 3, because the ad row is
        // counted among the tapped rows but not among the programmes.
        Browse.tap(5);

        assertShows(Browse.program(), programmes.get(3));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        // Setting the pager item stands in for a swipe. It must show the next programme in the
        // list.
        pager.setCurrentItem(4);
        assertShows(Browse.program(), programmes.get(4));
    }

    /** Job 7 and 3: the film on now with the stand-in's people, ratings and times; a cast name searches. */
    @Test
    public void showsDetailsAndCastNameSearches() throws Exception {
        MainActivity activity = films();
        Broadcast film = programmes().get(0);
        Browse.tap(1);
        View page = Browse.program();
        JSONObject info = Browse.server("/broadcast-v5/program?id=" + film.programId).getJSONObject("program");

        ViewGroup cast = page.findViewById(R.id.program_cast_list);
        assertPeople(info.getJSONArray("actors"), cast);
        assertPeople(info.getJSONArray("crew"), page.findViewById(R.id.program_directors_list));
        JSONArray ratings = info.getJSONArray("ratings");
        // The double is turned into text with Java's default formatting, so a score of 8 is
        // expected as "8.0".
        assertEquals(ratings.getJSONObject(0).getDouble("score") + "", Browse.text(page, R.id.program_ratings_imdb_rating));
        // The second rating row is visible only when the server sends more than one rating.
        assertEquals(ratings.length() > 1, page.findViewById(R.id.program_ratings_rt).isShown());
        if (ratings.length() > 1) assertEquals(ratings.getJSONObject(1).getInt("critics_rating") + "%", Browse.text(page, R.id.program_ratings_rt_rating));
        // Whole minutes, rounded down. For example, 5,430,000 ms gives "90 min".
        assertEquals((film.programEnd - film.programStart) / 60000 + " min", Browse.text(page, R.id.program_duration));
        String end = Browse.text(page, R.id.program_end);
        // Matches text such as "Ends at 21:30 (1 h 20 min left)". The hour part and the minute
        // part are each optional.
        Matcher left = Pattern.compile("Ends at " + Pattern.quote(TimeHelper.format(film.programEnd, TimeHelper.Format.ONLY_TIME))
                + " \\((\\d+ h ?)?(\\d+ min )?left\\)").matcher(end);
        assertTrue(end, left.matches());
        // The parsed remaining time must be within 1.5 minutes of the actual remaining time. For
        // example, "1 h 20 min" gives 80.
        assertEquals((film.programEnd - System.currentTimeMillis()) / 60000.0, 60 * minutes(left.group(1)) + minutes(left.group(2)), 1.5);

        cast.getChildAt(0).performClick();
        // The cast click must start an activity. This reads the intent it started.
        Intent search = shadowOf(activity.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        String name = info.getJSONArray("actors").getJSONObject(0).getString("name");
        assertEquals(name, search.getStringExtra(SearchManager.QUERY));
        Browse.page(SearchResultsFragment.class);
        // Host.top() is read for the top activity rather than reusing the earlier activity
        // reference.
        assertEquals(name, ((MainActivity) Host.top()).getSupportActionBar().getTitle());
        assertTrue(Browse.list().getCount() > 0);
    }

    /** Job 7: the IMDb rating opens the stand-in's IMDb id as a web page under the programme's title. */
    @Test
    public void ratingOpensItsWebPage() {
        MainActivity activity = films();
        Broadcast film = programmes().get(0);
        Browse.tap(1);
        Browse.program().findViewById(R.id.program_ratings_imdb).performClick();
        WebView web = Browse.page(WebViewFragment.class).getView().findViewById(R.id.webview);
        assertEquals("http://www.imdb.com/title/" + film.getRatingBySource(ProgramRating.RatingType.IMDB).ratingId,
                shadowOf(web).getLastLoadedUrl());
        assertEquals(film.programTitle, activity.getSupportActionBar().getTitle());
    }

    /** Rule: a page opens with no programmes, and shows the listed programme when the server does not answer. */
    @Test
    public void opensWithoutProgrammesOrServer() throws IOException {
        MainActivity activity = films();
        Broadcast film = programmes().get(0);
        // A page given an empty programme list must still open, get a view, and be closed with
        // back.
        ProgramPageFragment empty = new ProgramPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("program_programs", new ArrayList<ProgramModel>());
        empty.initWithBundle(args);
        activity.pushFragment(empty);
        AppFlow.until(() -> AppFlow.page(activity) == empty && empty.getView() != null);
        activity.onBackPressed();

        String api = System.getProperty(ApiFacade.API_URL_PROPERTY);
        // Binds port 0 to get a free port, then closes the socket when the block ends, so nothing
        // is listening on it when the API address is pointed there.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiFacade.API_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            Browse.tap(1);
            assertShows(Browse.program(), film);
        } finally {
            System.setProperty(ApiFacade.API_URL_PROPERTY, api);
        }
    }

    private static MainActivity films() {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        Browse.menu(activity, LeftMenuItem.MOVIES);
        Browse.page(MoviesFilterFragment.class);
        return activity;
    }

    private static List<Broadcast> programmes() {
        Browse.page(MoviesFilterFragment.class);
        List<Broadcast> programmes = new ArrayList<>();
        for (Object row : Browse.rows()) {
            // Only ordinary programme rows are kept, so the ad row does not shift the indices.
            if (((Broadcast) row).rowType == RowType.NORMAL) programmes.add((Broadcast) row);
        }
        return programmes;
    }

    private static void assertShows(View page, Broadcast programme) {
        assertEquals(programme.programTitle, Browse.text(page, R.id.program_title));
        assertEquals(TimeHelper.format(programme.programStart, TimeHelper.Format.ONLY_TIME), Browse.text(page, R.id.program_time));
    }

    /** The people's names in order, each with the role, or the function when it has none. */
    private static void assertPeople(JSONArray people, ViewGroup rows) throws Exception {
        assertEquals(people.length(), rows.getChildCount());
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            assertEquals(person.getString("name"), Browse.text(rows.getChildAt(i), R.id.cast_name));
            // A null role falls back to the person's function.
            assertEquals(person.getString(person.isNull("role") ? "function" : "role"), Browse.text(rows.getChildAt(i), R.id.cast_role));
        }
    }

    private static long minutes(String text) {
        // A missing group counts as 0. Otherwise only the digits are kept, so "1 h " gives 1 and
        // "20 min " gives 20.
        return text == null ? 0 : Long.parseLong(text.replaceAll("\\D", ""));
    }
}
