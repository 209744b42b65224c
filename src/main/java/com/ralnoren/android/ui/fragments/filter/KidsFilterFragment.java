package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.util.AnalyticsHelper;

/**
 * Children's programmes of the picked day. The type is set here, before any view is built.
 */
public class KidsFilterFragment extends AbstractFilterFragment {

    public KidsFilterFragment() {
        this.type = FilterType.KIDS;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(getActivity(), "Filter / Kids");
    }
}
