// Stand-in for appcompat-v7's ShareActionProvider (not served on Maven Central): a support-v4 ActionProvider whose action starts a chooser for the share intent.
package android.support.v7.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ActionProvider;
import android.view.View;
import android.widget.ImageButton;

public class ShareActionProvider extends ActionProvider
{
    private Intent m_shareIntent;

    public ShareActionProvider(Context _context)
    {
        super(_context);
    }

    public void setShareIntent(Intent _shareIntent)
    {
        m_shareIntent = _shareIntent;
    }

    @Override
    public View onCreateActionView()
    {
        // Unlike the library's provider, which offers recent share targets, this button only opens
        // a system chooser with no title.
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_menu_share);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _view)
            {
                onPerformDefaultAction();
            }
        });
        return button;
    }

    @Override
    public boolean onPerformDefaultAction()
    {
        if (m_shareIntent == null)
            return false;
        Intent chooser = Intent.createChooser(m_shareIntent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        return true;
    }
}
