package com.ralnoren.android.io.event;

import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Handles "follow" URLs of the form follow, series id and optionally a follow mode name such as
 * NEW_ON. Without a mode the series is followed without reminders (NEW_OFF), as by the follow
 * button.
 */
public class EventFollow extends Event {
    private long seriesId;
    private FollowMode mode;

    public EventFollow(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("follow")
                && isNumber(urlComponents[1])
                && (urlComponents.length < 3 || FollowMode.fromString(urlComponents[2]) != FollowMode.NOT_FOLLOWED);
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (mode == null) return;
        ApiUserFacade.getInstance().user.addSeriesToFollowed(seriesId, mode);
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        seriesId = Long.parseLong(urlComponents[1]);
        mode = urlComponents.length > 2 ? FollowMode.fromString(urlComponents[2]) : FollowMode.NEW_OFF;
    }
}
