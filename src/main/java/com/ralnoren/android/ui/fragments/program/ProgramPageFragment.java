/*
 * Shows a list of programs as swipeable pages, one ProgramFragment per entry, starting at a chosen
 * index. The list and index come from a bundle through initWithBundle and are written back in
 * onSaveInstanceState under the same two keys. A ViewPager with ProgramPagerAdapter builds the
 * pages; each page change updates currentItemIndex, the action bar title and subtitle, and a
 * screen view. Pages report updated programs back, which replace the list entry and can fill an
 * empty title. The fragments list holds one slot per program so onAnimationEnded can be forwarded
 * to pages already built.
 */
package com.ralnoren.android.ui.fragments.program;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.ads.MaxAdView;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

public class ProgramPageFragment extends AbstractBaseFragment {
    /**
     * Bundle keys shared by initWithBundle and onSaveInstanceState; PROGRAM_PROGRAMS holds the
     * serialized list.
     */
    public static final String PROGRAM_CURRENT_INDEX = "program_current_index";
    public static final String PROGRAM_PROGRAMS = "program_programs";

    /**
     * Must be set before onCreateView builds the adapter, whose constructor, getCount and getItem
     * all read it.
     */
    private ArrayList<ProgramModel> navigation;
    private int currentItemIndex;
    /**
     * One slot per navigation entry, filled by getItem and left null for pages not yet created.
     */
    private final ArrayList<ProgramFragment> fragments = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_program);

        if (view == null) {
            return null;
        }

        // savedInstanceState restores the list and index after recreation; a null bundle leaves
        // both fields as they were.
        initWithBundle(savedInstanceState);

        setHasOptionsMenu(true);

        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);

        // Errors while loading or destroying the banner are only logged, so a failing ad never
        // stops the pager from being built.
        try {
            MaxAdView adView = view.findViewById(R.id.program_page_banner);
            if (AdsManager.getInstance().areAdsEnabled()) {
                adView.loadAd();
            } else {
                adView.destroy();
            }
        } catch (Exception e) {
            Logger.e("ProgramPageFragment :: Error when load banner", e);
        }

        ProgramPagerAdapter pagerAdapter = new ProgramPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.pager);
        // The adapter is set before setCurrentItem so the pager knows its page count when jumping
        // to currentItemIndex.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentItemIndex);
        // The listener is attached after setCurrentItem, so it does not fire for the starting
        // page; the two calls after it handle that page.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentItemIndex = position;

                logProgramIndex(position);
                setActionBarTitle(position);
            }
        });

        setActionBarTitle(currentItemIndex);
        logProgramIndex(currentItemIndex);

        return view;
    }

    public void initWithBundle(Bundle bundle) {
        if (bundle != null) {
            // The stored value is cast back to the list type that onSaveInstanceState put in.
            this.navigation = (ArrayList<ProgramModel>) bundle.getSerializable(PROGRAM_PROGRAMS);
            this.currentItemIndex = bundle.getInt(PROGRAM_CURRENT_INDEX);
        }
    }

    @Override
    public void onAnimationEnded() {
        super.onAnimationEnded();

        // Only pages that getItem has created get the callback; null slots are skipped.
        for (ProgramFragment fragment : this.fragments) {
            if (fragment != null) {
                fragment.onAnimationEnded();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the fragment's state here
        outState.putInt(PROGRAM_CURRENT_INDEX, currentItemIndex);
        outState.putSerializable(PROGRAM_PROGRAMS, navigation);
    }

    /**
     * Builds ProgramFragment pages on demand from navigation, with getCount equal to the list
     * size.
     */
    public class ProgramPagerAdapter extends FragmentStatePagerAdapter {
        public ProgramPagerAdapter(FragmentManager fm) {
            super(fm);

            // Create early references for each item
            for (ProgramModel programModel : navigation) {
                // Fills fragments with one null per program so fragments.set in getItem is within
                // range; for 3 programs the list starts as [null, null, null] and getItem(1) makes
                // it [null, page, null].
                fragments.add(null);
            }
        }

        @Override
        public int getCount() {
            return navigation.size();
        }

        @Override
        public Fragment getItem(final int position) {
            ProgramFragment programFragment = ProgramFragment.newInstance(navigation.get(position));

            // Each page gets a listener bound to its own position, so an update lands in the
            // matching navigation slot.
            programFragment.programUpdateListener = new ProgramFragment.ProgramUpdateListener() {
                @Override
                public void programPageUpdated(ProgramModel programModel) {
                    // To be safe -> if not attached don't continue
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    // Store the update, in case the view is swiped left or right and back again
                    navigation.set(position, programModel);

                    // If this one is also visible update the title
                    if (position == currentItemIndex) {
                        // Only an empty title or subtitle is filled here; a title already set by
                        // setActionBarTitle is kept.
                        if (((AppCompatActivity) getActivity()).getSupportActionBar().getTitle().length() == 0) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(UiHelper.getProgramTypeString(getResources(), programModel.programType));
                        }

                        if (((AppCompatActivity) getActivity()).getSupportActionBar().getSubtitle().length() == 0) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(TimeHelper.formatDayForTimestamp(programModel.programStart, false));
                        }
                    }
                }
            };

            // Pass on the animation state of the page
            programFragment.wasAnimatedIn = wasAnimatedIn;

            // Store reference
            fragments.set(position, programFragment);

            return programFragment;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment, menu);
        menu.findItem(R.id.menu_profile).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getOnFragmentChangeListener().toggleRightNavigationDrawer();
                // Returning true marks the click as handled after the right navigation drawer is
                // toggled.
                return true;
            }
        });
    }

    private void setActionBarTitle(int position) {
        // An empty list has no page to title, so nothing is set.
        if (navigation.isEmpty()) {
            return;
        }

        ProgramModel programModel = navigation.get(position);

        // Title comes from the program type and subtitle from the day of programStart; any failure
        // is logged rather than thrown, so a bad entry cannot break paging.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(UiHelper.getProgramTypeString(getResources(), programModel.programType));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle( TimeHelper.formatDayForTimestamp(programModel.programStart, false));
        } catch (Exception ex) {
            ex.printStackTrace();

            Logger.e("Can't set program title", ex);
        }
    }

    private void logProgramIndex(int position) {
        // An empty list has no program to log.
        if (navigation.isEmpty()) {
            return;
        }

        ProgramModel programModel = navigation.get(position);
        // Null entries are not logged; for a program titled "News" with id 42 the screen name is
        // "Program / News (42)".
        if (programModel != null) {
            AnalyticsHelper.trackScreenView(getActivity(), String.format("Program / %s (%s)", programModel.programTitle, programModel.programId));
        }
    }

    @Override
    public boolean isSame(@Nullable AbstractBaseFragment openedFragment) {
        // Null, the same object, and a different fragment class are settled before the lists are
        // compared.
        if (openedFragment == null) {
            return false;
        } else if (openedFragment == this) {
            return true;
        } else if (!(openedFragment instanceof ProgramPageFragment)) {
            return false;
        }

        // Not the same object, then compare the visible programs
        if (navigation != null && ((ProgramPageFragment) openedFragment).navigation != null && navigation.size() == ((ProgramPageFragment) openedFragment).navigation.size()) {
            ProgramModel currentProgramVisible = navigation.get(currentItemIndex);
            ProgramModel otherProgramVisible = ((ProgramPageFragment) openedFragment).navigation.get(((ProgramPageFragment) openedFragment).currentItemIndex);

            if (currentProgramVisible != null && currentProgramVisible.equals(otherProgramVisible)) {
                return true;
            }
        } else if (navigation == null && ((ProgramPageFragment) openedFragment).navigation == null) {
            return true;
        }

        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates to the superclass and adds no behaviour of its own.
        super.setUserVisibleHint(isVisibleToUser);
    }
}
