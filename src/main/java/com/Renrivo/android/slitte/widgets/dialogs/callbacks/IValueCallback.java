/*
 * Single-value callback of type T, with the same shape as the utils.callbacks version.
 */
package com.Renrivo.android.slitte.widgets.dialogs.callbacks;

public interface IValueCallback<T>
{
    void callback(T _value);
}
