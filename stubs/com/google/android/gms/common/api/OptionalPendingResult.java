// Stand-in for Google Sign-In, written for this app: a PendingResult that may already be known.
package com.google.android.gms.common.api;

public interface OptionalPendingResult<R extends Result> extends PendingResult<R> {
    boolean isDone();

    R get();
}
