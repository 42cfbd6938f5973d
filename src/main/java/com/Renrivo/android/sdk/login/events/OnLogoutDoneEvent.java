package com.Renrivo.android.sdk.login.events;

/**
 * Der Logout ist abgeschlossen.
 */
public class OnLogoutDoneEvent {

    /**
     * Carries no data; it only signals that the logout finished.
     */
    public OnLogoutDoneEvent() {
    }

}
