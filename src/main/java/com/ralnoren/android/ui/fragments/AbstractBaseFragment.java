package com.ralnoren.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages. Pages are shown by the activity's OnFragmentChangeListener.
 */
public abstract class AbstractBaseFragment extends Fragment {

    /**
     * Context menu groups; a page handles only the items of its own group.
     */
    public enum CONTEXT_MENU {
        FILTER_PAGE,
        CHANNEL_PAGE
    }

    /**
     * Events sent as "internal-event" on the "internal-broadcast" local broadcast.
     */
    public enum INTERNAL_EVENT {
        LEFT_MENU_OPENED,
        LEFT_MENU_CLOSED,
        RIGHT_MENU_OPENED,
        RIGHT_MENU_CLOSED
    }

    public interface OnFragmentChangeListener {
        void pushFragment(AbstractBaseFragment fragment);

        void pushFragment(AbstractBaseFragment fragment, String tag);

        /**
         * @param animated the page comes in with an animation
         */
        void pushFragment(AbstractBaseFragment fragment, String tag, boolean animated);

        void toggleRightNavigationDrawer();
    }

    /**
     * True when the page came in with an animation.
     */
    public boolean wasAnimatedIn = false;

    protected boolean animationEnded = false;

    /**
     * Inflates the page from its layout; null when there is no container to show it in.
     */
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        if (container == null) {
            return null;
        }
        return inflater.inflate(layoutId, container, false);
    }

    /**
     * Called once the page is fully shown, after its animation if it had one.
     */
    public void onAnimationEnded() {
        animationEnded = true;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (!enter) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        if (nextAnim == 0) {
            onAnimationEnded();
            return null;
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onAnimationEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    public OnFragmentChangeListener getOnFragmentChangeListener() {
        return (OnFragmentChangeListener) getActivity();
    }

    /**
     * Whether this page shows the same as the given one, so it need not be opened again. Pages of
     * the same class count as the same unless a page compares its content.
     */
    public boolean isSame(@Nullable AbstractBaseFragment openedFragment) {
        return openedFragment != null && openedFragment.getClass() == getClass();
    }
}
