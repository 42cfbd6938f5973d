/*
 * Opens a web payment page for loading money onto a card inside a NewURLFragment. The amount and
 * person id extras are URL-encoded and filled into one of two URL templates, together with a site
 * id built from two string resources. The template carrying Sandbox=1 is chosen while
 * SlitteApp.m_bUseSandboxPayPalURL is set. The filled URL then passes through
 * SlitteURLHelper.addURLParams and reaches the fragment inside a Tab parcel under the key
 * TAB_ARGS_PARCEL.
 */
package com.Renrivo.android.slitte;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PayPalWebDialogActivity extends BaseFragmentWebActivity {

    public static final String INTENT_EXTRA_AMOUNT = "INTENT_EXTRA_AMOUNT";
    public static final String INTENT_EXTRA_PERSON_ID = "INTENT_EXTRA_PERSON_ID";
    /**
     * Each template takes three %s values in order: amount, person id, site id; both templates
     * pass through NetworkConnectorInterface.getServerURL once, when the class loads.
     */
    private static String SERVICE_URL_DEBUG = NetworkConnectorInterface.getServerURL("https://club.shop.example/paypal/loadCardMobile.asp?Amount=%s&PersonID=%s&Sandbox=1&siteid=%s");
    private static String SERVICE_URL = NetworkConnectorInterface.getServerURL("https://club.shop.example/paypal/loadCardMobile.asp?Amount=%s&PersonID=%s&siteid=%s");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.enter();
        super.onCreate(savedInstanceState);

        // The result is OK by default and switched to canceled only when either extra is missing.
        setResult(RESULT_OK);
        setContentView(R.layout.base_activity);

        Bundle bundle = new Bundle();
        Tab tab = new Tab();
        if ((getIntent() != null) && getIntent().hasExtra(INTENT_EXTRA_AMOUNT) && getIntent().hasExtra(INTENT_EXTRA_PERSON_ID)) {
            String strAmount = encodeParam(getIntent().getStringExtra(INTENT_EXTRA_AMOUNT));
            String strPersonID = encodeParam(getIntent().getStringExtra(INTENT_EXTRA_PERSON_ID));

            if (SlitteApp.m_bUseSandboxPayPalURL) {
                // The site id is the two site_id string resources joined by a hyphen.
                tab.setUrl(SlitteURLHelper.addURLParams(String.format(SERVICE_URL_DEBUG, strAmount, strPersonID, getString(R.string.site_id1) + "-" + getString(R.string.site_id2))));
            } else {
                tab.setUrl(SlitteURLHelper.addURLParams(String.format(SERVICE_URL, strAmount, strPersonID, getString(R.string.site_id1) + "-" + getString(R.string.site_id2))));
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
        // Flags the tab to load its URL when first shown.
        tab.setLoadOnFirstShow(true);
        bundle.putParcelable("TAB_ARGS_PARCEL", tab);
        m_urlFragment = (NewURLFragment) NewURLFragment.instantiate(SlitteApp.getAppContext(), NewURLFragment.class.getName(), bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.llFragmentContainer, m_urlFragment).commit();
        m_waitCursor = (ProgressBar) findViewById(R.id.pbSlitteActivity);
        m_waitCursor.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setLogo(R.drawable.paypal_logo);
    }

    /**
     * Encodes with UTF-8 form rules, e.g. "12.50" stays unchanged and a space becomes "+"; null is
     * returned as null, and if encoding throws, the raw value is used.
     */
    private static String encodeParam(final String strValue) {
        if (strValue == null) {
            return null;
        }
        try {
            return URLEncoder.encode(strValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return strValue;
        }
    }
}
