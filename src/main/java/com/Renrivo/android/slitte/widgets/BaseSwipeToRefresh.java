package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Implements basic pull to refresh gesture.
 * 
 * @param <T>
 *            Underlying view.
 * @param <S>
 * @param <K>
 */
public abstract class BaseSwipeToRefresh<T extends View, S extends View, K extends View> extends
        SwipeRefreshLayout
{

    /** Underlying view. */
    private T m_refreshView;

    /**
     * Creates a new BaseSwipeToRefresh without a header and footer loading
     * view.
     * 
     * @param context
     */
    public BaseSwipeToRefresh(Context context)
    {
        super(context);
        // The subclass factory runs from the superclass constructor, before any subclass field
        // initialisers. createRefreshableView must not rely on subclass fields.
        m_refreshView = createRefreshableView(context);
        init();
    }

    /**
     * Creates a new BaseSwipeToRefresh with a header loading and footer
     * view.
     * 
     * @param context
     * @param header
     * @param footer
     */
    public BaseSwipeToRefresh(Context context, S header, K footer)
    {
        super(context);
        m_refreshView = createRefreshableView(context, header, footer);
        init();
    }

    /**
     * Used when inflating from XML. The attributes go to both the layout and the view factory.
     */
    public BaseSwipeToRefresh(Context context, AttributeSet attr)
    {
        super(context, attr);
        m_refreshView = createRefreshableView(context, attr);
        init();
    }

    /**
     * Shared by all constructors and must run after m_refreshView is set. It adds the refreshable
     * view as the child the swipe gesture wraps and sets the four colours the progress indicator
     * cycles through.
     */
    private void init()
    {
        addView(m_refreshView);
        setColorSchemeResources(com.Renrivo.android.slitte.R.color.Percent100,
                com.Renrivo.android.slitte.R.color.Percent10, com.Renrivo.android.slitte.R.color.Percent80,
                com.Renrivo.android.slitte.R.color.Percent20);
    }

    /** Returns the refreshable view. */
    public T getRefreshView()
    {
        return m_refreshView;
    }

    /**
     * Creates a new refreshable view without a header loading and footer view.
     * 
     * @param context
     *            The context the refreshable view will be embedded in.
     * @return The newly created refreshable view.
     */
    protected abstract T createRefreshableView(Context context);

    /**
     * Creates a new refreshable view with a custom header loading view.
     * 
     * @param context
     *            The context the refreshable view will be embedded in.
     * @return The newly created refreshable view.
     */
    protected abstract T createRefreshableView(Context context, S header);

    /**
     * Creates a new refreshable view with a custom header loading and footer
     * view.
     * 
     * @param context
     *            The context the refreshable view will be embedded in.
     * @return The newly created refreshable view.
     */
    protected abstract T createRefreshableView(Context context, S header, K footer);

    /**
     * Creates a new refreshable view without a header loading and footer view.
     * This called is used by the default XML inflater.
     * 
     * @param context
     *            The context the refreshable view will be embedded in.
     * @return The newly created refreshable view.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);
}
