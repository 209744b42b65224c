/*
 * Unfollows a series from a URL. readUrlComponents parses the id, and executeWithContext passes it
 * to the user's removeSeriesFromFollowed with no use of the fragment.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Handles "unfollow" URLs of the form unfollow, series id.
 */
public class EventUnfollow extends Event {
    /**
     * Boxed, so null marks rejected components and makes executeWithContext return without calling
     * the user API.
     */
    private Long seriesId;

    public EventUnfollow(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("unfollow")
                && isNumber(urlComponents[1]);
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (seriesId == null) return;
        ApiUserFacade.getInstance().user.removeSeriesFromFollowed(seriesId);
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        seriesId = Long.parseLong(urlComponents[1]);
    }
}
