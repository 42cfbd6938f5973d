/*
 * Base for list fragments bound to one Tab: it shows the Tab's headline and hint text in a header
 * row and fills an ArrayAdapter page by page as the user scrolls. Subclasses supply the adapter, a
 * page loader getItems, a validity check and click Intents; clicks map list positions past the
 * header rows onto adapter items and start the returned Intent. The fragment registers on the
 * EventBus in onCreate, and onTabChanged and onServerData reload the Tab from DBTabsManager to
 * refresh the header or rebuild the list. Scroll paging starts only after both onActivityCreated
 * and initFragment have run, in either order.
 */
package com.Renrivo.android.slitte.fragments.base;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

public abstract class BaseListTappFragment<T> extends BaseListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ArrayAdapter<T> m_adapter = null;
    private Tab m_tab = null;
    /**
     * Set while a page load runs so onScroll starts no second one; cleared in onPostExecute.
     */
    private boolean m_loadingMore = false;
    private View m_headerView = null;
    /**
     * m_init marks that onActivityCreated finished and m_initFragmentCalled that initFragment ran;
     * whichever comes second attaches the scroll listener.
     */
    private boolean m_init = false;
    private boolean m_initFragmentCalled = false;
    /**
     * Page size for each scroll-triggered load.
     */
    private int m_listLoadingItemsLimit = 20;
    /**
     * Header rows counted in initListView and subtracted in onScroll to work in adapter positions.
     */
    private int m_headerViewCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it m_adapter and m_headerView, across configuration
        // changes.
        setRetainInstance(true);

        Bundle bundleArgs = getArguments();
        if (bundleArgs != null) {
            try {
                m_tab = bundleArgs.getParcelable("TAB_ARGS_PARCEL");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(e.getMessage());
            }
        }
        // Lets @Subscribe methods in subclasses receive bus events.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.enter();
        super.onActivityCreated(savedInstanceState);

        getListView().setDividerHeight(0);

        if (m_tab != null) {
            // Swaps the argument Tab for the database copy with the same name when one exists.
            Tab newTab = DBTabsManager.getInstance().getTab(m_tab.getName());
            if (newTab != null) {
                m_tab = newTab;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // A retained instance already has a header view, which is added to the new ListView again.
        if (m_adapter == null) {
            m_headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_eticket_infotext, null);
            getListView().addHeaderView(m_headerView);
            addHintTextHeader();
        } else {
            getListView().addHeaderView(m_headerView);
            addHintTextHeader();
        }

        getListView().setHorizontalScrollBarEnabled(false);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setSelector(R.color.list_selector_transparent);

        // initListView asks the subclass for a fresh adapter and sets it.
        initListView();
        getListView().setVisibility(View.VISIBLE);

        m_init = true;
        // Scroll paging attaches here only if initFragment already ran.
        if (m_initFragmentCalled) {
            getListView().setOnScrollListener(this);
        }
    }

    /**
     * Enables loading more items while scrolling
     */
    public void initFragment() {
        Logger.enter();
        m_initFragmentCalled = true;
        // Before onActivityCreated there is no ListView, so attachment waits for m_init.
        if (m_init) {
            try {
                getListView().setOnScrollListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while detached; the header count is read after setListAdapter so it covers
     * every header row added.
     */
    private void initListView() {
        if (getActivity() != null) {
            initializeAdapter();
            addHintTextHeader();
            setListAdapter(m_adapter);
            if (getListView() != null) {
                m_headerViewCount = getListView().getHeaderViewsCount();
            }
        }
    }

    private void addHintTextHeader() {
        try {
            // Inflates and adds the header only when none exists yet.
            if (m_headerView == null) {
                m_headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_eticket_infotext, null);
                getListView().addHeaderView(m_headerView);
            }

            TextView tvInfoText = (TextView) m_headerView.findViewById(R.id.tvText);
            // Each text view is shown only for non-empty text and set to GONE otherwise, so an
            // empty headline takes no space; any exception is printed and leaves the header as it
            // was.
            if (m_tab.getHintText() != null && !TextUtils.isEmpty(m_tab.getHintText())) {
                tvInfoText.setText(m_tab.getHintText());
                tvInfoText.setVisibility(View.VISIBLE);
            } else {
                tvInfoText.setVisibility(View.GONE);
            }

            TextView tvHeadline = (TextView) m_headerView.findViewById(R.id.tvHeadline);
            if (m_tab.getHeadline() != null && !TextUtils.isEmpty(m_tab.getHeadline())) {
                tvHeadline.setText(m_tab.getHeadline());
                tvHeadline.setVisibility(View.VISIBLE);
            } else {
                tvHeadline.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * is called by the BusEvent when a tab was changed in the DB and checks if the tab text is a new one and refreshes the header if so
     */
    public void onTabChanged() {
        // Compares hint text and headline ignoring case and nulls, and intro text only when both
        // are non-null; on the first difference m_tab is replaced and the header redrawn.
        Tab newTab = DBTabsManager.getInstance().getTab(m_tab.getName());

        if (newTab != null) {
            boolean headerchange = false;
            if (!StringUtils.equalsIgnoreCase(newTab.getHintText(), m_tab.getHintText())) {
                headerchange = true;
            } else if (newTab.getIntroText() != null && m_tab.getIntroText() != null && !newTab.getIntroText().equalsIgnoreCase(m_tab.getIntroText())) {
                headerchange = true;
            } else if (!StringUtils.equalsIgnoreCase(newTab.getHeadline(), m_tab.getHeadline())) {
                headerchange = true;
            }

            if (headerchange) {

                m_tab = newTab;

                if (getActivity() != null) {
                    // Header views are changed only on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addHintTextHeader();
                        }
                    });
                }
            }
        }
    }

    /**
     * call when server data are updated
     */
    public void onServerData() {
        Logger.enter();

        // Needs an activity, an adapter and a Tab; otherwise the update is skipped.
        if (getActivity() != null && m_adapter != null && getActivity() != null && m_tab != null) {
            final Tab newTab = DBTabsManager.getInstance().getTab(m_tab.getName());

            if (newTab != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An invalid list gets a new adapter and is reconciled by checkItems; a
                        // valid one only redraws the header when its texts changed. Either way
                        // m_tab ends as the database copy.
                        if (!listValide(newTab)) {
                            m_tab = newTab;
                            initListView();
                            checkItems();
                        } else {

                            boolean headerchange = false;
                            if (!StringUtils.equalsIgnoreCase(newTab.getHintText(), m_tab.getHintText())) {
                                headerchange = true;
                            } else if (newTab.getIntroText() != null && m_tab.getIntroText() != null && !newTab.getIntroText().equalsIgnoreCase(m_tab.getIntroText())) {
                                headerchange = true;
                            } else if (!StringUtils.equalsIgnoreCase(newTab.getHeadline(), m_tab.getHeadline())) {
                                headerchange = true;
                            }

                            if (headerchange) {

                                m_tab = newTab;
                                addHintTextHeader();
                            }
                        }
                        m_tab = newTab;
                    }
                });
            }
        }
    }


    /**
     * checks if the the current adapter is a valide one
     */
    protected abstract boolean listValide(Tab _tab);

    /**
     * Initialise the Adapter
     */
    protected abstract void initializeAdapter();

    /**
     * checks for changes and updates the list
     */
    protected abstract void checkItems();

    /**
     * @return The current Tab, this fragment was initialized with
     */
    protected Tab getTab() {
        return m_tab;
    }

    /**
     * @param _adapter The Adapter to set this ListFragmentClass Adapter to
     */
    protected void setAdapter(ArrayAdapter<T> _adapter) {
        m_adapter = _adapter;
    }

    /**
     * @return The adapter of this fragment
     */
    protected ArrayAdapter<T> getAdapter() {
        return m_adapter;
    }

    /**
     * called when a List Item was clicked on, starts the activity of the returned Intent
     */
    @Override
    public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
        // Positions count header rows first; with one header, a tap at position 3 maps to adapter
        // item 2, and taps on headers are ignored.
        if (_position >= getListView().getHeaderViewsCount()) {
            Intent intent = onListItemClick(m_adapter.getItem(_position - getListView().getHeaderViewsCount()));
            clickItem(intent, _view);
        }
    }

    /**
     * called when a List Item was clicked on
     *
     * @return Intent for start new activity or null
     */
    protected abstract Intent onListItemClick(T _item);

    @Override
    public void onScroll(AbsListView _view, int _firstVisibleItem, int _visibleItemCount, int _totalItemCount) {

        // Example: one header, first visible 10, 6 visible and 16 total rows give lastInScreen 15,
        // equal to 16 - 1, so the next page loads from offset 15.
        int lastInScreen = _firstVisibleItem + _visibleItemCount - m_headerViewCount;
        if (lastInScreen == _totalItemCount - m_headerViewCount && !m_loadingMore && m_adapter != null) {
            loadMoreItems(lastInScreen, m_listLoadingItemsLimit);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView _view, int _scrollState) {

    }

    private void loadMoreItems(int _offset, int _limit) {
        Logger.enter();
        // Set before the task runs so scroll callbacks arriving meanwhile queue no duplicates.
        m_loadingMore = true;
        TaskExecutor.executeAsyncTask(new AsyncTask<Integer, Void, ArrayList<T>>() {
            @Override
            protected ArrayList<T> doInBackground(Integer... params) {
                m_loadingMore = true;
                return getItems(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(ArrayList<T> _result) {
                // An empty or null page leaves the list unchanged but still clears the flag, so
                // the next scroll to the end asks again.
                if (_result != null && _result.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        m_adapter.addAll(_result);
                    } else {
                        for (T item : _result) {
                            m_adapter.add(item);
                        }
                    }
                    m_adapter.notifyDataSetChanged();
                }
                m_loadingMore = false;
            }
        }, _offset, _limit);
    }

    /**
     * Returns up to _limit items starting at _offset; called off the UI thread.
     */
    protected abstract ArrayList<T> getItems(int _offset, int _limit);

    @Override
    public boolean onItemLongClick(AdapterView<?> _parent, View _view, int _postion, long _id) {
        Logger.enter();
        boolean retVal = false;
        // Returns true, consuming the long press, for every item row, even when the subclass
        // returns no Intent.
        if (_postion >= getListView().getHeaderViewsCount()) {

            Intent intent = onListItemLongClick(m_adapter.getItem(_postion - getListView().getHeaderViewsCount()));
            clickItem(intent, _view);

            retVal = true;
        }
        return retVal;
    }

    /**
     * called when a List Item was long clicked on
     *
     * @return Intent for start new activity or null
     */
    protected abstract Intent onListItemLongClick(T _item);

    /**
     * Starts new activity
     */
    private void clickItem(Intent _intent, View _view) {
        // A null Intent starts nothing; from Jelly Bean the new activity scales up from the tapped
        // row's bounds.
        if (_intent != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle scaleBundle = ActivityOptions.makeScaleUpAnimation(_view, 0, 0, _view.getWidth(), _view.getHeight()).toBundle();

                getActivity().startActivity(_intent, scaleBundle);
            } else {
                getActivity().startActivity(_intent);
            }
        }
    }

    /**
     * subClass should define the comparison for the same table entrys
     *
     * @return true if both entrys are the same
     */
    protected abstract boolean isSameItem(T _item1, T _item2);

}
