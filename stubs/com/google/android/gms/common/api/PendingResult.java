// Stand-in for Google Sign-In, written for this app: a result delivered later to a callback.
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
    /** The callback gets the result posted to the main looper. */
    void setResultCallback(ResultCallback<? super R> callback);
}
