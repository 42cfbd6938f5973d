/*
 * Builds a shortcut for the handler's current tab through ShortcutBuilder, using imageUrl. It runs
 * only when the handler has a SlitteActivity and a web view, and it can rename the tab first.
 */
package com.Renrivo.android.slitte.web.chaynsCall;

import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.web.NewChaynsRequestHandler;

public class CreateScreenshot extends BaseChaynsCall
{
    private String name;
    private String imageUrl;

    @Override
    public void call(NewChaynsRequestHandler _requestHandler)
    {
        if (_requestHandler.getActivity() != null
                && _requestHandler.getActivity() instanceof SlitteActivity
                && _requestHandler.getWebView() != null)
        {
            Tab tab = _requestHandler.getTab();
            // A null or blank name keeps the tab's current text.
            if (name != null && name.trim().length() > 0)
                tab.setText(name);
            ShortcutBuilder.createShortcut(tab, imageUrl);
        }
    }
}
