/*
 * Reads the tab list from the JSON in the taborder string resource and turns a Tab into the
 * Fragment that shows it. getTabsFromAppValues builds a map of Tab objects keyed by name,
 * optionally keeping only displayed tabs; createViewFragment picks a fragment class by tab name or
 * type id and passes the Tab as a parcelable argument. The enum has one constant, and both public
 * methods are static.
 */
package com.Renrivo.android.slitte.manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.KioskModeFragment;
import com.Renrivo.android.slitte.fragments.New.PhotosTapp;
import com.Renrivo.android.slitte.fragments.New.RSSTapp;
import com.Renrivo.android.slitte.fragments.New.ScheduleTapp;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.fragments.OrderArticleOverviewFragment;
import com.Renrivo.android.slitte.fragments.Pro.ProActiveCardFragment;
import com.Renrivo.android.slitte.fragments.Pro.ProOpenBookingFragment;
import com.Renrivo.android.slitte.fragments.TickerFragment;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum TabManager
{
    INSTANCE;
    

    
    /**
     * Returns null when the JSON has no "Tab" entry or cannot be parsed; if parsing fails midway,
     * the partly filled map is returned.
     */
    public static HashMap<String, Tab> getTabsFromAppValues(boolean _bOnlyIsDisplayed)
    {
        Logger.enter();
        
        HashMap<String, Tab> hmTabs = null;
        // The resource stores quotes as &quot;, which must become real quotes before JSONObject
        // can parse the string.
        String strTabs = SlitteApp.getAppContext().getString(R.string.taborder).replace("&quot;","\"");
        Logger.i(strTabs);
        
        try
        {
            JSONObject jsonTabs = new JSONObject(strTabs);

            if (!jsonTabs.isNull("Tab"))
            {
                // Created only when "Tab" exists, so an empty array gives an empty map instead of
                // null.
                hmTabs = new HashMap<String, Tab>();

                JSONArray jsonArrayTabs = jsonTabs.getJSONArray("Tab");

                for (int i=0; i<jsonArrayTabs.length(); i++)
                {
                    Tab tab = new Tab(jsonArrayTabs.getJSONObject(i));

                    // With the flag false every tab is kept; with it true only tabs whose
                    // isDisplayed is true are kept. A later tab with the same name replaces an
                    // earlier one.
                    if (!_bOnlyIsDisplayed || tab.isDisplayed())
                        hmTabs.put(tab.getName(), tab);
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return hmTabs;
    }
    
    
    /**
     * Names are compared without case and in order, and the first match wins. Type id 6 is checked
     * only after all names, and NewURLFragment is the fallback.
     */
    public static Fragment createViewFragment(Tab _tab)
    {
        Logger.enter();

        Fragment    returnFragment;

        if (_tab.getName().equalsIgnoreCase("Info"))
        {
            // For example, in kiosk mode this gives "&KioskMode=1".
            String strKioskMode = "&KioskMode=" + (SlitteApp.isKioskMode() ? "1" : "0");
            // The URL joins the server URL, site_id1 and site_id2 with a dash, the app and version
            // query, the kiosk flag, and a trailing "##norefresh##" marker.
            String strUrl = NetworkConnectorInterface.getServerURL("http://infotab.example/slitte/InfoTab.aspx?SiteID=") +
            		SlitteApp.getAppContext().getString(R.string.site_id1) +"-"+ SlitteApp.getAppContext().getString(R.string.site_id2) +
                    "&AppName=slitte&SysName=Android&Version="+ StaticMethods.getVersionCode(SlitteApp.getAppContext()) + strKioskMode + "##norefresh##";

            // Changes the caller's Tab, so the new URL is also inside the parcel given to the
            // fragment. The Info tab has no branch below and reaches the type-id check or
            // NewURLFragment.
            _tab.setUrl(strUrl);

        }

        if (_tab.getName().equalsIgnoreCase("ActiveCards"))
        {

            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), ProActiveCardFragment.class.getName(), buildBundle(_tab));

        } else if (_tab.getName().equalsIgnoreCase("Albums"))
        {

            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), PhotosTapp.class.getName(), buildBundle(_tab));

        } else if (_tab.getName().equalsIgnoreCase("Articles"))
        {

            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), OrderArticleOverviewFragment.class.getName(), buildBundle(_tab));

        } else if (_tab.getName().equalsIgnoreCase("KioskMode"))
        {

            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), KioskModeFragment.class.getName(), buildBundle(_tab));

        } else if (_tab.getName().equalsIgnoreCase("OpenBookings"))
        {

            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), ProOpenBookingFragment.class.getName(), buildBundle(_tab));

        } else if (_tab.getName().equalsIgnoreCase("Scheduler") || _tab.getName().equalsIgnoreCase("etickets"))
        {

            // Both "Scheduler" and "etickets" open ScheduleTapp.
            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), ScheduleTapp.class.getName(), buildBundle(_tab));

        } else if (_tab.getName().equalsIgnoreCase("Ticker"))
        {

            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), TickerFragment.class.getName(), buildBundle(_tab));

        } else if (_tab.getTappTypeID() == 6)
        {
            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), RSSTapp.class.getName(), buildBundle(_tab));
        } else 	{

            returnFragment = Fragment.instantiate(SlitteApp.getAppContext(), NewURLFragment.class.getName(), buildBundle(_tab));

        }

        return returnFragment;
    }
    
    /**
     * Fragments must read the Tab under the key "TAB_ARGS_PARCEL".
     */
    private static Bundle buildBundle(Tab _tab) {

        Bundle bundleFragmentArgs = new Bundle();
        bundleFragmentArgs.putParcelable("TAB_ARGS_PARCEL", _tab);

        return bundleFragmentArgs;
    }

}
