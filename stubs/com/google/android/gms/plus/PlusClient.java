package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services' PlusClient. There are no Play services here, so connect()
 * tells the failure listener at once that the service is missing; the client never connects.
 */
public class PlusClient implements GooglePlayServicesClient {

    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

    private PlusClient(GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mFailedListener = failedListener;
    }

    @Override
    public void connect() {
        // Play services reports a connection result later, not within connect(); here the failure
        // listener runs before connect() returns.
        mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
    }

    @Override
    public void disconnect() {
        // Never connected.
    }

    public static class Builder {

        private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
            mFailedListener = connectionFailedListener;
        }

        public Builder clearScopes() {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(mFailedListener);
        }
    }
}
