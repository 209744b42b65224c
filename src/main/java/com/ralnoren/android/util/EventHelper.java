/*
 * Turns an in-app link string into an Event object. readUrl accepts only strings that begin with
 * the "guide.example" prefix and cuts those 13 characters off. It splits the rest on "/" and
 * offers the pieces to each Event subclass's canReadUrlComponents check in a fixed order. The
 * first class that accepts them builds the event from the same array. Any string that doesn't
 * match returns null rather than throwing.
 */
package com.ralnoren.android.util;

import com.ralnoren.android.io.event.Event;
import com.ralnoren.android.io.event.EventAddToWatchlist;
import com.ralnoren.android.io.event.EventDialog;
import com.ralnoren.android.io.event.EventFollow;
import com.ralnoren.android.io.event.EventOpenApp;
import com.ralnoren.android.io.event.EventOpenMenuItem;
import com.ralnoren.android.io.event.EventOpenModalWebview;
import com.ralnoren.android.io.event.EventOpenProgram;
import com.ralnoren.android.io.event.EventOpenSeries;
import com.ralnoren.android.io.event.EventRemoveFromWatchlist;
import com.ralnoren.android.io.event.EventRightMenu;
import com.ralnoren.android.io.event.EventShare;
import com.ralnoren.android.io.event.EventUnfollow;

public class EventHelper {

    public static Event readUrl(String url) {
        if (url == null || url.length() <= 0)
            return null;

        if (!url.startsWith("guide.example"))
            return null;

        if (url.length() < 13)
            return null;

        // Cut out the scheme
        String strippedScheme = url.substring(13);

        if (strippedScheme.length() > 0) {
            // For "guide.example/x/y" the remainder is "/x/y", and split gives ["", "x", "y"]. The
            // leading slash leaves an empty first element, while String.split drops trailing empty
            // pieces.
            String[] pathParams = strippedScheme.split("/");

            // The checks run top to bottom and the first class that accepts wins. Moving a check
            // can change which event a path produces when two classes accept the same components.
            if (EventAddToWatchlist.canReadUrlComponents(pathParams)) {
                return new EventAddToWatchlist(pathParams);
            } else if (EventRemoveFromWatchlist.canReadUrlComponents(pathParams)) {
                return new EventRemoveFromWatchlist(pathParams);
            } else if (EventDialog.canReadUrlComponents(pathParams)) {
                return new EventDialog(pathParams);
            } else if (EventOpenProgram.canReadUrlComponents(pathParams)) {
                return new EventOpenProgram(pathParams);
            } else if (EventFollow.canReadUrlComponents(pathParams)) {
                return new EventFollow(pathParams);
            } else if (EventUnfollow.canReadUrlComponents(pathParams)) {
                return new EventUnfollow(pathParams);
            } else if (EventOpenSeries.canReadUrlComponents(pathParams)) {
                return new EventOpenSeries(pathParams);
            } else if (EventRightMenu.canReadUrlComponents(pathParams)) {
                return new EventRightMenu(pathParams);
            } else if (EventOpenMenuItem.canReadUrlComponents(pathParams)) {
                return new EventOpenMenuItem(pathParams);
            } else if (EventShare.canReadUrlComponents(pathParams)) {
                return new EventShare(pathParams);
            } else if (EventOpenApp.canReadUrlComponents(pathParams)) {
                return new EventOpenApp(pathParams);
            } else if (EventOpenModalWebview.canReadUrlComponents(pathParams)) {
                return new EventOpenModalWebview(pathParams);
            } else {
                return null;
            }
        } else {
            // A bare "guide.example" leaves an empty remainder and lands here with null.
            return null;
        }
    }
}
