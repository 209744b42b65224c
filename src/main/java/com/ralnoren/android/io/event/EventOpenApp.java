/*
 * Handles the externalApp event. Every component after the first is a Base64-encoded URI, and
 * executing the event opens the first non-empty decoded URI with an ACTION_VIEW intent from the
 * fragment's activity.
 */
package com.ralnoren.android.io.event;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

import java.util.ArrayList;

public class EventOpenApp extends Event {
    private ArrayList<String> uris;

    public EventOpenApp(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("externalApp");
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null) return;

        if (uris != null) {
            // Only the first entry is opened
            for (String uri : uris) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    fragment.getActivity().startActivity(appIntent);
                } catch (ActivityNotFoundException e) {
                    // A URI that no installed app handles opens nothing.
                }
                // The break is unconditional, so if no app handles the first URI the later ones
                // are not tried.
                break;
            }
        }
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if(urlComponents == null || urlComponents.length < 2)
            return;

        uris = new ArrayList<>();
        for (int i = 1; i < urlComponents.length; i++){
            // Decoded bytes become a string in the platform default charset. Components that
            // decode to nothing are dropped, so the URI opened is the first non-empty one.
            String decodedUri = new String(Base64.decode(urlComponents[i], Base64.DEFAULT));
            if(decodedUri.length() > 0){
                uris.add(decodedUri);
            }
        }
    }
}
