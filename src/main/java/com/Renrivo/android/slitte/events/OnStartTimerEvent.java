package com.Renrivo.android.slitte.events;

/**
 * Der Timer der TKWY-Bestellung (Sekunden) soll starten.
 */
public class OnStartTimerEvent {

    private int m_iBlockTime;

    /**
     * Block time in seconds, stored as given without a range check.
     */
    public OnStartTimerEvent(int _iBlockTime) {
        m_iBlockTime = _iBlockTime;
    }

    public int getBlockTime() {
        return m_iBlockTime;
    }

}
