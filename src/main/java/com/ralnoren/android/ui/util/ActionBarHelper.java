package com.ralnoren.android.ui.util;

import androidx.appcompat.app.ActionBar;

/**
 * Title handling of the pages' action bar; a missing action bar is ignored.
 */
public class ActionBarHelper {

    public static void setActionBarShowTitle(ActionBar actionBar, boolean show) {
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(show);
    }

    /**
     * Shows the title, and the subtitle below it (none when null).
     */
    public static void setActionBarTitle(ActionBar actionBar, int titleRes, String subtitle) {
        if (actionBar == null) return;
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(titleRes);
        actionBar.setSubtitle(subtitle);
    }
}
