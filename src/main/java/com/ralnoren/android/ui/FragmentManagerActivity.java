package com.ralnoren.android.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Keeps the stack of pages in the content area (R.id.content_frame). The bottom entry of the back
 * stack, named "root", belongs to the right drawer and is never popped by page navigation.
 */
public abstract class FragmentManagerActivity extends NavigationDrawerActivity implements AbstractBaseFragment.OnFragmentChangeListener {

    private static final String ROOT = "root";
    /**
     * The tag of the first page, under the back stack's pages.
     */
    private static final String FIRST_PAGE = "first";

    /**
     * The tag a menu page is kept under, or null for pages that are not menu pages.
     */
    protected abstract String tagForFragment(AbstractBaseFragment fragment);

    protected void addRootFragment(AbstractBaseFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, FIRST_PAGE)
                .commit();
    }

    @Override
    public void pushFragment(AbstractBaseFragment fragment) {
        pushFragment(fragment, null, false);
    }

    @Override
    public void pushFragment(AbstractBaseFragment fragment, String tag) {
        pushFragment(fragment, tag, false);
    }

    /**
     * Shows the page on top of the current one; a page equal to the current one is not pushed.
     */
    @Override
    public void pushFragment(AbstractBaseFragment fragment, String tag, boolean animated) {
        if (fragment == null || fragment.isSame(currentFragment())) return;

        fragment.wasAnimatedIn = animated;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.setReorderingAllowed(true).replace(R.id.content_frame, fragment, tag).addToBackStack(tag).commit();
        closeNavigationDrawers();
    }

    /**
     * Opens a page of the left menu: the pages above the first one are dropped first, and the
     * first page itself is kept when it is the one asked for. The pop and the new page run as one
     * reordered step, so the first page does not show in between.
     */
    protected void openFragment(AbstractBaseFragment fragment) {
        if (fragment == null) return;

        FragmentManager manager = getSupportFragmentManager();
        Fragment first = manager.findFragmentByTag(FIRST_PAGE);
        manager.popBackStack(ROOT, 0);
        if (first instanceof AbstractBaseFragment && fragment.isSame((AbstractBaseFragment) first)) return;

        String tag = tagForFragment(fragment);
        manager.beginTransaction().setReorderingAllowed(true)
                .replace(R.id.content_frame, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * The tag of the page on screen, set when it was opened.
     */
    protected String previousFragmentTag() {
        Fragment current = currentFragment();
        return current != null ? current.getTag() : null;
    }

    private AbstractBaseFragment currentFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return current instanceof AbstractBaseFragment ? (AbstractBaseFragment) current : null;
    }

    protected void didOpenMenu() {
        supportInvalidateOptionsMenu();
    }

    protected void didCloseMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Back leaves the app once only the right drawer's "root" entry is left.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
