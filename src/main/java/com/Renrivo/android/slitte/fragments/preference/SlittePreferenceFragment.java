/*
 * Builds the app's settings screen in code and reacts to taps on its entries. It has three groups:
 * audio-stream options, general settings and an about group. Most entries appear only when the app
 * settings, the SDK level, a resource or a stored flag allows them. The lifecycle callbacks
 * forward to a Facebook UiLifecycleHelper and register with two event buses while the fragment is
 * resumed. onStop copies the push checkbox values into the shared settings object and sends it to
 * SlitteDataService. Taps open other activities, show dialogs, show a hidden device-info dialog
 * after three quick taps, or run a full reset that restarts the app at the splash screen.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBGeneralManager;
import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.database.manager.DBTapp2UacGroupsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.slitte.OpenSourceInfoActivity;
import com.Renrivo.android.slitte.PushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Einstellungs-View
 */
public class SlittePreferenceFragment extends PreferenceFragment {
    /**
     * Preference-Aktionen
     */
    public static enum Pref {
        UserLogout, DBReset,PlaceIdChanged
    }

    /** Preference für Login */
    private Preference m_prefLogin = null;

    /** Preference für Push */
    private Preference m_prefPush = null;

    /** Preference für App Start Sound */
    private CheckBoxPreference m_cbpAppStartAudio = null;

    /** Klick-Counter für Buildversions-Dialog */
    private int m_iBuildVersionClickCount = 0;

    /** Task, welcher den ClickCounter wieder auf 0 setzt */
    private ResetClickCount m_resetTask = null;

    /** Handler */
    private Handler m_handler = null;

    /** Click-Counter für CopyRight-Crouton */
    private AtomicInteger m_aiCopyRightClickCount = null;

    /** UiHelper für Facebook Activty */
    private UiLifecycleHelper m_uiHelper;

    /** ProgressBar */
    private ProgressBar m_progressBar = null;

    /** Aktivity */
    private Activity m_activity = null;

