package com.Renrivo.android.slitte.events;

/**
 * Der Play/Pause-Button soll ein- oder ausgeblendet werden.
 */
public class OnShowPlayPauseButton {

    private boolean m_isShowing;

    /**
     * True shows the play/pause button, false hides it.
     */
    public OnShowPlayPauseButton(boolean _isShowing) {
        m_isShowing = _isShowing;
    }

    public boolean isShowing() {
        return m_isShowing;
    }

}
