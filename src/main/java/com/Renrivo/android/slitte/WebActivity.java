/*
 * Opens a URL passed by intent in a NewURLFragment and can also set the action bar title.
 * handleIntent turns the intent extras into a Tab. onCreate uses that Tab as the fragment's
 * starting page. onNewIntent keeps the existing fragment, swaps its tab and loads the new URL
 * straight into its web view. Activity results are forwarded to m_uiHelper.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;

public class WebActivity extends BaseFragmentWebActivity
{

    /**
     * A URL given here is passed through SlitteURLHelper.addURLParams before it is loaded.
     */
    public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
    public static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";
    /**
     * Loaded exactly as given, and it replaces any URL from INTENT_EXTRA_URL.
     */
    public static final String INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN";



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.enter();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);

        Bundle bundle = new Bundle();

        if (getIntent() != null) {
            Tab tab = handleIntent(getIntent());
            // With no tab the bundle stays empty, so the fragment is created without tab
            // arguments.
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

        LoginManager.getInstance().getSession(this, savedInstanceState);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Logger.enter();
        super.onNewIntent(intent);
        // A null tab leaves the current page untouched, though the title may still have been
        // changed by handleIntent.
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


    private Tab handleIntent(Intent _intent)
    {
        Logger.enter();
        // Remains null when neither URL extra is present.
        Tab retval = null;

        if (_intent.hasExtra(INTENT_EXTRA_URL)) {
            retval = new Tab();


            retval.setUrl(SlitteURLHelper.addURLParams(_intent.getStringExtra(INTENT_EXTRA_URL)));
        }

        // The title is applied immediately as a side effect, independent of whether a tab is
        // returned.
        if (_intent.hasExtra(INTENT_EXTRA_TITLE)) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(_intent.getStringExtra(INTENT_EXTRA_TITLE));

        }
        // Checked after INTENT_EXTRA_URL, so when both extras are present this Tab replaces the
        // one built above.
        if(_intent.hasExtra(INTENT_EXTRA_URL_EXTERN)){
            retval = new Tab();


            retval.setUrl(_intent.getStringExtra(INTENT_EXTRA_URL_EXTERN));
        }
        return  retval;
    }
}
