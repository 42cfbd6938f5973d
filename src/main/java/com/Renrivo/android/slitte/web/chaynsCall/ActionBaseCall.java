/*
 * Maps the stored numeric action to a ChaynsCommands constant by ordinal, giving UNKNOWN for an
 * index past the last constant.
 */
package com.Renrivo.android.slitte.web.chaynsCall;

import com.Renrivo.android.slitte.web.ChaynsCommands;

public class ActionBaseCall
{
    private int      action;

    public ChaynsCommands getAction()
    {
        return action < ChaynsCommands.values().length ? ChaynsCommands.values()[action]
                : ChaynsCommands.UNKNOWN;
    }
}
