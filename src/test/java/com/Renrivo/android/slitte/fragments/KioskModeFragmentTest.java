package com.Renrivo.android.slitte.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnReinitEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KioskModeFragmentTest {

    public static class ReinitCatcher {
        public final ArrayList<OnReinitEvent> events = new ArrayList<OnReinitEvent>();

        @Subscribe
        public void onReinit(OnReinitEvent _event) {
            events.add(_event);
        }
    }

    @Test
    public void passwordTypedTwiceAndConfirmedLocksTheDeviceIntoKioskMode() {
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        SlitteApp.setIsKioskMode(false);
        ReinitCatcher catcher = new ReinitCatcher();
        EventBus.getInstance().register(catcher);
        try {
            View vPage = TappHost.show(new Tab("KioskMode", "Kiosk")).getView();
            ((EditText) vPage.findViewById(R.id.etKioskModePasswordInput)).setText("4711");
            ((EditText) vPage.findViewById(R.id.etKioskModePasswordInputRepeat)).setText("4711");
            vPage.findViewById(R.id.rlKioskModeActivation).performClick();
            ShadowLooper.idleMainLooper();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
            ShadowLooper.idleMainLooper();

            assertTrue(SlitteApp.isKioskMode());
            assertEquals("4711", Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", ""));
            assertTrue(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false));
            assertEquals(1, catcher.events.size());
        } finally {
            EventBus.getInstance().unregister(catcher);
            SlitteApp.setIsKioskMode(false);
        }
    }
}
