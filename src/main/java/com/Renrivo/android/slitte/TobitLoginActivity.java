/*
 * Hosts a login web page in a NewURLFragment and closes itself once login is over. onCreate picks
 * a production or QA base address from the PREF_DEBUG_TEST_SERVICE preference and appends a
 * LoginType parameter chosen from whichever intent extra is present. It wraps the result in a Tab
 * that loads on first show. The activity finishes after any activity result has been forwarded to
 * m_uiHelper, or when an OnLoginDoneEvent arrives.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ProgressBar;

import com.Renrivo.android.sdk.login.events.OnLoginDoneEvent;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;
import com.Renrivo.android.slitte.utils.Preferences;
import com.squareup.otto.Subscribe;

public class TobitLoginActivity extends BaseFragmentWebActivity
{

    /**
     * QA variant of TOBIT_LOGIN_URL, used only when the PREF_DEBUG_TEST_SERVICE preference is
     * true; the ##…## tokens are handed to getServerURL exactly as written.
     */
    private static final String TOBIT_LOGIN_QA_URL = NetworkConnectorInterface.getServerURL("https://login-qa.example/logintappqa/?AppVersion=##version##&ColorScheme=##colorscheme##&SiteID=##siteid##&OS=##os##&LocationID=##locationid##&appview=1");
    /**
     * Only the presence of this extra is checked, never its value; it is tested before the
     * Facebook extra, so if both are present the chayns login type wins.
     */
    public static final String INTENT_EXTRA_LOGIN_TYPE_TOBIT = "INTENT_EXTRA_LOGIN_TYPE_TOBIT";


    public static final String INTENT_EXTRA_LOGIN_TYPE_FACEBOOK = "INTENT_EXTRA_LOGIN_TYPE_FACEBOOK";

    private static final String TOBIT_LOGIN_URL = NetworkConnectorInterface.getServerURL("https://login.example/logintapp?AppVersion=##version##&ColorScheme=##colorscheme##&SiteID=##siteid##&OS=##os##&LocationID=##locationid##&appview=1");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);

        Bundle bundle = new Bundle();


        Tab tab = new Tab();
        // Stays empty when neither extra is present, so the base URL is used unchanged; with the
        // Facebook extra the URL becomes TOBIT_LOGIN_URL + "&LoginType=facebook", which works
        // because the base address already carries a query string.
        String loginType = "";
        if (getIntent() != null) {
            if(getIntent().hasExtra(INTENT_EXTRA_LOGIN_TYPE_TOBIT)) {
                loginType = "&LoginType=chayns";
            }
            else if(getIntent().hasExtra(INTENT_EXTRA_LOGIN_TYPE_FACEBOOK)){
                loginType = "&LoginType=facebook";
            }
        }
        tab.setUrl(TOBIT_LOGIN_URL+ loginType);

        // Replaces the URL set just above, keeping the same login type suffix; the preference
        // defaults to false.
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false)) {
            tab.setUrl(TOBIT_LOGIN_QA_URL + loginType);
        }
        tab.setLoadOnFirstShow(true);
        // The tab travels to the fragment as a Parcelable in its arguments bundle under this key.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its request code, closes this screen once the helper has seen it.
        m_uiHelper.onActivityResult(requestCode, resultCode, data);
        finish();

    }

    public void closeActivity()
    {
        finish();
    }

    @Subscribe
    public void onLoginDone(OnLoginDoneEvent _event)
    {

            // Posting finish through runOnUiThread makes it run on the UI thread, whichever thread
            // delivers the event.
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
