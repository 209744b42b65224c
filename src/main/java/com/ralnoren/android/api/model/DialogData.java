package com.ralnoren.android.api.model;

import java.io.Serializable;

/**
 * Texts of a dialog handed to MainActivity. Null parts are left out of the dialog.
 */
public class DialogData implements Serializable {
    public String title;
    public String message;
    public String positiveButton;
    public String neutralButton;
    public String negativeButton;
}
