/*
 * Turns a parsed URL into a web page pushed over the current one. canReadUrlComponents tests the
 * scheme of the decoded address. readUrlComponents stores the address and title only when that
 * test passes. executeWithContext then builds a WebViewFragment from a bundle and pushes it with
 * animation.
 */
package com.ralnoren.android.io.event;

import android.os.Bundle;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.program.WebViewFragment;

/**
 * Handles "openModalWebview" URLs of the form openModalWebview, URL-encoded web address and
 * optionally a URL-encoded title, and shows the page in the app. Only http and https addresses
 * are read.
 */
public class EventOpenModalWebview extends Event {
    /**
     * Stays null when the components were rejected, and executeWithContext then does nothing.
     */
    private String url;
    private String title;

    public EventOpenModalWebview(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        if (urlComponents == null || urlComponents.length < 2 || !urlComponents[0].equals("openModalWebview")) return false;

        String url = decodeText(urlComponents[1]);
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (url == null || fragment == null || fragment.getActivity() == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // A missing title is put as null, so the bundle holds the "title" key with no value.
        bundle.putString("title", title);
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.initWithBundle(bundle);
        fragment.getOnFragmentChangeListener().pushFragment(webViewFragment, null, true);
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        url = decodeText(urlComponents[1]);
        title = urlComponents.length > 2 ? decodeText(urlComponents[2]) : null;
    }
}
