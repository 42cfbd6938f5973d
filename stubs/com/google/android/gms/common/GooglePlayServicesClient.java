// Stand-in for Google Play services' GooglePlayServicesClient (pre-7.0 API, not served): a client that connects and reports through its callbacks.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient
{
    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks
    {
        void onConnected(Bundle _connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult _result);
    }
}
