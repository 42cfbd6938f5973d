package com.Renrivo.android.slitte;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.broadcast.NetworkStateChangedBroadcastReceiver;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnCheckTickerItemBluetooth;
import com.Renrivo.android.slitte.events.OnLinkedAccountsEvent;
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.HockeyAppManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.manager.TestpushManager;
import com.Renrivo.android.slitte.manager.TickerResManager;
import com.Renrivo.android.slitte.service.AppStartAudioService;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.squareup.otto.Subscribe;
import java.util.List;

/**
 * <p>
 * The main activity for Slitte.
 * </p>
 */
public class SlitteActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, IClientVersionChecker,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {


	/**
	 * This pager adapter contains all informations and content of the tapps / web views. Access to the content of the tapps is
	 * realized through sub classes within the pager adapter.
	 */
	private SectionPagerAdapter m_spaViewPagerAdapter = null;

	/**
	 * This is the broadcast receiver for this activity.
	 * 
	 */
	private SlitteBroadcastReceiver m_slitteBroadcastReceiver = null;

	/**
	 * This is the broadcast receiver for network connection state changes.
	 */
	private NetworkStateChangedBroadcastReceiver m_networkChangeBroadCast = null;

	/**
	 * The view pager is for handling to switch between the tapps contents.
	 */
	private FixedViewPager m_vpMainViewPager = null;

	/**
	 * This is the last by the user clicked tapp / selected page item. It can be needed for some calculations on some resume.
	 * 
	 */
	private int m_iLastSelectedPage = 0;

	/**
	 * UI Helper for performing the facebook login
	 */
	private UiLifecycleHelper m_uiHelper = null;

	/**
	 * This client is for getting google play services location data.
	 */
	private LocationClient m_locationClient = null;

	/**
	 * This boolean is true, if the account data is requested for a location account.
	 */
	private boolean m_isLocationAccount = false;

