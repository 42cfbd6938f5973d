/*
 * Holds the preference key names under which the login session's status, type, web token, alias
 * and password are stored.
 */
package com.Renrivo.android.sdk.login.tobit;

public class Prefs {
    public static final String SESSION_STATUS = "SESSION_STATUS";
    public static final String LOGIN_TYPE     = "LOGIN_TYPE";
    public static final String WEB_TOKEN      = "WEB_TOKEN";
    public static final String ALIAS          = "ALIAS";
    public static final String PASSWORD       = "PASSWORD";
}
