/*
 * Handles the share event. The second URL component is a target name and the third is URL-encoded
 * text, and executing the event opens the system chooser with a plain-text ACTION_SEND intent
 * carrying that text.
 */
package com.ralnoren.android.io.event;

import android.content.Intent;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EventShare extends Event {
    private String target;
    private String text;

    public EventShare(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 3 && urlComponents[0].equals("share");
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        // Either value being null, as when the text component was empty or could not be decoded,
        // makes execution do nothing.
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null || target == null ||
                text == null) return;
        // todo: use target for creating specific share intent.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // A null title lets the chooser use its default heading.
        fragment.startActivity(Intent.createChooser(sendIntent, null));
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if(urlComponents == null || urlComponents.length < 3)
            return;

        target = urlComponents[1];
        if(target != null)
            target = target.toLowerCase();

        String encodedText = urlComponents[2];
        if (encodedText != null && encodedText.length() > 0) {
            try {
                // Decoding turns plus signs and percent escapes back into characters, so
                // Hello+world%21 becomes Hello world!
                text = URLDecoder.decode(encodedText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.e("EventShare :: readUrlComponents :: Failed to decode url string." , e);
            }
        }
    }
}
