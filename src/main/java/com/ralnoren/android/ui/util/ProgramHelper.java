package com.ralnoren.android.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.ui.widget.LoadingImageView;

/**
 * Programme images.
 */
public class ProgramHelper {

    /**
     * Loads the image cropped to the given size into the view, which shows its loading state
     * until the image (or an error) has come.
     */
    public static void setProgramImage(String url, final LoadingImageView imageView, int width, int height, Context context) {
        imageView.startLoadingAnimation();
        if (url == null || url.isEmpty()) {
            imageView.fadeInImage();
            return;
        }
        Picasso.get().load(url).resize(width, height).centerCrop().noFade().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageView.fadeInImage();
            }

            @Override
            public void onError(Exception e) {
                imageView.fadeInImage();
            }
        });
    }

    /**
     * A plain image in the colour of the programme type, for programmes without an image.
     */
    public static Drawable createProgramFormatImage(Resources resources, int type) {
        return new ColorDrawable(ResourcesCompat.getColor(resources, UiHelper.getProgramTypeColor(type), null));
    }
}
