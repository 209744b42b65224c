package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.util.AnalyticsHelper;

/**
 * The movie top list of the picked day, on the plain filter layout (no mode buttons). The type is
 * set here, before any view is built.
 */
public class TopListFragment extends AbstractFilterFragment {

    public TopListFragment() {
        this.type = FilterType.MOVIES_TOP_LIST;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(getActivity(), "Filter / Movies / Top");
    }
}
