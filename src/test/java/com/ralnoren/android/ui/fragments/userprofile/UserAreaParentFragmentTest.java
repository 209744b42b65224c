/*
 * Robolectric test of the right drawer's user area: it starts with empty watchlist and follows
 * lists, shows one row in each after UserDetails changes, opens a program page from a watchlist
 * row, and empties both lists again on removal. titles reads each row's title text from a list
 * container, and empty treats a section as empty only when it has no rows and its placeholder is
 * visible. Every check waits through until, because the drawer updates asynchronously.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import static com.ralnoren.android.AppFlow.page;
import static com.ralnoren.android.AppFlow.until;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.UserDetails;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserAreaParentFragmentTest {

    /**
     * Expects every child of the container to hold an R.id.result_title TextView.
     */
    private static List<String> titles(View area, int rows) {
        ViewGroup group = area.findViewById(rows);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(((TextView) group.getChildAt(i).findViewById(R.id.result_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Both sections need no rows and a visible placeholder, so a placeholder shown next to stale
     * rows does not count as empty.
     */
    private static boolean empty(View area) {
        return titles(area, R.id.user_area_watchlist).isEmpty() && titles(area, R.id.user_area_follows).isEmpty()
                && area.findViewById(R.id.user_area_watchlist_empty).getVisibility() == View.VISIBLE
                && area.findViewById(R.id.user_area_follows_empty).getVisibility() == View.VISIBLE;
    }

    /** Job 10: the right drawer lists the watchlist and followed series, follows their changes, and a watchlist entry opens its program page. */
    @Test
    public void listsWatchlistAndFollowedSeries() {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        // The user area is the fragment placed in the right navigation view; its view is read once
        // and reused for every check.
        View area = main.getSupportFragmentManager().findFragmentById(R.id.right_navigation_view).getView();
        UserDetails user = ApiUserFacade.getInstance().user;
        // A new user starts with both sections empty.
        until(() -> empty(area));

        // Seconds, not milliseconds: one hour from now, so the entry lies in the future.
        long start = System.currentTimeMillis() / 1000 + 3600;
        user.addToWatchlist("mv1", start, start - 300, -1, -1);
        user.addSeriesToFollowed(302, FollowMode.ALL_OFF);
        // Each list shows exactly one title, and both placeholders are gone rather than only
        // hidden.
        until(() -> titles(area, R.id.user_area_watchlist).equals(List.of("The Long Tide"))
                && titles(area, R.id.user_area_follows).equals(List.of("The Night Desk"))
                && area.findViewById(R.id.user_area_watchlist_empty).getVisibility() == View.GONE
                && area.findViewById(R.id.user_area_follows_empty).getVisibility() == View.GONE);

        ((ViewGroup) area.findViewById(R.id.user_area_watchlist)).getChildAt(0).performClick();
        // A tap on the watchlist row opens that program's page.
        until(() -> page(main) instanceof ProgramPageFragment);
        // The same id and start that were added are used to remove the entry.
        user.removeFromWatchlist("mv1", start);
        user.removeSeriesFromFollowed(302);
        // Removing the entries empties the drawer but does not close the program page already
        // open, which still shows the title.
        until(() -> empty(area) && Host.texts(main).contains("The Long Tide"));
    }
}
