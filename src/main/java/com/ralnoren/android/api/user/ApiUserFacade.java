/*
 * Acts as the app-wide entry point for user account work. It holds one Volley request queue, the
 * current user's UserDetails and a UserAuthentication helper, and exposes login, registration,
 * logout and channel-order calls. Field initialisers read the static context when the single
 * instance is built. Requests from the helpers come in through queue with a UserRequestType tag,
 * so they can be cancelled by kind. Outcomes are announced to the rest of the app as local
 * broadcasts that carry a UserEvent name.
 */
package com.ralnoren.android.api.user;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;

public class ApiUserFacade {

    public static final String USER_INTENT_BROADCAST = "social-broadcast";
    public static final String USER_INTENT_KEY_GENERAL = "social-event";
    public static final String USER_INTENT_KEY_COUNT = "social-count";
    /**
     * Spliced into every endpoint below, so changing it moves all user calls to another API
     * version at once.
     */
    private static final String USER_API_VERSION = "-v5";

    // Login/registration
    static final String URL_LOGIN_ANONYMOUS = "https://api.example" + "/user" + USER_API_VERSION + "/requestToken/anonymous";
    static final String URL_LOGIN_EMAIL = "https://api.example" + "/user" + USER_API_VERSION + "/requestToken/email";
    static final String URL_LOGIN_FACEBOOK = "https://api.example" + "/user" + USER_API_VERSION + "/requestToken/facebook";
    static final String URL_REGISTER_EMAIL = "https://api.example" + "/user" + USER_API_VERSION + "/info/connect_email";
    static final String URL_REGISTER_FACEBOOK = "https://api.example" + "/user" + USER_API_VERSION + "/info/connect_facebook";

    // User Info
    static final String URL_USER_INFO_GET = "https://api.example" + "/user" + USER_API_VERSION + "/info";
    static final String URL_USER_INFO_POST = "https://api.example" + "/user" + USER_API_VERSION + "/info";

    // Watchlist
    static final String URL_USER_WATCHLIST_GET = "https://api.example" + "/user" + USER_API_VERSION + "/watchlist";
    static final String URL_USER_WATCHLIST_POST = "https://api.example" + "/user" + USER_API_VERSION + "/watchlist";
    /**
     * Holds two %s slots the caller fills before use; the follow URLs take one.
     */
    static final String URL_USER_WATCHLIST_DELETE = "https://api.example" + "/user" + USER_API_VERSION + "/watchlist/%s/%s";

    // Follows
    static final String URL_USER_FOLLOWS_GET = "https://api.example" + "/user" + USER_API_VERSION + "/follows";
    static final String URL_USER_FOLLOWS_POST = "https://api.example" + "/user" + USER_API_VERSION + "/follows/%s";
    static final String URL_USER_FOLLOWS_DELETE = "https://api.example" + "/user" + USER_API_VERSION + "/follows/%s";

    // Devices
    static final String URL_USER_DEVICES_POST = "https://api.example" + "/user" + USER_API_VERSION + "/devices";

    // Singleton instance
    private static ApiUserFacade instance = null;

    // VolleyQueue
    private final RequestQueue requestQueue = Volley.newRequestQueue(applicationContext);

    /**
     * Built with this facade and the static context when the instance is created; every user-state
     * call in this class goes through it.
     */
    public final UserDetails user = new UserDetails(this, applicationContext);

    // User authentication
    private final UserAuthentication authentication = new UserAuthentication(this);

    // Make sure ApiUserFacade#init() is called before ApiUserFacade#getInstance() for the first time, cannot create an instance without a context
    static Context applicationContext = null;

    private ApiUserFacade() {
        super();
    }

    /**
     * A second call after a non-null context was stored throws IllegalStateException; passing null
     * leaves init callable again.
     */
    public static void init(Context context) {
        if (applicationContext != null) {
            throw new IllegalStateException("Trying to init ApiUserFacade for a second time");
        }

        applicationContext = context;
    }

    /**
     * Creates the instance on the first call only; later calls return the same object and ignore
     * any later change of context.
     */
    public static ApiUserFacade getInstance() {
        if (instance == null) {
            instance = new ApiUserFacade();
        }
        return instance;
    }

    public boolean hasUser(){
        return this.user.hasUser();
    }

    public User getUser(){
        return this.user.getUser();
    }

