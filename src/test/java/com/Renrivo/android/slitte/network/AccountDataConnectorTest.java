/*
 * Checks account payments against the server by comparing the balance read for one card before and
 * after each call.
 */
package com.Renrivo.android.slitte.network;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class AccountDataConnectorTest {

    private static final String BEN_CARD = "04D5E6F7";

    /** A voucher credits the account once; debit and credit-card top-ups come back unpaid and change nothing. */
    @Test
    public void voucherCreditsOnceAndTopUpsStayUnpaid() {
        // The balance is read first because earlier tests may have changed it; only the
        // differences are checked.
        int before = balance();
        AccountDataConnector connector = new AccountDataConnector();

        // Status 0 means the voucher was accepted and adds 500; using the same code again returns
        // -1.
        assertEquals(0, connector.useVoucher(null, "P-1002", "WELCOME5").getStatusCode());
        assertEquals(before + 500, balance());
        assertEquals(-1, connector.useVoucher(null, "P-1002", "WELCOME5").getStatusCode());

        // Both top-ups must come back with a nonzero status, and the balance is still 500 above
        // the start.
        assertNotEquals(0, connector.sendDebitPayment("P-1002", "20").getStatusCode());
        assertNotEquals(0, new AccountConnector().loadByCreditCard("P-1002", null, "20").getStatusCode());
        assertEquals(before + 500, balance());
    }

    /**
     * Reads the current balance of the person behind BEN_CARD through the shared connector.
     */
    private static int balance() {
        return PayBitSystemConnector.getInstance().getPersonData(BEN_CARD, false).getAccountBalance();
    }
}
