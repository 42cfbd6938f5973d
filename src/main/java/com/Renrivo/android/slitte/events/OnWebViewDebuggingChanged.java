package com.Renrivo.android.slitte.events;

/**
 * Das Debugging der WebViews wurde ein- oder ausgeschaltet.
 */
public class OnWebViewDebuggingChanged {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnWebViewDebuggingChanged() {
    }

}
