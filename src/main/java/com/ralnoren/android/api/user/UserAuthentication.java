/*
 * Builds and queues the POST requests that log a user in or attach an email or Facebook account to
 * the current user. Each method first checks whether a user exists and, if the check fails, calls
 * errorCallback at once with an empty VolleyError and sends nothing. Otherwise it sends form
 * parameters through the facade's queue with caching off and a UserRequestType tag; Facebook login
 * and both registrations also send the current token as a header. On a response, logins replace
 * the user with the returned token and profile, and registrations update the existing user; each
 * then broadcasts a UserEvent before calling successCallback with an empty string.
 */
package com.ralnoren.android.api.user;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.UserType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UserAuthentication {
    /**
     * The facade supplies the user state, the queue and the broadcast sender; this class keeps no
     * state of its own.
     */
    private final ApiUserFacade parent;

    public UserAuthentication(final ApiUserFacade apiUserFacade) {
        super();
        this.parent = apiUserFacade;
    }

    void loginAnonymous(String udid, final Response.Listener<String> successCallback, final Response.ErrorListener errorCallback) {
        // Anonymous login is the only call here that needs no current user; if one is already
        // present it fails at once.
        if (this.parent.hasUser()) {
            if (errorCallback != null) {
                errorCallback.onErrorResponse(new VolleyError());
            }

            return;
        }

        // Set up the request
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        params.put("source", "android");

        // Network errors go straight to the caller's errorCallback; this listener only handles a
        // successful response.
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest(Request.Method.POST, ApiUserFacade.URL_LOGIN_ANONYMOUS, params, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String token = ModelHelper.getCorrectStringValueFromJson(response, "token");
                    JSONObject userObj = ModelHelper.getCorrectObjectValueFromJson(response, "profile");
                    // A JSONException while reading token or profile is reported as an error and
                    // skips both the broadcast and the success callback.
                    parent.user.initUserWithDataFromServer(UserType.ANONYMOUS, token, userObj);
                } catch (JSONException e) {
                    if (errorCallback != null) {
                        errorCallback.onErrorResponse(new VolleyError(e));
                    }
                    return;
                }

                parent.sendLocalBroadcast(UserEvent.ANONYMOUS_LOGIN);

                if (successCallback != null) {
                    // The empty string carries no data; the result lives in the facade's user.
                    successCallback.onResponse("");
                }
            }
        }, errorCallback, null);

        // With caching off, the response is never stored in or served from Volley's cache.
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_LOGIN_ANONYMOUS);
        this.parent.queue(request);
    }

    void loginWithEmail(String email, String password, String udid, final Response.Listener<String> successCallback, final Response.ErrorListener errorCallback) {
        // Email login needs an existing user, unlike loginAnonymous; without one the caller gets
        // an immediate error.
        if (!this.parent.hasUser()) {
            if (errorCallback != null) {
                errorCallback.onErrorResponse(new VolleyError());
            }

            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // No token header is sent here, unlike the Facebook and registration calls.
        params.put("udid", udid);

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest(Request.Method.POST, ApiUserFacade.URL_LOGIN_EMAIL, params, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    final String token = ModelHelper.getCorrectStringValueFromJson(response, "token");
                    final JSONObject userObj = ModelHelper.getCorrectObjectValueFromJson(response, "profile");
                    parent.user.initUserWithDataFromServer(UserType.REGISTERED, token, userObj);
                } catch (JSONException e) {
                    if (errorCallback != null) {
                        errorCallback.onErrorResponse(new VolleyError(e));
                    }
                    return;
                }

                parent.sendLocalBroadcast(UserEvent.EMAIL_LOGIN);

                if (successCallback != null) {
                    successCallback.onResponse("");
                }
            }
        }, errorCallback, null);

        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_LOGIN_EMAIL);

        this.parent.queue(request);
    }

    void loginWithFacebook(String fbToken, String udid, final Response.Listener<String> successCallback, final Response.ErrorListener errorCallback) {
        if (!this.parent.hasUser()) {
            if (errorCallback != null) {
                errorCallback.onErrorResponse(new VolleyError());
            }
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("source", "android");
        params.put("fb_token", fbToken);
        params.put("udid", udid);

        Map<String, String> headers = new HashMap<>();
        // The token is read when the request is built, so the header carries the token of the user
        // present at call time.
        headers.put("token", parent.getUser().getToken());

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest(Request.Method.POST, ApiUserFacade.URL_LOGIN_FACEBOOK, params, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    String token = ModelHelper.getCorrectStringValueFromJson(response, "token");
                    JSONObject userObj = ModelHelper.getCorrectObjectValueFromJson(response, "profile");
                    // A successful Facebook login replaces the current user as REGISTERED with the
                    // new token, just as email login does.
                    parent.user.initUserWithDataFromServer(UserType.REGISTERED, token, userObj);
                } catch (JSONException e) {
                    if (errorCallback != null) {
                        errorCallback.onErrorResponse(new VolleyError(e));
                    }
                    return;
                }

                parent.sendLocalBroadcast(UserEvent.FACEBOOK_LOGIN);

                if (successCallback != null) {
                    successCallback.onResponse("");
                }
            }
        }, errorCallback, null);

        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_LOGIN_FACEBOOK);

        this.parent.queue(request);
    }

    /**
     * Registration upgrades the current user in place: it needs an existing user's token and, on
     * success, merges the response into that user instead of replacing it.
     */
    public void registerWithEmail(String email, String password, String udid, final Response.Listener<String> successCallback, final Response.ErrorListener errorCallback) {
        if (!this.parent.hasUser()) {
            if (errorCallback != null) {
                errorCallback.onErrorResponse(new VolleyError());
            }

            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("source", "android");
        params.put("udid", udid);

        Map<String, String> headers = new HashMap<>();
        headers.put("token", parent.getUser().getToken());

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest(Request.Method.POST, ApiUserFacade.URL_REGISTER_EMAIL, params, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // No JSON parsing happens in this listener, so the EMAIL_REGISTER broadcast and
                // success callback follow as soon as updateWithJsonInfo returns.
                parent.getUser().updateWithJsonInfo(response);
                parent.sendLocalBroadcast(UserEvent.EMAIL_REGISTER);

                if (successCallback != null) {
                    successCallback.onResponse("");
                }
            }
        }, errorCallback, null);

        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_REGISTER_EMAIL);
        this.parent.queue(request);
    }

    /**
     * The facade uses this as the fallback when Facebook login fails. It sends the same fb_token
     * and udid with the current token header and, on success, updates the existing user and
     * broadcasts FACEBOOK_REGISTER.
     */
    public void registerUsingFacebook(String fbToken, String udid, final Response.Listener<String> successCallback, final Response.ErrorListener errorCallback) {
        if (!this.parent.hasUser()) {
            if (errorCallback != null) {
                errorCallback.onErrorResponse(new VolleyError());
            }

            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("fb_token", fbToken);
        params.put("source", "android");
        params.put("udid", udid);

        Map<String, String> headers = new HashMap<>();
        headers.put("token", parent.getUser().getToken());

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest(Request.Method.POST, ApiUserFacade.URL_REGISTER_FACEBOOK, params, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parent.getUser().updateWithJsonInfo(response);
                parent.sendLocalBroadcast(UserEvent.FACEBOOK_REGISTER);

                if (successCallback != null) {
                    successCallback.onResponse("");
                }
            }
        }, errorCallback, null);
        // Tagged apart from Facebook login, so cancelling one kind leaves the other running.
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_REGISTER_FACEBOOK);
        this.parent.queue(request);
    }
}
