/*
 * Checks that the Pro tapp's open-bookings list, after an order on a card, comes to contain a
 * booking whose text names the ordered article.
 */
package com.Renrivo.android.slitte.fragments.Pro;

import android.widget.ListView;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.TappHost;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProOpenBookingFragmentTest {

    @Test
    public void openBookingsOfTheReadCardAreListed() throws Exception {
        // Pro mode is set before the sync, so the sync runs with it in effect.
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        TappHost.sync();
        TappHost.orderOnCard("04A1B2C3");

        ProOpenBookingFragment bookings = (ProOpenBookingFragment) TappHost.show(new Tab("OpenBookings", "Offene Buchungen"));
        final ListView list = bookings.getListView();
        assertTrue(TappHost.waitFor(() -> {
            // The adapter can still be null while loading, so it is checked in each round before
            // the scan; waitFor repeats the whole scan.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((Booking) list.getAdapter().getItem(i)).getText().contains("Käsekuchen")) {
                    return true;
                }
            }
            return false;
        }));
        // Clears the person data orderOnCard put into SlitteApp, since it outlives this test.
        SlitteApp.setPersonData(null);
    }
}
