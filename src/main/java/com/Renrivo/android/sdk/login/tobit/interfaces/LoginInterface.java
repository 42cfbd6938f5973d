/*
 * Callback that receives the session status after each login or renewal attempt.
 */
package com.Renrivo.android.sdk.login.tobit.interfaces;

import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;

public interface LoginInterface {
    void onLogin(SessionStatus _status);
}