	@Override
	protected void onResume() {
		Logger.enter();

		super.onResume();

		m_uiHelper.onResume();

		StaticMethods.saveLastKownLocation(m_locationClient);

		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(6515);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		try {
			EventBus.getInstance().register(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		if (SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
			enableNFC();
		}

		EventBus.getNotificationInstance().register(this);

		if (!SlitteApp.isActivityInForground()) {
		}

		SlitteApp.setIsActivityInForground(true);

		onProCard(null);

		checkAccountButtonState(m_isLocationAccount);

		checkAudioButtonState();

		try {
			// Workaround: Facebook onFocus
			if (m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) instanceof NewURLFragment
					&& (NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) != null
					&& ((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView() != null) {
				((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView().facebookReload();
			}

			if (Build.VERSION.SDK_INT >= 19
					&& Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false)) {
				EventBus.getInstance().post(new OnWebViewDebuggingChanged());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		HockeyAppManager.checkForCrashes(this);

		// Open the tapp passed by id in the intent
		if (getIntent() != null && getIntent().hasExtra("PREF_LAST_SELECTED_TAPP")) {
			int tappId = getIntent().getIntExtra("PREF_LAST_SELECTED_TAPP", 0);
			getIntent().removeExtra("PREF_LAST_SELECTED_TAPP");
			onSelectTabEvent(new OnSelectTapEvent(tappId));
		}
		// Open a tapp by type, when received the NotificationIntent
		if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION")) {
			if (getIntent().hasExtra("id") && getIntent().hasExtra("type")) {
				String type = getIntent().getStringExtra("type");
				if (type != null && (type.equalsIgnoreCase("1") || type.contains("rss-"))) {
					if (type.equalsIgnoreCase("1")) {
						type = "Ticker";
					}
					final String tmpTappName = type.replace("rss-", "");
					m_vpMainViewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							EventBus.getInstance().post(new OnSelectTapEvent(tmpTappName, null));
						}

					}, 200);
					setIntent(null);
				}
			} else if (getIntent().hasExtra("type")) {
				String type = getIntent().getStringExtra("type");
				if (type != null && type.equalsIgnoreCase("ShowTapp")) {
					final String tapp = getIntent().getStringExtra("tappname");
					if (tapp != null) {
						m_vpMainViewPager.postDelayed(new Runnable() {
							@Override
							public void run() {
								EventBus.getInstance().post(new OnSelectTapEvent(tapp, null));
							}

						}, 200);
						setIntent(null);
					}
				}
			}
		} else if (getIntent() != null && getIntent().getAction() != null
				&& (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED
						.equals(getIntent().getAction()))) {
			if (!SlitteApp.isSlittePro()) {
				onNFCReceivedFromService(new OnNFCReceivedFromSystemIntentEvent(getIntent()));
			}
		} else if (getIntent() != null && getIntent().getAction() != null
				&& getIntent().getAction().equals("com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI")) {
			int iClickAction = getIntent().getIntExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", 0);
			if (iClickAction > 0) {
				String param = getIntent().getStringExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM");
				onSelectTabEvent(new OnSelectTapEvent(param, null));
				// do not open the tapp everytime the activity is being resumed
				setIntent(null);
			}
		} else if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("INTENT_ACTION_CHAYNS_PROTOCOL")) {
			Uri data = getIntent().getData();
			if (data != null) {
				String server = data.getAuthority();
				if (server != null && server.equalsIgnoreCase("selectTapp")) {
					if (data.getQueryParameter("InternalName") != null) {
						String internalName = data.getQueryParameter("InternalName");
						onSelectTabEvent(new OnSelectTapEvent(internalName, null));
						// do not open the tapp everytime the activity is being
						// resumed
						setIntent(null);
					} else if (data.getQueryParameter("ShowName") != null) {
						String showName = data.getQueryParameter("ShowName");
						onSelectTabEvent(new OnSelectTapEvent(showName, null));
						// do not open the tapp everytime the activity is being
						// resumed
						setIntent(null);
					} else if (data.getQueryParameter("TappID") != null) {
						String strTappID = data.getQueryParameter("TappID");
						int tappId = -1;
						try {
							tappId = Integer.parseInt(strTappID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tappId > 0) {
							onSelectTabEvent(new OnSelectTapEvent(tappId));
							// do not open the tapp everytime the activity is
							// being resumed
							setIntent(null);
						}
					} else if (data.getQueryParameter("Position") != null) {
						String position = data.getQueryParameter("Position");
						onSelectTabEvent(new OnSelectTapEvent(position, null));
						// do not open the tapp everytime the activity is being
						// resumed
						setIntent(null);
					}
				}
			}
		}

		onUpdateArticleInBasket();

		if (SlitteApp.isSlittePro()
				&& Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false)) {
		}

		EventBus.getInstance().post(new OnCheckTickerItemBluetooth());
	}

	@Override
	protected void onStart() {
		Logger.enter();
		super.onStart();
		if (StaticMethods.checkPlayServices(this)) {
			if (m_locationClient != null) {
				m_locationClient.connect();
			}
		}
		if (SlitteApp.getSettings().getSendTestPush() == 1) {
			TestpushManager.getInstance().handleTestpush();
		}
	}
	

	public void checkAccountButtonState(final boolean _locationAccount) {
		Logger.enter();

		if (LoginManager.getInstance().isLoggedIn()) {
			final Runnable asyncTask = new Runnable() {

				@Override
				public void run() {
					m_isLocationAccount = _locationAccount;
					AccountManager.getInstance().getAccountData(m_isLocationAccount);
				}
			};
			TaskExecutor.executeAsynchronous(asyncTask);
		}
	}

	public boolean isLocationAccount() {
		return m_isLocationAccount;
	}

	@Subscribe
	public void onAccountEvent(OnLinkedAccountsEvent _event) {
		Logger.enter();
		checkAccountButtonState(m_isLocationAccount);
	}

	@Override
	protected void onRestart() {
		Logger.enter();
		super.onRestart();
		try {
			EventBus.getInstance().register(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		int iItem = m_vpMainViewPager.getCurrentItem();
		if (m_spaViewPagerAdapter.getItem(iItem) instanceof NewURLFragment) {
			ChaynsWebView webView = ((NewURLFragment) m_spaViewPagerAdapter.getItem(iItem)).getWebView();
			if (webView != null) {
				webView.invokeJSMethode("onFocus");

				if (Build.VERSION.SDK_INT >= 11) {
					webView.onResume();
					webView.resumeTimers();
				}
			}
		}
		// Reload NewURLFragment on Foreground
		if (SlitteApp.isReloadOnForground()) {
			// Check if data didn't get renewed on the splashscreen already
			if (!SlitteApp.IsSplashscreenGetSlitteData()) {
				LoginManager.getInstance().renewWebToken();
			}
			SlitteApp.setIsSplashscreenGetSlitteData(false);
			SlitteApp.setReloadOnForground(false);
		}

		setFBLoginIcon();
	}

	@Override
	protected void onPause() {
		Logger.enter();

		super.onPause();

		m_uiHelper.onPause();

		EventBus.getNotificationInstance().unregister(this);

		SlitteApp.setIsActivityInForground(false);

		SlitteApp.setAppFromBackground(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.enter();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Some custom action if the app went to the background.
	 */
	private void onWentToBackground() {
		Logger.enter();
		// Stop the live GPS scanning of the last selected web view
		if (m_spaViewPagerAdapter != null) {
			Fragment lastFragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
			if (lastFragment instanceof NewURLFragment && ((NewURLFragment) lastFragment).getWebView() != null) {
				if (((NewURLFragment) lastFragment).getWebView().isGPSScanning()) {
					((NewURLFragment) lastFragment).getWebView().getLiveGeoLocation(false, null);
				}
			}
		}

		TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				Logger.enter();

				final ActivityManager activityManager = (ActivityManager) SlitteActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
				final List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
				if (appProcesses != null) {
					final String packageName = SlitteActivity.this.getPackageName();
					for (final RunningAppProcessInfo appProcess : appProcesses) {
						if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
							Logger.e("App in Foreground");
							return null;
						}
					}

					// activity went to the background
					SlitteApp.setReloadOnForground(true);
					SlitteApp.setIsSplashscreenGetSlitteData(false);
				} else {
					Logger.e("App Killed");
				}
				return null;
			}
		});

	}

	@Override
	protected void onStop() {
		Logger.enter();
		super.onStop();

		if (m_locationClient != null) {
			m_locationClient.disconnect();
		}

		onWentToBackground();

		if (m_spaViewPagerAdapter != null) {

			for (int i = 0; i < m_spaViewPagerAdapter.getCount(); i++) {
				Fragment f = m_spaViewPagerAdapter.getItem(i);
				if (f instanceof NewURLFragment) {
					ChaynsWebView webView = ((NewURLFragment) f).getWebView();
					if (webView != null) {
						webView.invokeJSMethode();
						webView.onPause();
					}
				}
			}
			Fragment fragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
			if (fragment != null) {
				Tab tab = fragment.getArguments().getParcelable("TAB_ARGS_PARCEL");
				if (tab != null) {
					Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LAST_SELECTED_TAPP", tab.getTappID());
				}
			}
		}
		// Update Artikel in Order Basket
		EventBus.getInstance().post(new OnUpdateArticleInBasketEvent());

		TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Logger.enter();

				final Intent intent = new Intent(SlitteActivity.this, AudioStreamService.class);
				intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");

				final ActivityManager activityManager = (ActivityManager) SlitteActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
				final List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
				if (appProcesses != null) {
					final String packageName = SlitteActivity.this.getPackageName();
					for (final RunningAppProcessInfo appProcess : appProcesses) {
						if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
							// App in Foreground
							return null;
						}
					}
					// App in Background
					if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", false)) {
						SlitteActivity.this.startService(intent);
					}
					SlitteActivity.this.stopService(new Intent(SlitteApp.getAppContext(), AppStartAudioService.class));
				} else {
					// App killed
					if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", false) && SlitteApp.isPlayStream()) {
						SlitteActivity.this.startService(intent);
					}
					SlitteActivity.this.stopService(new Intent(SlitteApp.getAppContext(), AppStartAudioService.class));
				}
				return null;
			}

		});
		SlitteApp.setAppFromBackground(true);

		BeaconHandler.getInstance().restartBeaconMonitoring();
	}

	@Override
	protected void onDestroy() {
		Logger.enter();

		SlitteApp.setAppFromBackground(false);
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(com.Renrivo.android.slitte.manager.NotificationManager.NOTI_WELCOME);

		try {
			SlitteActivity.super.onDestroy();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (m_uiHelper != null) {
			m_uiHelper.onDestroy();
		}

		if (m_vpMainViewPager != null) {
			int iItem = m_vpMainViewPager.getCurrentItem();
			if (m_spaViewPagerAdapter.getItem(iItem) instanceof NewURLFragment) {
				ChaynsWebView webView = ((NewURLFragment) m_spaViewPagerAdapter.getItem(iItem)).getWebView();
				if (webView != null) {
					webView.invokeJSMethode("onFocus");

					if (Build.VERSION.SDK_INT >= 11) {
						webView.onResume();
						webView.resumeTimers();
					}
				}
			}
		}

		if (m_slitteBroadcastReceiver != null) {
			try {
				unregisterReceiver(m_slitteBroadcastReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (m_networkChangeBroadCast != null) {
			try {
				unregisterReceiver(m_networkChangeBroadCast);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			EventBus.getInstance().post(new OnStopDataTransferEvent());
			EventBus.getInstance().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		if (Preferences.getPreference(SlitteApp.getAppContext(), "slitte_pro_int", 0) == 2) {
			staffLogout();
		}

		if (SlitteApp.isPlayStream()) {
			Intent intent = new Intent(this, AudioStreamService.class);
			intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
			startService(intent);
		}

		TaskExecutor.executeAsynchronous(new Runnable() {
			@Override
			public void run() {
				OrderArticleResManager.getInstance().resetResources();
				// Clear tickerData and tickerImages
				TickerResManager.getInstance().clearCache();

				// reset image loader
				ImageLoader.getInstance().clearInstance();
				ImageLoader.getInstance().clearCache();
			}
		});

		DBTabsManager.getInstance().close();
	}

}
