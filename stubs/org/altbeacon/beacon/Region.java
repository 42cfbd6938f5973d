// Stand-in for AltBeacon's Region (android-beacon-library, not served): a ranging region; a null identifier matches any value.
package org.altbeacon.beacon;

public class Region
{
    private final String m_strUniqueId;
    private final Identifier m_id1;
    private final Identifier m_id2;
    private final Identifier m_id3;

    public Region(String _strUniqueId, Identifier _id1, Identifier _id2, Identifier _id3)
    {
        m_strUniqueId = _strUniqueId;
        m_id1 = _id1;
        m_id2 = _id2;
        m_id3 = _id3;
    }

    public boolean matchesBeacon(Beacon _beacon)
    {
        return matches(m_id1, _beacon.getId1()) && matches(m_id2, _beacon.getId2()) && matches(m_id3, _beacon.getId3());
    }

    private static boolean matches(Identifier _regionId, Identifier _beaconId)
    {
        return _regionId == null || _regionId.equals(_beaconId);
    }

    /** Regions are the same when their unique ids are. */
    @Override
    public boolean equals(Object _other)
    {
        return _other instanceof Region && ((Region) _other).m_strUniqueId.equals(m_strUniqueId);
    }

    @Override
    public int hashCode()
    {
        return m_strUniqueId.hashCode();
    }
}
