/*
 * Tests the order tapp's article overview against the basket kept by the OrderArticleResManager
 * singleton. The add button of a plain article puts it into the basket. An article with an
 * unselected mandatory option group is kept out, and its options open instead. Both tests start
 * through showArticles, which empties the shared basket first, so nothing ordered by an earlier
 * test is counted.
 */
package com.Renrivo.android.slitte.fragments;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderArticleOverviewFragmentTest {

    @Test
    public void addButtonOfAnArticlePutsItIntoTheBasket() throws Exception {
        ExpandableListView elv = showArticles();

        // area header, "Kaffee", "Kuchen", end of list
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();
        assertEquals(4, adapter.getGroupCount());
        // Group 2 is the cake group. Its first child's view is built straight from the adapter, so
        // the add button can be clicked without laying out rows.
        elv.expandGroup(2);
        View vChild = adapter.getChildView(2, 0, true, null, elv);
        vChild.findViewById(R.id.btnAdd).performClick();

        // The add is processed asynchronously, so the test waits until the basket has any entry.
        assertTrue(TappHost.waitFor(() -> !OrderArticleResManager.getInstance().getOrderList().isEmpty()));
        // The basket maps keys to article lists; the first list's first article is the one just
        // added.
        ArrayList<Article> alArticles = OrderArticleResManager.getInstance().getOrderList().values().iterator().next();
        assertEquals("Käsekuchen", alArticles.get(0).getArticleName());
    }

    @Test
    public void articleWithAnUnselectedMandatoryGroupIsNotOrdered() throws Exception {
        ExpandableListView elv = showArticles();

        // "Cappuccino" with two mandatory option groups: the first left unselected, an option of the second selected
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();
        elv.expandGroup(1);
        // Group 1 is the coffee group; its first child is changed in place before its view is
        // built, so the view is bound to the changed article.
        final Article cappuccino = (Article) adapter.getChild(1, 0);
        ArticleOptionGroup first = cappuccino.getArticleOptionGroups().get(0);
        // The second group is built from the first with ArticleOptionGroup's constructor, so it
        // offers the same options.
        ArticleOptionGroup second = new ArticleOptionGroup(first);
        first.setMandatoryFlag(true);
        second.setMandatoryFlag(true);
        // Only the second group gets a checked option, which leaves the first mandatory group as
        // the single unmet one.
        second.getOptions().get(0).setChecked(true);
        cappuccino.getArticleOptionGroups().add(second);
        View vChild = adapter.getChildView(1, 0, true, null, elv);
        vChild.findViewById(R.id.btnAdd).performClick();

        // the options open for the choice instead
        assertTrue(TappHost.waitFor(() -> cappuccino.isSelected() || !OrderArticleResManager.getInstance().getOrderList().isEmpty()));
        assertTrue(OrderArticleResManager.getInstance().getOrderList().isEmpty());
    }

    /** The order tapp with an empty basket, its article list filled. */
    private static ExpandableListView showArticles() throws Exception {
        OrderArticleResManager.getInstance().getOrderList().clear();
        OrderArticleOverviewFragment order = (OrderArticleOverviewFragment) TappHost.show(TappHost.syncedTab("Articles"));
        final ExpandableListView elv = (ExpandableListView) order.getView().findViewById(R.id.elvOrderArticleOverview);
        // The adapter is set only once the articles have loaded, so its presence marks a filled
        // list.
        assertTrue(TappHost.waitFor(() -> elv.getExpandableListAdapter() != null));
        return elv;
    }
}
