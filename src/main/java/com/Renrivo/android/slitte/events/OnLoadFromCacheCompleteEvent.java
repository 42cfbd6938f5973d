package com.Renrivo.android.slitte.events;

import android.webkit.WebView;

/**
 * Eine Seite wurde aus dem Cache geladen und kann nun neu geladen werden.
 */
public class OnLoadFromCacheCompleteEvent {

    private String m_strURL;
    private WebView m_webView;

    /**
     * Keeps the WebView itself, so the URL is reloaded in that same view.
     */
    public OnLoadFromCacheCompleteEvent(String _strURL, WebView _webView) {
        m_strURL = _strURL;
        m_webView = _webView;
    }

    public String getURL() {
        return m_strURL;
    }

    public WebView getWebView() {
        return m_webView;
    }

}
