package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.util.AnalyticsHelper;

/**
 * Reality programmes of the picked day. The type is set here, before any view is built.
 */
public class RealityFilterFragment extends AbstractFilterFragment {

    public RealityFilterFragment() {
        this.type = FilterType.REALITY;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(getActivity(), "Filter / Reality");
    }
}
