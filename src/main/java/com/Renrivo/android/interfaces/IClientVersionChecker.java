/*
 * Receives ClientVersionChecker results: the status plus the server's message, which may be null.
 */
package com.Renrivo.android.interfaces;

import com.Renrivo.android.helpers.ClientVersionChecker;

public interface IClientVersionChecker
{
    void callbackClientVersionCheckResult(ClientVersionChecker.eVersionCheckStati _eVersionCheckStatus, String _strMessage);
}
