package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.OrderSaleActivityTest;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteActivityBasketTest;
import com.Renrivo.android.slitte.SlitteActivityProCardTest;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/**
 * The card assignments outlive the test, so teardown hands the card back and ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class NFCManagerTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
        // Ben gets his own card back (the stand-in server keeps card assignments for the whole run)
        new SlitteDataConnector().setPersonRFID("04D5E6F7", "P-1002", null);
        LoginManager.getInstance().clearTobitSession();
    }

    /** A signed-in non-Pro user taps a new card while the card check is on; confirming the question assigns it to the account. */
    @Test
    public void tappedCardIsCheckedAndAssignedToAccount() throws Exception {
        LoginManager.getInstance().openTobitSession(null, "ben", "theke");
        // Waits until the login has produced a web token, so the card check runs as a signed-in
        // user.
        OrderSaleActivityTest.waitFor(() -> LoginManager.getInstance().getWebToken() != null);
        ActivityController<SlitteActivity> controller = SlitteActivityBasketTest.startMainController();
        // Selects the Ticker tapp before the card is tapped.
        EventBus.getInstance().post(new OnSelectTapEvent("Ticker", null));
        ShadowLooper.idleMainLooper();

        // the system pauses the activity, hands it the tag intent (singleTop) and resumes it
        controller.pause().newIntent(SlitteActivityProCardTest.tagIntent(new byte[] { 0x04, 0x11, 0x22, 0x33 })).resume();
        OrderSaleActivityTest.clickDialogButton(R.string.yes);

        // The assignment is stored asynchronously, so this waits until the card resolves to a
        // person.
        OrderSaleActivityTest.waitFor(() -> PayBitSystemConnector.getInstance().getPersonData("04112233", false) != null);
        assertEquals("P-1002", PayBitSystemConnector.getInstance().getPersonData("04112233", false).getPersonId());
    }
}
