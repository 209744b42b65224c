package com.ralnoren.android.ui.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.fragments.filter.AbstractFilterFragment;

/**
 * Names and colours of the programme types (100 movies, 200 sports, 300 series, 400 reality,
 * 500 documentaries, 600 entertainment, 700 kids, 800 adult, 900 other) and view animations.
 * An unknown type counts as other; type 0, not yet known, has no name.
 */
public class UiHelper {

    public static String getProgramTypeString(Resources resources, int type) {
        switch (type) {
            case 100: return resources.getString(R.string.type_name_movie);
            case 200: return resources.getString(R.string.type_name_sports);
            case 300: return resources.getString(R.string.type_name_series);
            case 400: return resources.getString(R.string.type_name_reality);
            case 500: return resources.getString(R.string.type_name_docs);
            case 600: return resources.getString(R.string.type_name_entertainment);
            case 700: return resources.getString(R.string.type_name_kids);
            case 800: return resources.getString(R.string.type_name_adult);
            case 0: return "";
            default: return resources.getString(R.string.type_name_other);
        }
    }

    /**
     * The title of a filter page; adult and other pages use the type name.
     */
    public static String getProgramTypeMenuString(Resources resources, AbstractFilterFragment.FilterType type) {
        switch (type) {
            case MOVIES: return resources.getString(R.string.menu_movies);
            case MOVIES_TOP_LIST: return resources.getString(R.string.filter_title_top_list);
            case SPORTS: return resources.getString(R.string.menu_sports);
            case SPORTS_ONLY_LIVE: return resources.getString(R.string.filter_title_live_sports);
            case SERIES: return resources.getString(R.string.menu_series);
            case SERIES_ONLY_NEW: return resources.getString(R.string.filter_title_new_series);
            case REALITY: return resources.getString(R.string.menu_reality);
            case DOCS: return resources.getString(R.string.menu_docs);
            case ENTERTAINMENT: return resources.getString(R.string.menu_entertainment);
            case KIDS: return resources.getString(R.string.menu_kids);
            default: return getProgramTypeString(resources, type.getTypeInt());
        }
    }

    /**
     * The colour resource of the type's bar; 900 is also used for ended programmes.
     */
    public static int getProgramTypeColor(int type) {
        switch (type) {
            case 100: return R.color.bar_movies;
            case 200: return R.color.bar_sports;
            case 300: return R.color.bar_series;
            case 400: return R.color.bar_reality;
            case 500: return R.color.bar_docs;
            case 600: return R.color.bar_entertainment;
            case 700: return R.color.bar_kids;
            case 800: return R.color.bar_adult;
            default: return R.color.bar_other;
        }
    }

    /**
     * The light colour resource of the type, behind progress.
     */
    public static int getProgramTypeColorLight(int type) {
        switch (type) {
            case 100: return R.color.bar_movies_light;
            case 200: return R.color.bar_sports_light;
            case 300: return R.color.bar_series_light;
            case 400: return R.color.bar_reality_light;
            case 500: return R.color.bar_docs_light;
            case 600: return R.color.bar_entertainment_light;
            case 700: return R.color.bar_kids_light;
            case 800: return R.color.bar_adult_light;
            default: return R.color.bar_other_light;
        }
    }

    /**
     * Shows the view at once and lets its height grow from nothing to its full height.
     */
    public static void expand(final View view, int durationMs) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setVisibility(View.VISIBLE);
        View parent = (View) view.getParent();
        int width = parent != null ? parent.getWidth() : 0;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.height = interpolatedTime >= 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                // The first frame is drawn before its new height applies, so it fades in
                t.setAlpha(interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view to nothing, then hides it (GONE) and gives it back its own height. A view
     * that is not on screen is hidden at once, as it would never animate.
     */
    public static void collapse(final View view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int initialHeight = view.getMeasuredHeight();
        if (!view.isShown() || initialHeight == 0) {
            view.clearAnimation();
            view.setVisibility(View.GONE);
            return;
        }
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime >= 1) {
                    view.setVisibility(View.GONE);
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    params.height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(Math.max(1, (int) (initialHeight / view.getResources().getDisplayMetrics().density)));
        view.startAnimation(animation);
    }
}
