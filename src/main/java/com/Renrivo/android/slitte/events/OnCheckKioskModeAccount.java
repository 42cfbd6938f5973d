package com.Renrivo.android.slitte.events;

/**
 * Das Konto des Kiosk-Modus wurde geprueft.
 */
public class OnCheckKioskModeAccount {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnCheckKioskModeAccount() {
    }

}
