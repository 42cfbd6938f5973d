package com.Renrivo.android.slitte.fragments.order;

import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;

import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.OrderSaleActivityTest;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnDeliveryAddressValidationEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Every test here runs with the Geocoder shadow below, so no address ever comes from the platform
 * geocoder. The order resources start and end empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderDeliveryAddressFragmentTest.GeocoderWithoutService.class)
public class OrderDeliveryAddressFragmentTest {

    /** A device without a geocoding service: Geocoder fails as it does there, so GPSManager takes its fallback. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutService {
        @Implementation
        protected List<Address> getFromLocation(double _lat, double _lng, int _max) throws IOException {
            // Every lookup throws, whatever the coordinates or result count.
            throw new IOException("Service not Available");
        }
    }

    @Before
    public void setUp() {
        OrderArticleResManager.getInstance().resetResources();
    }

    @After
    public void tearDown() {
        // The order resources and settings are shared singletons that outlive a test. They are
        // cleared here so the next test does not inherit this basket or this order type.
        OrderSaleActivityTest.closeScreens();
        OrderArticleResManager.getInstance().resetResources();
        SlitteApp.setSettings(null);
    }

    /** GPS button -> position fix -> geocoding fallback at the stand-in server -> street and city fields filled. */
    @Test
    public void gpsButtonFillsAddressFromPosition() throws Exception {
        // With order type 1 and Abholdienst, the send button leads to the screen with the address
        // GPS button that is waited for below.
        OrderSaleActivityTest.useSettings("{\"OrderTypeID\":1,\"Abholdienst\":1}");
        OrderSaleActivity activity = OrderSaleActivityTest.controllerWithGPS().get();
        activity.findViewById(R.id.btnOrderSaleSend).performClick();
        OrderSaleActivityTest.waitFor(() -> activity.findViewById(R.id.btnOrderTKWYAddressGPS) != null);

        // the button also asks the server to check the address at once; the fix comes after that answer, as on a device
        AtomicBoolean checked = new AtomicBoolean();
        Object listener = new Object() {
            @Subscribe
            public void onChecked(OnDeliveryAddressValidationEvent _event) {
                checked.set(true);
            }
        };
        // Registered before the click, so a validation answer that arrives quickly is still
        // counted.
        EventBus.getInstance().register(listener);
        activity.findViewById(R.id.btnOrderTKWYAddressGPS).performClick();
        OrderSaleActivityTest.waitFor(checked::get);
        // Unregistered before the position is set, so only the check triggered by the button
        // counts.
        EventBus.getInstance().unregister(listener);
        // These coordinates come back as "Wallstraße 12" and "48683 Ahaus", which the asserts
        // below expect.
        OrderSaleActivityTest.fixPosition(52.0781, 7.0112);

        EditText street = activity.findViewById(R.id.etOrderTKWYAddressStreet);
        EditText city = activity.findViewById(R.id.etOrderTKWYAddressCity);
        OrderSaleActivityTest.waitFor(() -> street.getText().length() > 0);
        assertEquals("Wallstraße 12", street.getText().toString());
        assertEquals("48683 Ahaus", city.getText().toString());
        // the check before the fix has no address yet: refused without a reason, so no message
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
