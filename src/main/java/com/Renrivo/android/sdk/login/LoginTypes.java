package com.Renrivo.android.sdk.login;

/*
 * Anmeldeart; als Ordinal in den Preferences gespeichert (0 = NONE)
 */
public enum LoginTypes {
    /**
     * Stored by ordinal, so only append values; reordering changes what saved logins mean.
     */
    NONE, TOBIT, FACEBOOK
}
