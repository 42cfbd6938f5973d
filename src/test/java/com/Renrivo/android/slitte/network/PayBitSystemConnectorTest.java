package com.Renrivo.android.slitte.network;

import android.app.Activity;

import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.OrderSaleActivityTest;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayBitSystemConnectorTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
        OrderArticleResManager.getInstance().resetResources();
    }

    /** Error path: a refused order keeps the basket and shows the server's reason. */
    @Test
    public void refusedOrderKeepsTheBasketAndReportsTheReason() {
        Activity activity = OrderSaleActivityTest.track(Robolectric.buildActivity(Activity.class).setup()).get();
        PayBitSystemConnector connector = PayBitSystemConnector.getInstance();

        Article gone = new Article();
        gone.setArticleId(9999);
        gone.setArticleName("Alter Kuchen");
        ArrayList<Article> list = new ArrayList<>();
        list.add(gone);
        OrderArticleResManager.getInstance().getOrderList().put(gone.toJSON().toString(), list);
        connector.sendOrderRequest(activity, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(OrderArticleResManager.getInstance().getOrderSendOk());
        assertEquals(1, OrderArticleResManager.getInstance().getOrderList().size());
        assertEquals("Artikel Alter Kuchen ist nicht mehr verfügbar.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
