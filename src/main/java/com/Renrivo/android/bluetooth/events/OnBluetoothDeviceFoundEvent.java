/*
 * Carries one Bluetooth scan result: the constructor packs name, address and signal strength into
 * a nested Device value, and Device.toJSON turns it into the object handed to a JavaScript
 * callback.
 */
package com.Renrivo.android.bluetooth.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beim Scan wurde ein Bluetooth-Geraet gefunden.
 */
public class OnBluetoothDeviceFoundEvent {

    private Device m_device;

    /**
     * The Device is built right away, so getDevice never returns null.
     */
    public OnBluetoothDeviceFoundEvent(String _strName, String _strAddress, int _iRSSI) {
        m_device = new Device(_strName, _strAddress, _iRSSI);
    }

    public Device getDevice() {
        return m_device;
    }

    public static class Device {

        private String m_strName;
        private String m_strAddress;
        private int m_iRSSI;

        public Device(String _strName, String _strAddress, int _iRSSI) {
            m_strName = _strName;
            m_strAddress = _strAddress;
            m_iRSSI = _iRSSI;
        }

        /** {"Name":..., "Address":..., "RSSI":...} fuer den JavaScript-Callback */
        public JSONObject toJSON() {
            JSONObject retval = new JSONObject();
            try {
                // A null name becomes an empty string so the "Name" key is always set, while the
                // address is passed to put unchanged.
                retval.put("Name", m_strName != null ? m_strName : "");
                retval.put("Address", m_strAddress);
                retval.put("RSSI", m_iRSSI);
            } catch (JSONException e) {
                // A JSONException is only printed, so the caller still gets an object holding
                // whatever keys were put before the failure.
                e.printStackTrace();
            }
            return retval;
        }
    }

}
