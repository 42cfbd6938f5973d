/*
 * Covers the main screen as reached from real entry points. launch resolves the launcher intent or
 * a given one, follows started activities until SlitteActivity appears, runs queued data-service
 * intents synchronously and lets the looper settle. The tests then check the tapp list in pager
 * and drawer, tab filtering in Pro and kiosk mode, deep links, shortcuts and notifications, and
 * page-driven web buttons. They also cover admin mode, version dialogs, analytics, the selfie
 * sequence and recreation from saved state. The last controller built by start is kept in
 * m_controller, so deliver and the recreation test drive that same activity. settle and waitFor
 * interleave real sleeps with looper idling, so background threads and posted work both advance.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnTakeASelfie;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebView;

import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlitteActivityTest {

    @Test
    public void launcherShowsTappsInPagerStripAndDrawer() {
        SlitteActivity activity = launch(null);

        // Eight tapps, in the order the synced data gives them.
        assertEquals(names("Willkommen", "Ticker", "Blog", "Scheduler", "Albums", "Articles", "Tapps4451", "Info"), tabNames(activity));
        // the first sync (events in, Scheduler kept) leaves the first web page loaded
        String loaded = shadowOf(((NewURLFragment) adapter(activity).getItem(0)).getWebView()).getLastLoadedUrl();
        // The URL as the message shows the actual value on failure; the null check keeps
        // startsWith from throwing.
        assertTrue(loaded, loaded != null && loaded.startsWith(System.getProperty("slitte.server") + "/pages/welcome.html"));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // One header row plus one row per tapp.
        assertEquals(1 + 8, drawer.getAdapter().getCount());

        // The position is offset by the header count, so header + 4 is tapp index 4, Albums, which
        // the pager must then show.
        drawer.performItemClick(null, drawer.getHeaderViewsCount() + 4, 0);
        settle(300);
        assertEquals(4, pager(activity).getCurrentItem());

        // Two back presses are expected to end the app; the preference flag checked next records
        // that.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(Preferences.getPreference(activity, "PREF_KILLED_APP_TEST", false));
    }

    @Test
    public void tabFilterShowsKioskSetupOnlyInProOutsideKioskAndNeverConfigOrAccount() throws Exception {
        SlitteActivity activity = launch(null);
        // TappIDs are 900 plus the name's length: Config 906, Account 907, KioskMode 909.
        for (String name : new String[] { "Config", "Account", "KioskMode" })
            DBTabsManager.getInstance().addTab(new Tab(new JSONObject("{\"Name\":\"" + name + "\",\"TappID\":" + (900 + name.length())
                    + ",\"SortID\":10,\"Display\":1,\"Text\":\"" + name + "\",\"TappTypeID\":1,\"URL\":\"http://x.example/\"}")));
        try {
            // Pro: the kiosk setup tapp appears, Config and Account never do
            Preferences.setPreference(activity, "PREF_DEBUG_PRO_MODUS", true);
            // Posting the event starts a reload of the tab list, which waitFor polls for.
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
            assertTrue(waitFor(() -> tabNames(activity).contains("KioskMode")));
            assertFalse(tabNames(activity).contains("Config"));
            assertFalse(tabNames(activity).contains("Account"));

            // Pro and already in kiosk mode: gone again
            SlitteApp.setIsKioskMode(true);
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
            assertTrue(waitFor(() -> !tabNames(activity).contains("KioskMode")));
        } finally {
            SlitteApp.setIsKioskMode(false);
            for (String name : new String[] { "Config", "Account", "KioskMode" })
                DBTabsManager.getInstance().delete(name);
        }
    }

    @Test
    public void tappWithoutTextShowsWithAnEmptyTitleInTheStrip() throws Exception {
        SlitteActivity activity = launch(null);
        // The JSON has no Text key at all.
        DBTabsManager.getInstance().addTab(new Tab(new JSONObject("{\"Name\":\"NoText\",\"TappID\":950,\"SortID\":10,\"Display\":1,\"TappTypeID\":1,\"URL\":\"http://x.example/\"}")));
        try {
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
            assertTrue(waitFor(() -> tabNames(activity).contains("NoText")));
            // The strip's first child holds one TextView per page, in the same order as the tab
            // list, so the tapp's index finds its title.
            ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_pager_title_strip)).getChildAt(0);
            assertEquals("", ((TextView) strip.getChildAt(tabNames(activity).indexOf("NoText"))).getText().toString());
            // a tapp looked for by a name no tapp has passes the tapp without text too
            int iPage = pager(activity).getCurrentItem();
            // Speisekarte matches no tapp name, so the selection must leave the current page
            // unchanged.
            EventBus.getInstance().post(new OnSelectTapEvent("Speisekarte", null));
            assertEquals(iPage, pager(activity).getCurrentItem());
        } finally {
            DBTabsManager.getInstance().delete("NoText");
        }
    }

    @Test
    public void chaynsProtocolLinkThroughLauncherOpensTheTapp() {
        // The link is resolved through the package manager and followed to the main screen;
        // InternalName Albums selects page 4.
        Intent link = new Intent(SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL, Uri.parse("chayns://selectTapp?InternalName=Albums"));
        SlitteActivity activity = launch(link);

        assertEquals(4, pager(activity).getCurrentItem());
    }

    @Test
    public void shortcutPushBeaconAndSettingsRoutesOpenTheirTarget() {
        SlitteActivity activity = launch(null);

        // home-screen shortcut: tapp id
        deliver(new Intent().putExtra("PREF_LAST_SELECTED_TAPP", 4451));
        // Tapp id 4451 belongs to Tapps4451, page 6.
        assertEquals(6, pager(activity).getCurrentItem());

        // push notification "ShowTapp"
        deliver(new Intent("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION").putExtra("type", "ShowTapp").putExtra("tappname", "Articles"));
        // Articles is page 5.
        assertEquals(5, pager(activity).getCurrentItem());

        // beacon notification
        deliver(new Intent("com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI")
                .putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", 1).putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM", "Info"));
        // Info is page 7.
        assertEquals(7, pager(activity).getCurrentItem());

        // chayns protocol by tapp id
        deliver(new Intent(SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL, Uri.parse("chayns://selectTapp?TappID=102")));
        // TappID 102 selects page 1, Ticker.
        assertEquals(1, pager(activity).getCurrentItem());

        // "einstellungen" opens the preferences
        EventBus.getInstance().post(new OnSelectTapEvent("einstellungen", null));
        // No page is selected; a preferences activity is started instead.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlittePreferenceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void captionButtonFromPageShowsWebButtonThatCallsThePage() {
        SlitteActivity activity = launch(null);
        ChaynsWebView webView = ((NewURLFragment) adapter(activity).getItem(0)).getWebView();

        // Calls the WebView client directly, as a page navigating to the call URL would; the call
        // carries a caption and a script for a header button.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "chayns://chaynsCall(5,'Bestellen','doOrder()')");
        settle(500);

        MenuItem button = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_web_button);
        assertTrue(button.isVisible());
        assertEquals("Bestellen", ((TextView) button.getActionView().findViewById(R.id.tvTitle)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_web_button);
        // Clicking the button runs the script as a javascript: URL in the same WebView.
        assertEquals("javascript:doOrder()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void adminRadioSwitchesToAdminModeAndBack() {
        SlitteActivity activity = launch(null);
        // Clears any session first so the sign-in below is fresh; logout in finally brings the
        // signed-out state back.
        LoginManager.getInstance().clearTobitSession();
        LoginManager.getInstance().openTobitSession(null, "anna", "kaffee");
        try {
            ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
            assertTrue(waitFor(() -> drawer.findViewById(R.id.llMenuHeaderContainer).getVisibility() == View.VISIBLE));
            assertEquals(View.VISIBLE, drawer.findViewById(R.id.rdMenuHeaderUACGroupAdmin).getVisibility());

            drawer.findViewById(R.id.rdMenuHeaderUACGroupAdmin).performClick();
            settle(1500);
            playServices(); // a full data sync after the switch (here the one the sign-in started) keeps admin mode
            // Admin mode shows up as group 1 among the enabled groups and as an active entry in
            // the saved settings JSON.
            assertTrue(SlitteApp.getSettings().getEnabledUACGroupIDs().contains(1));
            assertTrue(waitFor(() -> Preferences.getPreference(activity, "PREF_SETTINGS", "").contains("\"Active\":true")));
            // In admin mode the header shows the location's name.
            assertEquals(activity.getString(R.string.location_name), ((TextView) drawer.findViewById(R.id.tvMenuHeaderUserName)).getText().toString());
            assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_slitte_fb_name).isVisible());

            drawer.findViewById(R.id.rdMenuHeaderUACGroupUser).performClick();
            settle(1500);
            // Switching back to the user group removes group 1 again.
            assertFalse(SlitteApp.getSettings().getEnabledUACGroupIDs().contains(1));
        } finally {
            LoginManager.getInstance().logout(false);
        }
    }

    @Test
    public void versionStopShowsDialogAndClosesTheApp() {
        // A version code of -2 is expected to demand an update and close the app on dismiss; -1 in
        // the next test only warns.
        setVersionCode(-2);
        SlitteActivity activity = launch(null);

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bitte aktualisiere die App.", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog; with -2 the activity then finishes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionWarningShowsDialogButKeepsTheApp() {
        setVersionCode(-1);
        SlitteActivity activity = launch(null);

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bitte aktualisiere die App.", shadowOf(dialog).getMessage().toString());
        // With -1 the same button only closes the dialog and the activity stays.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageChangeSendsTheScreenView() {
        SlitteActivity activity = launch(null);
        // Enabled only for this test and switched off in finally; hits are read back from the
        // Tracker log tag.
        AnalyticsHelper.setEnableAnalytics(true);
        try {
            pager(activity).setCurrentItem(1);
            settle(300);

            String hits = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
                hits += item.msg + "\n";
            // Page 1's screen name must appear in a logged hit; the collected log is the failure
            // message.
            assertTrue(hits, hits.contains("view Neuigkeiten"));
        } finally {
            AnalyticsHelper.setEnableAnalytics(false);
        }
    }

    @Test
    public void twoSelfieEventsOnProductDeviceOpenDrawerAndPreferencesForScreenshots() {
        // The product-device flag is a system property, cleared in finally so other tests run
        // without it.
        System.setProperty("slitte.productdevice", "true");
        try {
            SlitteActivity activity = launch(null);
            // Drops activities started during launch, so the next started activity is the one the
            // selfie sequence opens.
            shadowOf(activity).clearNextStartedActivities();
            EventBus.getInstance().post(new OnTakeASelfie());
            EventBus.getInstance().post(new OnTakeASelfie());
            // Covers the delays the two events are expected to chain, 5000, 1000 and 7000 ms, plus
            // a 500 ms margin.
            settle(5000 + 1000 + 7000 + 500);

            assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SlittePreferenceActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            System.clearProperty("slitte.productdevice");
        }
    }

    @Test
    public void screenRecreatedFromItsSavedStateShowsTheTapps() {
        launch(null);
        Bundle saved = new Bundle();
        // Saves state, then takes the old activity through pause, stop and destroy, as before a
        // system recreation.
        m_controller.saveInstanceState(saved).pause().stop().destroy();

        // setup(saved) hands the bundle to the new activity's creation and restore steps.
        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup(saved).get();
        settle(500);

        assertEquals(names("Willkommen", "Ticker", "Blog", "Scheduler", "Albums", "Articles", "Tapps4451", "Info"), tabNames(activity));
        assertEquals(1 + 8, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    // ------------------------------------------------------------------ helpers

    private ActivityController<? extends Activity> m_controller;

    /** Delivers an intent to the running main activity as the launcher does (singleTop): new intent, then resume. */
    private void deliver(Intent _intent) {
        m_controller.pause().newIntent(_intent).resume();
        // Settles 500 ms so routing posted by the new intent has run before the caller checks the
        // page.
        settle(500);
    }

    private static void setVersionCode(int _versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the version code in the shadow's package info in place, so the app reads the
        // test value when it launches.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = _versionCode;
    }

    private static SectionPagerAdapter adapter(SlitteActivity _activity) {
        return (SectionPagerAdapter) pager(_activity).getAdapter();
    }


    /** Starts the activity the given intent resolves to (null: the launcher, as the home screen does) and follows it to SlitteActivity. */
    private SlitteActivity launch(Intent _intent) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Without an intent, the package's launcher intent is used.
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (_intent != null) {
            // With an intent, the package manager picks the activity that handles it, and that
            // class is set explicitly so start can load it.
            ActivityInfo target = pm.resolveActivity(_intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
            intent = _intent.setClassName(target.packageName, target.name);
        }
        Activity activity = start(intent);
        // At most five hops; between hops, queued data-service intents run so the next started
        // activity can be read.
        for (int i = 0; i < 5 && !(activity instanceof SlitteActivity); i++) {
            playServices();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                activity = start(next);
        }
        // Then 2.5 s of settling, another service pass for syncs the main screen started, and a
        // final 500 ms.
        settle(2500);
        playServices();
        settle(500);
        // The cast throws ClassCastException if five hops did not reach SlitteActivity.
        return (SlitteActivity) activity;
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent _intent) {
        try {
            ComponentName component = _intent.getComponent();
            // Loads the class named in the component; the unchecked cast assumes it is an
            // Activity.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            m_controller = Robolectric.buildActivity(cls, _intent).setup();
            return m_controller.get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test.
            throw new AssertionError(e);
        }
    }

    private void playServices() {
        Intent service;
        // Drains every started service intent; only those for SlitteDataService are run,
        // synchronously, and the rest are dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(SlitteDataService.class.getName()))
                Robolectric.buildIntentService(SlitteDataService.class, service).create().handleIntent();
        }
    }

    /** Lets background threads and the main looper run for about _ms milliseconds (clock included). */
    private static void settle(long _ms) {
        // Each 50 ms step sleeps 20 ms of real time for background threads and advances the looper
        // clock by 50 ms, so settle(300) takes six steps; a last idle runs whatever is due.
        for (long t = 0; t < _ms; t += 50) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean waitFor(BooleanSupplier _condition) {
        // Up to 100 settles of 100 ms, about 10 s of looper time; it returns the condition's last
        // value so callers assert on it.
        for (int i = 0; i < 100 && !_condition.getAsBoolean(); i++)
            settle(100);
        return _condition.getAsBoolean();
    }

    private static ViewPager pager(SlitteActivity _activity) {
        return (ViewPager) _activity.findViewById(R.id.main_view_pager);
    }

    public static List<String> tabNames(SlitteActivity _activity) {
        List<String> names = new ArrayList<String>();
        // Names come in adapter order, which is the pager's page order.
        for (Tab tab : ((SectionPagerAdapter) pager(_activity).getAdapter()).getTabs())
            names.add(tab.getName());
        return names;
    }

    private static List<String> names(String... _names) {
        return java.util.Arrays.asList(_names);
    }
}
