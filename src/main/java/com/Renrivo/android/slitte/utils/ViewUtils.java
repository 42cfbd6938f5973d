/*
 * Animates a LinearLayout open from height 1 to its measured content height, or closed from its
 * current height until it is gone. Both methods build an Animation that rewrites the layout height
 * on each frame and requests a new layout. Both take their duration from getDuration, which allows
 * one millisecond per dp of height.
 */
package com.Renrivo.android.slitte.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animiertes Auf- und Zuklappen von Layouts.
 */
public class ViewUtils
{
    /** Dauer in ms je dp Hoehe */
    private static final float DURATION_PER_DP = 1f;

    public static void expand(final LinearLayout _layout)
    {
        // Measures against the parent's width with unbounded height to learn the full content
        // height, so the parent must already have been laid out.
        _layout.measure(View.MeasureSpec.makeMeasureSpec(((View) _layout.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int iTargetHeight = _layout.getMeasuredHeight();

        // The height is set before the view becomes visible so it does not show at full size for a
        // frame.
        _layout.getLayoutParams().height = 1;
        _layout.setVisibility(View.VISIBLE);

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float _fInterpolatedTime, Transformation _t)
            {
                // On the final frame the height returns to WRAP_CONTENT so that later content
                // changes resize the layout. Before that it grows linearly, e.g. a 200 px target
                // at time 0.25 gives 50 px.
                _layout.getLayoutParams().height = _fInterpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : Math.max(1, (int) (iTargetHeight * _fInterpolatedTime));
                _layout.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        animation.setDuration(getDuration(_layout, iTargetHeight));
        _layout.startAnimation(animation);
    }

    public static void collapse(final LinearLayout _layout)
    {
        // Uses the last measured height, so the layout must already have been measured.
        final int iInitialHeight = _layout.getMeasuredHeight();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float _fInterpolatedTime, Transformation _t)
            {
                if (_fInterpolatedTime == 1)
                {
                    // At the end the view is hidden, but its height param keeps the last frame's
                    // value; expand resets it.
                    _layout.setVisibility(View.GONE);
                }
                else
                {
                    // Shrinks linearly, e.g. 300 px at time 0.5 gives 300 - 150 = 150 px.
                    _layout.getLayoutParams().height = iInitialHeight - (int) (iInitialHeight * _fInterpolatedTime);
                    _layout.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        animation.setDuration(getDuration(_layout, iInitialHeight));
        _layout.startAnimation(animation);
    }

    private static long getDuration(View _view, int _iHeightPx)
    {
        // Converts pixels to dp by dividing by the display density, e.g. 300 px at density 2.0
        // gives 150 dp and therefore 150 ms.
        return (long) (_iHeightPx / _view.getContext().getResources().getDisplayMetrics().density * DURATION_PER_DP);
    }
}
