// Stand-in for the Facebook SDK 3.x Settings (sign-in service: no network): the SDK version shown in the app's info dialog.
package com.facebook;

public final class Settings
{
    private static final String SDK_VERSION = "3.x stand-in (no network)";

    public static String getSdkVersion()
    {
        // A fixed text, not the SDK's version number.
        return SDK_VERSION;
    }
}
