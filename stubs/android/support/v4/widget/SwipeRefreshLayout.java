// Stand-in for support-v4's SwipeRefreshLayout (replaces the served 19.1.0 class, which lacks setColorSchemeResources): a FrameLayout where a pull down from the top of its child calls onRefresh.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout
{
    public interface OnRefreshListener
    {
        void onRefresh();
    }

    private static final int TRIGGER_DISTANCE_DP = 96;
    private static final int BAR_HEIGHT_DP = 4;

    private OnRefreshListener m_listener;
    private boolean m_isRefreshing;
    private boolean m_isDragging;
    private float m_fDownY;
    private float m_fPulled;
    private int[] m_iaColors = new int[0];
    private final Paint m_paint = new Paint();
    private final int m_iTouchSlop;
    private final float m_fDensity;

    public SwipeRefreshLayout(Context _context)
    {
        this(_context, null);
    }

    public SwipeRefreshLayout(Context _context, AttributeSet _attrs)
    {
        super(_context, _attrs);
        m_iTouchSlop = ViewConfiguration.get(_context).getScaledTouchSlop();
        m_fDensity = _context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener _listener)
    {
        m_listener = _listener;
    }

    /** Colours of the progress bar at the top, as colour resource ids. */
    public void setColorSchemeResources(int... _iaColorResIds)
    {
        m_iaColors = new int[_iaColorResIds.length];
        for (int i = 0; i < _iaColorResIds.length; i++)
            m_iaColors[i] = getContext().getColor(_iaColorResIds[i]);
        invalidate();
    }

    public void setRefreshing(boolean _refreshing)
    {
        m_isRefreshing = _refreshing;
        m_fPulled = 0;
        invalidate();
    }


    private boolean canChildScrollUp()
    {
        View child = getChildAt(0);
        return child != null && child.canScrollVertically(-1);
    }

    private boolean mayPull()
    {
        return isEnabled() && !m_isRefreshing && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent _event)
    {
        if (!mayPull())
        {
            m_isDragging = false;
            return false;
        }
        switch (_event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownY = _event.getY();
                m_isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (_event.getY() - m_fDownY > m_iTouchSlop)
                    m_isDragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_isDragging = false;
                break;
        }
        return m_isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent _event)
    {
        if (!mayPull())
            return false;
        switch (_event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownY = _event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The child stays in place while pulled; the library's layout moves its child down
                // with the pull.
                m_fPulled = Math.max(0, _event.getY() - m_fDownY);
                if (m_fPulled > m_iTouchSlop)
                    m_isDragging = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                boolean trigger = m_isDragging && _event.getY() - m_fDownY >= TRIGGER_DISTANCE_DP * m_fDensity;
                m_isDragging = false;
                m_fPulled = 0;
                invalidate();
                if (trigger)
                {
                    setRefreshing(true);
                    if (m_listener != null)
                        m_listener.onRefresh();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                m_isDragging = false;
                m_fPulled = 0;
                invalidate();
                return true;
        }
        return true;
    }

    /** Draws the progress bar over the top edge: growing with the pull, full width while refreshing. */
    @Override
    protected void dispatchDraw(Canvas _canvas)
    {
        super.dispatchDraw(_canvas);
        // While refreshing, this stub draws the bar still and at full width, whereas the library's
        // progress bar keeps animating until setRefreshing(false).
        float fraction = m_isRefreshing ? 1f : Math.min(1f, m_fPulled / (TRIGGER_DISTANCE_DP * m_fDensity));
        // With no colours set, nothing is drawn here, unlike the library, which falls back to its
        // default colours.
        if (fraction <= 0 || m_iaColors.length == 0)
            return;
        float width = getWidth() * fraction;
        float left = (getWidth() - width) / 2;
        float segment = width / m_iaColors.length;
        for (int i = 0; i < m_iaColors.length; i++)
        {
            m_paint.setColor(m_iaColors[i]);
            _canvas.drawRect(left + i * segment, 0, left + (i + 1) * segment, BAR_HEIGHT_DP * m_fDensity, m_paint);
        }
    }
}
