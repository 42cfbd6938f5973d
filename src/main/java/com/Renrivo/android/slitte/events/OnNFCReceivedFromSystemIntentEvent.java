package com.Renrivo.android.slitte.events;

import android.content.Intent;

/**
 * Ein NFC-Tag wurde ueber einen System-Intent empfangen.
 */
public class OnNFCReceivedFromSystemIntentEvent {

    private Intent m_intent;

    /**
     * Keeps the system intent exactly as received; the tag data stays inside it.
     */
    public OnNFCReceivedFromSystemIntentEvent(Intent _intent) {
        m_intent = _intent;
    }

    public Intent getIntent() {
        return m_intent;
    }

}