    @SuppressWarnings("UnusedParameters")
    public void refreshUserInfo(Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        this.user.refreshUserInfo(successCallback, errorCallback);
    }

    @SuppressWarnings("unused")
    public void logout() {
        // Pending requests of every tag are cancelled first, so Volley delivers no late login or
        // info response after the user is cleared.
        cancelAll();

        this.user.logout();
        // The LOGOUT broadcast goes out after the local user is cleared, so receivers see the
        // logged-out state.
        sendLocalBroadcast(UserEvent.LOGOUT);

        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            // Facebook logout failures are ignored
        }
    }

    public void loginAnonymous(Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        // Each login and registration here sends the device UUID from ApplicationProperties as the
        // udid parameter.
        final String udid = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Logging in anonymous user with UUID " + udid);

        this.authentication.loginAnonymous(udid, successCallback, errorCallback);
    }

    public void loginUsingEmail(String email, String password, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        final String udid = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Logging in with email " + email + " with UUID " + udid);

        this.authentication.loginWithEmail(email, password, udid, successCallback, errorCallback);
    }

    /**
     * If the Facebook login fails, this falls back to registering with the same token. The
     * caller's successCallback fires when the login or the fallback registration succeeds.
     */
    public void loginOrRegisterUsingFacebook(final String fbAccessToken, final Response.Listener<String> successCallback, final Response.ErrorListener errorCallback) {
        final String udid = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Logging in with facebook access token with UUID " + udid);

        // Falls back to registering when the Facebook login fails
        this.authentication.loginWithFacebook(fbAccessToken, udid, successCallback, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                authentication.registerUsingFacebook(fbAccessToken, udid, successCallback, errorCallback);
            }

        });
    }

    public void registerUsingEmail(String email, String password, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        final String udid = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Registering with email " + email + " and UUID " + udid);

        this.authentication.registerWithEmail(email, password, udid, successCallback, errorCallback);
    }

    public void updateChannelOrder(final String[] channelIds) {
        // Assumes a user exists, since getUser() is dereferenced; the given ids replace the
        // selection in their order before it is persisted.
        this.getUser().getChannelSelection().initWithStringArray(channelIds);
        this.saveChannelSelection();
    }

    public void saveChannelSelection() {
        // Saves locally before the server call, so the new order is kept even if the upload fails;
        // the null callbacks mean the server outcome is not reported.
        this.user.saveLocalUser();

        UserInfoData data = new UserInfoData();
        data.selectedChannels = this.getUser().getChannelSelection().toCommaSeparatedString();

        this.user.saveOnServer(data, null, null);
    }

    void sendLocalBroadcast(UserEvent eventType) {
        Intent intent = new Intent(USER_INTENT_BROADCAST);
        intent.putExtra(USER_INTENT_KEY_GENERAL, eventType.toString());
        // Sent through LocalBroadcastManager, so only receivers inside this app that are
        // registered for USER_INTENT_BROADCAST get it.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    void queue(final Request request) {
        // Replaces any retry policy the request carried with Volley's default, so every user
        // request retries the same way.
        request.setRetryPolicy(new DefaultRetryPolicy());
        this.requestQueue.add(request);
    }

    void cancelAll(UserRequestType type) {
        // Volley cancels queued requests whose tag equals this enum value; the setTag calls in
        // UserAuthentication make their requests reachable this way.
        this.requestQueue.cancelAll(type);
    }

    void cancelAll() {
        for (UserRequestType type : UserRequestType.values()) {
            this.cancelAll(type);
        }
    }

    /**
     * Used as Volley request tags; cancelAll() walks every value, so a kind added here is also
     * covered by logout's cancel.
     */
    public enum UserRequestType {
        AUTHENTICATION_LOGIN_ANONYMOUS,
        AUTHENTICATION_LOGIN_EMAIL,
        AUTHENTICATION_LOGIN_FACEBOOK,
        AUTHENTICATION_REGISTER_EMAIL,
        AUTHENTICATION_REGISTER_FACEBOOK,
        USER_GET_INFO,
        USER_SET_INFO,
        USER_GET_WATCHLIST,
        USER_ADD_TO_WATCHLIST,
        USER_REMOVE_FROM_WATCHLIST,
        USER_GET_FOLLOWS,
        USER_FOLLOW,
        USER_UNFOLLOW,
        USER_GET_DEVICES,
        USER_ADD_DEVICE,
        USER_REMOVE_DEVICE
    }
}
