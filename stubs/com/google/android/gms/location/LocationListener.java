// Stand-in for Google Play services' location LocationListener (pre-7.0 API, not served): receives position updates from the LocationClient.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
    void onLocationChanged(Location _location);
}
