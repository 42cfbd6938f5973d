/*
 * Drives the main screen's QR scan from end to end. code builds a customer value with
 * QRCodeValueGenerator, and scan feeds it back as the camera's result. The app's reaction is then
 * read from the latest toast and from SlitteApp's person data. tearDown closes the screens and
 * clears the person data, so the next test starts with no one loaded.
 */
package com.Renrivo.android.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.slitte.OrderSaleActivityTest;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteActivityBasketTest;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeValueGeneratorTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
        SlitteApp.setPersonData(null);
    }

    /** QR: a scanned customer code is decoded; only a valid one inside the time window (or with a TAN) loads the person. */
    @Test
    public void scannedCodeIsAcceptedOnlyWhenValidAndCurrent() throws Exception {
        Preferences.setPreference(SlitteApp.getAppContext(), "slitte_pro_int", 1);
        SlitteActivity activity = SlitteActivityBasketTest.startMain();
        // Timestamps given to the generator are in seconds, so the clock's milliseconds are
        // divided by 1000.
        long now = System.currentTimeMillis() / 1000;

        String valid = code("P-1002", 0, now - 60);
        // The last two characters are replaced by a pair that always changes the final one: a
        // value ending "…xA" becomes "…BB", and one ending "…xZ" becomes "…AA". The result must
        // fail validation at once.
        scan(activity, valid.substring(0, valid.length() - 2) + (valid.endsWith("A") ? "BB" : "AA"));
        assertEquals("QR Code ungültig", ShadowToast.getTextOfLatestToast());
        // An hour-old code falls outside the accepted window. The app asks for a renewed code and
        // loads no one, and that toast arrives asynchronously, hence waitFor.
        scan(activity, code("P-1002", 0, now - 3600));
        OrderSaleActivityTest.waitFor(() -> "Bitte QR-Code erneuern".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SlitteApp.getPersonData());

        // A code ten minutes ahead counts as current; the person is loaded asynchronously, so the
        // test polls until one is set.
        scan(activity, code("P-1002", 0, now + 600));
        OrderSaleActivityTest.waitFor(() -> SlitteApp.getPersonData() != null);
        assertEquals("P-1002", SlitteApp.getPersonData().getPersonId());
    }

    /** the value the customer's QR code carries (QRCodeUpdateService encodes it the same way) */
    private static String code(String _personId, int _tan, long _timestamp) {
        QRCodeValueGenerator generator = new QRCodeValueGenerator();
        // The location comes from the app's own resources, so the code matches the location the
        // app checks against.
        generator.LocationID = SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid);
        generator.PersonID = _personId;
        generator.Tan = _tan;
        generator.Timestamp = _timestamp;
        return generator.encodeForAccount();
    }

    /** QR menu item -> camera -> the camera's result with the scanned text */
    private static void scan(SlitteActivity _activity, String _value) {
        // The menu selection is called directly, as a tap would trigger it; the shadow then hands
        // over the intent the app started for a result.
        _activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(_activity).getOptionsMenu().findItem(R.id.menu_slitte_qrcode_take_picture));
        ShadowActivity.IntentForResult camera = shadowOf(_activity).getNextStartedActivityForResult();
        // Confirms that the menu item opened the camera and not some other screen.
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // RESULT_OK with the text under CameraActivity's result key is what a successful scan
        // returns to the activity.
        shadowOf(_activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.INTENT_QR_CODE_RESULT, _value));
        // Runs the main-thread work that handling the result posted, so its toast or loading
        // starts before the caller checks.
        ShadowLooper.idleMainLooper();
    }
}
