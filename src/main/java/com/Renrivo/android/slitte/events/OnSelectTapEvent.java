/*
 * Describes a request to select a tab, either by numeric id or by a tab string with URL parameters
 * and a close flag; subscribers check isSelectByTappID first to learn which fields are set.
 */
package com.Renrivo.android.slitte.events;

public class OnSelectTapEvent {

    /**
     * True only when built by the int constructor; the string constructors leave it false and
     * m_tappId at 0.
     */
    private boolean m_isTappID = false;
    private int m_tappId;
    private boolean m_forceClose = true;
    private String m_strSelectedTabString;
    private String m_strUrlParams;

    public OnSelectTapEvent(int _tappId) {
        m_strSelectedTabString = "";
        m_isTappID = true;
        m_tappId = _tappId;
    }

    public OnSelectTapEvent(String _strTab, String _strUrlParams) {
        m_strSelectedTabString = _strTab;
        m_strUrlParams = _strUrlParams;
    }

    public OnSelectTapEvent(String _strTab, String _strUrlParams, boolean _forceClose) {
        m_strSelectedTabString = _strTab;
        m_strUrlParams = _strUrlParams;
        m_forceClose = _forceClose;
    }

    public boolean isSelectByTappID() {
        return m_isTappID;
    }

    public int getTappID() {
        return m_tappId;
    }

    public String getSelectedTabString() {
        return m_strSelectedTabString;
    }

    public String getUrlParams() {
        return m_strUrlParams;
    }

    public boolean isForceClose() {
        return m_forceClose;
    }

}
