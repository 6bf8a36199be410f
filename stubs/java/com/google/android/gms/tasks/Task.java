package com.google.android.gms.tasks;

/** Stand-in for Google Play services' task: one that is complete from the start. */
public class Task<TResult> {
    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    /**
     * Never throws here, unlike Play services for an unfinished or failed task.
     */
    public TResult getResult() {
        return mResult;
    }
}
