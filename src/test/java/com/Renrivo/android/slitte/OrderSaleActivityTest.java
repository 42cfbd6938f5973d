/*
 * Runs the checkout screen OrderSaleActivity through its order flows against the test server. Each
 * test counts an article's open bookings before and after. setUp loads the articles by running
 * SlitteDataService directly, empties the basket and logs in, then waits for the web token;
 * tearDown reverses this and drops the settings. Each test picks its flow through the JSON it
 * gives useSettings before the screen starts. The public static helpers are also used by other
 * test classes: track and closeScreens share the static list s_screens, waitFor polls for up to 30
 * s, and clickDialogButton presses a dialog button by its text.
 */
package com.Renrivo.android.slitte;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.events.OnStartTimerEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderSaleActivityTest {

    @Before
    public void setUp() throws Exception {
        // handleIntent runs the article request synchronously, so the articles are in the database
        // before putInBasket reads them.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Articles)).create().handleIntent();
        OrderArticleResManager.getInstance().resetResources();
        LoginManager.getInstance().openTobitSession(null, "anna", "kaffee");
        // Login finishes asynchronously; the web token shows it is done, so orders are booked for
        // the logged-in person.
        waitFor(() -> LoginManager.getInstance().getWebToken() != null);
    }

    @After
    public void tearDown() {
        closeScreens();
        LoginManager.getInstance().clearTobitSession();
        OrderArticleResManager.getInstance().resetResources();
        // The settings live statically on SlitteApp, so they are dropped for the next test's
        // useSettings.
        SlitteApp.setSettings(null);
    }

    /** Table order: the basket's send button (after the first-order notice) sends the order; it becomes an open booking. */
    @Test
    public void tableOrderIsSentAndBecomesOpenBooking() throws Exception {
        // In these tests, OrderTypeID 1 with Abholdienst 0 gives the table order, with Abholdienst
        // 1 the delivery service, and OrderTypeID 3 the pickup flow.
        useSettings("{\"OrderTypeID\":1,\"Abholdienst\":0}");
        // Counted before sending, so the check is relative and bookings left by earlier tests do
        // not matter.
        int before = openBookings("Espresso");
        putInBasket(1002);

        Activity activity = start();
        activity.findViewById(R.id.btnOrderSaleSend).performClick();
        // Confirms the first-order notice, after which the order is sent.
        clickDialogButton(R.string.ok);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(before + 1, openBookings("Espresso"));
        // A sent order empties the basket.
        assertTrue(OrderArticleResManager.getInstance().getOrderList().isEmpty());
    }

    /** TKWY mode: the menu can't send, the basket's pickup -> time choice -> send path does. */
    @Test
    public void tkwyPickupOrderIsSentThroughTheFragments() throws Exception {
        useSettings("{\"OrderTypeID\":3}");
        int before = openBookings("Käsekuchen");
        putInBasket(1003);

        ActivityController<OrderSaleActivity> controller = controller();
        OrderSaleActivity activity = controller.get();
        // In this mode the menu's send item is disabled, so only the basket's path can send.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_btn_ok_order_send).isEnabled());

        ((RadioGroup) activity.findViewById(R.id.rgOrderSaleType)).check(R.id.rbOrderSalePickup);
        activity.findViewById(R.id.btnOrderSaleSend).performClick();
        // The time fragment is shown asynchronously; its button is null until it appears and must
        // also be enabled.
        waitFor(() -> activity.findViewById(R.id.btnOrderTimeSend) != null && activity.findViewById(R.id.btnOrderTimeSend).isEnabled());
        activity.findViewById(R.id.btnOrderTimeSend).performClick();
        clickDialogButton(R.string.ok);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(before + 1, openBookings("Käsekuchen"));
    }

    /** Delivery service: address entry, menu "next" validates it at the server (an address outside the area gets its reason), time choice, send. */
    @Test
    public void deliveryOrderGoesThroughAddressAndTime() throws Exception {
        useSettings("{\"OrderTypeID\":1,\"Abholdienst\":1}");
        int before = openBookings("Espresso");
        putInBasket(1002);

        OrderSaleActivity activity = start();
        activity.findViewById(R.id.btnOrderSaleSend).performClick();
        // Idles so that the address fragment is in place before its fields are looked up.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.etOrderTKWYAddressName)).setText("Anna Berger");
        ((EditText) activity.findViewById(R.id.etOrderTKWYAddressStreet)).setText("Markt 1");
        ((EditText) activity.findViewById(R.id.etOrderTKWYAddressCity)).setText("48691 Vreden");
        MenuItem send = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_btn_ok_order_send);
        assertEquals(activity.getString(R.string.next), send.getTitle().toString());
        // The menu item, titled next here, sends the address to the server for checking; a
        // rejected address comes back as an alert with the reason.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, send);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Diese Adresse liegt nicht im Liefergebiet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialogButton(R.string.ok);

        ((EditText) activity.findViewById(R.id.etOrderTKWYAddressStreet)).setText("Wallstraße 12");
        ((EditText) activity.findViewById(R.id.etOrderTKWYAddressCity)).setText("48683 Ahaus");
        // The same item is pressed again with an address inside the area, which moves on to the
        // time choice.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, send);

        waitFor(() -> activity.findViewById(R.id.btnOrderTimeSend) != null && activity.findViewById(R.id.btnOrderTimeSend).isEnabled());
        activity.findViewById(R.id.btnOrderTimeSend).performClick();
        clickDialogButton(R.string.ok);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(before + 1, openBookings("Espresso"));
    }

    /** the checkout closes while a delivery slot's block time runs; the next checkout's slot must not be cancelled by it */
    @Test
    public void blockTimeEndsWithTheCheckout() throws Exception {
        useSettings("{\"OrderTypeID\":3}");
        ActivityController<OrderSaleActivity> controller = controller();
        // The block-time timer is started through the bus event directly, rather than through an
        // address check.
        EventBus.getInstance().post(new OnStartTimerEvent(1)); // as tkwySetDeliveryAddress does for the server's block time
        controller.get().finish();
        // The full lifecycle down to destroy is what must end the running block time.
        controller.pause().stop().destroy();

        // New pickup data is set after the first screen is gone, as the next checkout would do.
        OrderArticleResManager.getInstance().setTKWYData(new JSONObject("{\"OrderID\":\"R77\",\"PlaceID\":0,\"BlockTime\":1}"));
        // Waits 1.5 s, so a timer left over from the destroyed screen would have fired; the data
        // must then still be present.
        Thread.sleep(1500);

        assertNotNull(OrderArticleResManager.getInstance().getTKWYData());
    }

    // ------------------------------------------------------------------ helpers

    public static void useSettings(String _json) throws Exception {
        // SlitteApp keeps one global Settings, which the screen reads when it starts, so this must
        // run before controller().
        SlitteApp.setSettings(new Settings(new JSONObject(_json)));
    }

    /**
     * Reads the article from the database, so setUp's article load must have run first.
     */
    public static void putInBasket(long _articleId) {
        Article article = new Article(DBArticleManager.getInstance().getArticle(_articleId));
        // The key is the article's JSON text, so identical articles share one list and a repeated
        // id adds a second item to it; computeIfAbsent creates the list on first use.
        OrderArticleResManager.getInstance().getOrderList().computeIfAbsent(article.toJSON().toString(), k -> new ArrayList<>()).add(article);
    }

    public static ActivityController<OrderSaleActivity> controller() {
        Intent intent = new Intent(SlitteApp.getAppContext(), OrderSaleActivity.class);
        intent.putExtra(OrderSaleActivity.INTENT_EXTRA_ARTICLEGROUP_DATA, 0);
        // setup runs the activity through create, start and resume; the controller is tracked so
        // that closeScreens destroys it.
        ActivityController<OrderSaleActivity> controller = track(Robolectric.buildActivity(OrderSaleActivity.class, intent).setup());
        // Runs the work posted during startup, so callers find the views in place.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static OrderSaleActivity start() {
        return controller().get();
    }

    /** the checkout with the app's GPSManager (SlitteActivity sets it up at its start) */
    public static ActivityController<OrderSaleActivity> controllerWithGPS() {
        // The checkout is registered as the app's GPS manager, the fine-location permission is
        // granted and the GPS provider is enabled, so that fixPosition can deliver a fix to it.
        ActivityController<OrderSaleActivity> controller = controller();
        SlitteApp.setGPSManager(controller.get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) SlitteApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return controller;
    }

    /** the device gets a GPS fix at this position */
    public static void fixPosition(double _lat, double _lng) {
        LocationManager manager = (LocationManager) SlitteApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // A GPS-provider fix with accuracy 20 and the current time; simulateLocation passes it to
        // the manager's listeners, and the idle runs their posted work.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(_lat);
        location.setLongitude(_lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Static and shared by every class that calls track; closeScreens empties it.
     */
    private static final List<ActivityController<?>> s_screens = new ArrayList<>();

    /** an activity the test started, closed again by closeScreens() */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> _controller) {
        s_screens.add(_controller);
        return _controller;
    }

    /**
     * After a test: closes the dialogs it left open (DialogManager shows no new dialog while its last one is showing)
     * and pauses and destroys its activities, which otherwise stay subscribed to the app's event bus.
     */
    public static void closeScreens() {
        // Only dialogs that are still showing are dismissed; dismissing the rest is skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        for (ActivityController<?> controller : s_screens) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        // Emptied, so a controller is never destroyed a second time in a later test.
        s_screens.clear();
    }

    /** clicks the button of the showing dialog with this text */
    public static void clickDialogButton(int _textId) throws Exception {
        // Waits for a showing alert, then compares the text for the id with the positive, negative
        // and neutral buttons and clicks each match. If none matches, nothing is clicked and no
        // error is raised. contentEquals compares the String with the button's CharSequence text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = SlitteApp.getAppContext().getString(_textId);
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            if (dialog.getButton(which) != null && text.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
            }
        }
        // Idles so that the click's handlers run before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** open bookings of Anna (P-1001) with this text, as the stand-in server keeps them */
    public static int openBookings(String _text) {
        // Fetches a fresh booking list for card 04A1B2C3 on each call and counts the exact text
        // matches, so a call before and after a send gives the difference.
        ArrayList<Booking> bookings = PayBitSystemConnector.getInstance().slitteProGetBookings(
                PayBitSystemConnector.getInstance().getPersonData("04A1B2C3", false), false);
        int count = 0;
        for (Booking booking : bookings) {
            if (_text.equals(booking.getText())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Up to 600 rounds. Each round idles the main looper for 50 ms of looper time, checks the
     * condition, and then sleeps 50 ms of real time so that background threads can progress; 600 ×
     * 50 ms gives the 30 s in the message. A condition that is already true returns after one
     * idle, and an exception from the condition propagates.
     */
    public static void waitFor(Callable<Boolean> _condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (_condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 30 s");
    }

}
