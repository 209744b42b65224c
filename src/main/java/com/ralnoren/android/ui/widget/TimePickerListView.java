package com.ralnoren.android.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import com.ralnoren.android.R;
import com.ralnoren.android.util.TimeHelper;

/**
 * A list whose header row holds picker buttons, so list positions are one ahead of the adapter.
 * A page that calls setSelectedTimePickerButton picks times (each button's tag is the time in ms,
 * a Long: now and the next whole hours); one that calls setSelectedTimeIndex picks days (the tag is
 * the day offset from today, a Long 0..6). A tap on a button selects it and reaches the listener
 * given to setOnClickListener with the button as the view.
 */
public class TimePickerListView extends ListView {

    private static final int HOURS_TO_PICK = 12;
    private static final int DAYS_TO_PICK = 7;

    private final HorizontalScrollView header;
    private final ViewGroup buttonRow;
    private OnClickListener buttonListener;
    private boolean pickingDays;
    /**
     * The picked time in ms, or day offset; null before a page picked one.
     */
    private Long selectedValue;

    public TimePickerListView(Context context) {
        this(context, null);
    }

    public TimePickerListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TimePickerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        header = (HorizontalScrollView) LayoutInflater.from(context).inflate(R.layout.list_header_time_picker, this, false);
        buttonRow = header.findViewById(R.id.time_picker_buttons);
        addHeaderView(header, null, false);
    }

    /**
     * The listener of the picker buttons (a list itself takes no click listener).
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        buttonListener = listener;
    }

    /**
     * Shows times and selects the latest one not after the given time (now for a past time).
     */
    public void setSelectedTimePickerButton(long timeInMs) {
        pickingDays = false;
        selectedValue = timeInMs;
        recreateTimePickerButtons();
    }

    /**
     * Shows days and selects the one the given number of days from today.
     */
    public void setSelectedTimeIndex(int dayOffset) {
        pickingDays = true;
        selectedValue = (long) dayOffset;
        recreateTimePickerButtons();
    }

    /**
     * Builds the buttons again from the current time, keeping the selection.
     */
    public void recreateTimePickerButtons() {
        if (selectedValue == null) return;
        buttonRow.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (pickingDays) {
            for (int day = 0; day < DAYS_TO_PICK; day++) {
                addButton(inflater, TimeHelper.formatShortDayFromToday(day), day);
            }
        } else {
            long now = System.currentTimeMillis() / TimeHelper.MIN_IN_MS * TimeHelper.MIN_IN_MS;
            addButton(inflater, getResources().getString(R.string.time_picker_now), now);
            long hour = now / TimeHelper.HOUR_IN_MS * TimeHelper.HOUR_IN_MS;
            for (int i = 1; i <= HOURS_TO_PICK; i++) {
                long time = hour + i * TimeHelper.HOUR_IN_MS;
                addButton(inflater, TimeHelper.format(time, TimeHelper.Format.ONLY_TIME), time);
            }
        }
        markSelected();
    }

    private void addButton(LayoutInflater inflater, String label, long value) {
        Button button = (Button) inflater.inflate(R.layout.list_time_picker_button, buttonRow, false);
        button.setText(label);
        button.setTag(value);
        button.setOnClickListener(v -> {
            selectedValue = (Long) v.getTag();
            markSelected();
            if (buttonListener != null) buttonListener.onClick(v);
        });
        buttonRow.addView(button);
    }

    /**
     * Days match exactly; a time selects the last button not after it, else the first (now).
     */
    private void markSelected() {
        int selected = 0;
        for (int i = 0; i < buttonRow.getChildCount(); i++) {
            long value = (Long) buttonRow.getChildAt(i).getTag();
            if (pickingDays ? value == selectedValue : value <= selectedValue) selected = i;
        }
        for (int i = 0; i < buttonRow.getChildCount(); i++) {
            Button button = (Button) buttonRow.getChildAt(i);
            button.setSelected(i == selected);
            button.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Scrolls the selected button into sight once the buttons are laid out
        final View selectedButton = buttonRow.getChildAt(selected);
        if (selectedButton != null) header.post(() -> header.requestChildRectangleOnScreen(buttonRow,
                new Rect(selectedButton.getLeft(), 0, selectedButton.getRight(), selectedButton.getHeight()), true));
    }
}
