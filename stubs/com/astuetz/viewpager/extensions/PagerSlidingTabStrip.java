// Stand-in for the app's modified PagerSlidingTabStrip (com.astuetz pre-1.0 fork, not served): a scrollable row of the pager's page titles with an indicator under the current one.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView
{
    private final LinearLayout m_llTabs;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_fDensity;
    private ViewPager m_pager;
    private ViewPager.OnPageChangeListener m_delegatePageListener;
    private boolean m_isFacebookConnect;
    private int m_iCurrentPosition;
    private float m_fCurrentOffset;
    private int m_iIndicatorColor = 0xFF666666;
    private int m_iIndicatorHeight;
    private int m_iUnderlineColor = 0x1A000000;
    private int m_iUnderlineHeight;
    private int m_iDividerColor = 0x1A000000;

    public PagerSlidingTabStrip(Context _context)
    {
        this(_context, null);
    }

    public PagerSlidingTabStrip(Context _context, AttributeSet _attrs)
    {
        super(_context, _attrs);
        m_fDensity = _context.getResources().getDisplayMetrics().density;
        m_iIndicatorHeight = Math.round(8 * m_fDensity);
        m_iUnderlineHeight = Math.round(2 * m_fDensity);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        m_llTabs = new LinearLayout(_context);
        m_llTabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(m_llTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Binds the strip to the pager and builds the tabs from its adapter.
     *
     * @param _facebookConnect the Facebook login state the tabs are built for (see getFacebookConnect())
     */
    public void setViewPager(ViewPager _pager, boolean _facebookConnect)
    {
        m_pager = _pager;
        m_pager.setOnPageChangeListener(m_pageListener);
        notifyDataSetChanged(_facebookConnect);
    }

    /** Rebuilds the tabs from the pager's adapter for the given Facebook login state. */
    public void notifyDataSetChanged(boolean _facebookConnect)
    {
        m_isFacebookConnect = _facebookConnect;
        m_llTabs.removeAllViews();
        PagerAdapter adapter = m_pager != null ? m_pager.getAdapter() : null;
        if (adapter == null)
            return;
        int padding = Math.round(12 * m_fDensity);
        for (int i = 0; i < adapter.getCount(); i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            // Every tab here is a text title, whereas the public library also builds icon tabs
            // when the adapter supplies icons.
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setPadding(padding, 0, padding, 0);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View _view)
                {
                    m_pager.setCurrentItem(position);
                }
            });
            m_llTabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        m_iCurrentPosition = Math.min(m_pager.getCurrentItem(), Math.max(0, adapter.getCount() - 1));
        m_fCurrentOffset = 0;
        markSelectedTab(m_iCurrentPosition);
        invalidate();
    }

    /** The Facebook login state the tabs were last built for. */
    public boolean getFacebookConnect()
    {
        return m_isFacebookConnect;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener _listener)
    {
        m_delegatePageListener = _listener;
    }

    public void setIndicatorColor(int _iColor)
    {
        m_iIndicatorColor = _iColor;
        invalidate();
    }

    public void setIndicatorHeight(int _iHeightPx)
    {
        m_iIndicatorHeight = _iHeightPx;
        invalidate();
    }

    public void setUnderlineColorResource(int _iResId)
    {
        m_iUnderlineColor = getResources().getColor(_iResId);
        invalidate();
    }

    public void setUnderlineHeight(int _iHeightPx)
    {
        m_iUnderlineHeight = _iHeightPx;
        invalidate();
    }

    public void setDividerColor(int _iColor)
    {
        m_iDividerColor = _iColor;
        invalidate();
    }

    private void markSelectedTab(int _iPosition)
    {
        for (int i = 0; i < m_llTabs.getChildCount(); i++)
        {
            TextView tab = (TextView) m_llTabs.getChildAt(i);
            tab.setSelected(i == _iPosition);
            tab.setTypeface(null, i == _iPosition ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void scrollToTab(int _iPosition, float _fOffset)
    {
        View tab = m_llTabs.getChildAt(_iPosition);
        if (tab == null)
            return;
        int x = tab.getLeft() + Math.round(_fOffset * tab.getWidth());
        // This centres the tab in the strip, whereas the public library keeps the tab a fixed
        // distance from the left edge instead.
        scrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
    }

    @Override
    protected void onDraw(Canvas _canvas)
    {
        super.onDraw(_canvas);
        int count = m_llTabs.getChildCount();
        if (count == 0)
            return;
        int height = getHeight();

        // underline over the whole row
        m_paint.setColor(m_iUnderlineColor);
        _canvas.drawRect(0, height - m_iUnderlineHeight, m_llTabs.getWidth(), height, m_paint);

        // indicator under the current tab, sliding towards the next one while the pager scrolls
        View current = m_llTabs.getChildAt(Math.min(m_iCurrentPosition, count - 1));
        float left = current.getLeft(), right = current.getRight();
        if (m_fCurrentOffset > 0 && m_iCurrentPosition < count - 1)
        {
            View next = m_llTabs.getChildAt(m_iCurrentPosition + 1);
            left += m_fCurrentOffset * (next.getLeft() - left);
            right += m_fCurrentOffset * (next.getRight() - right);
        }
        m_paint.setColor(m_iIndicatorColor);
        _canvas.drawRect(left, height - m_iIndicatorHeight, right, height, m_paint);

        // dividers between the tabs
        m_paint.setColor(m_iDividerColor);
        int margin = Math.round(12 * m_fDensity);
        for (int i = 0; i < count - 1; i++)
        {
            float x = m_llTabs.getChildAt(i).getRight();
            _canvas.drawRect(x, margin, x + Math.max(1, m_fDensity), height - margin, m_paint);
        }
    }

    private final ViewPager.OnPageChangeListener m_pageListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int _iPosition, float _fPositionOffset, int _iPositionOffsetPixels)
        {
            m_iCurrentPosition = _iPosition;
            m_fCurrentOffset = _fPositionOffset;
            scrollToTab(_iPosition, _fPositionOffset);
            invalidate();
            if (m_delegatePageListener != null)
                m_delegatePageListener.onPageScrolled(_iPosition, _fPositionOffset, _iPositionOffsetPixels);
        }

        @Override
        public void onPageSelected(int _iPosition)
        {
            markSelectedTab(_iPosition);
            if (m_delegatePageListener != null)
                m_delegatePageListener.onPageSelected(_iPosition);
        }

        @Override
        public void onPageScrollStateChanged(int _iState)
        {
            if (_iState == ViewPager.SCROLL_STATE_IDLE && m_pager != null)
            {
                m_iCurrentPosition = m_pager.getCurrentItem();
                m_fCurrentOffset = 0;
                scrollToTab(m_iCurrentPosition, 0);
                invalidate();
            }
            if (m_delegatePageListener != null)
                m_delegatePageListener.onPageScrollStateChanged(_iState);
        }
    };
}
