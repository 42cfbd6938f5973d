// Stand-in for appcompat-v7's ActionBarActivity (not served on Maven Central): a support-v4 FragmentActivity whose getSupportActionBar() wraps the framework action bar,
// and whose options menu, as appcompat's, is inflated by a SupportMenuInflater and holds SupportMenuItems (so MenuItemCompat.getActionProvider works).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.internal.view.SupportMenuInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;

public class ActionBarActivity extends FragmentActivity
{
    private ActionBar m_supportActionBar;
    private android.app.ActionBar m_wrappedActionBar;
    private MenuInflater m_menuInflater;

    /** The activity's action bar, or null when the window has none (e.g. a theme without action bar). */
    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return null;
        if (actionBar != m_wrappedActionBar)
        {
            m_wrappedActionBar = actionBar;
            m_supportActionBar = new ActionBar(actionBar);
        }
        return m_supportActionBar;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        if (m_menuInflater == null)
            m_menuInflater = new SupportMenuInflater(this);
        return m_menuInflater;
    }

    @Override
    public boolean onCreatePanelMenu(int _iFeatureId, Menu _menu)
    {
        return super.onCreatePanelMenu(_iFeatureId, _iFeatureId == Window.FEATURE_OPTIONS_PANEL ? SupportMenuInflater.wrap(_menu) : _menu);
    }

    @Override
    public boolean onPreparePanel(int _iFeatureId, View _view, Menu _menu)
    {
        return super.onPreparePanel(_iFeatureId, _view, _iFeatureId == Window.FEATURE_OPTIONS_PANEL ? SupportMenuInflater.wrap(_menu) : _menu);
    }
}
