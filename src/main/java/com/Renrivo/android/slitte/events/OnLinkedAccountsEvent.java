package com.Renrivo.android.slitte.events;

/**
 * Die verknuepften Konten haben sich geaendert.
 */
public class OnLinkedAccountsEvent {

    public OnLinkedAccountsEvent() {
    }

}
