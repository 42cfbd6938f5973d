/*
 * Event carrying a WebView file-chooser callback and an image Uri to subscribers; both are stored
 * as given and returned unchanged by their getters.
 */
package com.Renrivo.android.slitte.events;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Eine Web-Seite moechte eine Datei auswaehlen lassen.
 */
public class OnFileChooserEvent {

    /**
     * The callback through which a chosen Uri goes back to the web page; this event only carries
     * it.
     */
    private ValueCallback<Uri> m_uploadMessage;
    private Uri m_imageUri;

    public OnFileChooserEvent(ValueCallback<Uri> _uploadMessage, Uri _imageUri) {
        m_uploadMessage = _uploadMessage;
        m_imageUri = _imageUri;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return m_uploadMessage;
    }

    public Uri getImageUri() {
        return m_imageUri;
    }

}
