package com.Renrivo.android.slitte.events;

/**
 * Der Bestell-Eintrag soll ein- oder ausgeblendet werden.
 */
public class OnShowOrderItemEvent {

    private boolean m_isShow;

    /**
     * True shows the order entry, false hides it.
     */
    public OnShowOrderItemEvent(boolean _isShow) {
        m_isShow = _isShow;
    }

    public boolean isShow() {
        return m_isShow;
    }

}
