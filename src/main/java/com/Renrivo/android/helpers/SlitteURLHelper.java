/*
 * Rewrites Tapp URLs in two ways. replaceURLParams swaps each ##name## for a URL-encoded value
 * from getValue and blanks any name getValue does not know, and addURLParams appends a fixed query
 * of app version, OS, site ID, location ID and color scheme. Values are read from app resources,
 * the LoginManager singleton, app settings and stored preferences at the moment of the call, so
 * the results change when the login or the stored location changes.
 */
package com.Renrivo.android.helpers;

import android.content.Context;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ersetzt die ##...##-Platzhalter der Tapp-URLs und haengt die Standard-Parameter der App an.
 */
public class SlitteURLHelper
{
    /** ##Platzhalter## bzw. ##Flag## (z.B. ##norefresh##, ##OnActivate=fn()##) */
    private static final Pattern PLACEHOLDER = Pattern.compile("##(.*?)##");

    /**
     * Ersetzt alle bekannten Platzhalter (Gross-/Kleinschreibung egal) durch ihre Werte
     * und entfernt alle uebrigen ##...##-Flags aus der URL.
     */
    public static String replaceURLParams(String _strUrl)
    {
        Logger.enter();
        // A URL without "##" is returned unchanged, skipping the regex.
        if (_strUrl == null || !_strUrl.contains("##"))
            return _strUrl;

        Matcher matcher = PLACEHOLDER.matcher(_strUrl);
        StringBuffer sbUrl = new StringBuffer();
        while (matcher.find())
        {
            // Names are trimmed and lowercased with Locale.US, so "##SiteID##" and "## siteid ##"
            // reach the same case under any device locale.
            String strValue = getValue(matcher.group(1).trim().toLowerCase(Locale.US));
            // quoteReplacement stops a "$" or "\" in a value from being read as a group reference.
            // Unknown flags and null values become empty text, so "p=##PersonID##&##norefresh##"
            // ends as "p=" plus the encoded ID plus "&".
            matcher.appendReplacement(sbUrl, Matcher.quoteReplacement(strValue != null ? encode(strValue) : ""));
        }
        matcher.appendTail(sbUrl);
        return sbUrl.toString();
    }

    /**
     * Haengt die Standard-Parameter der App (Version, OS, SiteID, LocationID, ColorScheme) an die URL an.
     */
    public static String addURLParams(String _strUrl)
    {
        Logger.enter();
        if (_strUrl == null)
            return null;

        // Only the site ID is encoded here; the other values are numbers or "Android". The query
        // is joined with "&" when the URL already has a "?", otherwise with "?".
        String strParams = "AppVersion=" + getValue("version") + "&OS=" + getValue("os") + "&SiteID=" + encode(getValue("siteid"))
                + "&LocationID=" + getValue("locationid") + "&ColorScheme=" + getValue("colorscheme");
        return _strUrl + (_strUrl.contains("?") ? "&" : "?") + strParams;
    }

    /**
     * Wert eines Platzhalters (Name in Kleinbuchstaben), null fuer Flags ohne Wert.
     */
    private static String getValue(String _strName)
    {
        Context context = SlitteApp.getAppContext();
        LoginManager loginManager = LoginManager.getInstance();

        switch (_strName)
        {
            case "version":
            case "appversion":
                return String.valueOf(StaticMethods.getVersionCode(context));
            case "os":
                return "Android";
            case "siteid":
                // Built from two string resources with a hyphen between them.
                return context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2);
            case "locationid":
                return String.valueOf(context.getResources().getInteger(R.integer.locationid));
            case "colorscheme":
            case "color":
                return String.valueOf(context.getResources().getInteger(R.integer.colorsheme));
            case "adminmode":
                return isAdminMode() ? "1" : "0";
            case "languageid":
                return context.getString(R.string.language_id);
            case "deviceid":
            case "uid":
                return DeviceIdentifier.getDeviceIdentifier(context);
            case "latitude":
                // Reads what StaticMethods.saveLastKownLocation stored, or empty text if nothing
                // was saved.
                return Preferences.getPreference(context, StaticMethods.PREF_LAST_KNOWN_LATITUDE, "");
            case "longitude":
                return Preferences.getPreference(context, StaticMethods.PREF_LAST_KNOWN_LONGITUDE, "");
            case "fbtoken":
            case "fbaccesstoken":
                // nonNull turns a missing login value into empty text, which the placeholder then
                // becomes.
                return nonNull(loginManager.getFBAccessToken());
            case "fbid":
            case "facebookid":
                return nonNull(loginManager.getFBID());
            case "tobitaccesstoken":
            case "webtoken":
                return nonNull(loginManager.getWebToken());
            case "personid":
                return nonNull(loginManager.getPersonID());
            case "tobituserid":
                return String.valueOf(loginManager.getTobitUserID());
            // Null marks a flag or an unknown name, and replaceURLParams removes it.
            default:
                return null;
        }
    }

    /** Admin-Modus: UAC-Gruppe 1 ist aktiv */
    private static boolean isAdminMode()
    {
        // Returns false when the settings or their group list are missing. Otherwise it is true
        // only if a group with ID 1 is active.
        Settings settings = SlitteApp.getSettings();
        if (settings == null || settings.getUACGroups() == null)
            return false;
        for (Settings.UACGroup group : settings.getUACGroups())
        {
            if (group.getGroupID() == 1 && group.isActive())
                return true;
        }
        return false;
    }

    private static String nonNull(String _strValue)
    {
        return _strValue != null ? _strValue : "";
    }

    private static String encode(String _strValue)
    {
        try
        {
            return URLEncoder.encode(_strValue, "UTF-8");
        }
        catch (Exception e)
        {
            // On an encoding failure the raw value is returned unencoded.
            return _strValue;
        }
    }
}
