// Stand-in for Google Play services' LocationRequest (pre-7.0 API, not served): priority and intervals for LocationClient.requestLocationUpdates.
package com.google.android.gms.location;

public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int m_iPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long m_lInterval = 3600000;
    private long m_lFastestInterval = 600000;

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int _iPriority)
    {
        m_iPriority = _iPriority;
        return this;
    }

    /**
     * No range check here, unlike Play services, whose setInterval throws IllegalArgumentException
     * for a negative interval.
     */
    public LocationRequest setInterval(long _lMillis)
    {
        m_lInterval = _lMillis;
        return this;
    }

    public LocationRequest setFastestInterval(long _lMillis)
    {
        m_lFastestInterval = _lMillis;
        return this;
    }

    public int getPriority()
    {
        return m_iPriority;
    }

    public long getFastestInterval()
    {
        return m_lFastestInterval;
    }
}
