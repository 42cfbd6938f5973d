/*
 * Event carrying one progress value; the constructor stores it as given, without checking the 0 to
 * 100 range.
 */
package com.Renrivo.android.slitte.events;

/**
 * Fortschritt (0-100) des Ladens beim Start.
 */
public class OnSplashScreenProgressChangedEvent {

    private int m_iProgress;

    public OnSplashScreenProgressChangedEvent(int _iProgress) {
        m_iProgress = _iProgress;
    }

    public int getProgress() {
        return m_iProgress;
    }

}
