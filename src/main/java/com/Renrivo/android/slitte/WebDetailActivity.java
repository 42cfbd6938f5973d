/*
 * Displays the web page of a news item or event passed in the intent as a Parcelable. The page
 * gets a time-stamp title and a share action for its URL. handleIntent stores the item in m_news
 * or m_event, sets the title, returns a Tab for the fragment and offers a share intent. During
 * onCreate the share provider is normally still null, so the share intent takes effect when
 * onCreateOptionsMenu rebuilds it from whichever field is set. A Facebook UiLifecycleHelper
 * receives activity results, and an OnShowImageEvent opens the image in FullScreenImageActivity.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnShowImageEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.facebook.UiLifecycleHelper;
import com.squareup.otto.Subscribe;

public class WebDetailActivity extends BaseFragmentWebActivity
{



    public static final String INTENT_EXTRA_NEWS_DATA = "INTENT_EXTRA_NEWS_DATA";
    public static final String INTENT_EXTRA_EVENT_DATA = "INTENT_EXTRA_EVENT_DATA";


    /**
     * Set by handleIntent; neither field is cleared by a later intent, and onCreateOptionsMenu
     * prefers m_news when both are set.
     */
    private News m_news;
    private Event m_event;

    /**
     * Null until onCreateOptionsMenu has inflated the menu; setShareIntent does nothing before
     * then.
     */
    private ShareActionProvider m_shareActionProvider;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);

        Bundle bundle = new Bundle();

        if (getIntent() != null) {
            Tab tab = handleIntent(getIntent());
            if (tab != null) {
                tab.setLoadOnFirstShow(true);
                bundle.putParcelable("TAB_ARGS_PARCEL", tab);
            }
        }

        m_urlFragment = (NewURLFragment) NewURLFragment.instantiate(SlitteApp.getAppContext(), NewURLFragment.class.getName(), bundle);



        // Add the fragment to the activity.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.llFragmentContainer, m_urlFragment);
        transaction.commit();

        m_waitCursor = (ProgressBar) findViewById(R.id.pbSlitteActivity);
        m_waitCursor.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);

        // The helper is created here with the shared default callback and receives the saved
        // state, so it exists before onActivityResult forwards to it.
        m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
        m_uiHelper.onCreate(savedInstanceState);

        LoginManager.getInstance().getSession(this, savedInstanceState);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Logger.enter();
        // The existing fragment is reused: its tab is replaced and the new URL is loaded directly
        // into its web view.
        Tab tab = handleIntent(intent);
        if (tab != null) {
            m_urlFragment.setTab(tab);
            m_urlFragment.getWebView().loadUrl(tab.getUrl());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.enter();
        super.onActivityResult(requestCode, resultCode, data);



        m_uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_ticker_detail, menu);

        MenuItem shareItem = menu.findItem(R.id.menu_item_ticker_share);

        m_shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        // If neither item is set, no share intent is attached to the provider.
        Intent shareIntent = null;
        if (m_news != null) {
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, m_news.getUrl());
            shareIntent.setType("text/plain");
            setShareIntent(shareIntent);
        }
        else if(m_event!=null){

            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, m_event.getURL());
            shareIntent.setType("text/url");
            setShareIntent(shareIntent);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.enter();
        switch (item.getItemId()) {

            // The up button behaves like back; the call then still falls through to the
            // superclass, whose result is returned.
            case android.R.id.home:

                onBackPressed();
                break;

            default:

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setShareIntent(Intent shareIntent)
    {
        // Guards the calls made from handleIntent before the menu exists.
        if (m_shareActionProvider != null) {
            m_shareActionProvider.setShareIntent(shareIntent);
        }
    }


    private Tab handleIntent(Intent _intent)
    {
        Logger.enter();
        Tab retval = null;

        // News takes precedence; an event extra in the same intent is ignored.
        if (_intent.hasExtra(INTENT_EXTRA_NEWS_DATA)) {
            m_news = _intent.getParcelableExtra(INTENT_EXTRA_NEWS_DATA);

            // news of type 80 keep their default title
            if(m_news.getType()!= 80) {
                ActionBar actionBar = this.getSupportActionBar();
                // The title is the item's creation time formatted by getTimeStringUTC with the
                // flags shown.
                actionBar.setTitle(StaticMethods.getTimeStringUTC((m_news.getCreationTimestamp()), false, true, true, true, false));
            }
            retval = new Tab();
            retval.setUrl(m_news.getUrl());

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, m_news.getUrl());
            shareIntent.setType("text/url");

            setShareIntent(shareIntent);
        }
        else if(_intent.hasExtra(INTENT_EXTRA_EVENT_DATA)){
            // Events always get a time title, from their start time, unlike news of type 80.
            m_event = _intent.getParcelableExtra(INTENT_EXTRA_EVENT_DATA);

            ActionBar actionBar = this.getSupportActionBar();
            actionBar.setTitle(StaticMethods.getTimeStringUTC((m_event.getStartTimeInt()), false, true, true, true, false));
            retval = new Tab();
            retval.setUrl(m_event.getURL());

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, m_event.getURL());
            shareIntent.setType("text/url");

            setShareIntent(shareIntent);
        }

        // Null when the intent carries neither extra, which leaves the fragment without a starting
        // tab.
        return  retval;
    }

    @Subscribe
    public void onShowImage(OnShowImageEvent _event)
    {
        Logger.enter();
        Intent intent = new Intent(this,FullScreenImageActivity.class);
        // The key is the same string as WebActivity.INTENT_EXTRA_URL, and it carries the image URL
        // from the event.
        intent.putExtra("INTENT_EXTRA_URL",_event.getImageURL());
        startActivity(intent);
    }
}
