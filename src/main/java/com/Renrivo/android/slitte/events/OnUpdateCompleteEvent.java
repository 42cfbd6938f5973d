/*
 * Event reporting which data type finished loading and whether loading succeeded; the fragments
 * shown here compare getDataType against their own type or All before reloading.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.Globals;

/**
 * Das Laden der Daten vom Server ist abgeschlossen.
 */
public class OnUpdateCompleteEvent {

    /**
     * A Globals.eDataTypes value; subscribers here treat All as matching their own type too.
     */
    private Globals.eDataTypes m_eDataType;
    private boolean m_isSuccess;

    public OnUpdateCompleteEvent(Globals.eDataTypes _eDataType, boolean _isSuccess) {
        m_eDataType = _eDataType;
        m_isSuccess = _isSuccess;
    }

    public Globals.eDataTypes getDataType() {
        return m_eDataType;
    }

    public boolean isSuccess() {
        return m_isSuccess;
    }

}
