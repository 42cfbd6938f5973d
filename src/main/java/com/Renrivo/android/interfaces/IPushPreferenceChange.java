/*
 * Callback reporting a title and whether that push preference is now active.
 */
package com.Renrivo.android.interfaces;

public interface IPushPreferenceChange
{
    void callback(String _strTitle, boolean _isActive);
}
