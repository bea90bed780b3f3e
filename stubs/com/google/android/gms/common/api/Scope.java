// Stand-in for Google Sign-In, written for this app: holds one requested scope string.
package com.google.android.gms.common.api;

public class Scope {
    private final String scope;

    public Scope(String scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        return scope;
    }
}
