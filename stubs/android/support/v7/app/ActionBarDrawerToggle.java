// Stand-in for appcompat-v7's ActionBarDrawerToggle (not served on Maven Central): drawer indicator on the framework action bar; the home item opens/closes the DrawerLayout's drawer.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener
{
    private final Activity m_activity;
    private final DrawerLayout m_drawerLayout;
    private final int m_iOpenDescRes;
    private final int m_iCloseDescRes;
    private final BarsDrawable m_indicator;
    private boolean m_isDrawerIndicatorEnabled = true;

    public ActionBarDrawerToggle(Activity _activity, DrawerLayout _drawerLayout, int _iOpenDrawerContentDescRes,
            int _iCloseDrawerContentDescRes)
    {
        m_activity = _activity;
        m_drawerLayout = _drawerLayout;
        m_iOpenDescRes = _iOpenDrawerContentDescRes;
        m_iCloseDescRes = _iCloseDrawerContentDescRes;
        m_indicator = new BarsDrawable(_activity.getResources().getDisplayMetrics().density);
    }

    /** Brings the indicator in line with the drawer (call after the activity's state is restored). */
    public void syncState()
    {
        m_indicator.setOffset(m_drawerLayout.isDrawerOpen(Gravity.START) ? 1f : 0f);
        updateActionBar();
    }

    public void setDrawerIndicatorEnabled(boolean _enabled)
    {
        m_isDrawerIndicatorEnabled = _enabled;
        updateActionBar();
    }

    /** Handles the home item: toggles the drawer; false for every other item. */
    public boolean onOptionsItemSelected(MenuItem _item)
    {
        if (_item == null || _item.getItemId() != android.R.id.home || !m_isDrawerIndicatorEnabled)
            return false;
        if (m_drawerLayout.isDrawerVisible(Gravity.START))
            m_drawerLayout.closeDrawer(Gravity.START);
        else
            m_drawerLayout.openDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onDrawerSlide(View _drawerView, float _fSlideOffset)
    {
        m_indicator.setOffset(_fSlideOffset);
    }

    @Override
    public void onDrawerOpened(View _drawerView)
    {
        m_indicator.setOffset(1f);
        updateActionBar();
    }

    @Override
    public void onDrawerClosed(View _drawerView)
    {
        m_indicator.setOffset(0f);
        updateActionBar();
    }

    @Override
    public void onDrawerStateChanged(int _iNewState)
    {
        // the indicator follows the slide offset, the state itself changes nothing here
    }

    private void updateActionBar()
    {
        android.app.ActionBar actionBar = m_activity.getActionBar();
        if (actionBar == null)
            return;
        if (m_isDrawerIndicatorEnabled)
        {
            actionBar.setHomeAsUpIndicator(m_indicator);
            actionBar.setHomeActionContentDescription(m_drawerLayout.isDrawerOpen(Gravity.START) ? m_iCloseDescRes : m_iOpenDescRes);
        }
        else
        {
            actionBar.setHomeAsUpIndicator(null);
        }
    }

    /** Three bars that turn upright as the drawer opens. */
    private static class BarsDrawable extends Drawable
    {
        private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int m_iSize;
        private float m_fOffset;

        BarsDrawable(float _fDensity)
        {
            m_iSize = Math.round(24 * _fDensity);
            // The bars are always white and turn by 90 degrees, unlike the library's indicator,
            // which is a theme-coloured arrow.
            m_paint.setColor(0xFFFFFFFF);
        }

        void setOffset(float _fOffset)
        {
            m_fOffset = _fOffset;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas _canvas)
        {
            float w = getBounds().width(), h = getBounds().height();
            float bar = h / 10f;
            _canvas.save();
            _canvas.translate(getBounds().left, getBounds().top);
            // At offset 0.5, half open, the bars are drawn turned by 45 degrees about the centre.
            _canvas.rotate(90f * m_fOffset, w / 2, h / 2);
            for (int i = 0; i < 3; i++)
            {
                float top = h * (0.25f + 0.25f * i) - bar / 2;
                _canvas.drawRect(w * 0.15f, top, w * 0.85f, top + bar, m_paint);
            }
            _canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() { return m_iSize; }

        @Override
        public int getIntrinsicHeight() { return m_iSize; }

        @Override
        public void setAlpha(int _iAlpha) { m_paint.setAlpha(_iAlpha); }

        @Override
        public void setColorFilter(ColorFilter _filter) { m_paint.setColorFilter(_filter); }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
