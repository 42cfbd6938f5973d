package com.Renrivo.android.slitte.events;

/**
 * Die Fortschrittsanzeige der Ortung soll beendet werden (-1 = alle / kein Text).
 */
public class OnStopProgressBarEvent {

    private int m_iProgressBarID;
    private int m_iTextResID;

    /**
     * Pass -1 as the ID to stop every bar, or -1 as the text ID to show no text.
     */
    public OnStopProgressBarEvent(int _iProgressBarID, int _iTextResID) {
        m_iProgressBarID = _iProgressBarID;
        m_iTextResID = _iTextResID;
    }

}
