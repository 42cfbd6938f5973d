package com.Renrivo.android.slitte;
import android.app.Dialog;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.adapters.TabListAdapter;
import com.Renrivo.android.slitte.broadcast.NetworkStateChangedBroadcastReceiver;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.fragments.New.PhotosTapp;
import com.Renrivo.android.slitte.fragments.New.RSSTapp;
import com.Renrivo.android.slitte.fragments.New.ScheduleTapp;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.fragments.OrderArticleOverviewFragment;
import com.Renrivo.android.slitte.fragments.Pro.ProActiveCardFragment;
import com.Renrivo.android.slitte.fragments.TickerFragment;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.HockeyAppManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SlitteActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
		IClientVersionChecker, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	public static final String INTENT_ACTION_CHAYNS_PROTOCOL = "INTENT_ACTION_CHAYNS_PROTOCOL";

	private DrawerLayout m_DrawerLayout;
	private ActionBarDrawerToggle m_DrawerToggle;
	private SectionPagerAdapter m_spaViewPagerAdapter;

	private ListView m_lvLeftMenu;
	private View m_llLeftMenuHeader;
	private TabListAdapter m_tlaListedTabs;
	private boolean m_bHasClickedBack = false;
	private Toast m_toast;
	private SlitteBroadcastReceiver m_slitteBroadcastReceiver;
	private NetworkStateChangedBroadcastReceiver m_networkChangeBroadCast;

	private MenuItem m_miProMoney;
	private MenuItem m_miRemoveCard;
	private MenuItem m_miUnchardCard;

	//main menu ITEM
	private MenuItem m_miBookings;
	private MenuItem m_miWebButton;

	private MenuItem m_miAccountMoney;
	private MenuItem m_miPlayStream;
	private MenuItem m_miFBLogin;
	private MenuItem m_miOrderBasket;
	private MenuItem m_miFBName;
	private MenuItem m_miQRCode;
	private MenuItem m_miCreateShortcut;

	private Handler m_handler;

	private FixedViewPager m_vpMainViewPager;
	private PagerSlidingTabStrip m_ptsTabNameStrip;

	private ValueCallback<Uri> m_uploadMessage;
	private Uri m_uploadImageUri;
	private int m_takeASelfieEventFired = 0;

	private int m_iLastSelectedPage = 0;

	private UiLifecycleHelper m_uiHelper;

	// Location Client
	private LocationClient m_locationClient = null;

	private Dialog m_dlgProModus = null;
	private Dialog m_dlgProModusOk = null;

	private boolean m_isLocationAccount = false;

	private ProgressBar m_pbSlitteActivity = null;

	private boolean m_isChangeAdminMode = false;

	private String m_fbMenuItemValue = null;

	private Globals.eUserModes m_userMode = Globals.eUserModes.User;

	public static int INTENT_BLUETOOTH_ACTIVATED = 15;

	@Override
	protected void onCreate(Bundle _args) {
		Logger.enter();

		SlitteApp.setAppFromBackground(false);

		// avoid two fragments of the same class when state is restored
		if (_args != null && m_spaViewPagerAdapter != null)
			m_spaViewPagerAdapter.clearAllFragments();
		
		super.onCreate(_args);
		
		if (_args == null) {
			m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
			m_uiHelper.onCreate(_args);
	
			LoginManager.getInstance().getSession(this, _args);
			
			m_locationClient = new LocationClient(this, this, this);
			SlitteApp.setGPSManager(this);
			
			setContentView(R.layout.activity_main);
	
			m_pbSlitteActivity = (ProgressBar) findViewById(R.id.pbSlitteActivity);
			
			m_pbSlitteActivity.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
	
			m_vpMainViewPager = (FixedViewPager) findViewById(R.id.main_view_pager);
			m_ptsTabNameStrip = (PagerSlidingTabStrip) findViewById(R.id.main_pager_title_strip);
	
			int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f,
					getResources().getDisplayMetrics());
			m_vpMainViewPager.setPageMargin(pageMargin);
	
			m_ptsTabNameStrip.setIndicatorColor(getResources().getColor(R.color.tabstrip_indicator));
			m_ptsTabNameStrip.setIndicatorHeight((int)getResources().getDimension(R.dimen.pagestrip_indicator_height));
			m_ptsTabNameStrip.setUnderlineColorResource(R.color.tabstrip_underline);
			m_ptsTabNameStrip.setUnderlineHeight(2);
			m_ptsTabNameStrip.setDividerColor(getResources().getColor(R.color.tabstrip_divider));
	
			m_handler = new Handler(getMainLooper());
	
			if (SlitteApp.getSettings().getFacebookConnect() == 0) {
				LoginManager.getInstance().logout(false);
			} else if (SlitteApp.getSettings().getFacebookConnect() == 2) {
				LoginManager.getInstance().login(this, true);
			}
	
			m_spaViewPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), m_vpMainViewPager);
			ArrayList<Tab> alAllTabs = SlitteApp.getFirstStartTapps();
			m_spaViewPagerAdapter.updateAllTabs( alAllTabs );
	
			m_vpMainViewPager.setAdapter(m_spaViewPagerAdapter);
			m_ptsTabNameStrip.setViewPager(m_vpMainViewPager, LoginManager.getInstance().isLoggedIn());
			
			m_DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            m_DrawerToggle = new ActionBarDrawerToggle(this, m_DrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer);
			m_DrawerToggle = new ActionBarDrawerToggle(this, m_DrawerLayout, R.drawable.ic_drawer, R.string.location_name) {
	
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
					invalidateOptionsMenu();
				}
	
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					invalidateOptionsMenu();
				}
			};
			
			m_DrawerToggle.setDrawerIndicatorEnabled(true);
			
			m_DrawerLayout.setDrawerListener(m_DrawerToggle);
			
	
			m_lvLeftMenu = (ListView) findViewById(R.id.left_drawer);
	
			m_tlaListedTabs = new TabListAdapter(this, 0, alAllTabs);
	
			setLeftMenuHeader();
	
			m_lvLeftMenu.setAdapter(m_tlaListedTabs);
			m_lvLeftMenu.setOnItemClickListener(this);
			m_lvLeftMenu.setDrawingCacheBackgroundColor(getResources().getColor(R.color.slidingmenu_background));
	
			if (Build.VERSION.SDK_INT >= 11) {
				m_lvLeftMenu.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			}
	
			if (Build.VERSION.SDK_INT >= 11) {
				m_lvLeftMenu.setSelector(new ColorDrawable(Color.parseColor("#555555")));
			}
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(R.string.location_name);
			getSupportActionBar().setElevation(0);
			
			
			ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
	
				@Override
				public void onPageScrollStateChanged(int arg0) {
	
				}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
	
				}
	
				@Override
				public void onPageSelected(final int position) {
					Logger.enter();
					m_ptsTabNameStrip.setUnderlineHeight(2);
					hideProgressBar();
					
					if (m_miWebButton != null) {
						m_miWebButton.setVisible(false);
						
						if (ActionBarWebButtonManager.getInstance().getItem(position) != null) {
							m_lvLeftMenu.postDelayed(new Runnable() {

								@Override
								public void run() {
									m_miWebButton.setVisible(true);
								}
								
							}, 200);

							if (m_miWebButton.getActionView() != null) {
								TextView text = (TextView)m_miWebButton.getActionView().findViewById(R.id.tvTitle);
								text.setText(ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()).strButtonText);
								text.invalidate();								
							}
							else
								m_miWebButton.setTitle(ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()).strButtonText);
						}
					}					
					
					boolean isOrderFragment = false;
					
					Fragment currentFragment = m_spaViewPagerAdapter.getItem(position);
					Fragment lastFragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
					
					if (lastFragment instanceof OrderArticleOverviewFragment)
						isOrderFragment = true;
					
					if (currentFragment instanceof OrderArticleOverviewFragment)
						isOrderFragment = true;

					if (lastFragment instanceof NewURLFragment && ((NewURLFragment) lastFragment).getWebView() != null) {
						if (((NewURLFragment) lastFragment).getWebView().isGPSScanning()) {
							((NewURLFragment) lastFragment).getWebView().invokeJSMethode();
							((NewURLFragment) lastFragment).getWebView().getLiveGeoLocation(false, null);
						}
						
						((NewURLFragment) lastFragment).getWebView().setBluetoothCallback(null);
						
						if (((NewURLFragment) lastFragment).getWebView().isNFCEnabled() && (!SlitteApp.isSlittePro()))  {
							EventBus.getInstance().post(new OnNFCEvent(false));
						}
					}
					
					if (BluetoothManager.getInstance().isActive())
						BluetoothManager.getInstance().stopScan();
					
					if (currentFragment instanceof NewURLFragment && ((NewURLFragment) currentFragment).getWebView() != null) {
						((NewURLFragment) currentFragment).getWebView().reload(false);
						((NewURLFragment) currentFragment).getWebView().onResume();
						((NewURLFragment) currentFragment).getWebView().resumeTimers();
						((NewURLFragment) currentFragment).getWebView().invokeJSMethode("onFocus");
					}
					if (currentFragment instanceof ProActiveCardFragment) {
						((ProActiveCardFragment) currentFragment).reload();
					}
					if (currentFragment instanceof TickerFragment) {
						((TickerFragment) currentFragment).showAdBannerChanged();
					}

					if (currentFragment instanceof RSSTapp) {
						((RSSTapp) currentFragment).initFragment();
					}

					if (currentFragment instanceof PhotosTapp) {
						((PhotosTapp) currentFragment).initFragment();
					}

					if (currentFragment instanceof ScheduleTapp) {
						((ScheduleTapp) currentFragment).initFragment();
					}


					if (lastFragment instanceof TickerFragment) {
						((TickerFragment) lastFragment).stopQRCodeTimer();
					}
										
					AnalyticsHelper.getTracker(SlitteApp.getAppContext())
							.sendView(((Tab) m_tlaListedTabs.getItem(position)).getText());
					
					m_iLastSelectedPage = position;
					
					Logger.e("selectListItemAndMarkIt3 " + m_iLastSelectedPage);

					m_tlaListedTabs.selectListItemAndMarkIt(position);
					
					//wenn wir von einem oder zu einem Bestellschein kommen, merkt diesen...
					if (isOrderFragment)
						onUpdateArticleInBasket();
				}
			};
	
			m_ptsTabNameStrip.setOnPageChangeListener(onPageChangeListener);
	
			
			if (Build.VERSION.SDK_INT >= 11) {
				// Set the number of pages that should be retained to either side of the
				// current page in the view hierarchy in an idle
				// state.
				m_vpMainViewPager.setOffscreenPageLimit(5);
			} else {
				m_vpMainViewPager.setOffscreenPageLimit(1);
			}
	
			m_slitteBroadcastReceiver = new SlitteBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Renrivo.android.slitte.broadcast_input_intent");
			registerReceiver(m_slitteBroadcastReceiver, filter);
	
			m_networkChangeBroadCast = new NetworkStateChangedBroadcastReceiver();
			registerReceiver(m_networkChangeBroadCast, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	
			// init
			usePush();
	
			versionCheck();
			
			if (SlitteApp.isSlitteProInt() == 2) {
				if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", false)) {
					staffLogin();
				}
				else {
					Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", false);	
				}
			}			
	
			Logger.e("selectListItemAndMarkIt1 " + m_iLastSelectedPage);

			m_tlaListedTabs.selectListItemAndMarkIt(0);
	
			// create push settings
			createPushPreferences();
	
			// init HockeyApp Manager which will check for updates
			HockeyAppManager.checkForUpdates(this);
	
			if (SlitteApp.getSettings() != null && SlitteApp.getSettings().isPrePaid() == true && SlitteApp.isSlittePro() == false) {
				Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);
				Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);
			}
			
			if (Build.VERSION.SDK_INT >= 18) {
				TaskExecutor.executeAsynchronous(new Runnable() {
					
					@Override
					public void run() {
						// Wenn ein BeaconProfil vorliegt, dann einmal upload starten
						if (DBBeaconManager.getInstance().hasBeacons()) {
							new Timer().schedule(new TimerTask() {
							    @Override
							    public void run() {
							    	BeaconHandler.getInstance().updateBeacons();
							    }

							}, 2000);
						}
					}
				});				
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		m_DrawerToggle.syncState();
	}	

	private void scheduleUpdate() {
		Logger.enter();

		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true)) {
					startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All));
					Preferences.setPreference(SlitteApp.getAppContext(), "first_start", false);
				}
			}
		}, 2000);

		if (SlitteApp.isProductDevice()) {
			// on emulators, request root access
			if (SlitteApp.isEmulator()) {
				try {
					Runtime.getRuntime().exec("su");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			

			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (m_takeASelfieEventFired < 2) {
						m_takeASelfieEventFired = 3;
						takeScreenshots();
					}
				}
			}, 30000);
		}
	}

	@Override
	public void onAttachedToWindow() {
		Logger.enter();
		super.onAttachedToWindow();

		scheduleUpdate();
	}

}
