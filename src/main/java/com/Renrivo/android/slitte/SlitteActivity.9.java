package com.Renrivo.android.slitte;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.TextView;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.adapters.TabListAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnCheckKioskModeAccount;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnShowOrderItemEvent;
import com.Renrivo.android.slitte.events.OnShowPlayPauseButton;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.fragments.OrderArticleOverviewFragment;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.Map;

/**
 * Slitte Main Activity
 * 
 */
public class SlitteActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, IClientVersionChecker,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /** The drawer layout. */
    private DrawerLayout              m_DrawerLayout;

    private SectionPagerAdapter       m_spaViewPagerAdapter           = null;
    private TabListAdapter            m_tlaListedTabs                 = null;

    private MenuItem                  m_miRemoveCard                  = null;
    private MenuItem                  m_miAccountMoney                = null;
    private MenuItem                  m_miPlayStream                  = null;
    private MenuItem                  m_miOrderBasket                 = null;
    private MenuItem                  m_miQRCode                      = null;

    private Handler                   m_handler                       = null;
    private FixedViewPager            m_vpMainViewPager               = null;
    private int                       m_iLastSelectedPage             = 0;

    private boolean                   m_isChangeAdminMode             = false;

    

    public void onUpdateArticleInBasket() {
        Logger.enter();

        if (m_miOrderBasket != null) {
            int nCount = 0;

            if (OrderArticleResManager.getInstance().getOrderList().size() > 0) {
                for (Map.Entry<String, ArrayList<Article>> entry : OrderArticleResManager.getInstance().getOrderList().entrySet()) {
                    nCount += entry.getValue().size();
                }
            }

            Fragment fragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
            if (fragment instanceof OrderArticleOverviewFragment) {
                boolean fbConnect = false;

                // Pre-paid check
                if ((nCount > 0) && ((SlitteApp.getSettings() != null) && SlitteApp.getSettings().isPrePaid()) && !SlitteApp.isSlittePro()) {
                    if (LoginManager.getInstance().isFBLoggedIn()) {
                        fbConnect = true;
                    } else {
                        LoginManager.getInstance().login(this, false);
                    }
                } else {
                    fbConnect = true;
                }

                if (fbConnect) {
                    if (nCount > 0) {
                        m_miOrderBasket.setVisible(true);
                        if (m_miAccountMoney != null) {
                            m_miAccountMoney.setVisible(false);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            final View view = m_miOrderBasket.getActionView();

                            final TextView tv = (TextView) view.findViewById(R.id.tvActionBarBasketCount);

                            if (nCount >= 100) {
                                tv.setText("+");
                            } else {
                                tv.setText(nCount + "");
                            }

                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.setDuration(200);

                            tv.invalidate();
                        } else {
                            m_miOrderBasket.setIcon(R.drawable.ic_action_basket_one);
                        }
                    } 
                    else {
                        // don't show basket - 0 articles inside it 
                        if (m_miOrderBasket.isVisible()) {
                            m_miOrderBasket.setVisible(false);
                            setFBLoginIcon();
                        }
                    }
                }
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_miOrderBasket.setVisible(false);
                        setFBLoginIcon();
                    }
                });
            }
        }
        
        return;
    }

    private void toggleAdminMode(boolean _on) {
        Logger.enter();

        boolean reload = false;
        m_isChangeAdminMode = true;

        for (int j = 0; j < SlitteApp.getSettings().getUACGroups().size(); j++) {
            if (SlitteApp.getSettings().getUACGroups().get(j).getGroupID() == 1) {
                if (SlitteApp.getSettings().getUACGroups().get(j).isActive() != _on) {
                    reload = true;
                    SlitteApp.getSettings().getUACGroups().get(j).setActive(!(SlitteApp.getSettings().getUACGroups().get(j).isActive()));
                }
            } else if (SlitteApp.getSettings().getUACGroups().get(j).getGroupID() == 11121) {
                SlitteApp.getSettings().getUACGroups().get(j).setActive(false);
            }
        }
        final boolean fAdminOn = _on;
        if (reload) {
            disableNFC();
            ActiveCardResManager.getInstance().setAccountData(null);
            SlitteApp.setPersonData(null);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_DrawerLayout.closeDrawers();
                }
            });
            // show ProcBar as long as tab data and user data is loaded
            showProgressBar();
            // Postpone loading
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TaskExecutor.executeAsynchronous(new Runnable() {
                        @Override
                        public void run() {
                            SlitteApp.getSettings().saveSettings();
                            onAccountDataLoaded(null);
                            onTabsChangedEvent(new OnTabsChangedEvent(true, true));
                            checkAccountButtonState(fAdminOn);
                        }
                    });
                }
            }, 1000);
        } else {
            // no changes
            m_isChangeAdminMode = false;
        }

        return;
    }

    private void toggleServiceMode(boolean _on) {
        Logger.enter();

        boolean reload = false;

        for (int j = 0; j < SlitteApp.getSettings().getUACGroups().size(); j++) {
            if (SlitteApp.getSettings().getUACGroups().get(j).getGroupID() == 11121) {
                if (SlitteApp.getSettings().getUACGroups().get(j).isActive() != _on) {
                    reload = true;
                    SlitteApp.getSettings().getUACGroups().get(j).setActive(!(SlitteApp.getSettings().getUACGroups().get(j).isActive()));
                }
            } else if (SlitteApp.getSettings().getUACGroups().get(j).getGroupID() == 1) {
                SlitteApp.getSettings().getUACGroups().get(j).setActive(false);
            }
        }

        if (reload) {
            enableNFC();
            ActiveCardResManager.getInstance().setAccountData(null);
            SlitteApp.setPersonData(null);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_DrawerLayout.closeDrawers();
                }
            });
            // show ProcBar as long as tab data and user data is loaded
            showProgressBar();
            final boolean fAdminOn = _on;
            // Postpone loading
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TaskExecutor.executeAsynchronous(new Runnable() {
                        @Override
                        public void run() {
                            SlitteApp.getSettings().saveSettings();
                            onAccountDataLoaded(null);
                            onTabsChangedEvent(new OnTabsChangedEvent(true, false));
                            if (!fAdminOn) {
                                checkAccountButtonState(false);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        m_miQRCode.setVisible(fAdminOn);
                                }
                            });
                        }
                    });
                }
            }, 1000);
        } else {
            // no changes
            m_isChangeAdminMode = false;
        }

        return;
    }

    private void toggleUserMode() {
        Logger.enter();

        // ensure no privileged group is active
        for (int j = 0; j < SlitteApp.getSettings().getUACGroups().size(); j++) {
            if (SlitteApp.getSettings().getUACGroups().get(j).getGroupID() == 11121) {
                // ensure service disabled
                SlitteApp.getSettings().getUACGroups().get(j).setActive(false);
            } else if (SlitteApp.getSettings().getUACGroups().get(j).getGroupID() == 1) {
                // ensure admin disabled
                SlitteApp.getSettings().getUACGroups().get(j).setActive(false);
            }
        }

        disableNFC();
        ActiveCardResManager.getInstance().setAccountData(null);
        SlitteApp.setPersonData(null);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_DrawerLayout.closeDrawers();
            }
        });
        // show ProcBar as long as tab data and user data is loaded
        showProgressBar();
        // Postpone loading
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TaskExecutor.executeAsynchronous(new Runnable() {
                    @Override
                    public void run() {
                        SlitteApp.getSettings().saveSettings();
                        onAccountDataLoaded(null);
                        onTabsChangedEvent(new OnTabsChangedEvent(true, false));
                        checkAccountButtonState(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    m_miQRCode.setVisible(false);
                            }
                        });
                    }
                });
            }
        }, 1000);
        return;
    }

    public class SlitteBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Logger.enter();
            TaskExecutor.executeAsynchronous(new Runnable() {
                @Override
                public void run() {
                    String strIntentAction = intent.getAction();
                    if (strIntentAction.equals("com.Renrivo.android.slitte.broadcast_input_intent")) {
                        Globals.eRequestCodes eRequestCode = Globals.eRequestCodes.values()[intent.getIntExtra("requestcode",
                                Globals.eRequestCodes.Unknown.ordinal())];
                        Logger.i("Broadcast-Request: " + eRequestCode.name());
                        if (eRequestCode == Globals.eRequestCodes.PushMessage) {
                            final String strMessage = intent.getStringExtra("message");
                            String strType = intent.getStringExtra("type");
                            String strIgnoreTapps = intent.getStringExtra("ignoretapps");

                            if ((strMessage != null) && (strType != null)) {
                                String[] straIgnoreTapps = null;
                                if (strIgnoreTapps != null) {
                                    straIgnoreTapps = strIgnoreTapps.split(";");
                                }

                                boolean showPush = true;
                                if (straIgnoreTapps != null && straIgnoreTapps.length > 0 && m_tlaListedTabs != null) {
                                    Tab currentTab = m_tlaListedTabs.getItem(m_iLastSelectedPage);
                                    if (currentTab != null) {
                                        for (String tapp : straIgnoreTapps) {
                                            if (tapp.equalsIgnoreCase(currentTab.getName()) || tapp.equalsIgnoreCase(currentTab.getText())
                                                    || tapp.equalsIgnoreCase(currentTab.getTappID() + "")) {
                                                showPush = false;
                                                break;
                                            }
                                        }
                                    }
                                }

                                String[] straType = strType.split(";");
                                if ((straType[0].contains("OrderNotification") || straType[0].equals("1") || straType[0].contains("rss-Tapp")
                                        || straType[0].equals("2") || straType[0].equals("GoalNoti") || straType[0]
                                            .equalsIgnoreCase("ShowTapp"))
                                        && showPush) {
                                    // delayed PN delivery
                                    m_handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent(strMessage));
                                        }
                                    }, 1500);
                                }

                                if (straType[0].equals("1") || straType[0].contains("rss-Tapp")) {
                                    Intent intentRequestData = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                                    startService(intentRequestData);

                                } else if (straType[0].equals("2")) {
                                    Intent intentRequestData = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Events);
                                    startService(intentRequestData);
                                } else if (straType[0].equals("3")) {
                                    Intent intentRequestData = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                                    startService(intentRequestData);

                                } else if (straType[0].equals("PaymentNotification")) {
                                    try {
                                        if (straType.length >= 2 && showPush) {

                                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent("Bestellung Abgeschickt."));
                                            EventBus.getInstance().post(new OnShowOrderItemEvent(true));
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (eRequestCode == Globals.eRequestCodes.PushRegistration) {
                            Intent intentRequestData = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration);
                            startService(intentRequestData);
                        }
                    }
                }
            });
        }
    }

    @Subscribe
    public void onCheckKioskModeAccount(OnCheckKioskModeAccount _event) {
        if (m_miRemoveCard != null) {
            if (Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false)) {
                m_miRemoveCard.setVisible(false);
            } else {
                m_miRemoveCard.setVisible(true);
            }
        }
    }

    @Subscribe
    public void onShowPlayPauseButton(OnShowPlayPauseButton _event) {
        if ((m_miPlayStream != null)
                && ((Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null) != null) || ((SlitteApp
                        .getSettings() != null) && (SlitteApp.getSettings().getStreamURL() != null)))) {
            if (_event.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", true);
                        m_miPlayStream.setVisible(true);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false);
                        m_miPlayStream.setVisible(false);
                    }
                });
                if (SlitteApp.isPlayStream()) {
                    Intent intent = new Intent(this, AudioStreamService.class);
                    intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                    intent.putExtra("INTENT_EXTRA_STREAM_URL", "stop");
                    startService(intent);
                }
            }
        }
    }

    /**
     * mark whether the selected tab is not an URL root page
     * 
     * @param _light
     *            true if the selected tab is not an URL root page
     */
    public void markTapp(boolean _light) {
        if ((m_tlaListedTabs != null) && (m_tlaListedTabs.getCount() > m_iLastSelectedPage)) {
            if (m_tlaListedTabs.getItem(m_iLastSelectedPage).isNotURLRoot() != _light) {
                m_tlaListedTabs.getItem(m_iLastSelectedPage).setIsNotURLRoot(_light);
                // refresh in adapter
                m_tlaListedTabs.notifyDataSetChanged();
            }
        }
    }

    /**
     * enable or disable pull to refresh on the current tab
     * 
     * @param _on
     *            true to enable pull to refresh
     */
    public void pullToRefresh(boolean _on) {
        Fragment f = m_spaViewPagerAdapter.getItem(m_vpMainViewPager.getCurrentItem());
        if (f instanceof NewURLFragment) {
            NewURLFragment urlFragment = (NewURLFragment) f;
            if (urlFragment.getRefreshableView() != null) {
                urlFragment.getRefreshableView().setEnabled(_on);
            }
        }

    }

}
