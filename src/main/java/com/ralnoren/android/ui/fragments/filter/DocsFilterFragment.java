package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.util.AnalyticsHelper;

/**
 * Documentaries of the picked day. The type is set here, before any view is built.
 */
public class DocsFilterFragment extends AbstractFilterFragment {

    public DocsFilterFragment() {
        this.type = FilterType.DOCS;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(getActivity(), "Filter / Documentaries");
    }
}
