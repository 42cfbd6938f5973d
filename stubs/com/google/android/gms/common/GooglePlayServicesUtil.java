// Stand-in for Google Play services' GooglePlayServicesUtil (pre-7.0 API, not served): availability (the stand-in LocationClient needs only LocationManager) and the error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
    /** SUCCESS when the device has the LocationManager that plays the location services, SERVICE_MISSING otherwise. */
    public static int isGooglePlayServicesAvailable(Context _context)
    {
        return _context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** A dialog telling the user about the error; null for SUCCESS (nothing to tell). */
    public static Dialog getErrorDialog(int _iErrorCode, Activity _activity, int _iRequestCode)
    {
        if (_iErrorCode == ConnectionResult.SUCCESS)
            return null;
        // The request code goes unused here; Google's dialog launches its resolution with it.
        return new AlertDialog.Builder(_activity)
                .setMessage("Location services are not available (error " + _iErrorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
