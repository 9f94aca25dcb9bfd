package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' GooglePlayServicesClient: a client that connects, and the
 * listeners it reports to.
 */
public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
