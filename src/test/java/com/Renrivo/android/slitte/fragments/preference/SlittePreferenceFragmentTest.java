/*
 * Drives the settings screen the way a user reaches it. A started host activity's settings menu
 * item records an intent, and the preference activity is built and set up from that intent. The
 * tests then find the fragment by its tag and look preferences up by their shown title with a
 * recursive search. They check what is left in shared preferences, in the started-service and
 * started-activity queues, and on the event bus. Each test goes through openFromMenu, which also
 * asserts that the menu really launches the settings activity.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.WelcomeTappHost;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlittePreferenceFragmentTest {

    @Test
    public void settingsFromTheMenuSaveThePushChoicesOnLeaving() {
        ActivityController<SlittePreferenceActivity> settings = openFromMenu();
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREFERENCES_PUSH_SETTINGS_NEWS", true); // PushPreferenceActivity's switch
        // Drops services started while opening the screen, so the next started service read below
        // is the one caused by leaving it.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Pausing and stopping the activity is what makes it send the choices; the news switch was
        // written before, so it is part of them.
        settings.pause().stop();

        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SlitteDataService.class.getName(), save.getComponent().getClassName());
        // The choices travel as a parcelable Settings extra: the true news switch arrives as 1 and
        // the untouched events switch as 0.
        Settings sent = save.getParcelableExtra(SlitteDataService.SLITTE_SETTING);
        assertEquals(1, sent.getPushNews());
        assertEquals(0, sent.getUsePushEvents());
    }

    @Test
    public void dbResetEmptiesTheDatabaseAndRestartsTheApp() {
        // the helper singleton outlives a test's app context: start with one for this test
        SQLDatabaseNew.getInstance().close();
        // Closing and clearing the shared helper makes the next getInstance open a database bound
        // to this test's application.
        SQLDatabaseNew.getInstance().clearInstance();
        ActivityController<SlittePreferenceActivity> settings = openFromMenu();
        // The fragment is found by the tag string the activity adds it under; another tag gives
        // null, and the next line then throws.
        SlittePreferenceFragment fragment = (SlittePreferenceFragment) settings.get().getFragmentManager().findFragmentByTag("SlittePreferenceFragment");
        Preference reset = find(fragment.getPreferenceScreen(), settings.get().getString(R.string.db_reset));

        // Calls the click listener directly; this only opens the confirmation dialog, and the
        // reset waits for the answer.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // The "yes" label sits on the negative button, so that button is the one pressed.
        assertEquals(settings.get().getString(R.string.yes), sure.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Runs what the confirmation posted to the main looper before anything is checked.
        ShadowLooper.idleMainLooper();

        assertNull(DBTabsManager.getInstance().getTab("Ticker"));
        // The default passed here is also true, so this holds whether first_start was set to true
        // or removed.
        assertTrue(Preferences.getPreference(RuntimeEnvironment.getApplication(), "first_start", true));
        Intent restart = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SlitteSplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        // Flags must equal exactly NEW_TASK plus CLEAR_TASK, so the splash screen starts in a
        // fresh task; any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(settings.get().isFinishing());
    }

    /** a page admin ticks web view debugging: the setting is kept and the web views are told to apply it */
    @Test
    public void webViewDebuggingCheckboxTellsTheWebViews() {
        // Only this test opens the screen with the admin flag set; the other two use the plain
        // overload.
        ActivityController<SlittePreferenceActivity> settings = openFromMenu(true);
        SlittePreferenceFragment fragment = (SlittePreferenceFragment) settings.get().getFragmentManager().findFragmentByTag("SlittePreferenceFragment");
        Preference debugging = find(fragment.getPreferenceScreen(), settings.get().getString(R.string.webview_debugging));
        final List<OnWebViewDebuggingChanged> told = new ArrayList<>();
        // An anonymous Otto subscriber collects every OnWebViewDebuggingChanged posted while it is
        // registered.
        Object listener = new Object() {
            @Subscribe
            public void onWebViewDebuggingChanged(OnWebViewDebuggingChanged _event) {
                told.add(_event);
            }
        };
        EventBus.getInstance().register(listener);
        try {
            // performClick on the screen toggles the checkbox as a tap would; the finally block
            // unregisters even if the click throws, so later tests don't feed this list.
            debugging.performClick(fragment.getPreferenceScreen());
        } finally {
            EventBus.getInstance().unregister(listener);
        }

        assertTrue(Preferences.getPreference(RuntimeEnvironment.getApplication(), "PREF_WEBVIEW_DEBUGGING", false));
        // Exactly one event: a second post for the same tap fails here.
        assertEquals(1, told.size());
    }

    /**
     * Opens the settings screen without the page admin flag.
     */
    private static ActivityController<SlittePreferenceActivity> openFromMenu() {
        return openFromMenu(false);
    }

    /** _bPageAdmin: the user is an admin of the page (the synced settings name him so) */
    private static ActivityController<SlittePreferenceActivity> openFromMenu(boolean _bPageAdmin) {
        WelcomeTappHost host = WelcomeTappHost.start();
        if (_bPageAdmin) {
            Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREFERENCES_USER_IS_PAGE_ADMIN", true);
        }
        // The admin flag is written before this click, so it is already stored when the settings
        // activity is created from the recorded intent.
        shadowOf(host.activity).clickMenuItem(R.id.menu_item_settings);
        Intent open = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(SlittePreferenceActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the intent, so the activity is built from it by hand; setup
        // runs create, start, postCreate, resume and visible, which attaches the fragment.
        return Robolectric.buildActivity(SlittePreferenceActivity.class, open).setup();
    }

    /**
     * Depth-first search by shown title through nested groups, returning the first match in order
     * or null. For a title inside a category at index 2, the equality test fails on the category,
     * the search recurses into it and returns the child found there.
     */
    private static Preference find(PreferenceGroup _group, String _strTitle) {
        for (int i = 0; i < _group.getPreferenceCount(); i++) {
            Preference preference = _group.getPreference(i);
            // String.valueOf turns a null title into the text "null" instead of throwing, so
            // untitled entries are passed over.
            if (_strTitle.equals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
            if (preference instanceof PreferenceGroup && find((PreferenceGroup) preference, _strTitle) != null) {
                return find((PreferenceGroup) preference, _strTitle);
            }
        }
        return null;
    }
}
