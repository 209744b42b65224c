package com.ralnoren.android.io.event;

import android.app.AlertDialog;

import com.ralnoren.android.api.model.DialogData;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Handles "dialog" URLs of the form dialog, title, message and optionally the button text, each
 * URL-encoded. An empty title leaves it out; without a button text the button reads OK.
 */
public class EventDialog extends Event {
    private DialogData data;

    public EventDialog(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 3 && urlComponents[0].equals("dialog")
                && decodeText(urlComponents[2]) != null;
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        // The dialog needs a live window
        if (data == null || fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        if (data.title != null) builder.setTitle(data.title);
        builder.setMessage(data.message);
        if (data.neutralButton != null) {
            builder.setNeutralButton(data.neutralButton, null);
        } else {
            builder.setNeutralButton(android.R.string.ok, null);
        }
        builder.show();
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        data = new DialogData();
        data.title = decodeText(urlComponents[1]);
        data.message = decodeText(urlComponents[2]);
        data.neutralButton = urlComponents.length > 3 ? decodeText(urlComponents[3]) : null;
    }
}
