package com.ralnoren.android.io.tasks;

import androidx.fragment.app.Fragment;

/**
 * Shows the pages an operation needs.
 */
public interface OperationFragmentManager {
    void operationOpenFragment(Fragment fragment, String tag);
}
