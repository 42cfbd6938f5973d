// Stand-in for the Facebook SDK 3.x SessionState (sign-in service: no network): the states of a com.facebook.Session.
package com.facebook;

public enum SessionState
{
    CREATED,
    CREATED_TOKEN_LOADED,
    /**
     * No OPENING state, unlike the SDK.
     */
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened()
    {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed()
    {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
