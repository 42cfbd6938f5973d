package com.Renrivo.android.sdk.login.tobit.models;

/*
 * Status der Tobit-Session; als Ordinal in den Preferences gespeichert (0 = NOT_LOGGED_IN)
 */
public enum SessionStatus {
    NOT_LOGGED_IN, LOGGED_IN, FORCE_LOGOUT
}
