/*
 * Unrelated static helpers grouped by purpose: network and device checks, app version lookup, push
 * registration values kept in Preferences, price and date text, pixel conversions and small UI
 * tasks. They share state only through the Preferences keys declared here. The last known latitude
 * and longitude written here are read back by SlitteURLHelper for its placeholders. Methods
 * without a Context parameter use SlitteApp.getAppContext, so the application must be set up
 * before they run.
 */
package com.Renrivo.android.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver.eC2DMRegStati;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/**
 * Sammlung statischer Hilfsmethoden.
 */
public class StaticMethods
{
    /**
     * Preference keys for the C2DM and location methods below; SlitteURLHelper also reads the
     * location pair.
     */
    public static final String PREF_C2DM_STATUS = "PREFERENCES_C2DM_STATUS";
    public static final String PREF_C2DM_REGISTRATION_ID = "PREFERENCES_C2DM_REGISTRATION_ID";
    public static final String PREF_LAST_KNOWN_LATITUDE = "PREFERENCES_LAST_KNOWN_LATITUDE";
    public static final String PREF_LAST_KNOWN_LONGITUDE = "PREFERENCES_LAST_KNOWN_LONGITUDE";

    /** Request-Code des Fehlerdialogs der Play Services */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /** Zeit, die ein Button nach einem Klick gesperrt bleibt (ms) */
    private static final int ANTI_DENDERING_TIME = 1000;

    // -- Netzwerk / Geraet

