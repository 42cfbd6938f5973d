package com.Renrivo.android.slitte;

/**
 * Globale Aufzaehlungen der App.
 */
public class Globals
{
    /** Datenart, die der SlitteDataService vom Server holt (wird per ordinal() im Intent uebergeben) */
    public enum eDataTypes
    {
        /**
         * Passed by ordinal in intents, so only append values; reordering mixes up sender and
         * receiver.
         */
        None, All, Tabs, Ticker, Events, Album, Articles, PushRegistration
    }

    /** Verbindungsstatus der Google Play Services */
    public enum ePlayServiceStatus
    {
        DISCONNECTED, CONNECTED, FAILED
    }

    /** Request-Codes der Broadcasts (werden per ordinal() im Intent uebergeben) */
    public enum eRequestCodes
    {
        /**
         * Also passed by ordinal, so the order must stay fixed.
         */
        Unknown, PushMessage, PushRegistration
    }

    /** Bestellart bei TKWY / Lieferservice */
    public enum eTKWYOrderTypes
    {
        Pickup, Delivery, Service
    }

    /** Modus des Benutzers */
    public enum eUserModes
    {
        User, Service, Admin
    }
}
