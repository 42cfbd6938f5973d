/*
 * Event holding the SlitteBeacon that went out of range; the beacon is set once in the constructor
 * and only read afterwards.
 */
package com.Renrivo.android.beacon.events;

import com.Renrivo.android.beacon.models.SlitteBeacon;

/**
 * Ein Beacon ist ausser Reichweite.
 */
public class OnBeaconOutRangeEvent {

    private SlitteBeacon m_beacon;

    public OnBeaconOutRangeEvent(SlitteBeacon _beacon) {
        m_beacon = _beacon;
    }

    public SlitteBeacon getBeacon() {
        return m_beacon;
    }

}