    /**
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created and started here because onPause, onResume, onActivityResult and
        // onSaveInstanceState all use m_uiHelper without a null check; only onDestroy checks it.
        // The savedInstanceState passed in is the bundle that onSaveInstanceState filled through
        // the same helper.
        m_uiHelper = new UiLifecycleHelper(getActivity(), FacebookManager.DEFAULT_CALLBACK);
        m_uiHelper.onCreate(savedInstanceState);

        // The returned session is not used here; the call is made only so that LoginManager gets
        // the activity and the saved state.
        LoginManager.getInstance().getSession(getActivity(), savedInstanceState);

        m_aiCopyRightClickCount = new AtomicInteger(1);

        // The handler is bound to the main looper, so ResetClickCount runs on the UI thread. The
        // click listener also changes m_iBuildVersionClickCount on that thread, which is why the
        // plain int needs no synchronization.
        m_handler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the framework adds
        // the returned view itself.
        View returnView = inflater.inflate(R.layout.activity_preference_pg, container, false);

        m_progressBar = (ProgressBar) returnView.findViewById(R.id.pbSlitteActivity);

        // The indeterminate spinner drawable is tinted with the Percent100 color; SRC_ATOP keeps
        // the drawable's shape and replaces only its color.
        m_progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);

        // The activity is kept in a field because the build-version listener uses it for the
        // clipboard service on newer SDK levels.
        this.m_activity = getActivity();
        // The hierarchy is rebuilt every time the view is created, so m_prefPush, m_prefLogin and
        // m_cbpAppStartAudio are reassigned each time and may stay null when their conditions are
        // not met.
        setPreferenceScreen(createPreferenceHierarchy());

        return returnView;
    }

    @Override
    public void onPause() {
        Logger.enter();

        super.onPause();
        m_uiHelper.onPause();

        // This mirrors the registration in onResume, so the fragment gets events from both buses
        // only between onResume and onPause.
        EventBus.getInstance().unregister(this);
        EventBus.getNotificationInstance().unregister(this);

        SlitteApp.setIsActivityInForground(false);
    }

    @Override
    public void onResume() {
        Logger.enter();

        super.onResume();
        m_uiHelper.onResume();

        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);

        SlitteApp.setIsActivityInForground(true);
    }

    @Override
    public void onStart() {
        Logger.enter();

        super.onStart();

        // A view hit named "Einstellungen" is sent on every start, so returning to the screen from
        // another activity counts again.
        AnalyticsHelper.getTracker(SlitteApp.getAppContext()).sendView("Einstellungen");
    }

    @Override
    public void onStop() {
        Logger.enter();

        super.onStop();

        // The settings are saved only when a settings object exists and the app is not the pro
        // variant, the same case in which the push entry is offered. Each boolean becomes 1 or 0,
        // and a missing key reads as false, so it is sent as 0.
        if (SlitteApp.getSettings() != null && !SlitteApp.isSlittePro()) {
            SlitteApp.getSettings().setUsePushConfirm(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER", false) ? 1 : 0);
            SlitteApp.getSettings().setUsePushEvents(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS", false) ? 1 : 0);
            SlitteApp.getSettings().setUsePushNews(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS", false) ? 1 : 0);

            // The whole settings object goes to SlitteDataService as the "SLITTE_SETTING" extra.
            // The service work starts from the activity, so it runs even after this screen has
            // stopped.
            Intent saveIntent = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
            saveIntent.putExtra("SLITTE_SETTING", SlitteApp.getSettings());
            getActivity().startService(saveIntent);
        }
    }

    @Override
    public void onDestroy() {
        Logger.enter();

        super.onDestroy();

        if (m_uiHelper != null)
            m_uiHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.enter();

        // Activity results, such as the result of a Facebook login dialog, must reach the helper
        // so that it can finish the session it opened.
        m_uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.enter();

        super.onSaveInstanceState(outState);

        // The helper writes its session state into outState, and onCreate hands that state back to
        // a new helper.
        m_uiHelper.onSaveInstanceState(outState);
    }

    /**
     * ProgresBar anzeigen
     */
    public void showProgressBar() {
        // m_progressBar is only set in onCreateView, so calls made before the view exists do
        // nothing.
        if (m_progressBar != null) {
            // Posting to the view moves the work onto its UI thread, so this method and
            // hideProgressBar may be called from background threads.
            m_progressBar.post(new Runnable() {

                /*
                 * (non-Javadoc)
                 *
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                    Animation anim = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in);
                    m_progressBar.setVisibility(View.VISIBLE);
                    m_progressBar.setAnimation(anim);
                }
            });
        }
    }

    /**
     * ProgressBar ausblenden
     */
    public void hideProgressBar() {
        if (m_progressBar != null) {
            m_progressBar.post(new Runnable() {

                /*
                 * (non-Javadoc)
                 *
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                    // The fade-out is attached only when the bar is visible; hiding a bar that is
                    // already gone just sets GONE again without an animation.
                    if (m_progressBar.getVisibility() == View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_out);
                        m_progressBar.setAnimation(anim);
                    }

                    m_progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Erzeugt die PreferenceScreen
     *
     * @return PreferenceScreen
     */
    private PreferenceScreen createPreferenceHierarchy() {
        Logger.enter();

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        // The audio group needs settings, a non-empty stream URL and a non-pro app. The three
        // checkboxes have keys, so the preference framework saves their checked state under these
        // names in the default shared preferences.
        if(SlitteApp.getSettings() != null && !TextUtils.isEmpty(SlitteApp.getSettings().getStreamURL()) && !SlitteApp.isSlittePro()) {
            PreferenceCategory prefCataudiostream = new PreferenceCategory(getActivity());
            prefCataudiostream.setTitle(SlitteApp.getAppContext().getString(R.string.title_ipradio));
            root.addPreference(prefCataudiostream);

            CheckBoxPreference checkAutoStart = new CheckBoxPreference(getActivity());
            checkAutoStart.setTitle(SlitteApp.getAppContext().getString(R.string.title_autostart));
            checkAutoStart.setSummary(SlitteApp.getAppContext().getString(R.string.play_on_start));
            checkAutoStart.setKey("PREF_AUDIO_PLAY_ON_START");

            prefCataudiostream.addPreference(checkAutoStart);

            CheckBoxPreference checkPlayBackground = new CheckBoxPreference(getActivity());
            checkPlayBackground.setTitle(SlitteApp.getAppContext().getString(R.string.title_play_on_background));
            checkPlayBackground.setSummary(SlitteApp.getAppContext().getString(R.string.play_on_background));
            checkPlayBackground.setKey("PREF_AUDIO_PLAY_IN_BACKGROUND");
            prefCataudiostream.addPreference(checkPlayBackground);

            CheckBoxPreference checkPlayOnlyOverWifi = new CheckBoxPreference(getActivity());
            checkPlayOnlyOverWifi.setTitle(SlitteApp.getAppContext().getString(R.string.title_only_on_wifi));
            checkPlayOnlyOverWifi.setSummary(SlitteApp.getAppContext().getString(R.string.radiostream_only_on_wifi));
            checkPlayOnlyOverWifi.setKey("PREF_AUDIO_ONLY_ON_WIFI");
            prefCataudiostream.addPreference(checkPlayOnlyOverWifi);
        }

        // The general settings group is always added; each entry below decides on its own whether
        // it appears.
        PreferenceCategory prefCat = new PreferenceCategory(getActivity());
        prefCat.setTitle(getString(R.string.settings));
        root.addPreference(prefCat);

        if (!SlitteApp.isSlittePro()) {
            m_prefPush = new Preference(getActivity());
            m_prefPush.setTitle(R.string.c2dm_name);
            m_prefPush.setSummary(R.string.push_summery);

            // This entry has no key and stores nothing itself; it only starts
            // PushPreferenceActivity and reports the click as handled.
            m_prefPush.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PushPreferenceActivity.class);
                    startActivity(intent);

                    return true;
                }
            });

            prefCat.addPreference(m_prefPush);
        }

        // The login entry appears only when the settings turn Facebook connect on (non-zero) and
        // the app is not the pro variant.
        if (SlitteApp.getSettings().getFacebookConnect() != 0 && !SlitteApp.isSlittePro()) {
            m_prefLogin = new Preference(getActivity());
            m_prefLogin.setTitle(R.string.SettingsPrefTitle);

            m_prefLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The order of the items sets the indexes 0, 1 and 2 that the preselection
                    // below and the switch in the dialog listener both depend on.
                    final CharSequence[] items = new CharSequence[]{getString(R.string.facebook_connect), getString(R.string.STR_Chayns_Login), getString(R.string.STR_SETTINGS_CONNECT_NO_LOGIN)};

                    int selected = -1;

                    // A Facebook login is checked before the general login state, so a user logged
                    // in through Facebook sees item 0 preselected even though isLoggedIn may also
                    // be true.
                    if (LoginManager.getInstance().isFBLoggedIn()) {
                        selected = 0;
                    } else if (LoginManager.getInstance().isLoggedIn()) {
                        selected = 1;
                    } else {
                        selected = 2;
                    }

                    DialogManager.showRadioButtonDialog(getActivity(), items, selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // "which" is the index of the tapped radio button. For item 0, a
                            // Facebook login starts unless the user is both logged in and logged
                            // in through Facebook. For item 1, the other login type starts when
                            // the user is logged out or currently logged in through Facebook. For
                            // item 2, logout runs only when a login exists; otherwise nothing
                            // happens.
                            switch (which) {
                                case 0:
                                    if (false == LoginManager.getInstance().isLoggedIn() || false == LoginManager.getInstance().isFBLoggedIn()) {
                                        LoginManager.getInstance().login(getActivity(), false, LoginTypes.FACEBOOK);
                                    }
                                    break;

                                case 1:
                                    if (false == LoginManager.getInstance().isLoggedIn() || true == LoginManager.getInstance().isFBLoggedIn()) {
                                        LoginManager.getInstance().login(getActivity(), false, LoginTypes.TOBIT);
                                    }
                                    break;

                                case 2:
                                    if (LoginManager.getInstance().isLoggedIn()) {
                                        LoginManager.getInstance().logout(false);
                                    }
                                    break;
                            }
                        }
                    });

                    return true;
                }
            });

            prefCat.addPreference(m_prefLogin);
        }

