package com.ralnoren.android.ui.widget;

import android.util.SparseArray;
import android.view.View;

/**
 * Kept as a row view's tag: finds each child of the row once.
 */
public class ViewCache {

    private final View baseView;
    private final SparseArray<View> views = new SparseArray<>();

    public ViewCache(View baseView) {
        this.baseView = baseView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getById(int id) {
        View view = views.get(id);
        if (view == null) {
            view = baseView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }
}
