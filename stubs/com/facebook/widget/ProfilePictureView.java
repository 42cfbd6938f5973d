// Stand-in for the Facebook SDK 3.x ProfilePictureView (sign-in service: no network): holds the profile id and shows the blank picture in the preset size.
package com.facebook.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProfilePictureView extends ImageView
{
    public static final int SMALL = -2;
    public static final int NORMAL = -3;
    public static final int LARGE = -4;

    private static final int BLANK_PICTURE_COLOR = 0xFFD8DEE9;

    private String m_strProfileId;
    private int m_iPresetSize = NORMAL;

    public ProfilePictureView(Context _context)
    {
        this(_context, null);
    }

    public ProfilePictureView(Context _context, AttributeSet _attrs)
    {
        super(_context, _attrs);
        setImageDrawable(new ColorDrawable(BLANK_PICTURE_COLOR));
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setProfileId(String _strProfileId)
    {
        m_strProfileId = _strProfileId;
        // Only stored; the SDK also loads that profile's picture, which this stub never does.
        setContentDescription(_strProfileId);
    }

    public String getProfileId()
    {
        return m_strProfileId;
    }

    /** Cropped: the picture fills the square view; otherwise it keeps its proportions inside. */
    public void setCropped(boolean _cropped)
    {
        setScaleType(_cropped ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    /** SMALL, NORMAL or LARGE: the view's size where the layout leaves it open. */
    public void setPresetSize(int _iPresetSize)
    {
        m_iPresetSize = _iPresetSize;
        requestLayout();
    }

    @Override
    protected void onMeasure(int _iWidthSpec, int _iHeightSpec)
    {
        int dp = m_iPresetSize == SMALL ? 50 : m_iPresetSize == LARGE ? 150 : 100;
        int size = Math.round(dp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, _iWidthSpec), resolveSize(size, _iHeightSpec));
    }
}
