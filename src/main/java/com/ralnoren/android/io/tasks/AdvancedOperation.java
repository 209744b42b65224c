package com.ralnoren.android.io.tasks;

import android.os.Bundle;

/**
 * A task that may need pages of its own to finish. It reports to its listener when done.
 */
public abstract class AdvancedOperation {

    public interface OperationListener {
        /**
         * @param result what the operation hands on, or null
         */
        void operationCompleted(Bundle result);

        void operationFailed();
    }

    protected final OperationFragmentManager fragmentManager;
    public OperationListener listener;

    public AdvancedOperation(OperationFragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Starts the operation; after a failure, calling it again retries.
     */
    public abstract void begin();
}
