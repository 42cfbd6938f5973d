package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.adapters.TabListAdapter;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnSendOrderCompleteEvent;
import com.Renrivo.android.slitte.events.OnShowToastEvent;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.facebook.widget.ProfilePictureView;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.HashMap;

public class SlitteActivity extends BaseFragmentActivity
          implements AdapterView.OnItemClickListener, IClientVersionChecker, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener
{

               private SectionPagerAdapter m_spaViewPagerAdapter = null;
               private ListView            m_lvLeftMenu        = null;
               private View                m_llLeftMenuHeader  = null;
               private TabListAdapter      m_tlaListedTabs     = null;
               private MenuItem            m_miFBLogin         = null;
               private MenuItem            m_miFBName          = null;
               private Handler             m_handler           = null;
               private FixedViewPager      m_vpMainViewPager   = null;
               private ProgressBar         m_pbSlitteActivity  = null;
                    private String              m_fbMenuItemValue   = null;

               private Globals.eUserModes      m_userMode          = Globals.eUserModes.User;


               @Subscribe
               public void onSendOrderComplete(OnSendOrderCompleteEvent _event)
               {
                              Logger.enter();

                              Tab tabOpenBookings = DBTabsManager.getInstance().getTab("Tapps4451");
                              if (tabOpenBookings != null && !tabOpenBookings.isDisplayed())
                              {

                                             tabOpenBookings.setDisplayed(true);
                                             DBTabsManager.getInstance().addTab(tabOpenBookings, false);

                                             onTabsChangedEvent(null);
                              }

                              //post selection event
                              m_handler.postDelayed(new Runnable() {
                                             @Override
                                             public void run()
                                         {
                                                   EventBus.getInstance().post(new OnSelectTapEvent("Tapps4451", null));
                                             }
                              }, 800);
               }

               //Enthält die finalen Tabs die angezeigt werden dürfen.
               private HashMap<String, Tab> getPreparedTabs(boolean _fromDB)
               {
                              HashMap<String, Tab> hmAllTabs = null;

                              //Wenn _fromDB=true, laod tabs from DB
                              if (_fromDB)
                              {

                                             ArrayList<Integer> lstEnabledUACGroups = new ArrayList<Integer>();

                                             if (SlitteApp.getSettings() != null)
                                             {

                                                            lstEnabledUACGroups = SlitteApp.getSettings().getEnabledUACGroupIDs();
                                             }

                                             hmAllTabs = DBTabsManager.getInstance().getTabs(lstEnabledUACGroups);
                              }

                              //Wenn kein Wert für _fromDB vorgegeben wurde oder aber hmAllTabs null ist wird die Map manuell aufgebaut
                              if (hmAllTabs == null)
                              {
                                             hmAllTabs = TabManager.getTabsFromAppValues(true);
                              }

                              //If not Slitte Pro or SlittePro KioskModus = true then remove KioskMode from Tabs
                              if (hmAllTabs.get("KioskMode") != null
                                                            && (! SlitteApp.isSlittePro() || SlitteApp.isKioskMode()))
                              {
                                             hmAllTabs.remove("KioskMode");
                              }

                              hmAllTabs.remove("Config");

                              hmAllTabs.remove("Account");


                              // Scheduler-Icon nur einblenden, wenn auch Events vorliegen
                              if (hmAllTabs.get("Scheduler") != null && DBEventsManager.getInstance().getEventsCount() <= 0)
                              {
                                             hmAllTabs.remove("Scheduler");
                              }

                              // SLITTE PRO
                              if (SlitteApp.isSlittePro())
                              {
                                             if (!SlitteApp.isDeliverService() && !SlitteApp.isTKWY())
                                             {
                                                            Tab tab = new Tab("ActiveCards", getString(R.string.active_cards_text));
                                                            tab.setIcon("activecards");
                                                            tab.setSortId(20);
                                                            hmAllTabs.put("ActiveCards", tab);
                                             }
                                             else
                                             {
                                                            hmAllTabs.remove("ActiveCards");
                                             }

                                             Tab tab = new Tab("OpenBookings", getString(R.string.open_bookings_text));
                                             tab.setIcon("offenebestellungen");
                                             tab.setSortId(30);
                                             hmAllTabs.put("OpenBookings", tab);


                                             hmAllTabs.remove("Albums");
                                             hmAllTabs.remove("Scheduler");
                                             hmAllTabs.remove("Ticker");
                                             hmAllTabs.remove("Albums");

                                             if (SlitteApp.isInUACGroup(11121, true) &&
                                                                           Preferences.getPreference(SlitteApp.getAppContext(), "slitte_pro_int", 0) == 0)

                                             {
                                                            hmAllTabs.remove("KioskMode");
                                             }

                              }
                              else // no Slitte Pro
                              {
                                             hmAllTabs.remove("ActiveCards");
                                             hmAllTabs.remove("OpenBookings");
                              }

                              return hmAllTabs;

               }


               private void setFBLoginIcon()
               {
                              if (m_miFBLogin != null)
                              {
                                             runOnUiThread(new Runnable()
                                             {
                                                            @Override
                                                            public void run()
                                                            {
                                                                           if (!LoginManager.getInstance().isLoggedIn() && //not logged in
                                                                                                         (SlitteApp.getSettings().getFacebookConnect() != 0) && //FB not disabled by settings
                                                                                                         !SlitteApp.isSlittePro() && SlitteApp.isSlitteProInt() != 2 && //not in slitte pro mode
                                                                                                         Preferences.getPreference(SlitteApp.getAppContext(), "PREF_FB_LOGIN_BUTTON", false))
                                                                           {
                                                                                          if (m_miFBLogin != null)
                                                                                          {
                                                                                                         m_miFBLogin.setVisible(true);
                                                                                          }
                                                                           }
                                                                           else
                                                                           {

                                                                                          if (m_miFBLogin != null)
                                                                                          {
                                                                                                         m_miFBLogin.setVisible(false);
                                                                                          }
                                                                           }
                                                            }
                                             });
                              }

               }

               private void setLeftMenuHeader()
               {
                              runOnUiThread(new Runnable()
                              {
                                             @Override
                                             public void run()
                                             {

                                                            LayoutInflater LI = LayoutInflater.from(SlitteApp.getAppContext());

                                                            //Prüfen, ob der Header schon vorher hinzugefügt wurde
                                                            //Ist das nicht der fall -> Header hinzufügen
                                                            if (m_lvLeftMenu.getHeaderViewsCount() == 0)
                                                            {
                                                                           m_llLeftMenuHeader = LI.inflate(R.layout.menu_header, null);
                                                                           m_lvLeftMenu.addHeaderView(m_llLeftMenuHeader);
                                                            }

                                                            if (LoginManager.getInstance().isLoggedIn() &&                         //Eingeloggt
                                                                                          Preferences.getPreference(SlitteApp.getAppContext(), "slitte_pro_int", 0) == 0)
                                                            {
                                                                           View llMenuHeaderContainer = m_llLeftMenuHeader.findViewById(R.id.llMenuHeaderContainer);

                                                                           //Container anzeigen
                                                                           llMenuHeaderContainer.setVisibility(View.VISIBLE);

                                                                           // OnClickListener für Header setzen
                                                                           llMenuHeaderContainer.setOnClickListener(new View.OnClickListener() {
                                                                                          @Override
                                                                                          public void onClick(View v)
                                                                                          {
                                                                                                         startActivity(new Intent(SlitteActivity.this, UserActivity.class));
                                                                                          }
                                                                           });

                                                                           //Profile Picture holen
                                                                           final ProfilePictureView profilePictureView = (ProfilePictureView) m_llLeftMenuHeader.findViewById(R.id.ivMenuHeaderUserImage);
                                                                           profilePictureView.setCropped(true);
                                                                           profilePictureView.setPresetSize(-2);
                                                                           profilePictureView.setVisibility(LoginManager.getInstance().isFBLoggedIn() ? View.VISIBLE : View.GONE);

                                                                           //Standard-Textfeld für den Nutzernamen holen
                                                                           final TextView tvMenuHeaderUserName = (TextView) m_llLeftMenuHeader.findViewById(R.id.tvMenuHeaderUserName);

                                                                           //Derzeitigen Modus prüfen und MenuHeader konfigurieren
                                                                           if (m_userMode == Globals.eUserModes.User)
                                                                           {

                                                                                          String fbid = LoginManager.getInstance().getFBID();
                                                                                          profilePictureView.setProfileId(fbid);
                                                                                          tvMenuHeaderUserName.setText(LoginManager.getInstance().getName());
                                                                           }

                                                                           final RadioGroup rdMenuHeaderUACContainer = (RadioGroup)m_llLeftMenuHeader.findViewById(R.id.rdMenuHeaderUACContainer);
                                                                           final RadioButton rdMenuHeaderUACGroupUser = (RadioButton)m_llLeftMenuHeader.findViewById(R.id.rdMenuHeaderUACGroupUser);
                                                                           final RadioButton rdMenuHeaderUACGroupAdmin = (RadioButton)m_llLeftMenuHeader.findViewById(R.id.rdMenuHeaderUACGroupAdmin);
                                                                           final RadioButton rdMenuHeaderUACGroupService = (RadioButton)m_llLeftMenuHeader.findViewById(R.id.rdMenuHeaderUACGroupService);

                                                                           boolean blnInAdminGroup = SlitteApp.isInUACGroup(1);
                                                                           boolean blnInServiceGroup = SlitteApp.isInUACGroup(11121);

                                                                           if(!(blnInAdminGroup||blnInServiceGroup) )
                                                                           {
                                                                                          rdMenuHeaderUACContainer.setVisibility(View.GONE);
                                                                                          rdMenuHeaderUACGroupService.setVisibility(View.GONE);
                                                                                          rdMenuHeaderUACGroupAdmin.setVisibility(View.GONE);
                                                                                          rdMenuHeaderUACGroupUser.setVisibility(View.GONE);
                                                                           }
                                                                           else
                                                                           {
                                                                                          boolean blnDefSet=false;
                                                                                          rdMenuHeaderUACContainer.setVisibility(View.VISIBLE);
                                                                                          rdMenuHeaderUACGroupUser.setVisibility(View.VISIBLE);

                                                                                          if (blnInAdminGroup)
                                                                                          {
                                                                                                         if(SlitteApp.isInUACGroup(1, true))
                                                                                                         {
                                                                                                                        rdMenuHeaderUACGroupAdmin.setChecked(true);
                                                                                                                        blnDefSet=true;
                                                                                                         }
                                                                                                         rdMenuHeaderUACGroupAdmin.setVisibility(View.VISIBLE);
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                                         rdMenuHeaderUACGroupAdmin.setVisibility(View.GONE);
                                                                                          }

                                                                                          if (blnInServiceGroup)
                                                                                          {
                                                                                                         if(SlitteApp.isInUACGroup(11121, true))
                                                                                                         {
                                                                                                                        rdMenuHeaderUACGroupService.setChecked(true);
                                                                                                                        blnDefSet=true;
                                                                                                         }
                                                                                                         rdMenuHeaderUACGroupService.setVisibility(View.VISIBLE);
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                                         rdMenuHeaderUACGroupService.setVisibility(View.GONE);
                                                                                          }

                                                                                          if(!blnDefSet)
                                                                                          {
                                                                                                         rdMenuHeaderUACGroupUser.setTypeface(null, Typeface.BOLD);
                                                                                                         rdMenuHeaderUACGroupUser.setChecked(true);
                                                                                          }
                                                                           }


                                                                           rdMenuHeaderUACGroupAdmin.setOnClickListener(new View.OnClickListener() {
                                                                                          @Override
                                                                                          public void onClick(View v) {
                                                                                                         Logger.e("RadioButton Admin Clicked");
                                                                                                         Tab tabAdmin=DBTabsManager.getInstance().getTabByTappID(5925);
                                                                                                         if(tabAdmin!=null){
                                                                                                                        onSelectTabEvent(new OnSelectTapEvent(tabAdmin.getName(), null,true));
                                                                                                         }
                                                                                          }
                                                                           });

                                                                           if(SlitteApp.checkAccountVisibility())
                                                                           {
                                                                                          rdMenuHeaderUACGroupUser
                                                                                                                        .setOnClickListener(new View.OnClickListener() {
                                                                                                                                       @Override
                                                                                                                                       public void onClick(View v) {
                                                                                                                                                      startActivity(new Intent(
                                                                                                                                                                                    SlitteActivity.this,
                                                                                                                                                                                    UserActivity.class));
                                                                                                                                       }
                                                                                                                        });
                                                                           }

                                                                           rdMenuHeaderUACContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                                                          @Override
                                                                                          public void onCheckedChanged(RadioGroup group, int checkedId) {


                                                                                                         if(checkedId==R.id.rdMenuHeaderUACGroupAdmin){

                                                                                                                        rdMenuHeaderUACGroupAdmin.setTypeface(null,Typeface.BOLD);
                                                                                                                        rdMenuHeaderUACGroupUser.setTypeface(null,Typeface.NORMAL);
                                                                                                                        rdMenuHeaderUACGroupService.setTypeface(null,Typeface.NORMAL);
                                                                                                                        tvMenuHeaderUserName.setText(getString(R.string.location_name));
                                                                                                                        if(SlitteApp.getLocationData()!=null &&
                                                                                                                                                      (profilePictureView.getProfileId()==null ||
                                                                                                                                                      !profilePictureView.getProfileId().equalsIgnoreCase(SlitteApp.getLocationData().getFacebookID())))
                                                                                                        {
                                                                                                                                       profilePictureView.setProfileId(SlitteApp.getLocationData().getFacebookID());
                                                                                                                                       profilePictureView.startAnimation(AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in));
                                                                                                                        }
                                                                                                        else if(SlitteApp.getLocationData()==null){
                                                                                                                                       profilePictureView.setProfileId(null);
                                                                                                        }
                                                                                                                        m_userMode = Globals.eUserModes.Admin;
                                                                                                                        m_tlaListedTabs.setUserMode(m_userMode);
                                                                                                                        toggleAdminMode(true);
                                                                                                                        m_fbMenuItemValue = null;
                                                                                                                        m_miFBName.setIcon(R.drawable.admin_icon);
                                                                                                                        m_miFBName.setVisible(true);

                                                                                                         }
                                                                                                         else if(checkedId==R.id.rdMenuHeaderUACGroupService){
                                                                                                                        rdMenuHeaderUACGroupAdmin.setTypeface(null,Typeface.NORMAL);
                                                                                                                        rdMenuHeaderUACGroupUser.setTypeface(null,Typeface.NORMAL);
                                                                                                                        rdMenuHeaderUACGroupService.setTypeface(null,Typeface.BOLD);

                                                                                                                        String fbid = LoginManager.getInstance().getFBID();
                                                                                                                        if(profilePictureView.getProfileId()==null||!profilePictureView.getProfileId().equalsIgnoreCase(fbid)){
                                                                                                                                       tvMenuHeaderUserName.setText(LoginManager.getInstance().getName());
                                                                                                                                       profilePictureView.setProfileId(fbid);
                                                                                                                                       profilePictureView.startAnimation(AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in));
                                                                                                                        }

                                                                                                                        m_userMode = Globals.eUserModes.Service;
                                                                                                                        m_tlaListedTabs.setUserMode(m_userMode);
                                                                                                                        toggleServiceMode(true);
                                                                                                                        m_fbMenuItemValue = getString(R.string.uac_group_name_service);
                                                                                                                        m_miFBName.setTitle(m_fbMenuItemValue);
                                                                                                                        m_miFBName.setVisible(true);

                                                                                                         }
                                                                                                         else{
                                                                                                                        rdMenuHeaderUACGroupAdmin.setTypeface(null,Typeface.NORMAL);
                                                                                                                        rdMenuHeaderUACGroupUser.setTypeface(null,Typeface.BOLD);
                                                                                                                        rdMenuHeaderUACGroupService.setTypeface(null,Typeface.NORMAL);

                                                                                                                        String fbid = LoginManager.getInstance().getFBID();
                                                                                                                        if(profilePictureView.getProfileId()==null||!profilePictureView.getProfileId().equalsIgnoreCase(fbid)){
                                                                                                                                       tvMenuHeaderUserName.setText(LoginManager.getInstance().getName());
                                                                                                                                       profilePictureView.setProfileId(fbid);
                                                                                                                                       profilePictureView.startAnimation(AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in));
                                                                                                                        }

                                                                                                                        m_userMode = Globals.eUserModes.User;
                                                                                                                        m_tlaListedTabs.setUserMode(m_userMode);
                                                                                                                        toggleUserMode();
                                                                                                                        m_fbMenuItemValue =null;
                                                                                                                        m_miFBName.setVisible(false);
                                                                                                         }
                                                                                          }
                                                                           });


                                                            }
                                                            else
                                                            {
                                                                           m_llLeftMenuHeader.findViewById(R.id.llMenuHeaderContainer).setVisibility(View.GONE);
                                                            }
                                             }
                              });
               }

               @Subscribe
               public void onAccountDataLoaded(OnAccountDataLoaded _event)
               {

                              Logger.enter();
                              runOnUiThread(new Runnable() {

                                             @Override
                                             public void run()
                                             {
                                                            m_spaViewPagerAdapter.getItem(m_vpMainViewPager.getCurrentItem());

                                                            TextView tvMenuHeaderUserAccount = (TextView)m_llLeftMenuHeader.findViewById(R.id.tvMenuHeaderUserAccount);
                                                            tvMenuHeaderUserAccount.setVisibility(View.GONE);
                                                            tvMenuHeaderUserAccount.setText("");

                                                            if((m_userMode == Globals.eUserModes.Admin || m_userMode == Globals.eUserModes.User) && SlitteApp.checkAccountVisibility() && ActiveCardResManager.getInstance().getAccountData()!=null){

                                                                           tvMenuHeaderUserAccount.setVisibility(View.VISIBLE);
                                                                           tvMenuHeaderUserAccount.setText(StaticMethods.createPriceString(ActiveCardResManager.getInstance().getAccountData().getAccountBalance(), true, true));

                                                            }
                                             }
                              });
               }

               public void showProgressBar()
               {
                              if (m_pbSlitteActivity != null)
                              {
                                             m_pbSlitteActivity.post(new Runnable()
                                             {
                                                            @Override
                                                            public void run()
                                                            {
                                                                           Animation animation = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in);
                                                                           m_pbSlitteActivity.setVisibility(View.VISIBLE);
                                                                           m_pbSlitteActivity.setAnimation(animation);
                                                            }
                                             });
                              }
               }

               public void hideProgressBar()
               {

                              if (m_pbSlitteActivity != null)
                              {
                                             m_pbSlitteActivity.post(new Runnable()
                                             {
                                                            @Override
                                                            public void run()
                                                            {
                                                                           if (m_pbSlitteActivity.getVisibility() == View.VISIBLE)
                                                                           {
                                                                                          Animation animation = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_out);
                                                                                          m_pbSlitteActivity.setAnimation(animation);
                                                                           }
                                                                           m_pbSlitteActivity.setVisibility(View.GONE);
                                                            }
                                             });
                              }

               }

               @Subscribe
               public void onUpdateArticleInBasket(OnUpdateArticleInBasketEvent _event)
               {
                              runOnUiThread(new Runnable()
                              {
                                             @Override
                                             public void run()
                                             {
                                                            Logger.enter();
                                                            onUpdateArticleInBasket();
                                             }
                              });
               }

               @Subscribe
               public void onShowToast(OnShowToastEvent event)
               {
                              Logger.e("SHOW TOAST!!!");
                              StaticMethods.showToast(this, m_handler, event.Messages, 1);
               }


}
