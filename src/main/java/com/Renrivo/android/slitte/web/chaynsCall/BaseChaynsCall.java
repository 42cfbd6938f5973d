/*
 * Abstract call type: each subclass does its work through the NewChaynsRequestHandler passed to
 * call.
 */
package com.Renrivo.android.slitte.web.chaynsCall;

import com.Renrivo.android.slitte.web.NewChaynsRequestHandler;

public abstract class BaseChaynsCall
{
    public abstract void call(NewChaynsRequestHandler _requestHandler);
}
