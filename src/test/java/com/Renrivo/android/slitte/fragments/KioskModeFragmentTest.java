package com.Renrivo.android.slitte.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteActivityTest;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskModeFragmentTest {

    @Test
    public void passwordTypedTwiceAndConfirmedLocksTheDeviceIntoKioskMode() throws Exception {
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        SlitteApp.setIsKioskMode(false);
        TappHost.sync();
        DBTabsManager.getInstance().addTab(new Tab(new JSONObject(
                "{\"Name\":\"KioskMode\",\"TappID\":909,\"SortID\":10,\"Display\":1,\"Text\":\"Kiosk\",\"TappTypeID\":1}")));
        try {
            SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
            assertTrue(TappHost.waitFor(() -> SlitteActivityTest.tabNames(activity).contains("OpenBookings")));
            List<String> tapps = SlitteActivityTest.tabNames(activity);
            ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
            drawer.performItemClick(null, drawer.getHeaderViewsCount() + tapps.indexOf("KioskMode"), 0);
            ShadowLooper.idleMainLooper();
            ((EditText) activity.findViewById(R.id.etKioskModePasswordInput)).setText("4711");
            ((EditText) activity.findViewById(R.id.etKioskModePasswordInputRepeat)).setText("4711");
            activity.findViewById(R.id.rlKioskModeActivation).performClick();
            ShadowLooper.idleMainLooper();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
            ShadowLooper.idleMainLooper();

            assertTrue(SlitteApp.isKioskMode());
            assertEquals("4711", Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", ""));
            assertTrue(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false));
            // the main screen is rebuilt: the Pro tapps, without the kiosk setup
            assertTrue(activity.isFinishing());
            Intent fresh = shadowOf(activity).getNextStartedActivity();
            assertEquals(SlitteActivity.class.getName(), fresh.getComponent().getClassName());
            SlitteActivity rebuilt = Robolectric.buildActivity(SlitteActivity.class, fresh).setup().get();
            assertTrue(TappHost.waitFor(() -> SlitteActivityTest.tabNames(rebuilt).contains("OpenBookings")));
            List<String> shown = SlitteActivityTest.tabNames(rebuilt);
            assertTrue(shown.contains("ActiveCards"));
            for (String hidden : new String[] { "KioskMode", "Ticker", "Albums", "Scheduler" })
                assertFalse(hidden, shown.contains(hidden));
        } finally {
            SlitteApp.setIsKioskMode(false);
            DBTabsManager.getInstance().delete("KioskMode");
        }
    }
}
