// Stand-in for Google Sign-In, written for this app: the (never reported) connection failure.
package com.google.android.gms.common;

public class ConnectionResult {
}
