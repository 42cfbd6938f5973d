package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.OrderSaleActivityTest;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteActivityTest;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.Preferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskModeFragmentTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens(); // the dialogs a test leaves open
    }

    @Test
    public void passwordTypedTwiceAndConfirmedLocksTheDeviceIntoKioskMode() throws Exception {
        // The kiosk tapp and the Pro tapps need the Pro flag, so it is set before the sync and
        // before the main screen reads it.
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        SlitteApp.setIsKioskMode(false);
        TappHost.sync();
        // The KioskMode tab is added after the sync, on top of the synced tabs.
        DBTabsManager.getInstance().addTab(new Tab(new JSONObject(
                "{\"Name\":\"KioskMode\",\"TappID\":909,\"SortID\":10,\"Display\":1,\"Text\":\"Kiosk\",\"TappTypeID\":1}")));
        try {
            SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
            // The drawer fills in the background; waiting for "OpenBookings" means the Pro tapps
            // are listed before the index of "KioskMode" is taken.
            assertTrue(TappHost.waitFor(() -> SlitteActivityTest.tabNames(activity).contains("OpenBookings")));
            List<String> tapps = SlitteActivityTest.tabNames(activity);
            ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
            // Drawer positions count its header views, so the tapp index is shifted by them.
            drawer.performItemClick(null, drawer.getHeaderViewsCount() + tapps.indexOf("KioskMode"), 0);
            ShadowLooper.idleMainLooper();
            lockWith(activity, "4711");

            assertTrue(SlitteApp.isKioskMode());
            assertEquals("4711", Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", ""));
            assertTrue(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false));
            // the main screen is rebuilt: the Pro tapps, without the kiosk setup
            assertTrue(activity.isFinishing());
            // Locking finishes the activity and starts a fresh SlitteActivity; building an
            // activity from that intent plays the restart.
            Intent fresh = shadowOf(activity).getNextStartedActivity();
            assertEquals(SlitteActivity.class.getName(), fresh.getComponent().getClassName());
            SlitteActivity rebuilt = Robolectric.buildActivity(SlitteActivity.class, fresh).setup().get();
            assertTrue(TappHost.waitFor(() -> SlitteActivityTest.tabNames(rebuilt).contains("OpenBookings")));
            List<String> shown = SlitteActivityTest.tabNames(rebuilt);
            assertTrue(shown.contains("ActiveCards"));
            // None of these tapps may appear on the rebuilt screen.
            for (String hidden : new String[] { "KioskMode", "Ticker", "Albums", "Scheduler" })
                assertFalse(hidden, shown.contains(hidden));
        } finally {
            // The kiosk flag and the added tab are shared state that would reach later tests, so
            // they are reset even when an assertion fails.
            SlitteApp.setIsKioskMode(false);
            DBTabsManager.getInstance().delete("KioskMode");
        }
    }

    /** the password set in this view unlocks it again in this view (in a plain host, which is not rebuilt) */
    @Test
    public void newPasswordUnlocksKioskModeInTheSameView() throws Exception {
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        SlitteApp.setIsKioskMode(false);
        // A plain FragmentActivity host is not rebuilt after locking, so the same view is used to
        // unlock.
        FragmentActivity activity = TappHost.show(kioskTab()).getActivity();
        lockWith(activity, "4711");
        try {
            assertTrue(SlitteApp.isKioskMode());

            ((EditText) activity.findViewById(R.id.etKioskModePasswordInput)).setText("4711");
            activity.findViewById(R.id.rlKioskModeActivation).performClick();
            ShadowLooper.idleMainLooper();

            assertFalse(SlitteApp.isKioskMode());
        } finally {
            SlitteApp.setIsKioskMode(false);
        }
    }

    /** Slitte Pro card payment: valid account data switch it on, the spinner gives way to the checked box */
    @Test
    public void validAccountDataActivateTheNetPayment() throws Exception {
        FragmentActivity activity = TappHost.show(kioskTab()).getActivity();
        ((EditText) activity.findViewById(R.id.etKioskModeAccountLoginName)).setText("anna");
        ((EditText) activity.findViewById(R.id.etKioskModeAccountPassword)).setText("kaffee");
        // The account check runs in the background; the spinner stays visible until it answers.
        activity.findViewById(R.id.rlKioskModeAccountActivateNET).performClick();

        View spinner = activity.findViewById(R.id.pbKioskModeCheckAccountData);
        assertTrue(TappHost.waitFor(() -> spinner.getVisibility() != View.VISIBLE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivKioskModeAccountActivateNETPayment).getVisibility());
        assertTrue(Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false));
        assertEquals("anna", Preferences.getPreference(SlitteApp.getAppContext(), "user_name", ""));
    }

    /** wrong account data, and the user has left the screen before the server answered */
    @Test
    public void wrongAccountDataAnsweredAfterLeavingTheScreen() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        TappHost.show(host.get(), kioskTab());
        ((EditText) host.get().findViewById(R.id.etKioskModeAccountLoginName)).setText("anna");
        ((EditText) host.get().findViewById(R.id.etKioskModeAccountPassword)).setText("tee");
        // A person id is stored before the request so the test can see the failed check remove it.
        Preferences.setPreference(SlitteApp.getAppContext(), "person_id", "P-1001");
        host.get().findViewById(R.id.rlKioskModeAccountActivateNET).performClick();
        // The activity is finished and destroyed right after the click, so the answer arrives with
        // no screen; it must still clear the person id and leave the net payment off.
        host.get().finish();
        host.pause().stop().destroy();

        // The removal of "person_id" is the sign that the wrong-data answer has been handled.
        assertTrue(TappHost.waitFor(() -> !Preferences.exists(SlitteApp.getAppContext(), "person_id")));
        assertFalse(Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false));
    }

    /** the retained fragment after a rotation shows its hints on the new activity */
    @Test
    public void hintAfterRotationIsShownOnTheNewActivity() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        TappHost.show(host.get(), kioskTab());
        // recreate() builds a new activity while the fragment is retained; its dialogs must use
        // the new activity, not the destroyed one.
        host.recreate();
        ShadowLooper.idleMainLooper();

        host.get().findViewById(R.id.rlKioskModeActivation).performClick(); // no password typed
        ShadowLooper.idleMainLooper();

        // Unwraps ContextWrappers down to the first Activity, which must be the recreated host.
        Context context = ShadowAlertDialog.getLatestAlertDialog().getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(host.get(), context);
    }

    /** types the new kiosk password twice, taps the activation and confirms */
    private static void lockWith(Activity _activity, String _strPassword) {
        ((EditText) _activity.findViewById(R.id.etKioskModePasswordInput)).setText(_strPassword);
        ((EditText) _activity.findViewById(R.id.etKioskModePasswordInputRepeat)).setText(_strPassword);
        _activity.findViewById(R.id.rlKioskModeActivation).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        ShadowLooper.idleMainLooper();
    }

    private static Tab kioskTab() throws Exception {
        return new Tab(new JSONObject("{\"Name\":\"KioskMode\",\"TappID\":909,\"SortID\":10,\"Display\":1,\"Text\":\"Kiosk\",\"TappTypeID\":1}"));
    }
}
