/*
 * Keeps the signed-in user's profile, watchlist and followed series, talks to the user web
 * service, and stores the profile on the device. On construction the user is read back from two
 * private preference stores, so activeUser is never null; a user with type NONE means nobody is
 * signed in. Every network method first checks hasUser, sends the token as a header, and hands its
 * request to the parent facade's queue. The watchlist and follows lists are memory caches that
 * expire after a fixed number of minutes. Each list fetch announces its new count through a local
 * broadcast.
 */
package com.ralnoren.android.api.user;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.requests.GsonRequest;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.api.user.model.Follows;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.api.user.model.Watchlist;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.SharedPreferencesWrapper;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails {
    /**
     * Shared by getWatchlist and getFollowedSeries: a list fetched fewer than this many whole
     * minutes ago is served from memory unless the caller forces a refresh.
     */
    private static final int CACHE_EXPIRES_MINUTES = 30; //30 minutes

    private final ApiUserFacade parent;
    private final Context applicationContext;
    /**
     * Two separate stores: "tv24social" holds the user fields, while "tv24prefs" holds the ordered
     * channel ids and the "appV3" marker used by refreshUserInfo.
     */
    private final SharedPreferencesWrapper userPreferences, appPreferences;
    private List<Follows> followedSeries;
    private List<Watchlist> watchlist;
    private User activeUser;
    /**
     * Epoch milliseconds of the last successful fetch of each list. The value 0 makes the age
     * huge, so the next call always fetches; both start at 0 and each fetch resets its own to 0
     * before queueing.
     */
    private long watchlistRefreshed, followedRefreshed;

    UserDetails(ApiUserFacade parent, Context applicationContext) {
        this.applicationContext = applicationContext;
        this.parent = parent;
        // MODE_PRIVATE keeps both stores readable only by this app.
        this.userPreferences = new SharedPreferencesWrapper(applicationContext, "tv24social", Context.MODE_PRIVATE);
        this.appPreferences = new SharedPreferencesWrapper(applicationContext, "tv24prefs", Context.MODE_PRIVATE);

        this.followedSeries = new ArrayList<>();
        this.watchlist = new ArrayList<>();
        // Must run after both preference wrappers are built, because it reads from them;
        // afterwards activeUser is set in every branch, which hasUser relies on.
        this.loadLocalUser();
    }


    /**
     * Builds the user from a server response and persists it at once, so the sign-in survives an
     * app restart.
     */
    void initUserWithDataFromServer(UserType type, String token, JSONObject response) {
        Logger.v("User :: init " + type);
        this.activeUser = new User(type, token, response);
        this.saveLocalUser();
    }

    public User getUser() {
        return this.activeUser;
    }

    /**
     * Both conditions must hold; a user loaded with a real type but no stored token still counts
     * as signed out, and network calls are refused.
     */
    boolean hasUser() {
        return this.activeUser.getType() != UserType.NONE && this.activeUser.getToken() != null;
    }

    public void logout() {
        this.activeUser = new User(UserType.NONE, null);
        this.followedSeries = new ArrayList<>();
        this.watchlist = new ArrayList<>();
        this.saveLocalUser();
    }

    private void loadLocalUser() {
        Logger.v("User :: Loading local user data");

        String token = this.userPreferences.getString("token", null);
        // A missing "authentication" entry falls back to "NONE", so a fresh install starts with no
        // user and the stored token is ignored.
        UserType type = UserType.fromString(this.userPreferences.getString("authentication", "NONE"));

        if (type == UserType.NONE)
            this.activeUser = new User(UserType.NONE, null);
        else {
            this.activeUser = new User(type, token);
            this.activeUser.setUserId(this.userPreferences.getString("userId", null));
            this.activeUser.setCreated(this.userPreferences.getString("created", null));
            this.activeUser.setZipCode(this.userPreferences.getString("zip", null));
            this.activeUser.setProviderId(this.userPreferences.getString("provider", null));
            this.activeUser.setProviderName(this.userPreferences.getString("providerName", null));
            this.activeUser.setProviderChannelsLabel(this.userPreferences.getString("providerChannels", null));
            this.activeUser.setEmail(this.userPreferences.getString("email", null));
            this.activeUser.setFirstName(this.userPreferences.getString("firstName", null));
            this.activeUser.setLastName(this.userPreferences.getString("lastName", null));
            this.activeUser.setImageUrl(this.userPreferences.getString("image", null));
            // Missing entries fall back to 0 for the coordinates, "0" for ad_free_until and -1 for
            // the device id; addDevice treats any id of 0 or below as no device.
            this.activeUser.setLatitude(this.userPreferences.getFloat("zipLatitude", 0));
            this.activeUser.setLongitude(this.userPreferences.getFloat("zipLongitude", 0));
            this.activeUser.setAdFreeUntil(this.userPreferences.getString("ad_free_until", "0"));
            this.activeUser.setCurrentDeviceId(this.userPreferences.getInt("deviceId", -1));
            // Clearing first makes the stored order in "tv24prefs" the only content of the
            // selection.
            this.activeUser.getChannelSelection().clear();

            String orderedChannels = this.appPreferences.getString("orderedChannels", null);
            // The order is stored as comma-separated ids, for example "5,2,9". A missing or blank
            // value leaves the selection empty rather than parsing an empty entry.
            if (orderedChannels != null && !orderedChannels.trim().isEmpty()) {
                this.activeUser.getChannelSelection().initWithStringArray(orderedChannels.split(","));
            }
        }
    }

    /**
     * Writes every field, including those of a NONE user, so after logout the next loadLocalUser
     * sees "NONE" and builds an empty user. Both stores are saved last, after all puts.
     */
    public void saveLocalUser() {
        Logger.v("User :: Saving local user data");

        this.userPreferences.putString("authentication", this.activeUser.getType().toString());
        this.userPreferences.putString("token", this.activeUser.getToken());
        this.userPreferences.putString("ad_free_until", this.activeUser.getAdFreeUntil());
        this.userPreferences.putString("userId", this.activeUser.getUserId());
        this.userPreferences.putString("created", this.activeUser.getCreated());
        this.userPreferences.putString("zip", this.activeUser.getZipCode());
        this.userPreferences.putString("provider", this.activeUser.getProviderId());
        this.userPreferences.putString("providerName", this.activeUser.getProviderName());
        this.userPreferences.putString("providerChannels", this.activeUser.getProviderChannelsLabel());
        this.userPreferences.putString("email", this.activeUser.getEmail());
        this.userPreferences.putString("firstName", this.activeUser.getFirstName());
        this.userPreferences.putString("lastName", this.activeUser.getLastName());
        this.userPreferences.putString("image", this.activeUser.getImageUrl());
        this.userPreferences.putFloat("zipLatitude", this.activeUser.getLatitude());
        this.userPreferences.putFloat("zipLongitude", this.activeUser.getLongitude());
        this.userPreferences.putInt("deviceId", this.activeUser.getCurrentDeviceId());

        // The channel order goes to the app store, not the user store; loadLocalUser reads it from
        // the same place.
        this.appPreferences.putString("orderedChannels", activeUser.getChannelSelection().toCommaSeparatedString());

        this.userPreferences.save();
        this.appPreferences.save();
    }

    /**
     * Fetches the profile with GET, updates activeUser from the reply and persists it, then
     * reports completion. Without a user the error callback gets an empty VolleyError immediately
     * and nothing is queued.
     */
    public void refreshUserInfo(final Response.Listener<String> callback,
                                final Response.ErrorListener errorCallback) {

        if (!this.hasUser()) {
            if (errorCallback != null) errorCallback.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        JSONObjectSimpleRequest getInfoRequest = new JSONObjectSimpleRequest<>(Request.Method.GET,
                "https://api.tvguide.example/user-v5/info", null, headers, response -> {
            activeUser.updateWithJsonInfo(response);

            // This only turns ads off; no branch here turns them back on.
            if (activeUser.isAdFree()) {
                AdsManager.getInstance().disableAds();
            }

            // The marker's presence alone matters; any stored value means the channel-order
            // routine below has already run.
            boolean hasUpdatedForV3 = appPreferences.getString("appV3", null) != null;
            if (!hasUpdatedForV3) {
                Logger.i("UserDetails :: Running update to V3 routine");

                // This one-off routine runs only while "appV3" is unset and marks it afterwards.
                // It keeps the locally saved channel order when the server returned the same set
                // of channels. For example, saved "5,2,9" against a server selection of {2,5,9}
                // becomes 5,2,9. A different count or any unknown id leaves the server order in
                // place.
                // An empty saved order holds no channels.
                String savedOrder = appPreferences.getString("orderedChannels", "");
                String[] orderedChannels = savedOrder.isEmpty() ? new String[0] : savedOrder.split(",");
                // Only equal counts are compared. Saved "5,2" against a server selection of three
                // channels goes straight to the "changed" branch.
                if (orderedChannels.length == activeUser.getChannelSelection().size()) {
                    Logger.i("UserDetails :: Checking if channel selection has changed");

                    boolean channelsAreTheSame = true;
                    ArrayList<Integer> newOrderedChannels = new ArrayList<>();
                    for (String orderedChannel : orderedChannels) {
                        // A saved entry that is not a number makes Integer.parseInt throw
                        // NumberFormatException inside this response handler.
                        int channelId = Integer.parseInt(orderedChannel);
                        newOrderedChannels.add(channelId);
                        if (!activeUser.getChannelSelection().contains(channelId)) {
                            channelsAreTheSame = false;
                            break;
                        }
                    }

                    if (channelsAreTheSame) {
                        Logger.i("UserDetails :: Replacing with previous channel order");
                        // The server order is dropped and the saved ids are added back one by one,
                        // so the final order is exactly the saved one.
                        activeUser.getChannelSelection().clear();
                        for (int channelId : newOrderedChannels) {
                            activeUser.getChannelSelection().add(channelId);
                        }
                    } else {
                        Logger.i("UserDetails :: Sticking with server order");
                    }
                } else {
                    Logger.i("UserDetails :: No need to do anything, channel selection has changed");
                }

                // Set after the check whatever its outcome, so the routine runs at most once per
                // install.
                appPreferences.putString("appV3", "yes");
                appPreferences.save();

                // In this branch the result is persisted through the parent's
                // saveChannelSelection, not through saveLocalUser as in the else branch.
                parent.saveChannelSelection();
            } else {
                saveLocalUser();
            }
            // The string passed is always empty; it signals only that the refresh finished.
            if (callback != null) callback.onResponse("");
        }, errorCallback, null);

        // Turns off Volley's response cache, so every call reaches the server.
        getInfoRequest.setShouldCache(false);
        // The tag groups requests by type so the parent can cancel them together, as getWatchlist
        // does for its own type.
        getInfoRequest.setTag(ApiUserFacade.UserRequestType.USER_GET_INFO);
        this.parent.queue(getInfoRequest);

    }

    /**
     * Posts the fields from userData.toParametersMap() and replaces the local profile with the
     * server's reply, then persists it. A missing user or null userData fails at once through the
     * error callback.
     */
    public void saveOnServer(UserInfoData userData,
                             final Response.Listener<String> callback,
                             final Response.ErrorListener errorCallback) {

        if (!this.hasUser() || userData == null) {
            if (errorCallback != null) errorCallback.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        JSONObjectSimpleRequest saveInfoRequest = new JSONObjectSimpleRequest<>(Request.Method.POST,
                "https://api.tvguide.example/user-v5/info", userData.toParametersMap(), headers, response -> {
            activeUser.updateWithJsonInfo(response);
            saveLocalUser();
            if (callback != null) callback.onResponse("");
        }, errorCallback, null);

        saveInfoRequest.setShouldCache(false);
        saveInfoRequest.setTag(ApiUserFacade.UserRequestType.USER_SET_INFO);
        this.parent.queue(saveInfoRequest);
    }

    /**
     * Returns the cached watchlist while it is fresh; otherwise it cancels pending watchlist
     * fetches and queues a new one. A successful reply replaces the cache, broadcasts the new
     * count and calls back.
     */
    public void getWatchlist(boolean forceRefresh,
                             final Response.Listener<List<Watchlist>> callback,
                             final Response.ErrorListener errorCallback) {

        if (!this.hasUser()) {
            if (errorCallback != null) errorCallback.onErrorResponse(new VolleyError());
            return;
        }

        // Retrieve cached information
        long diff = System.currentTimeMillis() - watchlistRefreshed;
        // Integer division truncates, so any part of a minute counts as the lower whole minute;
        // the cache expires once the count reaches CACHE_EXPIRES_MINUTES.
        long minutesSinceLastRefresh = diff / TimeHelper.MIN_IN_MS;

        // This path calls callback without a null check, so callers passing forceRefresh false
        // must supply a callback. Callers with forceRefresh true, like the add and remove methods,
        // can pass null because this path is skipped.
        if (minutesSinceLastRefresh < CACHE_EXPIRES_MINUTES && !forceRefresh && this.watchlist != null) {
            callback.onResponse(this.watchlist);
            return;
        }

        // Need to refresh. Cancel previous requests
        this.parent.cancelAll(ApiUserFacade.UserRequestType.USER_GET_WATCHLIST);

        // Do a request
        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        // Zeroing the timestamp before the request means calls made while it is pending, or after
        // it fails, also fetch instead of serving the old list.
        this.watchlistRefreshed = 0;
        GsonRequest<Watchlist[]> watchlistRequest = new GsonRequest<>("https://api.tvguide.example/user-v5/watchlist",
                Watchlist[].class, headers, response -> {

                    // Set only on success and before the callback, so the listener already sees a
                    // fresh cache.
                    watchlistRefreshed = System.currentTimeMillis();

                    // Report to the UI that the watchlist count has changed
                    if (response == null) {
                        // A null body counts as an empty watchlist, and the broadcast count is 0.
                        watchlist = new ArrayList<>();
                        createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_WATCHLIST, ApiUserFacade.USER_INTENT_KEY_COUNT, 0);
                    } else {
                        // Arrays.asList gives a fixed-size list backed by the response array;
                        // adding or removing entries throws UnsupportedOperationException.
                        watchlist = Arrays.asList(response);
                        createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_WATCHLIST, ApiUserFacade.USER_INTENT_KEY_COUNT, watchlist.size());
                    }

                    if (callback != null) callback.onResponse(watchlist);
                },
                error -> {
                    if (errorCallback != null) errorCallback.onErrorResponse(error);
                });

        watchlistRequest.setShouldCache(false);
        watchlistRequest.setTag(ApiUserFacade.UserRequestType.USER_GET_WATCHLIST);
        this.parent.queue(watchlistRequest);
    }

    /**
     * Posts one program to the watchlist. Without a user it returns silently, with no callback to
     * report failure.
     */
    public void addToWatchlist(String programId,
                               long startTime,
                               long notificationTime,
                               int excludedDeviceId,
                               int channelId) {

        if (!this.hasUser()) return;

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("pid", programId);
        parameters.put("start", Long.toString(startTime));
        parameters.put("notification", Long.toString(notificationTime));
        parameters.put("source", "android");
        parameters.put("cid", Integer.toString(channelId));
        parameters.put("excluded_device", Integer.toString(excludedDeviceId));

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        // On success the watchlist is force-refreshed, which updates the cache and broadcasts the
        // new count; errors are swallowed by the empty listener.
        JSONObjectSimpleRequest addJsonRequest = new JSONObjectSimpleRequest<>(Request.Method.POST,
                "https://api.tvguide.example/user-v5/watchlist", parameters, headers,
                response -> getWatchlist(true, null, null), error -> {}, null);

        addJsonRequest.setShouldCache(false);
        addJsonRequest.setTag(ApiUserFacade.UserRequestType.USER_ADD_TO_WATCHLIST);
        this.parent.queue(addJsonRequest);
    }

    public void removeFromWatchlist(String programId, long startTime) {

        if (!this.hasUser()) return;

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        // Program id and start time form the path, for example "abc" and 1500 give
        // .../watchlist/abc/1500.
        String url = String.format("https://api.tvguide.example/user-v5/watchlist/%s/%s", programId, startTime);

        // As with adding, success triggers a forced watchlist refresh and failure is ignored.
        JSONObjectSimpleRequest deleteJsonRequest = new JSONObjectSimpleRequest<>(Request.Method.DELETE,
                url, null, headers, response -> getWatchlist(true, null, null), error -> {}, null);

        deleteJsonRequest.setShouldCache(false);
        deleteJsonRequest.setTag(ApiUserFacade.UserRequestType.USER_REMOVE_FROM_WATCHLIST);
        this.parent.queue(deleteJsonRequest);
    }


    /**
     * Same cache rules as getWatchlist, applied to followedRefreshed and followedSeries. A fresh
     * cache is returned through callback, a stale one causes a fetch of the follows list.
     */
    public void getFollowedSeries(boolean forceRefresh,
                                  final Response.Listener<List<Follows>> callback,
                                  final Response.ErrorListener errorCallback) {

        if (!this.hasUser()) {
            if (errorCallback != null) errorCallback.onErrorResponse(new VolleyError());
            return;
        }

        // Retrieve cached information
        long diff = System.currentTimeMillis() - followedRefreshed;
        long minutesSinceLastRefresh = diff / TimeHelper.MIN_IN_MS;

        // As in getWatchlist, the cached path calls callback without a null check.
        if (minutesSinceLastRefresh < CACHE_EXPIRES_MINUTES && !forceRefresh && this.followedSeries != null) {
            callback.onResponse(this.followedSeries);
            return;
        }

        // Do a request
        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        // Zeroed before queueing so that a pending or failed fetch leaves the cache stale.
        this.followedRefreshed = 0;
        GsonRequest<Follows[]> followsRequest = new GsonRequest<>("https://api.tvguide.example/user-v5/follows",
                Follows[].class, headers,
                response -> {

                    followedRefreshed = System.currentTimeMillis();

                    // Report to the UI that the followed series count has changed
                    if (response == null) {
                        // A null body becomes an empty list and the broadcast count is 0.
                        followedSeries = new ArrayList<>();
                        createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_FOLLOWED_SERIES, ApiUserFacade.USER_INTENT_KEY_COUNT, 0);
                    } else {
                        // Fixed-size list backed by the response array, like the watchlist.
                        followedSeries = Arrays.asList(response);
                        createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_FOLLOWED_SERIES, ApiUserFacade.USER_INTENT_KEY_COUNT, followedSeries.size());
                    }

                    if (callback != null) callback.onResponse(followedSeries);
                },
                error -> {
                    if (errorCallback != null) errorCallback.onErrorResponse(error);
                });

        followsRequest.setShouldCache(false);
        followsRequest.setTag(ApiUserFacade.UserRequestType.USER_GET_FOLLOWS);
        this.parent.queue(followsRequest);
    }

    /**
     * Posts a follow for the series in the given mode; without a user it does nothing.
     */
    public void addSeriesToFollowed(long seriesId, FollowMode mode) {

        if (!this.hasUser()) return;

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        // The series id is formatted into the path, for example 42 gives .../follows/42.
        String url = String.format("https://api.tvguide.example/user-v5/follows/%s", seriesId);

        HashMap<String, String> bodyPayload = new HashMap<>();
        bodyPayload.put("mode", mode.toString());

        JSONObjectSimpleRequest addJsonRequest = new JSONObjectSimpleRequest<>(Request.Method.POST,
                url, bodyPayload, headers, response -> {
            // Success force-refreshes both cached lists with null callbacks. No error listener is
            // passed, so a failed follow leaves both caches unchanged and unreported.
            this.getFollowedSeries(true, null, null);
            this.getWatchlist(true, null, null);
        }, null, null);

        addJsonRequest.setShouldCache(false);
        addJsonRequest.setTag(ApiUserFacade.UserRequestType.USER_FOLLOW);
        this.parent.queue(addJsonRequest);
    }

    /**
     * Deletes the follow for the series and, on success, refreshes both cached lists as
     * addSeriesToFollowed does.
     */
    public void removeSeriesFromFollowed(long seriesId) {

        if (!this.hasUser()) return;

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        String url = String.format("https://api.tvguide.example/user-v5/follows/%s", seriesId);

        JSONObjectSimpleRequest deleteJsonRequest = new JSONObjectSimpleRequest<>(Request.Method.DELETE,
                url, null, headers, response -> {
            this.getFollowedSeries(true, null, null);
            this.getWatchlist(true, null, null);
        }, null, null);

        deleteJsonRequest.setShouldCache(false);
        deleteJsonRequest.setTag(ApiUserFacade.UserRequestType.USER_UNFOLLOW);
        this.parent.queue(deleteJsonRequest);
    }

    /**
     * Registers a device token. A stored device id is sent too, so the server can update that
     * device. The id from the reply is stored and persisted, then passed to callback.
     */
    public void addDevice(String deviceToken,
                          final Response.Listener<Integer> callback,
                          final Response.ErrorListener errorCallback) {

        if (!this.hasUser()) {
            if (errorCallback != null) errorCallback.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("device_token", deviceToken);
        params.put("device_type", "android");

        int currentDeviceId = this.activeUser.getCurrentDeviceId();
        // Only positive ids are sent; the loaded default of -1 registers as a new device.
        if (currentDeviceId > 0) params.put("device_id", Integer.toString(currentDeviceId));

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        JSONObjectSimpleRequest addJsonRequest = new JSONObjectSimpleRequest<>(Request.Method.POST,
                "https://api.tvguide.example/user-v5/devices", params, headers, response -> {
            try {
                // If the reply has no readable "id", the JSONException is wrapped in a VolleyError
                // for errorCallback, and the stored device id stays as it was.
                int id = ModelHelper.getCorrectIntegerValueFromJson(response, "id");
                activeUser.setCurrentDeviceId(id);
                saveLocalUser();

                if (callback != null) callback.onResponse(id);
            } catch (JSONException e) {
                if (errorCallback != null) errorCallback.onErrorResponse(new VolleyError(e));
            }
        }, errorCallback, null);

        addJsonRequest.setShouldCache(false);
        addJsonRequest.setTag(ApiUserFacade.UserRequestType.USER_ADD_DEVICE);
        this.parent.queue(addJsonRequest);
    }

    /**
     * Reads only the in-memory followedSeries, so the answer reflects the last successful
     * getFollowedSeries or is NOT_FOLLOWED before any fetch.
     */
    public FollowMode getFollowModeForSeries(long seriesId) {
        for (Follows item : followedSeries) {
            if (item.seriesId == seriesId) {
                // Modes are matched ignoring case, so "New_On" gives NEW_ON. An entry with a null
                // or unknown mode is skipped and the search continues.
                if (item.mode != null && item.mode.equalsIgnoreCase("new_on")) {
                    return FollowMode.NEW_ON;
                } else if (item.mode != null && item.mode.equalsIgnoreCase("new_off")) {
                    return FollowMode.NEW_OFF;
                } else if (item.mode != null && item.mode.equalsIgnoreCase("all_on")) {
                    return FollowMode.ALL_ON;
                } else if (item.mode != null && item.mode.equalsIgnoreCase("all_off")) {
                    return FollowMode.ALL_OFF;
                }
            }
        }

        // Reached when no entry matches the id with a known mode.
        return FollowMode.NOT_FOLLOWED;
    }

    /**
     * Checks the in-memory watchlist only. The result is true when an entry with this program id
     * has a non-zero notify and its start time matches.
     */
    public boolean programHasAlert(String programId, long startTime) {
        for (Watchlist item : watchlist) {
            // For example, a stored startTime of 1500 matches a queried 1500 or 1500000; entries
            // with notify 0 never match.
            if (item.notify != 0 && item.programId.equals(programId)) {
                // Start time may be stored in seconds or in milliseconds
                if (item.startTime == startTime || item.startTime * 1000 == startTime) {
                    return true;
                }
            }
        }

        return false;
    }



    //Broadcast Manager
    private void createBroadcastEventWithExtraKeyValue(UserEvent eventType,
                                                       String extraKey,
                                                       Object extraValue) {
        // Every event goes out under one action, with the event name in the general key, so
        // receivers tell events apart by that extra.
        Intent intent = new Intent(ApiUserFacade.USER_INTENT_BROADCAST);
        intent.putExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL, eventType.toString());

        // Only Integer, String, Long, Double and Float values are attached. Any other type, or a
        // null key or value, sends the event without the extra. A boxed 0 is not null and is sent.
        if (extraKey != null && extraValue != null) {
            if (extraValue instanceof Integer)
                intent.putExtra(extraKey, (int) extraValue);
            else if (extraValue instanceof String)
                intent.putExtra(extraKey, (String) extraValue);
            else if (extraValue instanceof Long)
                intent.putExtra(extraKey, (long) extraValue);
            else if (extraValue instanceof Double)
                intent.putExtra(extraKey, (double) extraValue);
            else if (extraValue instanceof Float)
                intent.putExtra(extraKey, (float) extraValue);
        }

        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

}
