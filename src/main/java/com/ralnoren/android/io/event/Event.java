package com.ralnoren.android.io.event;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * An action named by an app URL, made by EventHelper.readUrl from the URL's path parts: the event's
 * name, then its arguments. The constructor reads the parts before the subclass's field
 * initialisers run, so subclasses declare their fields without initialisers.
 */
public abstract class Event {

    public Event(String[] urlComponents) {
        readUrlComponents(urlComponents);
    }

    /**
     * Keeps the arguments of the path parts; parts the event cannot read leave it doing nothing.
     */
    public abstract void readUrlComponents(String[] urlComponents);

    /**
     * Runs the event on the page on screen.
     */
    public abstract void executeWithContext(AbstractBaseFragment fragment);

    /**
     * True for a whole number such as a series id or a time in seconds.
     */
    static boolean isNumber(String text) {
        return text != null && text.matches("\\d{1,18}");
    }

    /**
     * True for a programme id: letters, digits, '_' and '-' only, as it goes into API paths.
     */
    static boolean isId(String text) {
        return text != null && text.matches("[\\w-]+");
    }

    /**
     * URL-encoded text read as UTF-8 ('+' is a space, a slash is %2F); null for empty or malformed
     * text.
     */
    static String decodeText(String encodedText) {
        if (encodedText == null || encodedText.isEmpty()) return null;
        try {
            return URLDecoder.decode(encodedText, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }
}
