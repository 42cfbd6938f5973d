package com.Renrivo.android.slitte;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver;
import com.Renrivo.android.C2DMLibrary.C2DMessaging;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.adapters.TabListAdapter;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnCheckedInEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnRemoveCardEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowCheckinItem;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.network.events.OnEventsChangedEvent;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Style;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SlitteActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener, IClientVersionChecker,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener
{
	private DrawerLayout m_DrawerLayout;
	private SectionPagerAdapter m_spaViewPagerAdapter = null;
	private ListView m_lvLeftMenu = null;
	private TabListAdapter m_tlaListedTabs = null;
	private MenuItem m_miProMoney = null;
	private MenuItem m_miRemoveCard = null;
	private MenuItem m_miUnchardCard = null;
	private MenuItem m_miBookings = null;
	private Handler m_handler = null;

	/**
	 * Das Haupt-ViewPager, welches die einzelnen Tabs enthaelt
	 */
	private FixedViewPager m_vpMainViewPager = null;

	/**
	 * Der Streifen am oberen Rand. Enthaelt die Namen der Tabs. Jeder Name verlinkt sich mit einem einzelnen Tab.
	 */
	private PagerSlidingTabStrip m_ptsTabNameStrip = null;

	private int m_iLastSelectedPage = 0;

	private MenuItem m_miFBLogin = null;

	private Dialog m_dlgProModus = null;
	private Dialog m_dlgProModusOk = null;

	private boolean m_isChangeAdminMode = false;
	private Globals.eUserModes m_userMode = Globals.eUserModes.User;

	@Subscribe
	public void onCheckedInEvent(OnCheckedInEvent _event)
	{
		Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_TIMESTAMP", System.currentTimeMillis());

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Meldung über erfolgreichen Checkin anzeigen.
				com.Renrivo.android.slitte.manager.NotificationManager.getInstace().showCrouton(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.checkin_succeed), Style.CONFIRM);
			}
		});

		// Checkin-Eintrag ausblenden
		EventBus.getInstance().post(new OnShowCheckinItem(false));

		if (SlitteApp.getSettings() != null && SlitteApp.getSettings().getAcceptsTobitCard() == 1)
		{
			TaskExecutor.executeAsynchronous(new Runnable()
			{
				public void run()
				{
					final ResponseStatus result = new SlitteDataConnector().checkInUser();
					if (result != null && result.getStatusCode() == 8)
					{
						if (result.getStatusMessage() != null && !TextUtils.isEmpty(result.getStatusMessage()))
						{
							SlitteActivity.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									// Zeigt dem Nutzer die Servermeldung
									DialogManager.showOkDialog(SlitteActivity.this, result.getStatusMessage(), null, true);
								}
							});
						}
					}
					AccountManager.getInstance().getAccountData(false);
				}
			});
		}
	}

	@Subscribe
	public void onShowNotification(final OnShowNotificationEvent _event)
	{
		Logger.enter();

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				/**
				 * Zeigt die Crouton Meldung an
				 */
				com.Renrivo.android.slitte.manager.NotificationManager.getInstace().showCrouton(SlitteActivity.this, _event.getMessage());
			}
		});
	}

	@Subscribe
	public void onProCard(OnProCardEvent _event)
	{
		Logger.enter();

		// Nur in der Pro Version
		if (!SlitteApp.isSlittePro())
			return;

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				if ((m_miProMoney != null) && (m_miRemoveCard != null) && (m_miBookings != null) && (m_miUnchardCard != null))
				{
					if (m_dlgProModus != null)
					{
						if (SlitteApp.getPersonData() != null)
						{
							final SlitteDataConnector conn = new SlitteDataConnector();
							try
							{
								m_dlgProModus.dismiss();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							m_dlgProModus = null;

							conn.isUserStaff(SlitteApp.getPersonData().getPersonId(), new IValueCallback<Boolean>()
							{
								@Override
								public void callback(Boolean _result)
								{
									if (!_result)
									{
										DialogManager.showOkDialog(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.slitte_pro_login_nostaff),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														dialog.dismiss();
														SlitteActivity.this.staffLogin();
													}
												}, false);
									}
								}
							});

							PayBitSystemConnector.getInstance().slitteProRemoveCard();

							if (m_miProMoney != null)
								m_miProMoney.setVisible(false);

							if (m_miRemoveCard != null)
								m_miRemoveCard.setVisible(false);

							if (m_miUnchardCard != null)
								m_miUnchardCard.setVisible(false);
						}
					}
					else
					{
						if (SlitteApp.getPersonData() != null)
						{
							if (m_miProMoney != null)
							{
								m_miProMoney.setTitle(String.format("%1.2f", SlitteApp.getPersonData().getAmountAvailable() / 100f) + " €");
								m_miProMoney.setVisible(true);
							}

							onCheckKioskModeAccount(null);

							if (m_miBookings != null)
							{
								m_miBookings.setVisible(true);
							}

							if (SlitteApp.getPersonData().getAccountBalance() > 0)
							{
								if (m_miUnchardCard != null)
								{
									if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE", true))
										m_miUnchardCard.setVisible(true);
								}
							}
							else
							{
								if (m_miUnchardCard != null)
									m_miUnchardCard.setVisible(false);
							}

						}
						else
						{
							if (m_miProMoney != null)
							{
								m_miProMoney.setVisible(false);
							}

							if (m_miRemoveCard != null)
								m_miRemoveCard.setVisible(false);

							if (m_miUnchardCard != null)
								m_miUnchardCard.setVisible(false);

							if (m_miBookings != null)
								m_miBookings.setVisible(false);
						}
					}
				}
			}
		});
	}

	private void usePush()
	{
		Logger.enter();
		if (Build.VERSION.SDK_INT >= 8)
		{
			C2DMBaseReceiver.eC2DMRegStati status = StaticMethods.getC2DMStatusFromPrefs(SlitteApp.getAppContext(), C2DMBaseReceiver.eC2DMRegStati.FIRST_START);
			Logger.d("Push Status: " + status.name());

			if (status != C2DMBaseReceiver.eC2DMRegStati.DONE && status != C2DMBaseReceiver.eC2DMRegStati.NO_PUSH)
			{
				C2DMessaging.registerDeviceForC2DM(SlitteApp.getAppContext(), "YOUR_C2DM_SENDER_ID", PreferenceManager.getDefaultSharedPreferences(SlitteApp.getAppContext()));
			}
		}
	}

	@Subscribe
	public void onEventsChangedEvent(OnEventsChangedEvent _event)
	{
		onTabsChangedEvent(null);
	}

	@Subscribe
	public void onTabsChangedEvent(final OnTabsChangedEvent _event)
	{
		Logger.enter();
		TaskExecutor.executeAsynchronous(new Runnable()
		{
			@Override
			public void run()
			{
				final HashMap<String, Tab> hmAllTabsOfTabView = getPreparedTabs(true);
				final ArrayList<Tab> sortedTabsToUse = new ArrayList<Tab>();
				sortedTabsToUse.addAll(hmAllTabsOfTabView.values());

				// Wenn es nach den Checks immer noch Tabs zum anzeigen gibt, wird der TabAdapter aktualisiert
				if (sortedTabsToUse.size() != 0)
				{
					// Hier wird der Adapter auf aktualisierte Tabs/Events geprueft. m_spaViewPagerAdapter.checkIfUpdatedNeeded().
					// zuerst wird also mit checkIfUpdatedNeeded() nachgefragt, ob die Liste mit den Tabs und den Events geaendert wurde
					boolean boTapsHasChanged = m_spaViewPagerAdapter.checkIfUpdatedNeeded(sortedTabsToUse);

					// wenn sich was geaendert ist, wird hier der Adapter komplett ausgetauscht und alle Daten neu dadurch aufgebaut
					if (boTapsHasChanged)
					{
						// saves selected tab label, depends on selection by user or selection programm
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Tab selectedTab = null;

								// saves current selected tab name to select the tab after update, by default the first tab is selected
								// index stored in m_iLastSelectedPage, if user never toggles the tab, then the index must be 0.
								int index = m_iLastSelectedPage;

								if (m_tlaListedTabs != null && m_tlaListedTabs.getCount() > 0 && m_tlaListedTabs.getCount() - 1 >= index && index >= 0)
								{
									// get current tab from list
									selectedTab = m_tlaListedTabs.getItem(index);
								}

								// Force selectedTabName != null, if no tab could be found (selected Tab has been deleted during download)
								final String selectedTabName = (selectedTab != null) ? selectedTab.getName() : "0";

								Collections.sort(sortedTabsToUse);
								// Admin-Tabs nach vorne
								Collections.sort(sortedTabsToUse, new Comparator<Tab>()
								{
									@Override
									public int compare(Tab lhs, Tab rhs)
									{
										boolean tabAAdmin = lhs.isShowOnlyAdminMode();
										boolean tabBAdmin = rhs.isShowOnlyAdminMode();

										if (tabAAdmin && !tabBAdmin)
										{
											return -1;
										}
										else if (!tabAAdmin && tabBAdmin)
										{
											return 1;
										}
										return 0;
									}
								});
								m_tlaListedTabs.clear();

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								{
									m_tlaListedTabs.addAll(sortedTabsToUse);
								}
								else
								{
									for (Tab t : sortedTabsToUse)
									{
										m_tlaListedTabs.add(t);
									}
								}
								m_tlaListedTabs.notifyDataSetChanged();

								m_spaViewPagerAdapter.updateAllTabs(sortedTabsToUse);

								try
								{
									m_vpMainViewPager.setAdapter(m_spaViewPagerAdapter);
									m_ptsTabNameStrip.setViewPager(m_vpMainViewPager, LoginManager.getInstance().isLoggedIn());
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								m_ptsTabNameStrip.notifyDataSetChanged(LoginManager.getInstance().isLoggedIn());

								m_vpMainViewPager.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										hideProgressBar();

										String selectTabName = selectedTabName;
										if (m_userMode == Globals.eUserModes.Admin)
										{
											Tab adminTab = null;
											for (int i = 0; i < sortedTabsToUse.size(); i++)
											{
												if (sortedTabsToUse.get(i).getTappID() == 5925)
												{
													adminTab = sortedTabsToUse.get(i);
													break;
												}
											}
											if (adminTab != null)
											{
												onSelectTabEvent(new OnSelectTapEvent(adminTab.getName(), null, true));
											}
										}
										else
										{
											onSelectTabEvent(new OnSelectTapEvent(selectTabName, null, _event != null ? _event.forceCloseDrawer() : false));

											if (_event != null)
											{
												if (_event.forceShowDrawer())
												{
													m_DrawerLayout.postDelayed(new Runnable()
													{
														@Override
														public void run()
														{
															m_DrawerLayout.openDrawer(Gravity.LEFT);
														}
													}, 300);
												}
											}
										}
										m_isChangeAdminMode = false;
									}
								}, 200);

								// Pro-Modus 2: Staff-Neustart merken, wenn kein Pro-Dialog offen ist
								if (SlitteApp.isSlitteProInt() == 2)
								{
									if (m_dlgProModusOk == null && m_dlgProModus == null)
									{
										Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", true);
									}
								}
							}

						});
					}
					else
					{
						// wenn man FB Login oder Logout macht
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								if (m_ptsTabNameStrip.getFacebookConnect() != LoginManager.getInstance().isLoggedIn())
								{
									// Es hat sich etwas geändert, also neu initialisieren
									Logger.e("Aktualisere PagerSlidingStrip");
									m_ptsTabNameStrip.setViewPager(m_vpMainViewPager, LoginManager.getInstance().isLoggedIn());

									m_vpMainViewPager.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											Logger.e("selectListItemAndMarkIt6 " + m_iLastSelectedPage);
											m_vpMainViewPager.setCurrentItem(m_iLastSelectedPage);
											m_tlaListedTabs.selectListItemAndMarkIt(m_iLastSelectedPage + m_lvLeftMenu.getHeaderViewsCount());
											hideProgressBar();

											if (_event != null)
											{
												if (_event.forceShowDrawer())
												{
													m_DrawerLayout.openDrawer(Gravity.LEFT);
												}
											}

										}
									}, 100);

								}

							}
						});

					}
				}
			}

		});
	}

	@Subscribe
	public void onSlitteDataDownloadComplete(OnUpdateCompleteEvent _event)
	{
		Logger.enter();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				checkAudioButtonState();

				if (m_miFBLogin != null)
				{
					setFBLoginIcon();
				}

			}
		});

		setLeftMenuHeader();

		// Set net payment active in prefs in case it is a prepaid system.
		if (SlitteApp.getSettings() != null && SlitteApp.getSettings().isPrePaid() && !SlitteApp.isSlittePro())
		{
			Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);
			Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);
		}

		switch (_event.getDataType())
		{
			case All:
			case PushRegistration:
				// UpdateEvent bezieht sich auf einen PushPage Request.
				if (_event.isSuccess())
				{
					StaticMethods.setC2DMStatusInPrefs(SlitteApp.getAppContext(), C2DMBaseReceiver.eC2DMRegStati.DONE);
				}
				else
				{
					StaticMethods.setC2DMStatusInPrefs(SlitteApp.getAppContext(), C2DMBaseReceiver.eC2DMRegStati.C2DM_REG_TRY_AGAIN);
				}
				break;
			default:
				break;
		}

		// Checkin Button anzeigen wenn nötig
		EventBus.getInstance().post(new OnShowCheckinItem(true));

		m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Checkin-Dialog nur zeigen, wenn die Activity im Vordergrund ist
				if (SlitteApp.isActivityInForground())
					showCheckinDialog();
			}
		}, 200);
	}

	@Subscribe
	public void onRemoveCard(OnRemoveCardEvent _event)
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Logger.enter();
				m_miProMoney.setVisible(false);
				m_miRemoveCard.setVisible(false);
				m_miBookings.setVisible(false);
				m_miUnchardCard.setVisible(false);
			}
		});
	}
}
