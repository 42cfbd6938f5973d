/*
 * Tests the address picker of TKWY delivery in OrderSaleActivity. A GPS fix fills the street
 * field, and the OK menu item saves the address and enables the delivery-time step. A geocoding
 * answer without a comma takes no address and crashes no thread. A stored last address with a
 * separate house number is shown and saved joined by a space. Geocoder is shadowed to throw, so
 * addresses come through the app's HTTP fallback. Order resources and settings are static, so
 * setUp and tearDown reset them around each test.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.view.Window;
import android.widget.EditText;

import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.OrderSaleActivityTest;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderDeliveryAddressFragmentTest.GeocoderWithoutService.class)
public class OrderTKWYAddressFragmentTest {

    @Before
    public void setUp() {
        // Resets the shared order state so nothing left by an earlier test decides which screens
        // the checkout shows.
        OrderArticleResManager.getInstance().resetResources();
    }

    @After
    public void tearDown() {
        // Screens are closed before the resources are reset, so no open screen works on reset
        // state.
        OrderSaleActivityTest.closeScreens();
        OrderArticleResManager.getInstance().resetResources();
        // The settings given by useSettings are held statically in SlitteApp, so they are cleared
        // for the next test.
        SlitteApp.setSettings(null);
    }

    /** TKWY delivery -> address picker, GPS finds the address (server validation from GPS), OK saves it and the checkout goes on to the delivery times. */
    @Test
    public void gpsAddressIsTakenSavedAndLeadsToDeliveryTimes() throws Exception {
        OrderSaleActivity activity = openAddressPicker();

        activity.findViewById(R.id.ibAddressSelectGPS).performClick();
        // The fix comes after the click, so the picker is already waiting for a position when it
        // arrives.
        OrderSaleActivityTest.fixPosition(52.0781, 7.0112);
        EditText street = activity.findViewById(R.id.etAddressStreet);
        // Only the start of the field is matched, since the geocoded text may go on after the
        // street and number.
        OrderSaleActivityTest.waitFor(() -> street.getText().toString().startsWith("Wallstraße 12"));
        ((EditText) activity.findViewById(R.id.etAddressName)).setText("Anna Berger");

        // Rebuilding the options menu brings in the OK item of the picker now shown; findItem is
        // polled until it appears.
        activity.invalidateOptionsMenu();
        OrderSaleActivityTest.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_tkwy_ok) != null);
        // Selecting the item through the options panel feature acts like a tap on the OK menu
        // entry.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_tkwy_ok));

        // The next checkout step counts as reached only once its send button exists and is
        // enabled.
        OrderSaleActivityTest.waitFor(() -> activity.findViewById(R.id.btnOrderTimeSend) != null && activity.findViewById(R.id.btnOrderTimeSend).isEnabled());
        TKWYAddress saved = activity.getLastAdress();
        assertTrue(saved.getAddress().startsWith("Wallstraße 12"));
        assertEquals("Anna Berger", saved.getName());
    }

    /** TKWY delivery with a position the geocoding service names without a city (no comma in the address): no address is taken, and the app goes on. */
    @Test
    public void gpsPositionWithoutCityTakesNoAddress() throws Exception {
        OrderSaleActivity activity = openAddressPicker();

        AtomicBoolean answered = new AtomicBoolean();
        // Port 0 lets the system pick a free port. The handler answers the geocode path with a
        // single result whose formatted address has no comma.
        HttpServer geocoding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        geocoding.createContext("/maps/api/geocode/json", ex -> {
            byte[] answer = "{\"results\":[{\"formatted_address\":\"Nordsee\"}],\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
            answered.set(true);
        });
        geocoding.start();
        String strServer = System.getProperty("slitte.server");
        // The old handler is kept for restoring. The new one collects exceptions thrown on any
        // thread, so a background crash fails the assert below instead of passing unseen.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((_thread, _e) -> crashes.add(_e));
        // The app's server base now points at the local server; the finally block restores it for
        // later tests.
        System.setProperty("slitte.server", "http://127.0.0.1:" + geocoding.getAddress().getPort());
        try {
            activity.findViewById(R.id.ibAddressSelectGPS).performClick();
            OrderSaleActivityTest.fixPosition(54.5, 7.5);
            // Waits until the request has been answered.
            OrderSaleActivityTest.waitFor(answered::get);
            // The extra second lets the app finish handling the answer in the background, so any
            // crash is recorded before the handler is restored.
            Thread.sleep(1000);
        } finally {
            // The property, the uncaught-exception handler and the server are restored even if a
            // step above failed.
            System.setProperty("slitte.server", strServer);
            Thread.setDefaultUncaughtExceptionHandler(handler);
            geocoding.stop(0);
        }

        // Comparing with an empty list prints any collected throwables when the assert fails.
        assertEquals(List.of(), crashes);
        // The shared TKWY address stays empty, so no address was taken from a result without a
        // city.
        assertEquals("", OrderArticleResManager.getInstance().getTKWYAddress().getAddress());
        assertEquals("", ((EditText) activity.findViewById(R.id.etAddressStreet)).getText().toString());
    }

    /** TKWY delivery: the checkout's send button opens the address picker. */
    private static OrderSaleActivity openAddressPicker() throws Exception {
        // Order type 3 is the TKWY delivery these tests open.
        OrderSaleActivityTest.useSettings("{\"OrderTypeID\":3}");
        OrderSaleActivity activity = OrderSaleActivityTest.controllerWithGPS().get();
        // The checkout's send button opens the picker; its GPS button shows that the picker is
        // ready.
        activity.findViewById(R.id.btnOrderSaleSend).performClick();
        OrderSaleActivityTest.waitFor(() -> activity.findViewById(R.id.ibAddressSelectGPS) != null);
        return activity;
    }

    /** the last address, street and house number apart as the server gives them, is shown and taken again */
    @Test
    public void lastAddressWithHouseNumberIsSavedAsShown() throws Exception {
        OrderSaleActivityTest.useSettings("{\"OrderTypeID\":3}");
        // A stored address list whose one entry keeps street and house number in separate fields.
        Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_USERADDRESSES",
                "[{\"Name\":\"Anna Berger\",\"Address\":\"Wallstraße\",\"HouseNumber\":\"12\",\"ZipCode\":\"48683\",\"City\":\"Ahaus\"}]");
        OrderSaleActivity activity = OrderSaleActivityTest.start();
        activity.findViewById(R.id.btnOrderSaleSend).performClick();
        OrderSaleActivityTest.waitFor(() -> activity.findViewById(R.id.etAddressStreet) != null);
        // The picker shows street and house number joined by a space.
        assertEquals("Wallstraße 12", ((EditText) activity.findViewById(R.id.etAddressStreet)).getText().toString());

        activity.invalidateOptionsMenu();
        OrderSaleActivityTest.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_tkwy_ok) != null);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_tkwy_ok));

        TKWYAddress saved = activity.getLastAdress();
        // Saved fields are joined the same way for comparison; the house number may be null, and
        // then nothing is appended.
        assertEquals("Wallstraße 12", saved.getAddress() + (saved.getHouseNumber() != null ? " " + saved.getHouseNumber() : ""));
    }
}
