/*
 * Callback that receives a single value of type T from the caller.
 */
package com.Renrivo.android.slitte.utils.callbacks;

public interface IValueCallback<T>
{
    void callback(T _value);
}
