package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' ConnectionResult: why a client could not connect.
 */
public class ConnectionResult {

    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;
    private final PendingIntent mPendingIntent;

    public ConnectionResult(int statusCode, PendingIntent pendingIntent) {
        mStatusCode = statusCode;
        mPendingIntent = pendingIntent;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + ", resolution=" + mPendingIntent + "}";
    }
}
