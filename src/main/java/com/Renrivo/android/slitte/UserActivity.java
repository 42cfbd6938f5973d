/*
 * Shows a user web page in a NewURLFragment and closes itself on logout. The page address is a
 * production or QA base address plus optional extra query text taken from the intent. Between
 * onResume and onStop the activity is registered on the app EventBus, so onLoggedOutEvent can
 * reach it and finish it on the UI thread.
 */
package com.Renrivo.android.slitte;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ProgressBar;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

public class UserActivity extends BaseFragmentWebActivity
{


    /**
     * The value is raw query text without a leading '&'; for example "a=1&b=2" yields
     * TOBIT_USER_URL + "&a=1&b=2".
     */
    public static final String INTENT_EXTRA_URL_PARAMS = "INTENT_EXTRA_URL_PARAMS";

    private static final String TOBIT_USER_URL_QA = NetworkConnectorInterface.getServerURL("https://user-qa.example/ChaynsPBA/Home/Index?AppVersion=##version##&OS=##os##&AdminMode=##adminmode##&Debug=true");

    private static final String TOBIT_USER_URL = NetworkConnectorInterface.getServerURL("https://user.example/Tapps/PayByApp/Home/Index?AppVersion=##version##&OS=##os##&AdminMode=##AdminMode##");


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);

        Bundle bundle = new Bundle();

        Tab tab = new Tab();

        // Empty when the extra is missing, leaving the base URL as it is.
        String urlParams ="";
        if(getIntent()!=null && getIntent().hasExtra(INTENT_EXTRA_URL_PARAMS)) {
            urlParams ="&"+getIntent().getStringExtra(INTENT_EXTRA_URL_PARAMS);
        }

        tab.setUrl(TOBIT_USER_URL+urlParams);

        // Same debug preference as the login screen; it replaces the production URL but keeps the
        // same parameters.
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false)) {
            tab.setUrl(TOBIT_USER_URL_QA+urlParams);
        }

        tab.setLoadOnFirstShow(true);
        bundle.putParcelable("TAB_ARGS_PARCEL", tab);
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
    protected void onResume()
    {
        super.onResume();
        // Logout events reach this activity only while it is registered, which is from here until
        // onStop.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onLoggedOutEvent(OnLoggedOutEvent _event)
    {
        // finish is run on the UI thread regardless of the thread that posted the logout event.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
    }
}
