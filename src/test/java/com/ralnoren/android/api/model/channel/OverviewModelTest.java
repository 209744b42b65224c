/*
 * Checks that OverviewModel.getFilteredAndSorted follows the user's channel selection, taking its
 * order from the selection and skipping selected ids the overview does not have.
 */
package com.ralnoren.android.api.model.channel;

import static com.ralnoren.android.api.Answer.ok;
import static org.junit.Assert.assertEquals;

import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.user.ApiUserFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverviewModelTest {

    /** What's on lists only the user's selected channels the provider has, in the user's order. */
    @Test
    public void filteredAndSortedFollowsTheUsersSelection() {
        OverviewModel overview = ok(a -> ApiFacade.getInstance().broadcast.getOverview(System.currentTimeMillis(), "1", a, a));
        // The selection lists the last channel, an id not in the overview, then the first channel,
        // so the expected result is last followed by first.
        int first = overview.channels.get(0).channelId, last = overview.channels.get(overview.channels.size() - 1).channelId;
        ApiUserFacade.getInstance().getUser().getChannelSelection()
                .initWithStringArray(new String[]{Integer.toString(last), "99999", Integer.toString(first)});
        List<Integer> shown = new ArrayList<>();
        for (OverviewModel.Channel channel : overview.getFilteredAndSorted()) shown.add(channel.channelId);
        assertEquals(List.of(last, first), shown);
    }
}
