package com.ralnoren.android.api.user;

import static com.ralnoren.android.AppFlow.until;
import static com.ralnoren.android.api.ApiFacadeTest.channelIds;
import static com.ralnoren.android.api.ApiFacadeTest.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnoren.android.api.Answer;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.api.user.model.Watchlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiUserFacadeTest {
    private static final String EMAIL = "viewer@example.uk";

    private static ApiUserFacade facade() {
        return ApiUserFacade.getInstance();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void loginAnonymous() {
        Answer.<String>ok(a -> facade().loginAnonymous(a, a));
    }

    /** The wizard's save: postcode and provider, the server then selecting the provider's channels. */
    private static void saveProvider(String zip, String provider) {
        UserInfoData data = new UserInfoData();
        data.zip = zip;
        data.providerId = provider;
        Answer.<String>ok(a -> facade().user.saveOnServer(data, a, a));
    }

    private static List<Integer> selection() {
        return new ArrayList<>(facade().getUser().getChannelSelection());
    }

    /** Start-up and wizard: anonymous login, postcode and provider saved on the server, refresh reads the user back. */
    @Test
    public void anonymousUserSavesProviderAndRefreshes() {
        loginAnonymous();
        assertEquals(UserType.ANONYMOUS, facade().getUser().getType());
        assertNotNull(facade().getUser().getToken());
        saveProvider("M1 1AE", "3");
        assertEquals("3", facade().getUser().getProviderId());
        assertEquals("M1 1AE", facade().getUser().getZipCode());
        assertEquals(channelIds("3"), selection());
        facade().getUser().getChannelSelection().clear();
        Answer.<String>ok(a -> facade().refreshUserInfo(a, a));
        assertEquals(channelIds("3"), selection());
        assertNotNull(facade().getUser().getProviderName());
    }

    /** Reminders: a broadcast added to the watchlist shows there with its alert, and removing it takes it off. */
    @Test
    public void watchlistAddAndRemove() {
        loginAnonymous();
        long now = System.currentTimeMillis();
        FilterModel.Broadcast b = filter("100", "all", "2", now, now + 86_400_000L).broadcasts.get(0);
        facade().user.addToWatchlist(b.programId, b.programStart / 1000, (b.programStart - 300_000) / 1000,
                facade().getUser().getCurrentDeviceId(), -1);
        until(() -> facade().user.programHasAlert(b.programId, b.programStart));
        List<Watchlist> list = Answer.ok(a -> facade().user.getWatchlist(false, a, a));
        assertEquals(1, list.size());
        assertEquals(b.programTitle, list.get(0).title);
        assertEquals(b.programStart / 1000, list.get(0).startTime);

        facade().user.removeFromWatchlist(b.programId, b.programStart / 1000);
        until(() -> !facade().user.programHasAlert(b.programId, b.programStart));
        assertTrue(Answer.<List<Watchlist>>ok(a -> facade().user.getWatchlist(true, a, a)).isEmpty());
    }

    /** Series: follow and unfollow, getFollowModeForSeries following the server. */
    @Test
    public void followAndUnfollowSeries() {
        loginAnonymous();
        long now = System.currentTimeMillis();
        String episode = filter("300", "all", "2", now, now + 86_400_000L).broadcasts.get(0).programId;
        ProgramModel requested = new ProgramModel();
        requested.programId = episode;
        long series = Answer.<ProgramModel>ok(a -> ApiFacade.getInstance().program.getProgramInfo(requested, a, a)).programSeriesId;
        facade().user.addSeriesToFollowed(series, FollowMode.NEW_ON);
        until(() -> facade().user.getFollowModeForSeries(series) == FollowMode.NEW_ON);
        facade().user.removeSeriesFromFollowed(series);
        until(() -> facade().user.getFollowModeForSeries(series) == FollowMode.NOT_FOLLOWED);
    }

    /** Push token: addDevice stores the id the server gives and sends it again with the next token. */
    @Test
    public void addDeviceStoresAndReusesItsId() {
        loginAnonymous();
        int id = Answer.<Integer>ok(a -> facade().user.addDevice("token-1", a, a));
        assertTrue(id > 0);
        assertEquals(id, facade().getUser().getCurrentDeviceId());
        assertEquals(id, prefs("tv24social").getInt("deviceId", -1));
        assertEquals(id, (int) Answer.<Integer>ok(a -> facade().user.addDevice("token-2", a, a)));
    }

    /** Email: register connects it, a taken email answers 409, a wrong password 401, the right one logs that account in. */
    @Test
    public void emailRegisterAndLogin() {
        loginAnonymous();
        Answer.<String>ok(a -> facade().registerUsingEmail(EMAIL, "secret1", a, a));
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
        assertEquals(EMAIL, facade().getUser().getEmail());
        String userId = facade().getUser().getUserId();

        facade().logout();
        loginAnonymous();
        Answer<String> taken = new Answer<>(), wrong = new Answer<>();
        facade().registerUsingEmail(EMAIL, "other", taken, taken);
        assertEquals(409, taken.status());
        facade().loginUsingEmail(EMAIL, "wrong", wrong, wrong);
        assertEquals(401, wrong.status());
        Answer.<String>ok(a -> facade().loginUsingEmail(EMAIL, "secret1", a, a));
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
        assertEquals(userId, facade().getUser().getUserId());
    }

    /** Facebook: an unknown token falls back to registering with it; a later login with it gets that account. */
    @Test
    public void facebookLoginFallsBackToRegister() {
        loginAnonymous();
        facade().loginOrRegisterUsingFacebook("fb-token", null, null);
        until(() -> facade().getUser().getType() == UserType.REGISTERED);
        String userId = facade().getUser().getUserId();

        facade().logout();
        loginAnonymous();
        assertNotEquals(userId, facade().getUser().getUserId());
        Answer.<String>ok(a -> facade().loginOrRegisterUsingFacebook("fb-token", a, a));
        assertEquals(UserType.REGISTERED, facade().getUser().getType());
        assertEquals(userId, facade().getUser().getUserId());
    }

    /** The first refresh after the update to V3 with the channel order an earlier version saved; returns the selection. */
    private static List<Integer> firstRefreshWithSavedOrder(List<Integer> saved) {
        StringBuilder csv = new StringBuilder();
        for (Integer id : saved) csv.append(csv.length() == 0 ? "" : ",").append(id);
        prefs("tv24prefs").edit().putString("orderedChannels", csv.toString()).commit();
        Answer.<String>ok(a -> facade().refreshUserInfo(a, a));
        return selection();
    }

    /** V3 routine: a locally saved order of the same channels replaces the server's order. */
    @Test
    public void v3KeepsLocalOrderOfTheSameChannels() {
        loginAnonymous();
        saveProvider("M1 1AE", "1");
        List<Integer> saved = channelIds("1");
        Collections.reverse(saved);
        assertEquals(saved, firstRefreshWithSavedOrder(saved));
    }

    /** The server's selection as refresh reads it: one channel with no order saved before V3, then ids with spaces. */
    @Test
    public void refreshReadsServerSelection() {
        loginAnonymous();
        saveProvider("M1 1AE", "1");
        saveSelection("4");
        assertEquals(List.of(4), firstRefreshWithSavedOrder(List.of()));
        saveSelection("5, 4");
        Answer.<String>ok(a -> facade().refreshUserInfo(a, a));
        assertEquals(List.of(5, 4), selection());
    }

    private static void saveSelection(String csv) {
        UserInfoData data = new UserInfoData();
        data.selectedChannels = csv;
        Answer.<String>ok(a -> facade().user.saveOnServer(data, a, a));
    }

    /** V3 routine: a locally saved order of other channels leaves the server's order. */
    @Test
    public void v3KeepsServerOrderOfOtherChannels() {
        loginAnonymous();
        saveProvider("M1 1AE", "1");
        List<Integer> server = channelIds("1"), saved = new ArrayList<>(server);
        Collections.reverse(saved);
        saved.set(0, 99999);
        assertEquals(server, firstRefreshWithSavedOrder(saved));
    }
}
