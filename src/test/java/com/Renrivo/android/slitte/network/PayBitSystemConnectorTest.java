package com.Renrivo.android.slitte.network;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;

import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.OpenCardBookingsActivity;
import com.Renrivo.android.slitte.OrderSaleActivityTest;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayBitSystemConnectorTest {

    @After
    public void tearDown() {
        // Screens, basket and signed-in person are shared state; clearing all three keeps one
        // test's order or card out of the next.
        OrderSaleActivityTest.closeScreens();
        OrderArticleResManager.getInstance().resetResources();
        SlitteApp.setPersonData(null);
    }

    /** Error path: a refused order keeps the basket and shows the server's reason. */
    @Test
    public void refusedOrderKeepsTheBasketAndReportsTheReason() {
        Activity activity = OrderSaleActivityTest.track(Robolectric.buildActivity(Activity.class).setup()).get();
        PayBitSystemConnector connector = PayBitSystemConnector.getInstance();

        Article gone = new Article();
        gone.setArticleId(9999);
        gone.setArticleName("Alter Kuchen");
        ArrayList<Article> list = new ArrayList<>();
        list.add(gone);
        // The basket is keyed by the article's JSON text and holds one list entry per ordered
        // unit.
        OrderArticleResManager.getInstance().getOrderList().put(gone.toJSON().toString(), list);
        connector.sendOrderRequest(activity, 0);
        // Runs the posted work, so the alert and the basket state are final before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(OrderArticleResManager.getInstance().getOrderSendOk());
        // The refused article stays in the basket under its one key.
        assertEquals(1, OrderArticleResManager.getInstance().getOrderList().size());
        assertEquals("Artikel Alter Kuchen ist nicht mehr verfügbar.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** No network: the order, sent in the background as the basket sends it, fails before the screen has shown its progress dialog; the dialog closes all the same. */
    @Test
    public void orderFailingAtOnceClosesTheProgressDialogShownAfterIt() throws Exception {
        Activity activity = OrderSaleActivityTest.track(Robolectric.buildActivity(Activity.class).setup()).get();
        String strServer = System.getProperty(NetworkConnectorInterface.SERVER_SETTING);
        // Nothing listens on port 1 of the loopback address, so the connection fails at once.
        System.setProperty(NetworkConnectorInterface.SERVER_SETTING, "http://127.0.0.1:1");
        try {
            // The order is sent from a worker thread, as the basket sends it. join makes the
            // failure complete before the main looper has run anything the connector posted, which
            // is the order of events under test.
            Thread order = new Thread(() -> PayBitSystemConnector.getInstance().sendOrderRequest(activity, 0));
            order.start();
            order.join();
        } finally {
            // Restored in finally, so a failed send cannot leave later tests pointing at a closed
            // port.
            System.setProperty(NetworkConnectorInterface.SERVER_SETTING, strServer);
        }
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog ever shown. It must exist and must be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertNotNull(progress);
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Refused: Ben's coupon card (10,00) does not cover the three cakes he ordered; paying keeps the card's screen and shows the server's reason. */
    @Test
    public void refusedCouponPaymentKeepsTheCardAndReportsTheReason() throws Exception {
        Activity activity = OrderSaleActivityTest.track(Robolectric.buildActivity(Activity.class).setup()).get();
        // The card holder is signed in before ordering.
        SlitteApp.setPersonData(PayBitSystemConnector.getInstance().getPersonData("04D5E6F7", false));
        Article cake = new Article();
        cake.setArticleId(1003);
        cake.setArticleName("Käsekuchen");
        OrderArticleResManager.getInstance().getOrderList().put(cake.toJSON().toString(), new ArrayList<>(Arrays.asList(cake, cake, cake)));
        PayBitSystemConnector.getInstance().sendOrderRequest(activity, 0);
        // The order itself goes through; only the later payment is refused.
        assertTrue(OrderArticleResManager.getInstance().getOrderSendOk());

        // Read again after the order, so the card screen is built from data fetched after the
        // booking.
        SlitteApp.setPersonData(PayBitSystemConnector.getInstance().getPersonData("04D5E6F7", false));
        OpenCardBookingsActivity card = OrderSaleActivityTest.track(Robolectric.buildActivity(OpenCardBookingsActivity.class).setup()).get();
        Button pay = card.findViewById(R.id.btnSlitteProPayButton);
        // Waits until the button shows the pay label before clicking it.
        OrderSaleActivityTest.waitFor(() -> card.getString(R.string.pay).contentEquals(pay.getText()));
        pay.performClick();
        ShadowLooper.idleMainLooper();
        // A confirmation titled with the pay text comes first; the payment starts only after yes.
        assertEquals(card.getString(R.string.pay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        OrderSaleActivityTest.clickDialogButton(R.string.yes);
        // The answer arrives asynchronously, so the refusal message is waited for, not asserted at
        // once.
        OrderSaleActivityTest.waitFor(() -> "Das Guthaben der Gutscheinkarte reicht nicht aus.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refusal must neither close the card screen nor drop the signed-in person.
        assertFalse(card.isFinishing());
        assertNotNull(SlitteApp.getPersonData());
    }
}
