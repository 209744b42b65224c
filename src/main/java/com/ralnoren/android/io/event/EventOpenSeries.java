/*
 * Opens a series page from a URL. readUrlComponents parses the numeric id. executeWithContext
 * hands it to a new SeriesPageFragment in a bundle under "series_id" and pushes that page with
 * animation.
 */
package com.ralnoren.android.io.event;

import android.os.Bundle;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;

/**
 * Handles "openSeries" URLs of the form openSeries, series id, and opens that series page.
 */
public class EventOpenSeries extends Event {
    /**
     * A boxed Long, so null marks components that were not accepted, and executeWithContext then
     * returns.
     */
    private Long seriesId;

    public EventOpenSeries(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("openSeries")
                && isNumber(urlComponents[1]);
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (seriesId == null || fragment == null || fragment.getActivity() == null) return;

        Bundle bundle = new Bundle();
        // The id is unboxed here, and the null check above keeps this from throwing.
        bundle.putLong("series_id", seriesId);
        SeriesPageFragment seriesPage = new SeriesPageFragment();
        seriesPage.initWithBundle(bundle);
        fragment.getOnFragmentChangeListener().pushFragment(seriesPage, null, true);
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        seriesId = Long.parseLong(urlComponents[1]);
    }
}
