/*
 * Exercises MainActivity's navigation drawer and lifecycle: the page behind each left-menu entry,
 * back handling with an open drawer, a restart after a stale session, and the login label
 * following user events. Each test starts from AppFlow.firstRun and waits with AppFlow.until,
 * since page changes happen asynchronously. Screen views are counted from Robolectric's log for
 * tag "FA", so a test can tell whether What's on was shown again.
 */
package com.ralnoren.android.ui;

import static com.ralnoren.android.AppFlow.page;
import static com.ralnoren.android.AppFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.Answer;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.Browse;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.fragments.filter.DocsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.EntertainmentFilterFragment;
import com.ralnoren.android.ui.fragments.filter.KidsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.MoviesFilterFragment;
import com.ralnoren.android.ui.fragments.filter.RealityFilterFragment;
import com.ralnoren.android.ui.fragments.filter.SeriesFilterFragment;
import com.ralnoren.android.ui.fragments.filter.SportsFilterFragment;
import com.ralnoren.android.ui.fragments.settings.SettingsFragment;
import com.ralnoren.android.ui.fragments.subscription.SubscribeFragment;
import com.ralnoren.android.ui.fragments.userprofile.MemberFragment;
import com.ralnoren.android.ui.fragments.userprofile.UserAreaParentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 2: each left-menu entry opens its page (Privacy its link), with no What's on in between; the right drawer holds the user area under "root". */
    @Test
    public void menuEntriesOpenTheirPages() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // The expected page for each entry; PRIVACY is left out because it opens a link instead of
        // a page.
        Map<LeftMenuItem, Class<?>> pages = new HashMap<>();
        pages.put(LeftMenuItem.WHATSON, WhatsOnFragment.class);
        pages.put(LeftMenuItem.SETTINGS, SettingsFragment.class);
        pages.put(LeftMenuItem.SUBSCRIBE, SubscribeFragment.class);
        pages.put(LeftMenuItem.MOVIES, MoviesFilterFragment.class);
        pages.put(LeftMenuItem.SPORTS, SportsFilterFragment.class);
        pages.put(LeftMenuItem.SERIES, SeriesFilterFragment.class);
        pages.put(LeftMenuItem.REALITY, RealityFilterFragment.class);
        pages.put(LeftMenuItem.ENTERTAINMENT, EntertainmentFilterFragment.class);
        pages.put(LeftMenuItem.DOCUMENTARIES, DocsFilterFragment.class);
        pages.put(LeftMenuItem.KIDS, KidsFilterFragment.class);
        pages.put(LeftMenuItem.LOGIN, MemberFragment.class);
        Set<LeftMenuItem> seen = new HashSet<>();
        // The number of What's on views logged before any entry is tapped, the baseline for both
        // later checks.
        long whatsOnViews = screenViews("WhatsOn");

        for (int position = 0; position < main.drawerAdapter.getCount(); position++) {
            LeftMenuItem item = main.drawerAdapter.getItem(position).id;
            // Entries with a null id are skipped and not counted.
            if (item == null) continue;
            seen.add(item);
            main.navigationList.performItemClick(null, position, position);
            if (item == LeftMenuItem.PRIVACY) {
                // getNextStartedActivity also removes the Intent, so it is not seen again later.
                Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(main.getString(R.string.privacy_policy_link), view.getDataString());
            } else {
                until(() -> pages.get(item).isInstance(page(main)));
            }
        }
        // Eleven mapped entries plus PRIVACY; a missing entry lowers the count, and an unmapped
        // one would make pages.get return null in the wait above.
        assertEquals(pages.size() + 1, seen.size());
        // The loop logged no What's on view, while the explicit clickedMenu below logs exactly
        // one.
        assertEquals(whatsOnViews, screenViews("WhatsOn"));
        main.clickedMenu(LeftMenuItem.WHATSON);
        until(() -> page(main) instanceof WhatsOnFragment);
        assertEquals(whatsOnViews + 1, screenViews("WhatsOn"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.right_navigation_view) instanceof UserAreaParentFragment);
        // The first back stack entry is named "root".
        assertEquals("root", main.getSupportFragmentManager().getBackStackEntryAt(0).getName());
    }

    /** Job 2: the entry of the page shown keeps that page; back closes an open drawer first, then goes back a page. */
    @Test
    public void backClosesDrawerBeforeGoingBack() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        main.clickedMenu(LeftMenuItem.MOVIES);
        until(() -> page(main) instanceof MoviesFilterFragment);
        Fragment movies = page(main);
        // Picks the entry of the page already shown; after half a second of running, the same
        // fragment instance proves nothing was replaced.
        Browse.menu(main, LeftMenuItem.MOVIES);
        Host.run(Duration.ofMillis(500));
        assertSame(movies, page(main));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation, so it is fully open before back is pressed.
        drawer.openDrawer(Gravity.LEFT, false);

        main.onBackPressed();
        until(() -> {
            // Calling computeScroll on each poll moves the drawer's close forward, as no frames
            // are drawn here.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.LEFT);
        });
        assertTrue(page(main) instanceof MoviesFilterFragment);

        main.onBackPressed();
        until(() -> page(main) instanceof WhatsOnFragment);
    }

    /** Job 2: a resume after longer than the session timeout restarts from the launcher; a recent one does not. */
    @Test
    public void staleSessionRestartsOnResume() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        resume(main);
        // A pause followed at once by a resume starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Sets the last-use time 7 hours back, which the test takes to be past the session
        // timeout; commit writes it synchronously before the resume reads it.
        main.getSharedPreferences("app_properties", Context.MODE_PRIVATE).edit()
                .putLong("appLastUsed", System.currentTimeMillis() - 7 * 3600_000L).commit();
        resume(main);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** Job 2: the login label follows a register event on the screen shown, and no longer on one destroyed. */
    @Test
    public void loginLabelFollowsEventsUntilDestroyed() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        NavigationDrawerActivity.NavigationDrawerItem login = loginItem(main);
        // Recreating builds a new MainActivity; the wait ends once it, not the old instance, is on
        // top.
        main.recreate();
        until(() -> Host.top() != main);
        MainActivity shown = (MainActivity) Host.top();
        // Registers a user through the API facade, which should switch the label on the shown
        // screen to logout.
        Answer.<String>ok(a -> ApiUserFacade.getInstance().registerUsingEmail("viewer@example.uk", "secret1", a, a));
        until(() -> loginItem(shown).title.equals(shown.getString(R.string.logout)));
        // The item captured from the destroyed instance keeps the login title, showing it no
        // longer receives events.
        assertEquals(main.getString(R.string.login), login.title);
    }

    private static NavigationDrawerActivity.NavigationDrawerItem loginItem(MainActivity main) {
        int i = 0;
        while (main.drawerAdapter.getItem(i).id != LeftMenuItem.LOGIN) i++;
        return (NavigationDrawerActivity.NavigationDrawerItem) main.drawerAdapter.getItem(i);
    }

    private static long screenViews(String screen) {
        return ShadowLog.getLogsForTag("FA").stream()
                .filter(log -> log.msg.equals("view_item {item_category=screen, item_name=" + screen + "}")).count();
    }

    private static void resume(MainActivity main) {
        // Pausing then resuming through instrumentation runs onResume, where the session age is
        // checked.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }
}
