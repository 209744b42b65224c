package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.util.AnalyticsHelper;

/**
 * Entertainment programmes of the picked day. The type is set here, before any view is built.
 */
public class EntertainmentFilterFragment extends AbstractFilterFragment {

    public EntertainmentFilterFragment() {
        this.type = FilterType.ENTERTAINMENT;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(getActivity(), "Filter / Entertainment");
    }
}
