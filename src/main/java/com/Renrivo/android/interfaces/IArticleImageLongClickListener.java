/*
 * Callback reporting the view of a long-pressed article image.
 */
package com.Renrivo.android.interfaces;

import android.view.View;

public interface IArticleImageLongClickListener
{
    void onArticleImageLongClick(View _view);
}
