package com.ralnoren.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralnoren.android.R;

/**
 * An image that pulses on a plain background while it loads and fades in once it is there.
 */
public class LoadingImageView extends AppCompatImageView {

    private static final int PULSE_DURATION_MS = 600;
    private static final int FADE_IN_DURATION_MS = 300;

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startLoadingAnimation() {
        setBackgroundResource(R.drawable.loading_placeholder);
        Animation pulse = new AlphaAnimation(1f, 0.4f);
        pulse.setDuration(PULSE_DURATION_MS);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        startAnimation(pulse);
    }

    /**
     * Ends the loading state and fades the current image in.
     */
    public void fadeInImage() {
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_IN_DURATION_MS);
        startAnimation(fadeIn);
    }
}
