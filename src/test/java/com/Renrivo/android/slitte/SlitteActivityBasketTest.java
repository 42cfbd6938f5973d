/*
 * Checks the action-bar basket item on the main screen. It is hidden on the articles tapp while
 * the basket is empty, shows a count once articles are added and an update event is posted, and
 * opens OrderSaleActivity for a result when clicked. startMain and startMainController are shared
 * with other tests: they run the data service for all data types synchronously before building the
 * main activity, then drain the main looper.
 */
package com.Renrivo.android.slitte;

import android.view.MenuItem;
import android.widget.TextView;

import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlitteActivityBasketTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
        // Empties the shared order resources so articles put in the basket here do not show up in
        // later tests.
        OrderArticleResManager.getInstance().resetResources();
    }

    /** On the order tapp the basket item shows the article count; its click opens the checkout for a result. */
    @Test
    public void basketBadgeCountsArticlesAndOpensCheckout() throws Exception {
        SlitteActivity activity = startMain();
        EventBus.getInstance().post(new OnSelectTapEvent("Articles", null));
        // Idles the main looper so work posted by the event runs before the menu is inspected.
        ShadowLooper.idleMainLooper();
        MenuItem basket = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_order_basket);
        assertFalse(basket.isVisible());

        // Two of article 1002 and one of 1003: the badge counts items rather than distinct
        // articles, so 3 is expected.
        OrderSaleActivityTest.putInBasket(1002);
        OrderSaleActivityTest.putInBasket(1002);
        OrderSaleActivityTest.putInBasket(1003);
        // The menu is refreshed by posting the update event after all additions, followed by
        // another looper idle.
        EventBus.getInstance().post(new OnUpdateArticleInBasketEvent());
        ShadowLooper.idleMainLooper();

        assertTrue(basket.isVisible());
        assertEquals("3", ((TextView) basket.getActionView().findViewById(R.id.tvActionBarBasketCount)).getText().toString());

        basket.getActionView().performClick();
        // The shadow records the started intent with its request code instead of launching
        // anything.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OrderSaleActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 1 is the one the click is expected to use for the checkout.
        assertEquals(1, started.requestCode);
    }

    /** the main screen after a full sync, as the splash screen leads to it */
    public static SlitteActivity startMain() {
        return startMainController().get();
    }

    public static ActivityController<SlitteActivity> startMainController() {
        // handleIntent runs the sync on the test thread, so the database is filled before the
        // activity is created.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();
        ActivityController<SlitteActivity> controller = OrderSaleActivityTest.track(Robolectric.buildActivity(SlitteActivity.class).setup());
        // Drains work posted during setup, such as menu and pager updates, before callers inspect
        // the screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
