/*
 * Fetches filter answers over a window of a day either side of now, applies each narrowing method
 * to its own answer, and checks through narrows that it removes some broadcasts, keeps some, and
 * keeps only those matching its rule.
 */
package com.ralnoren.android.api.model.broadcast;

import static com.ralnoren.android.api.ApiFacadeTest.filter;
import static org.junit.Assert.assertTrue;

import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class FilterModelTest {

    /** Top list drops ended broadcasts, live-only sport keeps live ones, new-only series keep new episodes. */
    @Test
    public void clientSideNarrowingOfFilterAnswers() {
        // The window reaches a day back, so ended broadcasts exist for removeEndedBroadcasts to
        // drop.
        long now = System.currentTimeMillis(), from = now - TimeHelper.DAY_IN_MS, to = now + TimeHelper.DAY_IN_MS;
        FilterModel movies = filter("100", "top", "2", from, to);
        FilterModel sports = filter("200", "all", "2", from, to);
        FilterModel series = filter("300", "all", "2", from, to);
        narrows(movies, movies::removeEndedBroadcasts, b -> b.programEnd > now);
        narrows(sports, sports::filterLiveSportsEvents, b -> b.programIsLive);
        narrows(series, series::filterNewEpisodes, b -> b.programIsNew);
    }

    /**
     * The method reference is bound to the model it changes in place, so the size must be read
     * before running it.
     */
    private static void narrows(FilterModel model, Runnable rule, Predicate<FilterModel.Broadcast> kept) {
        int before = model.broadcasts.size();
        rule.run();
        assertTrue(!model.broadcasts.isEmpty() && model.broadcasts.size() < before);
        assertTrue(model.broadcasts.stream().allMatch(kept));
    }
}
