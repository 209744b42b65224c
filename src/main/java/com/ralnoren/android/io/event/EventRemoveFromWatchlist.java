/*
 * Removes a watchlist entry from a URL. readUrlComponents stores the program id and the start
 * time, and executeWithContext passes both to the user's removeFromWatchlist without touching the
 * fragment.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Handles "removeFromWatchlist" URLs of the form removeFromWatchlist, program id, start time in
 * seconds, and takes that broadcast off the user's watchlist.
 */
public class EventRemoveFromWatchlist extends Event {
    private String programId;
    private long startTime;

    public EventRemoveFromWatchlist(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 3 && urlComponents[0].equals("removeFromWatchlist")
                && isId(urlComponents[1]) && isNumber(urlComponents[2]);
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        // programId is the only sign that the components were read, since startTime is a primitive
        // with no unset value.
        if (programId == null) return;
        ApiUserFacade.getInstance().user.removeFromWatchlist(programId, startTime);
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        programId = urlComponents[1];
        // The start time is stored as given, in seconds, unlike EventOpenProgram, which multiplies
        // by 1000.
        startTime = Long.parseLong(urlComponents[2]);
    }
}
