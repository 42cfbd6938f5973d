package com.Renrivo.android.slitte.events;

/**
 * NFC soll ein- oder ausgeschaltet werden.
 */
public class OnNFCEvent {

    private boolean m_isActivate;

    /**
     * True switches NFC on, false switches it off.
     */
    public OnNFCEvent(boolean _isActivate) {
        m_isActivate = _isActivate;
    }

    public boolean isActivate() {
        return m_isActivate;
    }

}
