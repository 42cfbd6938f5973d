/*
 * Signs a user in, waits for the web token, and then opens the main screen after a full sync. It
 * checks that the drawer header's balance text equals a card's balance from the connector,
 * formatted by StaticMethods.createPriceString. tearDown closes tracked screens and clears the
 * session, so later tests start signed out.
 */
package com.Renrivo.android.slitte;

import android.view.View;
import android.widget.TextView;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SlitteActivityAccountTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
        LoginManager.getInstance().clearTobitSession();
    }

    /** A signed-in user's main screen loads the account data (AccountNet) and shows the balance in the drawer header. */
    @Test
    public void drawerHeaderShowsAccountBalance() throws Exception {
        LoginManager.getInstance().openTobitSession(null, "anna", "kaffee");
        // Sign-in finishes in the background; the main screen is started only after a web token
        // exists, so it starts signed in.
        OrderSaleActivityTest.waitFor(() -> LoginManager.getInstance().getWebToken() != null);

        SlitteActivity activity = SlitteActivityBasketTest.startMain();

        TextView balance = activity.findViewById(R.id.tvMenuHeaderUserAccount);
        OrderSaleActivityTest.waitFor(() -> balance.getVisibility() == View.VISIBLE);
        // The balance is in cents and is fetched only after the header is visible; it is then
        // formatted with the same flags the header text is compared against.
        int cents = PayBitSystemConnector.getInstance().getPersonData("04A1B2C3", false).getAccountBalance();
        assertEquals(StaticMethods.createPriceString(cents, true, true), balance.getText().toString());
    }
}
