/*
 * Carries one found address to event subscribers; getAddress returns exactly what the constructor
 * stored.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.TKWYAddress;

public class OnAddressFoundEvent {

    private TKWYAddress m_address = null;

    public OnAddressFoundEvent(TKWYAddress _address) {
        m_address = _address;
    }

    public TKWYAddress getAddress() {
        return m_address;
    }
}
