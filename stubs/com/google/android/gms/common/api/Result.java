// Stand-in for Google Sign-In, written for this app: anything that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
