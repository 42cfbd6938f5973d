// Stand-in for AltBeacon's BeaconConsumer (android-beacon-library, not served): what binds to the BeaconManager and is told when ranging can start.
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer
{
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection _connection);

    boolean bindService(Intent _intent, ServiceConnection _connection, int _iMode);
}
