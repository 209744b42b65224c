/*
 * Shows a page with two buttons that push LoginFragment or RegisterFragment, sets its own action
 * bar title, and records a screen view on each resume.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.AnalyticsHelper;

/**
 * The way in for users who are not registered: one button to log in, one to register.
 */
public class MemberFragment extends AbstractBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_member);
        // With no view from super, no buttons are wired and no title is set.
        if (view == null) {
            return null;
        }

        // Each tap pushes a new login or register page, so repeated taps create new instances.
        view.findViewById(R.id.member_login_btn).setOnClickListener(v ->
                getOnFragmentChangeListener().pushFragment(new LoginFragment()));
        view.findViewById(R.id.member_register_btn).setOnClickListener(v ->
                getOnFragmentChangeListener().pushFragment(new RegisterFragment()));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ActionBarHelper.setActionBarShowTitle(actionBar, true);
        actionBar.setTitle(R.string.member_title);
        actionBar.setSubtitle(null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from login or register records the screen again.
        AnalyticsHelper.trackScreenView(getActivity(), "Member");
    }
}
