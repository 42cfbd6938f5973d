/*
 * Wraps a ChaynsWebView in a swipe-to-refresh container. Pulling down reloads the URL of the Tab
 * stored as the web view's tag and turns the refresh spinner on. The web views built with an image
 * view receive this object as their ICallback, and callback() turns the spinner off again. Until
 * that call arrives, the spinner keeps showing.
 */
package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.widgets.BaseSwipeToRefresh;

public class ChaynsSwipeToRefreshWebView extends BaseSwipeToRefresh<ChaynsWebView, ImageView, ProgressBar> implements SwipeRefreshLayout.OnRefreshListener, ICallback {

    public ChaynsSwipeToRefreshWebView(Context context, ImageView _imageView, ProgressBar _progressbar) {
        super(context, _imageView, _progressbar);
        setOnRefreshListener(this);
    }

    public ChaynsSwipeToRefreshWebView(Context context, AttributeSet attrs, ImageView _imageView) {
        super(context, attrs);
        setOnRefreshListener(this);
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context) {
        return new ChaynsWebView(context);
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context, ImageView view) {
        // Passing this as the callback lets the web view end the refresh through callback().
        return new ChaynsWebView(context, view, null, this);
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context, ImageView view, ProgressBar _progressbar) {
        return new ChaynsWebView(context, view, _progressbar, this);
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context, AttributeSet attrs) {
        return new ChaynsWebView(context, attrs);
    }

    @Override
    public void onRefresh() {
        // Only a Tab tag triggers a reload. With any other tag, the spinner is still switched on
        // below.
        if (getRefreshView().getTag() instanceof Tab) {
            if (getRefreshView().getTag() != null) {
                Tab tab = (Tab) getRefreshView().getTag();
                getRefreshView().loadUrl(tab.getUrl());
            }
        }
        // The refreshing state stays set until callback() clears it, even when nothing was
        // reloaded.
        setRefreshing(true);
    }

    /**
     * Disabling the layout also turns off the pull-down gesture, so onRefresh can no longer fire.
     */
    public void enablePullToRefresh(boolean _bEnabled) {
        setEnabled(_bEnabled);
    }

    @Override
    public void callback() {
        setRefreshing(false);
    }

}
