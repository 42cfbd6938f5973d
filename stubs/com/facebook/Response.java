// Stand-in for the Facebook SDK 3.x Response (sign-in service: no network): the outcome of a Request; getError() is null on success.
package com.facebook;

public class Response
{
    private final String m_strError;

    Response(String _strError)
    {
        m_strError = _strError;
    }

    /** The error message, or null when the request succeeded. */
    public String getError()
    {
        // The SDK returns a FacebookRequestError here, not a String.
        return m_strError;
    }
}
