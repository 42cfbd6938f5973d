/*
 * Simulates an NFC card tap on a Pro device. With slitte_pro_int 1 the main screen receives a
 * tech-discovered intent built by tagIntent. It is expected to load person P-1002 for that tag
 * into SlitteApp and to show both the money menu item with the available amount and the bookings
 * item. tearDown clears the person data so it does not leak into other tests.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MenuItem;

import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlitteActivityProCardTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
        SlitteApp.setPersonData(null);
    }

    /** NFC: a Pro device reads a tapped card (tag id = RFID), loads its person and shows the card's money and bookings items. */
    @Test
    public void tappedCardIsRecognisedAndShownInMenu() throws Exception {
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        SlitteActivity activity = SlitteActivityBasketTest.startMain();

        // onNewIntent is called directly, the way foreground dispatch delivers a tag to the
        // running activity.
        activity.onNewIntent(tagIntent(new byte[] { 0x04, (byte) 0xD5, (byte) 0xE6, (byte) 0xF7 }));

        MenuItem money = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_slitte_pro_money_text);
        // Loading the person is asynchronous; the money item becoming visible marks that it has
        // finished.
        OrderSaleActivityTest.waitFor(money::isVisible);
        assertEquals("P-1002", SlitteApp.getPersonData().getPersonId());
        // The amount is in cents, divided by 100 and shown with two decimals and a euro sign, so
        // 1250 gives 12.50 €; %1.2f uses the default locale's decimal mark.
        assertEquals(String.format("%1.2f", SlitteApp.getPersonData().getAmountAvailable() / 100f) + " €", money.getTitle().toString());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_slittepro_bookings).isVisible());
    }

    /** the intent the system delivers to the foreground dispatch when a MifareUltralight card is tapped */
    public static Intent tagIntent(byte[] _id) {
        // Mock tag with a single technology entry of 9 and one empty extras bundle for it; the
        // same id bytes go into the tag and into EXTRA_ID.
        Tag tag = Tag.createMockTag(_id, new int[] { 9 }, new Bundle[] { new Bundle() }, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, _id);
        return intent;
    }
}
