package com.ralnoren.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnoren.android.R;

/**
 * A page whose content is a list (R.id.list), with a loading view (R.id.loading_view) and an
 * error view (R.id.error_view). Subclasses download in refreshData and show the result in updateUI.
 */
public abstract class AbstractListViewFragment<L extends ListView, A extends ListAdapter> extends AbstractBaseFragment {

    protected L listView;
    protected A dataAdapter;
    /**
     * Set once a download has answered, with data or with an error.
     */
    protected boolean didTryToDownload = false;

    private View loadingView;
    private View errorView;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);
        if (view != null) {
            listView = view.findViewById(R.id.list);
            loadingView = view.findViewById(R.id.loading_view);
            errorView = view.findViewById(R.id.error_view);
        }
        return view;
    }

    protected void setDataAdapter(A adapter) {
        dataAdapter = adapter;
        listView.setAdapter(adapter);
    }

    protected abstract void refreshData();

    protected abstract void updateUI();

    /**
     * The UI can be updated once the page is on screen and a download has answered.
     */
    protected boolean shouldUpdateUI() {
        return getActivity() != null && isAdded() && listView != null && dataAdapter != null && didTryToDownload;
    }

    @Override
    public void onAnimationEnded() {
        super.onAnimationEnded();
        if (shouldUpdateUI()) updateUI();
    }

    protected void showLoadingView() {
        setVisibilities(View.GONE, View.VISIBLE, View.GONE);
    }

    protected void showContentView() {
        setVisibilities(View.VISIBLE, View.GONE, View.GONE);
    }

    protected void showErrorView() {
        setVisibilities(View.GONE, View.GONE, View.VISIBLE);
    }

    protected void hideAllViews() {
        setVisibilities(View.GONE, View.GONE, View.GONE);
    }

    private void setVisibilities(int list, int loading, int error) {
        if (listView != null) listView.setVisibility(list);
        if (loadingView != null) loadingView.setVisibility(loading);
        if (errorView != null) errorView.setVisibility(error);
    }
}
