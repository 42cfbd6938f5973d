/*
 * Checks the Pro tapp that lists active cards. An order placed on a card gives it an open booking.
 * Clicking the row tagged with that card's RF ID starts the card-bookings activity with the card
 * and a non-empty booking list. The click also sets the card's person data in SlitteApp again,
 * which the test had cleared beforehand.
 */
package com.Renrivo.android.slitte.fragments.Pro;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.Renrivo.android.slitte.OpenCardBookingsActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.TappHost;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProActiveCardFragmentTest {

    @Test
    public void activeCardClickOpensTheCardsBookings() throws Exception {
        // Pro mode is switched on before the sync, so the sync runs with it in effect.
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        TappHost.sync();
        String strPersonId = TappHost.orderOnCard("04A1B2C3").getPersonId();
        String strCard = "04A1B2C3"; // the adapter names a card by its RF ID
        // Clears the person data that orderOnCard stored, so the last person-ID check proves that
        // the click loaded it anew.
        SlitteApp.setPersonData(null);

        ProActiveCardFragment cards = (ProActiveCardFragment) TappHost.show(new Tab("ActiveCards", "Aktive Karten"));
        final ListView list = cards.getListView();
        assertTrue(TappHost.waitFor(() -> list.getAdapter().getCount() > 0));
        View vCard = null;
        // The loop has no upper bound; it stops at the first row whose item view is tagged with
        // the card's RF ID.
        for (int i = 0; vCard == null; i++) {
            View vItem = list.getAdapter().getView(i, null, list).findViewById(R.id.rlItem);
            vCard = strCard.equals(vItem.getTag()) ? vItem : null;
        }

        vCard.performClick();
        // A one-element array lets the lambda keep the intent, since captured locals must be
        // effectively final.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is stored on the first non-null call,
        // inside the wait.
        assertTrue(TappHost.waitFor(() -> (started[0] = shadowOf(cards.getActivity()).getNextStartedActivity()) != null));
        assertEquals(OpenCardBookingsActivity.class.getName(), started[0].getComponent().getClassName());
        // The card's person ID holds the RF ID string, as the comparison with strCard shows.
        assertEquals(strCard, ((Card) started[0].getParcelableExtra("INTENT_EXTRA_CARD_DATA")).getPersonId());
        assertEquals(strPersonId, SlitteApp.getPersonData().getPersonId());
        assertFalse(started[0].getParcelableArrayListExtra("INTENT_EXTRA_BOOKING_DATA").isEmpty());
        // Person data is static in SlitteApp, so it is reset for the tests that follow.
        SlitteApp.setPersonData(null);
    }
}
