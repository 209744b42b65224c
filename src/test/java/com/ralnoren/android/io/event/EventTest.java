/*
 * Tests EventHelper.readUrl and each event it returns by running the event on the visible page of
 * a first-run MainActivity, then checking dialogs, pages, drawer state, started intents, or the
 * server's watchlist and follows. A URL is the prefix joined directly to the event name, then
 * slash-separated, URL-encoded arguments. readUrl returns null for any URL it refuses. Server
 * calls and drawer animation finish later, so checks wait with until.
 */
package com.ralnoren.android.io.event;

import static com.ralnoren.android.AppFlow.page;
import static com.ralnoren.android.AppFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.Answer;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.UserDetails;
import com.ralnoren.android.api.user.model.Follows;
import com.ralnoren.android.api.user.model.Watchlist;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.Browse;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.ui.fragments.filter.MoviesFilterFragment;
import com.ralnoren.android.ui.fragments.program.WebViewFragment;
import com.ralnoren.android.util.EventHelper;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Reads the facade's user field directly.
     */
    private static UserDetails user() {
        return ApiUserFacade.getInstance().user;
    }

    /** Runs the URL's event on the visible page, as MainActivity does with its "event" extra. */
    private static void run(MainActivity main, String url) {
        // The visible page must be an AbstractBaseFragment, or the cast throws.
        EventHelper.readUrl(url).executeWithContext((AbstractBaseFragment) page(main));
    }

    /**
     * Start of the programme's first broadcast from the server. Callers divide by 1000 because
     * event URLs take seconds.
     */
    private static long firstStart(String programId) throws Exception {
        return Browse.server("/broadcast-v5/program/broadcasts?id=" + programId)
                .getJSONArray("broadcasts").getJSONObject(0).getLong("start");
    }

    /**
     * Pops the next intent the application started. Returns null once none are left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Job 15 through the launch path: the "event" extra reaches MainActivity, and openProgram opens that broadcast's page. */
    @Test
    public void openProgramFromLaunchIntent() throws Exception {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        long start = firstStart("mv1");
        // The event extra goes through LaunchActivity, as a tap from outside would.
        Host.start(new Intent(main, LaunchActivity.class)
                .putExtra(MainActivity.INTENT_EVENT_DATA, "guide.exampleopenProgram/mv1/" + start / 1000));

        View page = Browse.program();
        assertEquals("The Long Tide", Browse.text(page, R.id.program_title));
        // The shown time matches that broadcast's start, so the seconds in the URL picked it.
        assertEquals(TimeHelper.format(start, TimeHelper.Format.ONLY_TIME), Browse.text(page, R.id.program_time));
    }

    /** Job 15: dialog shows its decoded title, message and button; without title or button it shows no title and OK. */
    @Test
    public void dialogShowsDecodedTexts() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // '+' decodes to a space and %2F to '/', so an encoded slash stays inside the message
        // instead of splitting it.
        run(main, "guide.exampledialog/Quiz+night/Half%2Fprice%20tonight/Got+it");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quiz night", shadowOf(dialog).getTitle().toString());
        assertEquals("Half/price tonight", shadowOf(dialog).getMessage().toString());
        assertEquals("Got it", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // The empty segment between the slashes gives an empty title. With no third argument, the
        // button is the platform OK.
        run(main, "guide.exampledialog//Plain");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals("Plain", shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    /** Job 15: addToWatchlist puts the broadcast on the server's watchlist with its alert; removeFromWatchlist takes it off. */
    @Test
    public void watchlistEventsChangeServerWatchlist() throws Exception {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        long seconds = firstStart("mv1") / 1000;
        // The URL carries seconds. Alerts are checked in milliseconds, hence seconds * 1000.
        run(main, "guide.exampleaddToWatchlist/mv1/" + seconds);
        until(() -> user().programHasAlert("mv1", seconds * 1000));
        List<Watchlist> list = Answer.ok(a -> user().getWatchlist(true, a, a));
        assertEquals(1, list.size());
        assertEquals("mv1", list.get(0).programId);
        // The watchlist keeps the start in seconds, equal to the URL value.
        assertEquals(seconds, list.get(0).startTime);

        run(main, "guide.exampleremoveFromWatchlist/mv1/" + seconds);
        until(() -> !user().programHasAlert("mv1", seconds * 1000));
        assertTrue(Answer.<List<Watchlist>>ok(a -> user().getWatchlist(true, a, a)).isEmpty());
    }

    /** Job 15: follow with a mode, follow without one (NEW_OFF) and unfollow change the server's follows. */
    @Test
    public void followEventsChangeServerFollows() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // The mode is given in lower case. The next URL omits it.
        run(main, "guide.examplefollow/301/new_on");
        run(main, "guide.examplefollow/302");
        until(() -> user().getFollowModeForSeries(301) == FollowMode.NEW_ON
                && user().getFollowModeForSeries(302) == FollowMode.NEW_OFF);
        // Reloads the follows, so the modes checked next come from the server's answer.
        Answer.<List<Follows>>ok(a -> user().getFollowedSeries(true, a, a));
        assertEquals(FollowMode.NEW_ON, user().getFollowModeForSeries(301));
        assertEquals(FollowMode.NEW_OFF, user().getFollowModeForSeries(302));

        run(main, "guide.exampleunfollow/301");
        until(() -> user().getFollowModeForSeries(301) == FollowMode.NOT_FOLLOWED);
        Answer.<List<Follows>>ok(a -> user().getFollowedSeries(true, a, a));
        assertEquals(FollowMode.NOT_FOLLOWED, user().getFollowModeForSeries(301));
        assertEquals(FollowMode.NEW_OFF, user().getFollowModeForSeries(302));
    }

    /** Job 15: openSeries, openMenuItem (any case) and openModalWebview open their pages. */
    @Test
    public void pageEventsOpenTheirPages() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // The series page title is the series' name.
        run(main, "guide.exampleopenSeries/301");
        Browse.page(SeriesPageFragment.class);
        assertEquals("Harbour Lights", main.getSupportActionBar().getTitle());

        run(main, "guide.exampleopenMenuItem/Movies");
        Browse.page(MoviesFilterFragment.class);

        // The web address is percent-encoded so its slashes stay in one argument. The second
        // argument becomes the action bar title.
        run(main, "guide.exampleopenModalWebview/https%3A%2F%2Freviews.example%2Fm%2Fthe_long_tide/Rotten+Tomatoes");
        WebView web = Browse.page(WebViewFragment.class).getView().findViewById(R.id.webview);
        assertEquals("https://reviews.example/m/the_long_tide", shadowOf(web).getLastLoadedUrl());
        assertEquals("Rotten Tomatoes", main.getSupportActionBar().getTitle());
    }

    /** Job 15: rightMenu opens the right drawer, and a second one closes it. */
    @Test
    public void rightMenuTogglesRightDrawer() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        run(main, "guide.examplerightMenu");
        // computeScroll moves the drawer's settle animation on at each poll, so its open state can
        // change while the test waits.
        until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.RIGHT);
        });
        run(main, "guide.examplerightMenu");
        until(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.RIGHT);
        });
    }

    /** Job 15: share starts a chooser around ACTION_SEND with the decoded text; externalApp views its first decoded URI, if an app handles it. */
    @Test
    public void shareAndExternalAppStartOutsideIntents() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        while (nextStarted() != null) ;
        // %20 and '+' both decode to a space.
        run(main, "guide.exampleshare/Twitter/Hello%20TV+guide");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Hello TV guide", send.getStringExtra(Intent.EXTRA_TEXT));

        // Both arguments are encoded URIs. Only the first one is started, as the null check below
        // shows.
        run(main, "guide.exampleexternalApp/bWFya2V0Oi8vZGV0YWlscz9pZD1jb20uZXhhbXBsZS5xdWl6/aHR0cHM6Ly9wbGF5LmV4YW1wbGUvYXBwP2lkPXF1aXo=");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.quiz", view.getDataString());
        assertNull(nextStarted());

        // From here Robolectric starts only intents some activity resolves, and nothing resolves
        // this URI, so nothing starts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        run(main, "guide.exampleexternalApp/bWFya2V0Oi8vZGV0YWlscz9pZD1jb20uZXhhbXBsZS5xdWl6");
        assertNull(nextStarted());
    }

    /** Job 15: the URLs readUrl refuses, and those each event refuses for its own arguments. */
    @Test
    public void refusedUrls() {
        // Covers a missing or misplaced prefix, a wrongly cased or unknown event name, missing
        // arguments, non-numeric, negative or overflowing numbers, an invalid mode, bad percent
        // escapes, a query string, and web addresses that are neither http nor https.
        String[] refused = {
                null, "", "guide.example", "openProgram/mv1", "guide.example/openProgram/mv1", "guide.exampleOpenProgram/mv1",
                "guide.exampleunknown/1", "guide.exampleaddToWatchlist/mv1", "guide.exampleremoveFromWatchlist/mv1",
                "guide.exampledialog/Title", "guide.exampledialog/Title/", "guide.exampleopenProgram", "guide.examplefollow",
                "guide.exampleunfollow", "guide.exampleopenSeries", "guide.exampleopenMenuItem", "guide.exampleshare/twitter",
                "guide.exampleexternalApp", "guide.exampleopenModalWebview",
                "guide.exampleaddToWatchlist/mv1/soon", "guide.exampleaddToWatchlist/mv%201/100",
                "guide.exampleremoveFromWatchlist/mv1/-5", "guide.exampledialog/Title/%ZZ",
                "guide.exampleopenProgram/mv1/today", "guide.exampleopenProgram/mv1?x=1",
                "guide.examplefollow/abc", "guide.examplefollow/301/SOMETIMES", "guide.examplefollow/301/not_followed",
                "guide.exampleunfollow/3o1", "guide.exampleopenSeries/99999999999999999999",
                "guide.exampleopenModalWebview/javascript%3Aalert(1)", "guide.exampleopenModalWebview/ftp%3A%2F%2Fhost.example",
                "guide.exampleopenModalWebview/%ZZ",
        };
        for (String url : refused) {
            // The URL is the failure message, naming the entry that was accepted.
            assertNull(url, EventHelper.readUrl(url));
        }
    }
}
