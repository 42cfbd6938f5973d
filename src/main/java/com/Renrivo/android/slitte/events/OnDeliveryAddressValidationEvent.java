/*
 * Event holding two independent flags fixed at construction, whether the address check passed and
 * whether the times are ready.
 */
package com.Renrivo.android.slitte.events;

/**
 * Ergebnis der Pruefung der Lieferadresse.
 */
public class OnDeliveryAddressValidationEvent {

    private boolean m_isValidate;
    /**
     * Kept apart from the validation flag, so subscribers receive both results in one event.
     */
    private boolean m_isTimesReady;

    public OnDeliveryAddressValidationEvent(boolean _isValidate, boolean _isTimesReady) {
        m_isValidate = _isValidate;
        m_isTimesReady = _isTimesReady;
    }

    public boolean isValidate() {
        return m_isValidate;
    }

    public boolean isTimesReady() {
        return m_isTimesReady;
    }

}
