/*
 * Callback receiving an updated total price as text.
 */
package com.Renrivo.android.interfaces;

public interface IOrderUpdate
{
    void updateTotalPrice(String _strTotalPrice);
}
