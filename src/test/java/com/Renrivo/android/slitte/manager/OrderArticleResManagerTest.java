/*
 * Exercises the shared basket singleton directly. The put helper files articles in its order map
 * under each article's JSON text, so equal articles share one list. tearDown resets the singleton
 * so the next test starts empty.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.data.model.Article;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderArticleResManagerTest {

    @After
    public void tearDown() {
        OrderArticleResManager.getInstance().resetResources();
    }

    /** Basket rules: a sent order becomes the last order and empties the basket; re-ordering adds it again; clearing by area keeps only that area. */
    @Test
    public void sentOrderMovesToLastOrderAndAreaClearKeepsOneArea() {
        OrderArticleResManager manager = OrderArticleResManager.getInstance();
        // The two equal articles share one list, so the map holds two keys: one in area 1 and one
        // in area 2.
        put(article(1002, 1), article(1002, 1));
        put(article(2001, 2));

        // Marking the order as sent moves the basket into the last order, leaving the map empty.
        manager.setOrderSendOK(true);
        assertTrue(manager.getOrderList().isEmpty());

        manager.addLastOrderToOrder(false);
        assertEquals(2, manager.getOrderList().size());
        manager.addLastOrderToOrder(false);
        // Each re-order adds the last order's two copies again, so after two calls that list holds
        // 4.
        assertEquals(4, manager.getOrderList().get(article(1002, 1).toJSON().toString()).size());
        assertTrue(manager.getLastOrderKey() != -1);

        manager.clearOrder(1);
        // After clearOrder(1) one key is left, its articles are in area 1, and the last order key
        // reads -1.
        assertEquals(1, manager.getOrderList().size());
        assertEquals(1, manager.getOrderList().values().iterator().next().get(0).getArticleAreaId());
        assertEquals(-1, manager.getLastOrderKey());
    }

    private static Article article(long _id, long _areaId) {
        Article article = new Article();
        article.setArticleId(_id);
        article.setArticleAreaId(_areaId);
        return article;
    }

    /**
     * computeIfAbsent creates the list the first time a key is seen and appends to it after that.
     */
    private static void put(Article... _articles) {
        for (Article article : _articles) {
            OrderArticleResManager.getInstance().getOrderList()
                    .computeIfAbsent(article.toJSON().toString(), k -> new ArrayList<>()).add(article);
        }
    }
}
