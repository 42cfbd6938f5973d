/*
 * Checks OpenCardBookingsActivity, which acts on the card holder held in SlitteApp's person data.
 * One test pays the card's open amount, then reopens the screen and charges the card; the other
 * pays with an empty amount field. Every screen is built through OrderSaleActivityTest.track, and
 * waits and dialog clicks go through its helpers. tearDown closes the screens and clears the
 * person data.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.Renrivo.android.slitte.network.PayBitSystemConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenCardBookingsActivityTest {

    /** Carla's debit card: no credit, 7,00 open */
    private static final String CARLA_CARD = "04C1D2E3";

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
        SlitteApp.setPersonData(null);
    }

    /** The card's open bookings are listed; "pay" settles the amount due in cash, then the same screen charges the card. */
    @Test
    public void openBookingsArePaidThenCardIsCharged() throws Exception {
        // The screen reads the card holder from SlitteApp's person data, so that data is set
        // before it starts.
        SlitteApp.setPersonData(PayBitSystemConnector.getInstance().getPersonData(CARLA_CARD, false));
        OpenCardBookingsActivity activity = start();
        Button pay = activity.findViewById(R.id.btnSlitteProPayButton);
        // The list's adapter is set only once the bookings have arrived, so the test waits for it
        // before counting.
        OrderSaleActivityTest.waitFor(() -> ((ListView) activity.findViewById(R.id.lvSlitteProBookingList)).getAdapter() != null);
        assertTrue(((ListView) activity.findViewById(R.id.lvSlitteProBookingList)).getAdapter().getCount() > 0);
        // With an amount due, the button reads pay; once nothing is due it reads charging, as the
        // second half waits for.
        assertEquals(activity.getString(R.string.pay), pay.getText().toString());

        // The total is shown with a dot, while the amount typed later uses a comma.
        assertEquals("7.00", ((EditText) activity.findViewById(R.id.etSlitteProPriceTotal)).getText().toString());
        pay.performClick();
        OrderSaleActivityTest.clickDialogButton(R.string.yes);
        OrderSaleActivityTest.waitFor(activity::isFinishing);
        // Finishing after payment clears the person data, so the second half loads the card again.
        assertNull(SlitteApp.getPersonData());
        // The balance after paying, read back from the server, is the baseline for the charge.
        int balance = PayBitSystemConnector.getInstance().getPersonData(CARLA_CARD, false).getAccountBalance();

        SlitteApp.setPersonData(PayBitSystemConnector.getInstance().getPersonData(CARLA_CARD, false));
        OpenCardBookingsActivity charge = start();
        Button load = charge.findViewById(R.id.btnSlitteProPayButton);
        OrderSaleActivityTest.waitFor(() -> charge.getString(R.string.charging).contentEquals(load.getText()));
        ((EditText) charge.findViewById(R.id.etSlitteProPriceTotal)).setText("5,00");
        load.performClick();
        OrderSaleActivityTest.clickDialogButton(R.string.yes);
        OrderSaleActivityTest.waitFor(charge::isFinishing);
        // The balance is in cents: "5,00" entered gives +500 on the baseline.
        assertEquals(balance + 500, PayBitSystemConnector.getInstance().getPersonData(CARLA_CARD, false).getAccountBalance());
    }

    /** the amount field emptied before paying: nothing is booked, the screen stays open with the card */
    @Test
    public void payWithoutAmountKeepsTheScreenAndTheCard() throws Exception {
        SlitteApp.setPersonData(PayBitSystemConnector.getInstance().getPersonData("04A1B2C3", false)); // Anna, debit card
        OpenCardBookingsActivity activity = start();
        OrderSaleActivityTest.waitFor(() -> ((ListView) activity.findViewById(R.id.lvSlitteProBookingList)).getAdapter() != null);
        ((EditText) activity.findViewById(R.id.etSlitteProPriceTotal)).setText("");
        activity.findViewById(R.id.btnSlitteProPayButton).performClick();
        OrderSaleActivityTest.clickDialogButton(R.string.yes);
        // There is no condition to wait for, so the loop idles for about 1 s; any booking or
        // finish would have happened by then.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertFalse(activity.isFinishing());
        assertNotNull(SlitteApp.getPersonData());
    }

    /** as the Pro money / bookings menu item of the main screen starts it */
    private static OpenCardBookingsActivity start() {
        // Built through track, so the closeScreens call in tearDown destroys it.
        return OrderSaleActivityTest.track(Robolectric.buildActivity(OpenCardBookingsActivity.class, new Intent(SlitteApp.getAppContext(), OpenCardBookingsActivity.class)).setup()).get();
    }
}
