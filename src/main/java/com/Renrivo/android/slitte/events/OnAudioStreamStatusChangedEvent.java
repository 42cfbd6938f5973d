/*
 * Event holding one playing flag, fixed at construction and read back unchanged through
 * isIsPlaying.
 */
package com.Renrivo.android.slitte.events;

/**
 * Der Audio-Stream wurde gestartet oder gestoppt.
 */
public class OnAudioStreamStatusChangedEvent {

    private boolean m_isPlaying;

    public OnAudioStreamStatusChangedEvent(boolean _isPlaying) {
        m_isPlaying = _isPlaying;
    }

    public boolean isIsPlaying() {
        return m_isPlaying;
    }

}
