/*
 * Event storing the payment type as an int set once in the constructor.
 */
package com.Renrivo.android.slitte.events;

/**
 * Die Bezahlansicht soll aktualisiert werden.
 */
public class OnPaymentViewUpdateEvent {

    private int m_iPaymentType;

    public OnPaymentViewUpdateEvent(int _iPaymentType) {
        m_iPaymentType = _iPaymentType;
    }

}
