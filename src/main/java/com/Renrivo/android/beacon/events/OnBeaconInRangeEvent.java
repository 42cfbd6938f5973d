/*
 * Event holding the SlitteBeacon that came into range; the beacon is set once in the constructor
 * and only read afterwards.
 */
package com.Renrivo.android.beacon.events;

import com.Renrivo.android.beacon.models.SlitteBeacon;

/**
 * Ein Beacon ist in Reichweite gekommen.
 */
public class OnBeaconInRangeEvent {

    private SlitteBeacon m_beacon;

    public OnBeaconInRangeEvent(SlitteBeacon _beacon) {
        m_beacon = _beacon;
    }

    public SlitteBeacon getBeacon() {
        return m_beacon;
    }

}
