package com.ralnoren.android.ui.widget;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text smaller and raised, its top in line with the top of the text before it (am/pm
 * after a time).
 */
public class TopAlignSuperscriptSpan extends MetricAffectingSpan {

    private final float textSizeRatio;
    private final float shiftRatio;

    /**
     * @param textSizeRatio the text is shrunk to its size divided by this
     * @param shiftRatio the part of the smaller text's ascent it is raised further, since its letters
     *                   (lower case) stay below the ascent
     */
    public TopAlignSuperscriptSpan(float textSizeRatio, float shiftRatio) {
        this.textSizeRatio = textSizeRatio;
        this.shiftRatio = shiftRatio;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        float ascent = paint.ascent();
        paint.setTextSize(paint.getTextSize() / textSizeRatio);
        float smallAscent = paint.ascent();
        // The ascents are negative: their difference raises the small text's ascent to the line's
        paint.baselineShift += (int) (ascent - smallAscent + smallAscent * shiftRatio);
    }
}
