/*
 * Names the account and list changes that are broadcast within the app, with two checks that group
 * the login and register events.
 */
package com.ralnoren.android.api.user.model;

/**
 * Events sent on the "social-broadcast" local broadcast, by their names.
 */
public enum UserEvent {
    ANONYMOUS_LOGIN,
    EMAIL_LOGIN,
    FACEBOOK_LOGIN,
    EMAIL_REGISTER,
    FACEBOOK_REGISTER,
    LOGOUT,
    UPDATED_WATCHLIST,
    UPDATED_FOLLOWED_SERIES;

    /**
     * Both checks are plain comparisons, so null, LOGOUT and the two UPDATED events give false
     * from each.
     */
    public static boolean isLoginEvent(UserEvent event) {
        return event == ANONYMOUS_LOGIN || event == EMAIL_LOGIN || event == FACEBOOK_LOGIN;
    }

    public static boolean isRegisterEvent(UserEvent event) {
        return event == EMAIL_REGISTER || event == FACEBOOK_REGISTER;
    }
}