        // The ticker animation option appears only from Honeycomb on, and only when the stored
        // enable flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false)) {
            // The default true is written only when the key is missing, so the checkbox starts
            // checked the first time and a saved choice is never overwritten.
            if (!Preferences.exists(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION")) {
                Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TICKER_IMAGE_ANIMATION", true);
            }

            CheckBoxPreference checkgTickerImageAnimation = new CheckBoxPreference(getActivity());
            checkgTickerImageAnimation.setTitle(SlitteApp.getAppContext().getString(R.string.ticker_image_animation));
            checkgTickerImageAnimation.setSummary(SlitteApp.getAppContext().getString(R.string.ticker_image_animation_summary));
            checkgTickerImageAnimation.setKey("PREF_TICKER_IMAGE_ANIMATION");

            prefCat.addPreference(checkgTickerImageAnimation);
        }

        // WebView debugging can only be switched on from KitKat (API 19) on, and the app must also
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && SlitteApp.canWebViewDebugging()) {
            CheckBoxPreference checkgWebVieDebugging = new CheckBoxPreference(getActivity());
            checkgWebVieDebugging.setTitle(SlitteApp.getAppContext().getString(R.string.webview_debugging));
            checkgWebVieDebugging.setKey("PREF_WEBVIEW_DEBUGGING");

            prefCat.addPreference(checkgWebVieDebugging);

            // A checkbox toggles and saves its new value before the click listener runs, so
            // subscribers to OnWebViewDebuggingChanged can read the updated preference. Returning
            // false lets normal click handling go on.
            checkgWebVieDebugging.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    EventBus.getInstance().post(new OnWebViewDebuggingChanged());
                    return false;
                }
            });
        }

        // getIdentifier returns 0 when the package has no raw resource named "appstart", so this
        // option appears only when the app ships a start sound.
        if (SlitteApp.getAppContext().getResources().getIdentifier("appstart",
                "raw", SlitteApp.getAppContext().getPackageName()) != 0) {
            m_cbpAppStartAudio = new CheckBoxPreference(getActivity());
            m_cbpAppStartAudio.setTitle(SlitteApp.getAppContext().getString(R.string.app_start_audio_enabled));

            m_cbpAppStartAudio.setKey("PREF_APP_START_SOUND_ENABLED");
            // With the default true, the box shows as checked until the user changes it, and again
            // after the reset removes PREF_APP_START_SOUND_ENABLED.
            m_cbpAppStartAudio.setDefaultValue(true);

            prefCat.addPreference(m_cbpAppStartAudio);
        }

        CheckBoxPreference enableBLEpref = new CheckBoxPreference(getActivity());
        enableBLEpref.setTitle(SlitteApp.getAppContext().getString(R.string.title_enable_bluetooth));
        enableBLEpref.setSummary(SlitteApp.getAppContext().getString(R.string.summery_enable_bluetooth));
        enableBLEpref.setKey("PREF_ENABLE_BLUETOOTH");
        enableBLEpref.setDefaultValue(true);
        // Beacon scanning uses Bluetooth Low Energy, which needs JELLY_BEAN_MR2 (API 18). On older
        // devices a tap only toggles the stored value. The listener does not read the checkbox
        // itself: it only updates beacons when any are stored, or stops the scan when none are.
        enableBLEpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if(DBBeaconManager.getInstance().hasBeacons()) {
                        BeaconHandler.getInstance().updateBeacons();
                    } else {
                        BeaconHandler.getInstance().stopBeaconScan();
                    }
                }

                return false;
            }
        });

        prefCat.addPreference(enableBLEpref);

        Preference prefDBReset = new Preference(getActivity());
        prefDBReset.setTitle(R.string.db_reset);
        prefDBReset.setSummary(R.string.db_reset_summary);

        prefDBReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alertBuilder = null;

                // Honeycomb and later get the dark Holo dialog theme; older versions use the
                // default builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                } else {
                    alertBuilder = new AlertDialog.Builder(getActivity());
                }

                // The positive button carries the R.string.no label and only logs. The negative
                // button, labelled R.string.yes, runs the reset and restart.
                alertBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(SlitteApp.getAppContext().getString(R.string.sure_to_delete_all))
                        .setPositiveButton(SlitteApp.getAppContext().getString(R.string.no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.enter();
                            }

                        })

                        .setNegativeButton(SlitteApp.getAppContext().getString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.enter();

                                // The reset runs before the splash screen starts, so the new start
                                // finds no database, no files and no login data.
                                databaseAndConfigReset();

                                Intent intent = new Intent(getActivity(), SlitteSplashScreenActivity.class);
                                // CLEAR_TASK together with NEW_TASK removes the old back stack, so
                                // no activity that holds stale data can be reached with Back after
                                // the reset.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                getActivity().finish();
                            }
                        })
                        .show();

                return true;
            }
        });

        prefCat.addPreference(prefDBReset);

        //###### Über-Punkte #######
        PreferenceCategory prefCatAbout = new PreferenceCategory(getActivity());
        // The about group's title joins two string resources with a space.
        prefCatAbout.setTitle(getResources().getString(R.string.settings_about) + " " + getResources().getString(R.string.location_name));
        root.addPreference(prefCatAbout);

        Preference prefCopyright = new Preference(getActivity());
        prefCopyright.setTitle("Copyright");

        Time tTempTime = new Time();
        tTempTime.setToNow();
        tTempTime.normalize(true);
        prefCopyright.setSummary("© " + tTempTime.year + " Example Software. All Rights reserved.");

        prefCopyright.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Example: the counter starts at 1, tap 100 reads 100, and 100 % 100 is 0, so the
                // crouton appears; taps 1 to 99 do nothing visible.
                if (m_aiCopyRightClickCount.getAndIncrement() % 100 == 0) {
                    NotificationManager.getInstace().showCrouton(getActivity(), "(╯°□°）╯︵ ┻━┻", Style.ALERT);
                }
                return true;
            }
        });

        prefCatAbout.addPreference(prefCopyright);

        Preference prefOpenSource = new Preference(getActivity());
        prefOpenSource.setTitle(SlitteApp.getAppContext().getString(R.string.title_opensourcelicence));
        prefOpenSource.setSummary(SlitteApp.getAppContext().getString(
                R.string.details_to_opensource_projects));
        prefOpenSource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // LizenzInfoSeite anzeigen
                startActivity(new Intent(getActivity(), OpenSourceInfoActivity.class));
                return true;
            }
        });
        prefCatAbout.addPreference(prefOpenSource);

        Preference prefBuildVersion = new Preference(getActivity());
        prefBuildVersion.setTitle(SlitteApp.getAppContext().getString(
                R.string.title_build_version));
        // The version resource is used as a format string, with the version name from
        // StaticMethods filled into its placeholder.
        prefBuildVersion.setSummary(String.format(SlitteApp.getAppContext().getString(R.string.version), StaticMethods.getVersionName(getActivity())));
        prefBuildVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The count builds up only while the taps come within 3000 ms of each other,
                // because each tap pushes the reset task back. Example: taps at 0 s, 2 s and 4 s
                // reach 3 and show the dialog; taps at 0 s and 4 s do not, because the reset ran
                // at 3 s.
                ++m_iBuildVersionClickCount;

                if (m_iBuildVersionClickCount >= 3) {
                    // Each value goes on its own line of one text, and the same text is both shown
                    // and copied to the clipboard.
                    String strDialogText = "Android ID: " + DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());

                    String strC2DMRegistrationId = StaticMethods.getC2DMRegistrationIDFromPrefs(SlitteApp.getAppContext());

                    // The push registration line is left out when no ID is stored.
                    if (strC2DMRegistrationId != null) {
                        strDialogText += "\nPush Registration ID: " + strC2DMRegistrationId;
                    }

                    strDialogText += "\nDB Version: " + SQLDatabaseNew.DATABASE_VERSION;
                    strDialogText += "\nFB SDK Version: " + Settings.getSdkVersion();
                    strDialogText += "\nSiteID: " + SlitteApp.getSiteID();
                    strDialogText += "\nTobitUserID: " + LoginManager.getInstance().getTobitUserID();
                    strDialogText += "\nPersonID: " + Preferences.getPreference(SlitteApp.getAppContext(), "person_id", "");
                    strDialogText += "\nSystemversion: " + Build.VERSION.RELEASE;
                    strDialogText += "\nBuild Version: " + StaticMethods.getVersionCode(SlitteApp.getAppContext());

                    // Installationsquelle der App ermitteln
                    String installerID = null;

                    // getInstallerPackageName throws IllegalArgumentException for an unknown
                    // package. The exception is only printed, and installerID stays null so that
                    // the fallback text is shown.
                    try {
                        installerID = getActivity().getPackageManager().getInstallerPackageName(SlitteApp.getAppContext().getPackageName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    strDialogText += "\nInstaller Source: " + (installerID != null ? installerID : "nicht gesetzt");

                    DialogManager.showOkDialog(getActivity(), strDialogText, null, true);

                    // android.content.ClipboardManager with ClipData is used above Honeycomb. Up
                    // to and including Honeycomb, the older android.text.ClipboardManager copies
                    // the text as plain text.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);

                        ClipData clip = ClipData.newPlainText(null, strDialogText);
                        clipboard.setPrimaryClip(clip);
                    } else {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(
                                Context.CLIPBOARD_SERVICE);
                        clipboard.setText(strDialogText);
                    }

                    // The counter is cleared once the dialog has been shown, so the next dialog
                    // needs three new quick taps.
                    m_iBuildVersionClickCount = 0;
                }

                // Any reset still waiting is cancelled before a new one is posted, so only one
                // ResetClickCount is ever pending and the 3-second window always starts from the
                // latest tap.
                if (m_resetTask != null) {
                    m_handler.removeCallbacks(m_resetTask);
                    m_resetTask = null;
                }

                m_resetTask = new ResetClickCount();
                m_handler.postDelayed(m_resetTask, 3000);

                return true;
            }
        });
        prefCatAbout.addPreference(prefBuildVersion);

        return root;
    }

    /**
     * Bringt die App in den Ursprungszustand
     */
    private void databaseAndConfigReset() {
        // Puts the app back into its first-start state, step by step: stop data transfer, then
        // delete the database, files, ActiveCard data and preferences, close both login sessions,
        // delete the images and comment file, and finally clear the cached singletons. Any file
        // that cannot be deleted is only logged, and the reset goes on.
        Logger.enter();

        // Daten-Transfer stoppen
        EventBus.getInstance().post(new OnStopDataTransferEvent());

        // The stop event is posted before the database is deleted, so that its listeners are told
        // to stop before their data goes away.
        DBGeneralManager.getInstance().deleteDatabase();

        // Dateien löschen
        FileManager.deleteDirectory(FileManager.getAppPath(SlitteApp.getAppContext()));

        // ActiveCard Daten löschen
        ActiveCardResManager.getInstance().setAccountData(null);
        // Setting the account and card data to null drops the ActiveCard data held in memory along
        // with the deleted files.
        ActiveCardResManager.getInstance().setListCards(null);

        // Preferences löschen
        Preferences.removePreference(SlitteApp.getAppContext(), "first_start");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD");
        Preferences.removePreference(SlitteApp.getAppContext(), "first_order");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_TIMESTAMP");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_TESTPUSH_LAST_VERSION");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_KEY_SLIDING_MENU_BOUNCER");
        // Removing this key lets the start-sound checkbox fall back to its default true.
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_APP_START_SOUND_ENABLED");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_APP_START_COUNT");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_FB_LOGIN_TEXT");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_FB_LOGIN_BUTTON");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_ARTICLES_TAPPIMAGE_TIMESTAMP");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_ORDER_NOSUFFICIENT");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PAY_METHOD");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_ACCOUNT_TAPP_WAS_VISIBLE");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_SETTINGS");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_BEACON_TIMESTAMP");

        Preferences.removePreference(SlitteApp.getAppContext(), "background_picture_timestamp");
        // deleteFile returns false when the background image could not be deleted; this is only
        // logged so that the rest of the reset still runs.
        if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(),
                FileManager.eImageTypes.BackgroundImage, "background_image.png"))) {
            Logger.e("BackgroundPicture konnte nicht geloescht werden!");
        }

        Preferences.removePreference(SlitteApp.getAppContext(), "splashscreen_picture_timestamp");
        if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(),
                FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png"))) {
            Logger.e("SplashscreenPicture konnte nicht geloescht werden!");
        }

        // The ticker background file is deleted only when its timestamp is non-zero; a missing key
        // reads as 0 and skips both removals.
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_TICKER_BACKGROUND_IMAGE_URL_TIMESTAMP", 0) != 0) {
            Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_TICKER_BACKGROUND_IMAGE_URL_TIMESTAMP");
            if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(),
                    FileManager.eImageTypes.BackgroundImage, "ticker_background_image"))) {
                Logger.e("TickerBackgroundPicture konnte nicht geloescht werden!");
            }
        }

        // Favorites are stored as a count plus keys numbered from 0, so the count must be read
        // before its key is removed. Example: favoritesCount 3 removes favorites0, favorites1 and
        // favorites2; a missing count reads as 0 and removes none.
        int iFavoriteCount = Preferences.getPreference(SlitteApp.getAppContext(), "favoritesCount", 0);
        Preferences.removePreference(SlitteApp.getAppContext(), "favoritesCount");
        for (int i = 0; i < iFavoriteCount; ++i) {
            Preferences.removePreference(SlitteApp.getAppContext(), "favorites" + i);
        }

        // In kiosk mode the payment flags, person ID, user name and password are kept, so the
        // device stays set up for its fixed account.
        if (!SlitteApp.isKioskMode()) {
            Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated");
            Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode");
            Preferences.removePreference(SlitteApp.getAppContext(), "person_id");
            Preferences.removePreference(SlitteApp.getAppContext(), "user_name");
            Preferences.removePreference(SlitteApp.getAppContext(), "password");
        }

        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART");

        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_id");
        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_access_token");
        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_firstname");
        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_lastname");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP");

        // An open Facebook session is closed and its cached token is cleared, so the next login
        // asks again; when no session is active, this step is skipped.
        Session session = Session.getActiveSession();
        if (session != null)
            session.closeAndClearTokenInformation();

        // The second login session is logged out here, and clearTobitSession at the end also drops
        // the LoginManager's reference to it.
        LoginManager.getInstance().getTobitSession().logout();

        Preferences.removePreference(SlitteApp.getAppContext(), "order_type_id");
        Preferences.removePreference(SlitteApp.getAppContext(), "order_mode_id");
        Preferences.removePreference(SlitteApp.getAppContext(), "tkwy_name");
        Preferences.removePreference(SlitteApp.getAppContext(), "tkwy_options");

        Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_BACKGROUND_PICTURE_BRANDING_TIMESTAMP");
        if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(),
                FileManager.eImageTypes.BackgroundBranding, "background_branding_image"))) {
            Logger.e("SplashscreenPicture konnte nicht geloescht werden!");
        }

        Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP");
        if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(),
                FileManager.eImageTypes.SplashscreenBranding, "splashscreen_branding_image.png"))) {
            Logger.e("SplashscreenPicture konnte nicht geloescht werden!");
        }

        // Context.deleteFile removes a file from the app's private files directory; its result is
        // not checked, so a missing file is simply ignored.
        getActivity().deleteFile("orderComments.txt");

        // Daten in den Singleton löschen
        DBAlbumsManager.getInstance().clearInstance();
        DBArticleManager.getInstance().clearInstance();
        DBEventsManager.getInstance().clearInstance();
        DBGeneralManager.getInstance().clearInstance();
        DBImageManager.getInstance().clearInstance();
        DBNewsManager.getInstance().clearInstance();
        DBTabsManager.getInstance().clearInstance();
        DBTapp2UacGroupsManager.getInstance().clearInstance();
        DBBeaconManager.getInstance().clearInstance();
        DBBeaconHistoryManager.getInstance().clearInstance();
        DBTapp2UacGroupsManager.getInstance().clearInstance();

        // The database singleton is cleared after the managers that use it, so a new instance is
        // created for the new database.
        SQLDatabaseNew.getInstance().clearInstance();

        // The background flag is turned off so that the following start counts as a fresh start,
        // not a return from the background.
        SlitteApp.setAppFromBackground(false);

        LoginManager.getInstance().clearTobitSession();
    }

    /**
     * Hilfsklasse
     */
    private class ResetClickCount implements Runnable {
        /**
         * Posted with a 3000 ms delay on m_handler after each build-version tap. Because it runs
         * on the main looper, it changes the tap counter on the same thread as the click listener,
         * and it sets the counter back to 0 when no further tap comes in time.
         */
        @Override
        public void run() {
            Logger.enter();

            m_iBuildVersionClickCount = 0;
        }
    }
}
