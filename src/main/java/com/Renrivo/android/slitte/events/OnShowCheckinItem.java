package com.Renrivo.android.slitte.events;

/**
 * Der Checkin-Eintrag soll ein- oder ausgeblendet werden.
 */
public class OnShowCheckinItem {

    private boolean m_isShow;

    /**
     * True shows the checkin entry, false hides it.
     */
    public OnShowCheckinItem(boolean _isShow) {
        m_isShow = _isShow;
    }

}
