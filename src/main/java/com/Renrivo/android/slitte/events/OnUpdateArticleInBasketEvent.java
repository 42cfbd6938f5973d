package com.Renrivo.android.slitte.events;

/**
 * Der Warenkorb hat sich geaendert.
 */
public class OnUpdateArticleInBasketEvent {

    /**
     * Carries no data; subscribers re-read the basket themselves.
     */
    public OnUpdateArticleInBasketEvent() {
    }

}
