/*
 * Shows a tab's URL in a pull-to-refresh web view placed in the url_tapp_fragment layout. The Tab
 * comes from the arguments bundle or setTab and is stored as the tag of the wrapper and of its
 * inner ChaynsWebView, and the URL and loaded flag are read back from those tags. onCreateView
 * builds a new wrapper each time, keeps the previous wrapper's Tab, and loads the URL when the Tab
 * is not yet loaded and loadOnFirstShow is set, or after forceLoad. onResume and onPause pass
 * through to the web view, and onRefresh reloads from the inner view's tag.
 */
package com.Renrivo.android.slitte.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.TabResourceManager;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;

public class NewURLFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private Tab m_tab;
    private ChaynsSwipeToRefreshWebView m_webView;
    private boolean m_forceReload;

    public NewURLFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundleArgs = getArguments();
        if (bundleArgs != null) {
            try {
                // The Tab is read from the "TAB_ARGS_PARCEL" argument; a failure is only printed
                // and m_tab stays null.
                m_tab = bundleArgs.getParcelable("TAB_ARGS_PARCEL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // mark the url as not loaded so it is loaded again
        if (getWebView() != null && getWebView().getTag() instanceof Tab) {
            ((Tab) getWebView().getTag()).setUrlLoaded(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.url_tapp_fragment, container, false);

        ImageView ivUrlTabBackground = (ImageView) view.findViewById(R.id.ivUrlTabBackground);
        ProgressBar pbURLTabLoading = (ProgressBar) view.findViewById(R.id.pbURLTabLoading);
        // Tints the loading spinner with the Percent100 color.
        pbURLTabLoading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Percent100), android.graphics.PorterDuff.Mode.SRC_ATOP);

        Tab tab;

        // Reuses the Tab tagged on the previous wrapper if there is one, otherwise the one from
        // the arguments.
        if (m_webView != null && m_webView.getTag() instanceof Tab) {
            tab = (Tab) m_webView.getTag();
        } else {
            tab = m_tab;
        }

        m_webView = new ChaynsSwipeToRefreshWebView(getActivity(), ivUrlTabBackground, pbURLTabLoading);
        m_webView.setTag(tab);

        view.addView(m_webView);
        if (m_webView != null && m_webView.getTag() instanceof Tab) {

            // A URL containing "##disablepulltorefresh##", in any letter case, turns off the swipe
            // gesture for this tab.
            if (((Tab) m_webView.getTag()).getUrl() != null && ((Tab) m_webView.getTag()).getUrl().toLowerCase().contains("##disablepulltorefresh##")) {
                m_webView.enablePullToRefresh(false);
            }

            // onRefresh reads its URL from this inner tag.
            m_webView.getRefreshView().setTag(m_tab);
            ivUrlTabBackground.setImageResource(TabResourceManager.getInstance().getBackgroundIconResourceIdByIconName(m_tab.getIcon()));
            ivUrlTabBackground.setColorFilter(getActivity().getResources().getColor(R.color.tabstrip_background), PorterDuff.Mode.SRC_ATOP);

            // m_forceReload is cleared first so one forceLoad call gives one reload; marking the
            // Tab loaded keeps later onCreateView calls from loading again.
            if ((!((Tab) m_webView.getTag()).isUrlLoaded() && ((Tab) m_webView.getTag()).loadOnFirstShow()) || m_forceReload) {
                m_forceReload = false;
                m_webView.getRefreshView().loadUrl(((Tab) m_webView.getTag()).getUrl());
                ((Tab) m_webView.getTag()).setUrlLoaded(true);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.enter();
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            Logger.d("savedInstanceState war nicht null");
        }

        if (m_tab == null) {
            Log.e("URLFragment: ", "Args waren null!");
        } else {
            if (TextUtils.isEmpty(m_tab.getUrl())) {
                Log.i("URLFragment: ", "Kein URLTab");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getWebView() != null) {
            try {
                getWebView().onResume();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getWebView() != null) {
            try {
                getWebView().onPause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * OnrefreshListener method
     */
    @Override
    public void onRefresh() {
        // Reloads the tagged Tab's URL and shows the spinner; if the tag is not a Tab, only the
        // spinner is shown.
        if (m_webView.getRefreshView().getTag() instanceof Tab) {

            Tab tab = (Tab) m_webView.getRefreshView().getTag();
            m_webView.getRefreshView().loadUrl(tab.getUrl());
        }
        m_webView.setRefreshing(true);
    }

    /**
     * @return The WebView this Fragment creates
     */
    public ChaynsWebView getWebView() {
        // Null until onCreateView has built the wrapper.
        return m_webView != null ? m_webView.getRefreshView() : null;
    }

    /**
     * @return RefreshableView (layout containing the webview)
     */
    public ChaynsSwipeToRefreshWebView getRefreshableView() {
        return m_webView;
    }

    /**
     * @param _tab Tab for the URL
     */
    public void setTab(Tab _tab) {
        // Before the first onCreateView only m_tab changes, and onCreateView later tags the views
        // with it.
        m_tab = _tab;
        if (getWebView() != null) {
            getWebView().setTag(m_tab);
            m_webView.setTag(m_tab);
        }

    }

    public void forceLoad() {
        // Takes effect at the next onCreateView, which then reloads even if the Tab is already
        // marked loaded.
        m_forceReload = true;
    }
}
