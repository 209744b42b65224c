package com.ralnoren.android.io.event;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Handles "rightMenu" URLs, which take no arguments, by opening or closing the right drawer with
 * the user area.
 */
public class EventRightMenu extends Event {

    public EventRightMenu(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 1 && urlComponents[0].equals("rightMenu");
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (fragment == null || fragment.getActivity() == null) return;
        fragment.getOnFragmentChangeListener().toggleRightNavigationDrawer();
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
    }
}
