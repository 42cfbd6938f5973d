package com.Renrivo.android.beacon.models;

/**
 * Ein gefundener (oder gesuchter) Beacon: MAC, UUID, Major, Minor und wann er zuletzt gesehen wurde.
 */
public class SlitteBeacon {

    /**
     * Nicht mehr gesehen seit dieser Zeit (ms) gilt der Beacon als ausser Reichweite
     * (laenger als eine Scan-Pause im Hintergrund).
     */
    public static final long NOT_IN_RANGE_TIME = 150000;

    private String m_mac;
    private String m_uuid;
    private int m_major;
    private int m_minor;
    /**
     * -1 means not set.
     */
    private int m_tobitMajor = -1;
    private int m_tobitMinor = -1;
    /**
     * Epoch milliseconds, as returned by System.currentTimeMillis; stays 0 until set.
     */
    private long m_lastFound;

    public SlitteBeacon(String _mac, String _uuid, int _major, int _minor) {
        m_mac = _mac;
        m_uuid = _uuid;
        m_major = _major;
        m_minor = _minor;
    }

    public String getMac() {
        return m_mac;
    }

    public String getUUID() {
        return m_uuid;
    }

    public int getMajor() {
        return m_major;
    }

    public int getMinor() {
        return m_minor;
    }

    public void setTobitMajor(int _tobitMajor) {
        m_tobitMajor = _tobitMajor;
    }

    public void setTobitMinor(int _tobitMinor) {
        m_tobitMinor = _tobitMinor;
    }

    public long getLastFound() {
        return m_lastFound;
    }

    public void setLastFound(long _lastFound) {
        m_lastFound = _lastFound;
    }

    public boolean notInRange() {
        // The comparison is strict, so exactly 150000 ms still counts as in range. A beacon never
        // found (0) is out of range. Example: found at t and checked at t+151000 gives out of
        // range.
        return System.currentTimeMillis() - m_lastFound > NOT_IN_RANGE_TIME;
    }
}
