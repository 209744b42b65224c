/*
 * Runs the ApiFacade singleton's broadcast, program and location requests against the live answers
 * and checks each answer's shape against the others. Every request goes through Answer.ok, which
 * passes one Answer as both success and error listener, waits while the app runs, and throws on an
 * error answer. The public helpers filter and channelIds are also called from other test classes.
 * Cross-checks tie endpoints together: overview sizes against provider data, filter results
 * against channel lists and program info, and broadcast lists against info when merging.
 */
package com.ralnoren.android.api;

import static com.ralnoren.android.api.Answer.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.ralnoren.android.api.model.ProviderModel;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramPerson;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ApiFacadeTest {
    /**
     * Milliseconds in one day, used to span a window of one day from now.
     */
    private static final long DAY = TimeHelper.DAY_IN_MS;

    private static ApiFacade api() {
        return ApiFacade.getInstance();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A filter page's answer as AbstractFilterFragment asks for it. */
    public static FilterModel filter(String type, String list, String provider, long from, long to) {
        // The same Answer serves as listener and error listener, so ok returns the model or throws
        // on an error answer.
        return ok(a -> api().broadcast.getFilterBroadcasts(context(), type, list, provider, from, to, a, a));
    }

    /** The ids of the provider's channels, in the provider's order. */
    public static List<Integer> channelIds(String provider) {
        List<Integer> ids = new ArrayList<>();
        // Asks for what is on at the current time; only the channel ids are kept, in the order the
        // overview lists them.
        OverviewModel overview = ok(a -> api().broadcast.getOverview(System.currentTimeMillis(), provider, a, a));
        for (OverviewModel.Channel channel : overview.channels) ids.add(channel.channelId);
        return ids;
    }

    /**
     * The request model carries only the program id; its other fields stay at their defaults.
     */
    private static ProgramModel info(String programId) {
        ProgramModel requested = new ProgramModel();
        requested.programId = programId;
        return ok(a -> api().program.getProgramInfo(requested, a, a));
    }

    /** What's on: each listed provider's channels with what airs now and the next two; an unknown provider answers 404. */
    @Test
    public void overviewOfEachProviderAndUnknownProvider() {
        long now = System.currentTimeMillis();
        ArrayList<ProviderModel> providers = ok(a -> api().broadcast.getProviders(a, a));
        assertFalse(providers.isEmpty());
        for (ProviderModel provider : providers) {
            OverviewModel overview = ok(a -> api().broadcast.getOverview(now, provider.id, a, a));
            // channelCount is text, so the channel count only has to appear in it as a substring.
            assertTrue(provider.channelCount.contains(Integer.toString(overview.channels.size())));
            for (OverviewModel.Channel channel : overview.channels) {
                List<OverviewModel.Broadcast> b = channel.broadcasts;
                // Each channel lists the broadcast airing now and up to two after it: the first
                // spans now, and each next one starts no earlier than the previous one ends, so
                // gaps are allowed.
                assertTrue(b.size() >= 1 && b.size() <= 3);
                assertTrue(b.get(0).programStartTimeInMs <= now && now < b.get(0).programEndTimeInMs);
                for (int i = 1; i < b.size(); i++) assertTrue(b.get(i).programStartTimeInMs >= b.get(i - 1).programEndTimeInMs);
            }
        }
        // An Answer made by hand keeps the error answer, where ok would throw; status waits and
        // then reads the HTTP code.
        Answer<OverviewModel> unknown = new Answer<>();
        api().broadcast.getOverview(now, "no-such-provider", unknown, unknown);
        assertEquals(404, unknown.status());
    }

    /** Filter pages: the asked type on the provider's channels starting within the day; the top list keeps the best rated. */
    @Test
    public void filterByTypeProviderDayAndTopList() {
        // The upper bound is one millisecond below getEndOfDayInMs(0) and is compared inclusively
        // below.
        long from = TimeHelper.getStartOfDayInMs(0), to = TimeHelper.getEndOfDayInMs(0) - 1;
        FilterModel all = filter("100", "all", "1", from, to), top = filter("100", "top", "1", from, to);
        List<Integer> channels = channelIds("1");
        Set<String> ids = new HashSet<>(), topIds = new HashSet<>();
        for (FilterModel.Broadcast b : all.broadcasts) {
            assertTrue(b.programStart >= from && b.programStart <= to);
            for (ProgramChannel channel : b.channels) assertTrue(channels.contains(channel.channelId));
            ids.add(b.programId);
        }
        // The filter answer does not carry the program type, so each distinct id is checked
        // through its own info request.
        for (String id : ids) assertEquals(100, info(id).programType);
        // Starting at 10 lets any rating in the top list lower it; a top broadcast without an IMDB
        // rating counts as 0.
        double lowestTop = 10;
        for (FilterModel.Broadcast b : top.broadcasts) {
            assertTrue(ids.contains(b.programId));
            topIds.add(b.programId);
            lowestTop = Math.min(lowestTop, imdb(b));
        }
        // The top list must be a non-empty strict subset, and every broadcast left out must rate
        // strictly below the lowest one kept, e.g. a lowest top rating of 7.5 means all others
        // score under 7.5.
        assertTrue(!top.broadcasts.isEmpty() && top.broadcasts.size() < all.broadcasts.size());
        for (FilterModel.Broadcast b : all.broadcasts) {
            if (!topIds.contains(b.programId)) assertTrue(imdb(b) < lowestTop);
        }
    }

    /**
     * A missing rating maps to 0, so an unrated broadcast sits below any positive rating.
     */
    private static double imdb(FilterModel.Broadcast b) {
        ProgramRating rating = b.getRatingBySource(ProgramRating.RatingType.IMDB);
        return rating == null ? 0 : rating.ratingScore;
    }

    /** Channel page: one channel's broadcasts starting within the day, in order. */
    @Test
    public void channelBroadcastsOfTheDay() {
        // previous starts at from, so starts must be non-decreasing from the day's start and below
        // its end, each on channel 4 as its first listed channel.
        long from = TimeHelper.getStartOfDayInMs(1), to = TimeHelper.getEndOfDayInMs(1);
        ChannelBroadcastsModel day = ok(a -> api().broadcast.getChannelBroadcasts(context(), 4, from, to, a, a));
        assertFalse(day.broadcasts.isEmpty());
        long previous = from;
        for (ChannelBroadcastsModel.Broadcast b : day.broadcasts) {
            assertTrue(b.programStartTimeInMs >= previous && b.programStartTimeInMs < to);
            assertEquals(4, b.channels.get(0).channelId);
            previous = b.programStartTimeInMs;
        }
    }

    /** Program page: info gives the details, broadcasts the times and channels; merging fills only what is missing. */
    @Test
    public void programInfoBroadcastsAndMerge() {
        long now = System.currentTimeMillis();
        // The first filter result in the coming day supplies a real program id, start, end and
        // title for the other requests.
        FilterModel.Broadcast shown = filter("100", "all", "2", now, now + DAY).broadcasts.get(0);
        ProgramModel info = info(shown.programId);
        assertEquals(shown.programTitle, info.programTitle);
        // Info carries no schedule, with start 0 and no channels, while cast, crew and ratings are
        // present.
        assertEquals(0, info.programStart);
        assertTrue(info.channels.isEmpty());
        assertFalse(info.actors.isEmpty() || info.crew.isEmpty() || info.ratings.isEmpty());

        ArrayList<ProgramModel> broadcasts = ok(a -> api().broadcast.getProgramBroadcasts(shown.programId, a, a));
        // indexOf depends on ProgramModel.equals matching a model that has only the id and start
        // set.
        ProgramModel requested = new ProgramModel();
        requested.programId = shown.programId;
        requested.programStart = shown.programStart;
        for (ProgramModel b : broadcasts) {
            assertEquals(shown.programId, b.programId);
            assertFalse(b.channels.isEmpty());
        }
        ProgramModel match = broadcasts.get(broadcasts.indexOf(requested));
        assertEquals(shown.programEnd, match.programEnd);

        // The page already has a title and an end; merging info and then the broadcast must keep
        // the title and fill each missing field from whichever source has it.
        ProgramModel page = new ProgramModel();
        page.programTitle = "As opened";
        page.programEnd = match.programEnd;
        page.addDataFromProgramModel(info);
        page.addDataFromProgramModel(match);
        assertEquals("As opened", page.programTitle);
        assertEquals(info.actors, page.actors);
        assertEquals(info.ratings, page.ratings);
        assertEquals(match.channels, page.channels);
        assertEquals(shown.programStart, page.programStart);
        assertEquals(info.programDescriptionLong, page.programDescriptionLong);
    }

    /** Search: coming broadcasts whose title or people match the text. */
    @Test
    public void searchFindsComingBroadcastsByTitleOrPerson() {
        long now = System.currentTimeMillis();
        // Each hit must still be coming and match the text in its title, episode or alternative
        // title, or an actor or crew name, ignoring case.
        ArrayList<ProgramModel> found = ok(a -> api().broadcast.search("Carr", a, a));
        assertFalse(found.isEmpty());
        for (ProgramModel p : found) {
            assertTrue(p.programEnd > now);
            List<String> texts = new ArrayList<>(List.of(p.programTitle));
            if (p.programEpisodeTitle != null) texts.add(p.programEpisodeTitle);
            if (p.programAlternativeTitle != null) texts.add(p.programAlternativeTitle);
            for (ProgramPerson person : p.actors) texts.add(person.name);
            for (ProgramPerson person : p.crew) texts.add(person.name);
            // Locale.UK keeps the lowercasing independent of the default locale.
            assertTrue(texts.stream().anyMatch(t -> t.toLowerCase(Locale.UK).contains("carr")));
        }
    }

    /** Series page: the coming broadcasts of one series, in order. */
    @Test
    public void seriesBroadcasts() {
        long now = System.currentTimeMillis();
        // An episode taken from the first filter result must have a non-zero series id.
        ProgramModel episode = info(filter("300", "all", "2", now, now + DAY).broadcasts.get(0).programId);
        assertNotEquals(0, episode.programSeriesId);
        ArrayList<ProgramModel> series = ok(a -> api().broadcast.getSeriesBroadcasts(episode.programSeriesId, a, a));
        assertFalse(series.isEmpty());
        long previous = 0;
        for (ProgramModel p : series) {
            assertEquals(episode.programSeriesId, p.programSeriesId);
            assertEquals(episode.programTitle, p.programTitle);
            // Every series broadcast is still coming and starts no earlier than the previous one.
            assertTrue(p.programEnd > now && p.programStart >= previous);
            previous = p.programStart;
        }
    }

    /** Postcode position: a full GB postcode gives a position in Great Britain; an outward code alone or an unknown one gives none. */
    @Test
    public void locationForPostcode() {
        // Two full postcodes must resolve inside a rough Great Britain box, latitude 49 to 61 and
        // longitude -9 to 2.
        Location manchester = ok(a -> api().location.getLocationForZip("M1 1AE", a, a));
        Location london = ok(a -> api().location.getLocationForZip("SW1A 1AA", a, a));
        for (Location l : new Location[]{manchester, london}) {
            assertNotNull(l);
            assertTrue(l.getLatitude() > 49 && l.getLatitude() < 61 && l.getLongitude() > -9 && l.getLongitude() < 2);
        }
        // The first position must lie further north than the second.
        assertTrue(manchester.getLatitude() > london.getLatitude());
        // An outward code alone or an unknown code gives a null location rather than an error
        // answer, since ok would throw on an error.
        assertNull(Answer.<Location>ok(a -> api().location.getLocationForZip("SW1A", a, a)));
        assertNull(Answer.<Location>ok(a -> api().location.getLocationForZip("ZZ9 9ZZ", a, a)));
    }
}
