// Stand-in for AltBeacon's RangeNotifier (android-beacon-library, not served): receives the beacons seen in a region on each scan.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier
{
    void didRangeBeaconsInRegion(Collection<Beacon> _beacons, Region _region);
}
