// Stand-in for appcompat-v7's ActionBar (not served on Maven Central): the members the app calls, handed on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar m_actionBar;

    ActionBar(android.app.ActionBar _actionBar)
    {
        m_actionBar = _actionBar;
    }

    public void setTitle(CharSequence _title)
    {
        m_actionBar.setTitle(_title);
    }

    public void setTitle(int _iResId)
    {
        m_actionBar.setTitle(_iResId);
    }

    public void setLogo(int _iResId)
    {
        // Unlike the library's setLogo, this also turns logo display on.
        m_actionBar.setLogo(_iResId);
        m_actionBar.setDisplayUseLogoEnabled(true);
    }

    public void setElevation(float _fElevation)
    {
        m_actionBar.setElevation(_fElevation);
    }

    public void setHomeButtonEnabled(boolean _enabled)
    {
        m_actionBar.setHomeButtonEnabled(_enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean _showHomeAsUp)
    {
        m_actionBar.setDisplayHomeAsUpEnabled(_showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean _showTitle)
    {
        m_actionBar.setDisplayShowTitleEnabled(_showTitle);
    }
}
