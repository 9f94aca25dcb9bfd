package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException: Play services are
 * missing or out of date. The stand-in GoogleAuthUtil never throws it.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
