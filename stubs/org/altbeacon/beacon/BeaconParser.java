// Stand-in for AltBeacon's BeaconParser (android-beacon-library, not served): holds the beacon layout; the stand-in receives its beacons already parsed.
package org.altbeacon.beacon;

public class BeaconParser
{
    private String m_strLayout;

    public BeaconParser setBeaconLayout(String _strLayout)
    {
        // The layout is stored unparsed; AltBeacon throws on a malformed layout.
        m_strLayout = _strLayout;
        return this;
    }

}
