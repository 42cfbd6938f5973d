/*
 * Event bundling a web button data holder, the Tab it belongs to and a visibility flag; the
 * constructor stores all three as given and the getters return them unchanged, so subscribers work
 * on the same objects the poster passed in.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;

/**
 * Ein Tapp setzt, zeigt oder verbirgt seinen Button in der ActionBar.
 */
public class OnSaveWebButtonMethodEvent {

    /**
     * Held by reference: the constructor assigns the passed holder without copying it.
     */
    private ActionBarWebButtonManager.WebButtonDataHolder m_webButtonDataHolder;
    private Tab m_tab;
    private boolean m_isVisible;

    public OnSaveWebButtonMethodEvent(ActionBarWebButtonManager.WebButtonDataHolder _webButtonDataHolder, Tab _tab, boolean _isVisible) {
        m_webButtonDataHolder = _webButtonDataHolder;
        m_tab = _tab;
        m_isVisible = _isVisible;
    }

    public ActionBarWebButtonManager.WebButtonDataHolder getWebButtonDataHolder() {
        return m_webButtonDataHolder;
    }

    public Tab getTab() {
        return m_tab;
    }

    public boolean isVisible() {
        return m_isVisible;
    }

}
