package com.ralnoren.android.api.model;

/**
 * Kind of a list row; each kind is its own view type in the list adapters.
 */
public enum RowType {
    NORMAL,
    INLINE_AD,
    EDIT_BUTTON
}
