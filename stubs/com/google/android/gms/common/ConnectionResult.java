// Stand-in for Google Play services' ConnectionResult (pre-7.0 API, not served): the outcome of a client connection.
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int m_iErrorCode;

    public ConnectionResult(int _iErrorCode)
    {
        m_iErrorCode = _iErrorCode;
    }

    public int getErrorCode()
    {
        return m_iErrorCode;
    }
}
