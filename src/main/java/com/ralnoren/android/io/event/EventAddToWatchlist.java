package com.ralnoren.android.io.event;

import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Handles "addToWatchlist" URLs of the form addToWatchlist, program id, start time in seconds. The
 * broadcast goes on the user's watchlist with its reminder at the start.
 */
public class EventAddToWatchlist extends Event {
    private String programId;
    private long startTime;

    public EventAddToWatchlist(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 3 && urlComponents[0].equals("addToWatchlist")
                && isId(urlComponents[1]) && isNumber(urlComponents[2]);
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (programId == null) return;
        // No device is left out of the server's reminders, as this one has set no alarm for it
        ApiUserFacade.getInstance().user.addToWatchlist(programId, startTime, startTime, -1, -1);
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        programId = urlComponents[1];
        startTime = Long.parseLong(urlComponents[2]);
    }
}