    public static boolean hasNetworkConnection(Context _context)
    {
        ConnectivityManager connManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline, and so
        // does a network that exists but is not connected.
        if (connManager == null)
            return false;
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNFCCompatible(Context _context)
    {
        // Only checks that the device has an NFC adapter, not that NFC is switched on.
        return NfcAdapter.getDefaultAdapter(_context) != null;
    }

    /**
     * Prueft, ob die Google Play Services verfuegbar sind; zeigt sonst den Fehlerdialog an.
     */
    public static boolean checkPlayServices(Activity _activity)
    {
        int iResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
        if (iResultCode == ConnectionResult.SUCCESS)
            return true;

        Logger.e("GooglePlayServices nicht verfuegbar: " + iResultCode);
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(iResultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST);
        // The dialog is shown only if one is returned, and the method returns false either way.
        if (dialog != null)
            dialog.show();
        return false;
    }

    /**
     * Speichert die letzte bekannte Position des LocationClients (fuer ##latitude## / ##longitude##).
     */
    public static void saveLastKownLocation(LocationClient _locationClient)
    {
        // Nothing is stored when the client is missing or disconnected, or when it has no last
        // location, so earlier values stay.
        if (_locationClient == null || !_locationClient.isConnected())
            return;

        Location location = _locationClient.getLastLocation();
        if (location != null)
        {
            // Coordinates are stored as text via String.valueOf; for example, 48.137 becomes
            // "48.137".
            Preferences.setPreference(SlitteApp.getAppContext(), PREF_LAST_KNOWN_LATITUDE, String.valueOf(location.getLatitude()));
            Preferences.setPreference(SlitteApp.getAppContext(), PREF_LAST_KNOWN_LONGITUDE, String.valueOf(location.getLongitude()));
        }
    }

    public static int getVersionCode(Context _context)
    {
        try
        {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            return info.versionCode;
        }
        catch (Exception e)
        {
            Logger.e(e.getMessage());
            // Returns 0 on failure, so ClientVersionChecker and the ##version## placeholder would
            // then send 0.
            return 0;
        }
    }

    public static String getVersionName(Activity _activity)
    {
        try
        {
            PackageInfo info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            return info.versionName;
        }
        catch (Exception e)
        {
            Logger.e(e.getMessage());
            return "";
        }
    }

    // -- C2DM

    public static eC2DMRegStati getC2DMStatusFromPrefs(Context _context, eC2DMRegStati _eDefault)
    {
        String strStatus = Preferences.getPreference(_context, PREF_C2DM_STATUS, null);
        if (strStatus != null)
        {
            for (eC2DMRegStati status : eC2DMRegStati.values())
            {
                // The name match is exact and case-sensitive, and a missing or unknown stored
                // value yields _eDefault.
                if (status.name().equals(strStatus))
                    return status;
            }
        }
        return _eDefault;
    }

    public static void setC2DMStatusInPrefs(Context _context, eC2DMRegStati _eStatus)
    {
        // _eStatus must not be null, because its name is what gets stored.
        Preferences.setPreference(_context, PREF_C2DM_STATUS, _eStatus.name());
    }

    public static String getC2DMRegistrationIDFromPrefs(Context _context)
    {
        return Preferences.getPreference(_context, PREF_C2DM_REGISTRATION_ID, null);
    }

    public static void setC2DMRegistrationIDInPrefs(Context _context, String _strRegistrationID)
    {
        Preferences.setPreference(_context, PREF_C2DM_REGISTRATION_ID, _strRegistrationID);
    }

    // -- Texte

    /**
     * Preis in Cent als Text, z.B. "12,50 €".
     *
     * @param _bWithCurrency Waehrungszeichen anhaengen
     */
    public static String createPriceString(int _iCents, boolean _bWithCurrency)
    {
        return createPriceString(_iCents, _bWithCurrency, false);
    }

    /**
     * @param _bWithPlusSign positive Betraege mit "+" beginnen
     */
    public static String createPriceString(int _iCents, boolean _bWithCurrency, boolean _bWithPlusSign)
    {
        // Formatted with the device locale, so 1250 cents gives "12,50" in German and "12.50" in
        // English. -50 cents gives "-0,50", with the sign coming from the format itself.
        String retval = String.format("%1.2f", _iCents / 100f);
        // Only amounts above zero get "+", so 0 stays unsigned.
        if (_bWithPlusSign && _iCents > 0)
            retval = "+" + retval;
        if (_bWithCurrency)
            retval += "\u00a0\u20ac";
        return retval;
    }

    /**
     * Datum/Uhrzeit eines UTC-Zeitstempels (Sekunden) in lokaler Zeit.
     */
    public static String getTimeStringUTC(long _lTimestamp, boolean _bWithWeekday, boolean _bWithDate, boolean _bWithYear,
            boolean _bWithTime, boolean _bWithSeconds)
    {
        StringBuilder sbPattern = new StringBuilder();
        // Parts are appended in a fixed order; for example, weekday, date without year and time
        // give "EEEE, dd.MM. HH:mm".
        if (_bWithWeekday)
            sbPattern.append("EEEE, ");
        if (_bWithDate)
            sbPattern.append(_bWithYear ? "dd.MM.yyyy " : "dd.MM. ");
        if (_bWithTime)
            sbPattern.append(_bWithSeconds ? "HH:mm:ss" : "HH:mm");

        String strPattern = sbPattern.toString().trim();
        // With only the weekday, trimming leaves "EEEE,", so the dangling comma is cut. If no part
        // is requested, the result is empty text.
        if (strPattern.endsWith(","))
            strPattern = strPattern.substring(0, strPattern.length() - 1);
        if (strPattern.length() == 0)
            return "";
        // Seconds are turned into milliseconds. SimpleDateFormat uses the device's default time
        // zone and locale, which is why the text shows local time.
        return new SimpleDateFormat(strPattern).format(new Date(_lTimestamp * 1000));
    }

    /** Tag des Monats eines UTC-Zeitstempels (Sekunden) */
    public static String getUTCDay(long _lTimestamp)
    {
        // Gives the day without a leading zero, for example "5", in the default time zone.
        return new SimpleDateFormat("d").format(new Date(_lTimestamp * 1000));
    }

    /** abgekuerzter Monatsname eines UTC-Zeitstempels (Sekunden) */
    public static String getUTCMonth(long _lTimestamp)
    {
        // Gives the month abbreviation in the default locale and time zone.
        return new SimpleDateFormat("MMM").format(new Date(_lTimestamp * 1000));
    }

    /** Entfernt Zeichen, die in Dateinamen nicht erlaubt sind */
    public static String removeInvalidCharsForScreenshots(String _strName)
    {
        if (_strName == null)
            return "";
        // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // pipe and any whitespace with "_"; for example, "Menu 1/2" becomes "Menu_1_2".
        return _strName.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    // -- Umrechnungen

    /**
     * Groesse einer Dimension-Ressource in Pixel, bezogen auf die horizontale bzw. vertikale Aufloesung des Displays.
     */
    public static int dpToPx(int _iDimenResID, boolean _bHorizontal)
    {
        DisplayMetrics metrics = SlitteApp.getAppContext().getResources().getDisplayMetrics();
        // getDimension returns pixels for the nominal density, and dividing by density recovers
        // dp. That dp is then scaled by the display's measured dpi over 160. For example, 10dp at
        // density 2 gives 20px, back to 10dp, and with an xdpi of 300 that is 10 * 300 / 160 =
        // 18.75, rounded to 19.
        float fDp = SlitteApp.getAppContext().getResources().getDimension(_iDimenResID) / metrics.density;
        float fDpi = _bHorizontal ? metrics.xdpi : metrics.ydpi;
        return Math.round(fDp * fDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /** Schriftgroesse einer Dimension-Ressource (sp) in Pixel */
    public static long spToPx(int _iDimenResID)
    {
        // getDimension already applies the sp scaling, so only rounding remains.
        return Math.round(SlitteApp.getAppContext().getResources().getDimension(_iDimenResID));
    }

    // -- UI

    public static void showToast(final Activity _activity, Handler _handler, final String _strMessage, final int _iDuration)
    {
        // Posting lets callers on any thread show a toast, as long as the handler runs on the UI
        // thread.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(_activity, _strMessage, _iDuration).show();
            }
        });
    }

    /** Sperrt die View kurz, damit ein doppelter Klick nicht zweimal ausgeloest wird */
    public static void antiDendering(Handler _handler, final View _view)
    {
        // The view is disabled at once and re-enabled by the handler after ANTI_DENDERING_TIME, so
        // a second tap within one second is ignored.
        _view.setEnabled(false);
        _handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                _view.setEnabled(true);
            }
        }, ANTI_DENDERING_TIME);
    }

    public static void setNumberPickerTextColor(NumberPicker _numberPicker, int _iColor)
    {
        // setTextColor exists from Android Q on. The loop below also covers older versions by
        // colouring the picker's EditText children directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            _numberPicker.setTextColor(_iColor);

        for (int i = 0; i < _numberPicker.getChildCount(); i++)
        {
            View child = _numberPicker.getChildAt(i);
            if (child instanceof EditText)
                ((EditText) child).setTextColor(_iColor);
        }
        _numberPicker.invalidate();
    }

    public static void stopTimer(Timer _timer)
    {
        if (_timer != null)
        {
            // cancel stops future runs and purge removes cancelled tasks from the timer's queue; a
            // null timer is ignored.
            _timer.cancel();
            _timer.purge();
        }
    }

    /**
     * Traegt das Event ueber die Kalender-App ein.
     *
     * @param _bShowHint Hinweis anzeigen, dass das Event in den Kalender eingetragen wird
     */
    public static void addEventToCalendar(Event _event, Activity _activity, boolean _bShowHint)
    {
        Logger.enter();
        if (_event == null || _activity == null)
            return;

        // Multiplying by 1000L keeps the milliseconds in long arithmetic. An end that is not after
        // the start, such as start 1000 and end 0, falls back to the start time.
        long lBegin = _event.getStartTimeInt() * 1000L;
        long lEnd = _event.getEndTimeInt() > _event.getStartTimeInt() ? _event.getEndTimeInt() * 1000L : lBegin;

        String strLocation = _event.getLocation();
        // Without a location text, the address is composed as "Street, ZIP City"; for example,
        // "Street 1", "12345" and "Town" give "Street 1, 12345 Town".
        if (TextUtils.isEmpty(strLocation))
        {
            StringBuilder sbLocation = new StringBuilder();
            if (!TextUtils.isEmpty(_event.getStreet()))
                sbLocation.append(_event.getStreet()).append(", ");
            if (!TextUtils.isEmpty(_event.getZIP()))
                sbLocation.append(_event.getZIP()).append(" ");
            if (!TextUtils.isEmpty(_event.getCity()))
                sbLocation.append(_event.getCity());
            strLocation = sbLocation.toString().trim();
        }

        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, _event.getName())
                .putExtra(CalendarContract.Events.DESCRIPTION, _event.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, strLocation)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, lBegin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, lEnd);

        if (_bShowHint)
            Toast.makeText(_activity, _activity.getString(R.string.add_event_to_calendar), Toast.LENGTH_LONG).show();

        try
        {
            _activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Logger.e(e.getMessage());
            Toast.makeText(_activity, _activity.getString(R.string.no_app_found_to_handle_this), Toast.LENGTH_LONG).show();
        }
    }
}
