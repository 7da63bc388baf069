/*
 * Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient failed to connect.
 * The stand-in client never fails, so none is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
