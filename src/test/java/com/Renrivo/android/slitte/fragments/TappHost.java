package com.Renrivo.android.slitte.fragments;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the tapp tests: syncs the sample location from the stand-in server and shows the tapp of a
 * synced tab the way the pager does (TabManager.createViewFragment, added to a FragmentActivity); also waits for
 * what the app plays in the background (a condition, a started service).
 */
public final class TappHost {

    private TappHost() {
    }

    public static void sync() {
        // handleIntent runs the service's work on the calling thread, so the sync is complete on
        // return.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();
    }

    public static Tab syncedTab(String _name) {
        sync();
        return DBTabsManager.getInstance().getTab(_name);
    }

    public static Fragment show(Tab _tab) {
        // Each call builds a fresh, fully set-up activity, so tapps never share a host.
        return show(Robolectric.buildActivity(FragmentActivity.class).setup().get(), _tab);
    }

    public static Fragment show(FragmentActivity _activity, Tab _tab) {
        Fragment fragment = TabManager.createViewFragment(_tab);
        _activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the add now so the fragment's view exists on return; idling then delivers work it
        // posted.
        _activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /**
     * Slitte Pro: reads the card with the given RFID and orders an article (id 1003) on it, so the card has an
     * open booking at the stand-in server whatever other tests paid before. Returns the card's person data.
     */
    public static PersonData orderOnCard(String _strRFID) {
        PersonData personData = PayBitSystemConnector.getInstance().getPersonData(_strRFID, true);
        SlitteApp.setPersonData(personData);
        // A copy of the stored article, so setting the person id leaves the database entry
        // unchanged.
        Article article = new Article(DBArticleManager.getInstance().getArticle(1003));
        article.setPersonId(personData.getPersonId());
        ArrayList<Article> alArticles = new ArrayList<Article>();
        alArticles.add(article);
        // The order is sent from the shared basket, cleared before and after, so only this article
        // goes out and nothing is left for other tests.
        OrderArticleResManager.getInstance().getOrderList().clear();
        OrderArticleResManager.getInstance().getOrderList().put("order", alArticles);
        PayBitSystemConnector.getInstance().sendOrderRequest(null, 0);
        OrderArticleResManager.getInstance().getOrderList().clear();
        return personData;
    }

    /** Plays the looper until the condition holds (background threads of the app run meanwhile), at most 10 s. */
    public static boolean waitFor(Callable<Boolean> _condition) throws Exception {
        // 200 passes with a 50 ms sleep is about 10 s; the condition is checked right after each
        // idle, so one already true returns without sleeping.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (_condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        // On timeout this returns false rather than throwing; callers wrap it in assertTrue.
        return false;
    }

    /** The next start of the given service (other started services are passed over), waiting up to _iTries x 50 ms. */
    public static Intent waitForService(Application _app, Class<?> _service, int _iTries) throws InterruptedException {
        for (int i = 0; i < _iTries; i++) {
            Intent started;
            // Drains every queued start on each pass; non-matching starts are consumed and not
            // seen again.
            while ((started = shadowOf(_app).getNextStartedService()) != null) {
                // Starts without a component are skipped.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(_service.getName()))
                    return started;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Throws rather than returning null, so a missing start fails the test.
        throw new AssertionError("not started: " + _service.getName());
    }

    /** Number of rows (without header views) the list shows. */
    public static int rows(ListView _listView) {
        ListAdapter adapter = _listView.getAdapter();
        // The adapter count includes headers and footers, e.g. 1 header, 5 rows, no footer: 6 - 1
        // - 0 = 5.
        return adapter == null ? 0 : adapter.getCount() - _listView.getHeaderViewsCount() - _listView.getFooterViewsCount();
    }
}
