package com.Renrivo.android.slitte.events;

import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Die Auswahl des Bestellservices (Liste der Plaetze) soll starten.
 */
public class OnOrderServiceStartSelectionEvent {

    private ArrayList<JSONObject> m_listPlaces;

    /**
     * The list is held by reference, not copied, so later changes by the sender show here.
     */
    public OnOrderServiceStartSelectionEvent(ArrayList<JSONObject> _listPlaces) {
        m_listPlaces = _listPlaces;
    }

    public ArrayList<JSONObject> getListPlaces() {
        return m_listPlaces;
    }

}
