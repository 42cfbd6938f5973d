package com.Renrivo.android.sdk.login.events;

/**
 * Der Facebook-Checkin ist abgeschlossen.
 */
public class OnCheckInDoneEvent {

    /**
     * Carries no data; receivers only need to know that the check-in finished.
     */
    public OnCheckInDoneEvent() {
    }

}
