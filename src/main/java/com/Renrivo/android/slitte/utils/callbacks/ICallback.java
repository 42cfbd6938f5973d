/*
 * Parameterless callback; AnimatedExpandableListView runs it when its delayed animation step
 * fires.
 */
package com.Renrivo.android.slitte.utils.callbacks;

public interface ICallback
{
    void callback();
}
