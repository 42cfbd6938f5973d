// Stand-in for appcompat-v7's ActionBarActivity (not served on Maven Central): a support-v4 FragmentActivity whose getSupportActionBar() wraps the framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity
{
    private ActionBar m_supportActionBar;
    private android.app.ActionBar m_wrappedActionBar;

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
}
