package com.Renrivo.android.slitte.events;

/**
 * Die Fortschrittsanzeige soll ein- oder ausgeblendet werden.
 */
public class OnProgressBarActiveEvent {

    private boolean m_isActive;

    /**
     * True shows the progress bar, false hides it.
     */
    public OnProgressBarActiveEvent(boolean _isActive) {
        m_isActive = _isActive;
    }

    public boolean getActive() {
        return m_isActive;
    }

}
