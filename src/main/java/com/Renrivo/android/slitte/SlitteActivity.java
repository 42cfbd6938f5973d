/*
 * Runs the app's main screen: a view pager of tab fragments with a sliding title strip, a left
 * drawer listing the same tabs, and an action bar whose items (basket, audio stream, web button,
 * card actions, login) are refreshed from many places. Bus events reach the @Subscribe methods,
 * which commonly do slow work through TaskExecutor on a background thread and come back to the UI
 * with runOnUiThread or the main-looper handler. Lifecycle methods register and release the bus,
 * both broadcast receivers and the location client. They also route incoming intents (notification
 * taps, NFC tags, links, beacon taps) to onSelectTabEvent or to the card lookup methods.
 * m_iLastSelectedPage is the shared notion of the current page, and the menu-item fields stay null
 * until onCreateOptionsMenu runs, which is why many handlers test them before use; switching
 * between user, admin and service mode in the drawer header rewrites the settings' group flags and
 * rebuilds the tab list through onTabsChangedEvent.
 */
package com.Renrivo.android.slitte;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver;
import com.Renrivo.android.C2DMLibrary.C2DMessaging;
import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.ClientVersionChecker;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.slitte.App.Manifest;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.adapters.TabListAdapter;
import com.Renrivo.android.slitte.broadcast.NetworkStateChangedBroadcastReceiver;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.dialog.DialogKioskModePassword;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.events.OnCheckKioskModeAccount;
import com.Renrivo.android.slitte.events.OnCheckTickerItemBluetooth;
import com.Renrivo.android.slitte.events.OnCheckedInEvent;
import com.Renrivo.android.slitte.events.OnFileChooserEvent;
import com.Renrivo.android.slitte.events.OnLinkedAccountsEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnProgressBarActiveEvent;
import com.Renrivo.android.slitte.events.OnReinitEvent;
import com.Renrivo.android.slitte.events.OnRemoveCardEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnSendOrderCompleteEvent;
import com.Renrivo.android.slitte.events.OnShowCheckinItem;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnShowOrderItemEvent;
import com.Renrivo.android.slitte.events.OnShowPlayPauseButton;
import com.Renrivo.android.slitte.events.OnShowToastEvent;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnTakeASelfie;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.fragments.New.PhotosTapp;
import com.Renrivo.android.slitte.fragments.New.RSSTapp;
import com.Renrivo.android.slitte.fragments.New.ScheduleTapp;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.fragments.OrderArticleOverviewFragment;
import com.Renrivo.android.slitte.fragments.Pro.ProActiveCardFragment;
import com.Renrivo.android.slitte.fragments.TickerFragment;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.HockeyAppManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.NFCManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.manager.TestpushManager;
import com.Renrivo.android.slitte.manager.TickerResManager;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.network.events.OnEventsChangedEvent;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.service.AppStartAudioService;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.NewChaynsRequestHandler;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.ProfilePictureView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.squareup.otto.Subscribe;
import de.keyboardsurfer.android.widget.crouton.Style;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * The main activity for Slitte.
 * </p>
 */
@SuppressWarnings("deprecation")
public class SlitteActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
		IClientVersionChecker, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Intent action that onResume matches, using the same literal, to read the intent's data Uri
	 * as a link: when the Uri's authority is selectTapp, the first query parameter present out of
	 * InternalName, ShowName, TappID and Position picks the tab to open.
	 */
	public static final String INTENT_ACTION_CHAYNS_PROTOCOL = "INTENT_ACTION_CHAYNS_PROTOCOL";

	/**
	 * Root drawer layout; closed by tab selection, back presses and the mode toggles, and opened
	 * after tab rebuilds when an event asks for it.
	 */
	private DrawerLayout m_DrawerLayout;
	/**
	 * Ties the drawer to the action bar home button; onOptionsItemSelected offers every menu click
	 * to it first, and onPostCreate syncs its indicator.
	 */
	private ActionBarDrawerToggle m_DrawerToggle;
	/**
	 * Supplies the pager's fragments. In onCreate and onTabsChangedEvent it is filled from the
	 * same list as the drawer adapter, so a page index and a drawer adapter index name the same
	 * tab; drawer click positions are larger by the header count.
	 */
	private SectionPagerAdapter m_spaViewPagerAdapter;

	/**
	 * Drawer list. It carries one header view added by setLeftMenuHeader, so click positions equal
	 * page index plus getHeaderViewsCount().
	 */
	private ListView m_lvLeftMenu;
	/**
	 * Header view inflated once by the first setLeftMenuHeader call and reused afterwards;
	 * onAccountDataLoaded looks up the balance text in it, so it has to exist before that event is
	 * handled.
	 */
	private View m_llLeftMenuHeader;
	/**
	 * Drawer adapter holding Tab objects; getItem(i) is read as the tab of pager page i in
	 * onPageSelected, the broadcast receiver, markTapp and onTabsChangedEvent.
	 */
	private TabListAdapter m_tlaListedTabs;
	/**
	 * True for 500 ms after a first back press handled by exit(); a second press inside that
	 * window moves the task to the back.
	 */
	private boolean m_bHasClickedBack = false;
	/**
	 * Created lazily in exit() and reused, so the second back press can cancel the same toast the
	 * first one showed.
	 */
	private Toast m_toast;
	/**
	 * Receives the app's input broadcasts; registered in onCreate with a permission requirement
	 * and unregistered in onDestroy.
	 */
	private SlitteBroadcastReceiver m_slitteBroadcastReceiver;
	/**
	 * Listens for connectivity changes from onCreate until onDestroy.
	 */
	private NetworkStateChangedBroadcastReceiver m_networkChangeBroadCast;

	/**
	 * Card-related menu items, null until onCreateOptionsMenu runs. onProCard, onRemoveCard,
	 * onCheckKioskModeAccount and the remove-card option change their visibility.
	 */
	private MenuItem m_miProMoney;
	private MenuItem m_miRemoveCard;
	private MenuItem m_miUnchardCard;

	//main menu ITEM
	private MenuItem m_miBookings;
	/**
	 * Action button whose text comes from ActionBarWebButtonManager, keyed by pager index; it is
	 * hidden on each page change and shown again 200 ms later only if the new page has an entry.
	 */
	private MenuItem m_miWebButton;

	/**
	 * Remaining action bar items, all reassigned each time onCreateOptionsMenu runs, which also
	 * happens after every drawer open or close because those invalidate the menu.
	 */
	private MenuItem m_miAccountMoney;
	private MenuItem m_miPlayStream;
	private MenuItem m_miFBLogin;
	private MenuItem m_miOrderBasket;
	private MenuItem m_miFBName;
	private MenuItem m_miQRCode;
	private MenuItem m_miCreateShortcut;

	/**
	 * Bound to the main looper, so runnables posted with postDelayed run on the UI thread even
	 * when they are posted from a background task.
	 */
	private Handler m_handler;

	/**
	 * The pager; its current item is what onNFCReceivedFromService, onBackPressed, pullToRefresh
	 * and the web button read, while other paths go by m_iLastSelectedPage.
	 */
	private FixedViewPager m_vpMainViewPager;
	/**
	 * Title strip bound to the pager; it also records the login state passed to setViewPager,
	 * which onTabsChangedEvent compares with the current state.
	 */
	private PagerSlidingTabStrip m_ptsTabNameStrip;

	/**
	 * Web file-chooser callback stored by onFileChooserEvent. onActivityResult hands it exactly
	 * one value, the picked Uri or null, and then clears it, whichever request code comes back.
	 */
	private ValueCallback<Uri> m_uploadMessage;
	/**
	 * Uri reported to the chooser callback when the chooser result arrives with no Intent at all.
	 */
	private Uri m_uploadImageUri;
	/**
	 * Counts OnTakeASelfie events up to 2; the value 3 means takeScreenshots has been started.
	 * Each of the three timers that can start it (30 s in scheduleUpdate, 30 s in
	 * prepareProductSettings, 5 s in onTakeASelfie) sets 3 before calling it, and none of them
	 * fires once the value is 3, so screenshots are taken at most once per instance.
	 */
	private int m_takeASelfieEventFired = 0;

	/**
	 * Index of the page treated as current, starting at 0. onPageSelected, onItemClick and
	 * onSelectTabEvent write it; the basket logic, onStop, the card lookups, onTabsChangedEvent
	 * and the broadcast receiver read it to find the current fragment or tab.
	 */
	private int m_iLastSelectedPage = 0;

	/**
	 * Facebook lifecycle helper; onCreate, onResume, onPause, onActivityResult,
	 * onSaveInstanceState and onDestroy each forward to it.
	 */
	private UiLifecycleHelper m_uiHelper;

	// Location Client
	private LocationClient m_locationClient = null;

	/**
	 * Staff login dialog shown by staffLogin. While it is non-null a staff login is pending:
	 * onProCard treats a recognised card as that login, and onLoggedInEvent dismisses and clears
	 * it after a successful login.
	 */
	private Dialog m_dlgProModus = null;
	/**
	 * Dialog shown when a logged-in account is not staff; set by onLoggedInEvent and cleared by
	 * its OK button. onTabsChangedEvent stores the staff-restart flag only while both dialog
	 * fields are null.
	 */
	private Dialog m_dlgProModusOk = null;

	/**
	 * Last value passed to checkAccountButtonState; written inside its background runnable, so
	 * isLocationAccount reports the new value only after that task has run.
	 */
	private boolean m_isLocationAccount = false;

	/**
	 * Activity-wide progress indicator, shown while the mode toggles reload data and hidden on
	 * page changes and after tab rebuilds.
	 */
	private ProgressBar m_pbSlitteActivity = null;

	/**
	 * Set by toggleAdminMode while a mode switch is applied, and cleared when the rebuilt tabs are
	 * applied or when no switch was needed.
	 */
	private boolean m_isChangeAdminMode = false;

	/**
	 * Title for the account-name menu item, kept here so onCreateOptionsMenu can restore it after
	 * the menu is rebuilt; null means no title is shown.
	 */
	private String m_fbMenuItemValue = null;

	/**
	 * Current drawer-header mode, changed only by the radio group in the header. It decides which
	 * header text shows, whether the shortcut item is visible, and whether tab rebuilds jump to
	 * the tab with tapp id 5925.
	 */
	private Globals.eUserModes m_userMode = Globals.eUserModes.User;

	/**
	 * Request code for the Bluetooth enable request; when a result comes back under it and
	 * Bluetooth is on, onActivityResult refreshes the beacons.
	 */
	public static int INTENT_BLUETOOTH_ACTIVATED = 15;

	/**
	 * Builds the screen in a fixed order: Facebook helper and session first, then the layout, the
	 * pager filled with the first-start tab list, the drawer list built from that same list, the
	 * page listener, both receivers, push registration and the version check. In pro mode 2 the
	 * staff login dialog opens unless the restart flag is set; in that case the flag is consumed
	 * instead, so one restart skips the login once.
	 */
	@Override
	protected void onCreate(Bundle _args) {
		Logger.enter();

		// Cleared here and set again by onPause, onStop and exit, so the flag reads true while the
		// activity is away from the screen.
		SlitteApp.setAppFromBackground(false);

		// avoid two fragments of the same class when state is restored
		if (_args != null && m_spaViewPagerAdapter != null)
			m_spaViewPagerAdapter.clearAllFragments();
		
		super.onCreate(_args);
		
			m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
			m_uiHelper.onCreate(_args);
	
			LoginManager.getInstance().getSession(this, _args);
			
			// The activity is both connection and failure listener. The client is connected in
			// onStart when Play services are available and disconnected in onStop; onConnected
			// then saves the last location and may show the check-in dialog.
			m_locationClient = new LocationClient(this, this, this);
			SlitteApp.setGPSManager(this);
			
			setContentView(R.layout.activity_main);
	
			m_pbSlitteActivity = (ProgressBar) findViewById(R.id.pbSlitteActivity);
			
			// Tints the progress spinner with the Percent100 colour; SRC_ATOP keeps the drawable's
			// shape and replaces only its colour.
			m_pbSlitteActivity.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
	
			m_vpMainViewPager = (FixedViewPager) findViewById(R.id.main_view_pager);
			m_ptsTabNameStrip = (PagerSlidingTabStrip) findViewById(R.id.main_pager_title_strip);
	
			// Converts 4 dp to pixels and truncates: density 1.5 gives 6 px, density 2.0 gives 8
			// px.
			int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f,
					getResources().getDisplayMetrics());
			m_vpMainViewPager.setPageMargin(pageMargin);
	
			m_ptsTabNameStrip.setIndicatorColor(getResources().getColor(R.color.tabstrip_indicator));
			m_ptsTabNameStrip.setIndicatorHeight((int)getResources().getDimension(R.dimen.pagestrip_indicator_height));
			m_ptsTabNameStrip.setUnderlineColorResource(R.color.tabstrip_underline);
			m_ptsTabNameStrip.setUnderlineHeight(2);
			m_ptsTabNameStrip.setDividerColor(getResources().getColor(R.color.tabstrip_divider));
	
			m_handler = new Handler(getMainLooper());
	
			// The facebookConnect setting: 0 forces a logout, 2 starts a login at once, and any
			// other value leaves the current session alone.
			if (SlitteApp.getSettings().getFacebookConnect() == 0) {
				LoginManager.getInstance().logout(false);
			} else if (SlitteApp.getSettings().getFacebookConnect() == 2) {
				LoginManager.getInstance().login(this, true);
			}
	
			// The initial tabs come from getFirstStartTapps, and the same list is passed to the
			// drawer adapter below, so pager and drawer start in identical order. Later changes
			// arrive through onTabsChangedEvent.
			m_spaViewPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), m_vpMainViewPager);
			ArrayList<Tab> alAllTabs = SlitteApp.getFirstStartTapps();
			m_spaViewPagerAdapter.updateAllTabs( alAllTabs );
	
			m_vpMainViewPager.setAdapter(m_spaViewPagerAdapter);
			// Passing the login state lets the strip remember it; onTabsChangedEvent rebinds the
			// strip when getFacebookConnect() no longer matches isLoggedIn().
			m_ptsTabNameStrip.setViewPager(m_vpMainViewPager, LoginManager.getInstance().isLoggedIn());
			
			m_DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			// Opening or closing the drawer invalidates the options menu, which makes the
			// framework rebuild it through onCreateOptionsMenu; every menu-item field is then
			// replaced and its visibility derived again.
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
	
			// Adds the header before setAdapter because on older platform versions a ListView
			// refuses addHeaderView once an adapter is set. This runs on the UI thread, where
			// runOnUiThread executes its body at once, so the header already exists when the
			// adapter is attached.
			setLeftMenuHeader();
	
			m_lvLeftMenu.setAdapter(m_tlaListedTabs);
			m_lvLeftMenu.setOnItemClickListener(this);
			m_lvLeftMenu.setDrawingCacheBackgroundColor(getResources().getColor(R.color.slidingmenu_background));
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				m_lvLeftMenu.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			}
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				m_lvLeftMenu.setSelector(new ColorDrawable(Color.parseColor("#555555")));
			}
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(R.string.location_name);
			getSupportActionBar().setElevation(0);
			
			// On each selection the listener winds down the page being left (GPS scan, Bluetooth
			// callback, NFC, ticker QR timer) and wakes up the page being entered, and only then
			// records the new index.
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
					
					// The web button is hidden first and made visible 200 ms later only if
					// ActionBarWebButtonManager has an entry for the new page; its text is read
					// for the pager's current item.
					if (m_miWebButton != null) {
						m_miWebButton.setVisible(false);
						
						if (ActionBarWebButtonManager.getInstance().getItem(position) != null) {
							m_lvLeftMenu.postDelayed(new Runnable() {

								@Override
								public void run() {
									m_miWebButton.setVisible(true);
								}
								
							}, 200);

							// The custom action view exists only when onCreateOptionsMenu ran on
							// API 11 or later; otherwise the text goes into the plain menu title.
							if (m_miWebButton.getActionView() != null) {
								TextView text = (TextView)m_miWebButton.getActionView().findViewById(R.id.tvTitle);
								text.setText(ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()).strButtonText);
								text.invalidate();								
							}
							else
								m_miWebButton.setTitle(ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()).strButtonText);
						}
					}					
					
					// True when either the page being left or the one being entered is the order
					// overview; the basket is then refreshed at the end, once m_iLastSelectedPage
					// holds the new index.
					boolean isOrderFragment = false;
					
					Fragment currentFragment = m_spaViewPagerAdapter.getItem(position);
					// Looked up with the old index, because m_iLastSelectedPage is only updated
					// further down; moving that update earlier would make lastFragment the same as
					// currentFragment.
					Fragment lastFragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
					
					if (lastFragment instanceof OrderArticleOverviewFragment)
						isOrderFragment = true;
					
					if (currentFragment instanceof OrderArticleOverviewFragment)
						isOrderFragment = true;

					// Leaving a web page: a running live GPS scan is stopped, its Bluetooth
					// callback is dropped and, outside pro mode, NFC is switched off through the
					// bus, where onNFCEvent calls disableNFC.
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
					
					// Any active Bluetooth scan is stopped on every page change, whichever pages
					// are involved.
					if (BluetoothManager.getInstance().isActive())
						BluetoothManager.getInstance().stopScan();
					
					// Entering a web page reloads it without forcing, resumes the web view and its
					// timers that onStop paused, and calls the page's onFocus script.
					if (currentFragment instanceof NewURLFragment && ((NewURLFragment) currentFragment).getWebView() != null) {
						((NewURLFragment) currentFragment).getWebView().reload(false);
						((NewURLFragment) currentFragment).getWebView().onResume();
						((NewURLFragment) currentFragment).getWebView().resumeTimers();
						((NewURLFragment) currentFragment).getWebView().invokeJSMethode("onFocus");
					}
					// The native fragment types each run their own refresh when they become
					// visible.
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

					// A ticker page being left has its QR timer stopped.
					if (lastFragment instanceof TickerFragment) {
						((TickerFragment) lastFragment).stopQRCodeTimer();
					}
										
					// The view is tracked under the text of the drawer tab at the same index.
					AnalyticsHelper.getTracker(SlitteApp.getAppContext())
							.sendView(m_tlaListedTabs.getItem(position).getText());
					
					m_iLastSelectedPage = position;
					
					Logger.e("selectListItemAndMarkIt3 " + m_iLastSelectedPage);

					// Marks the drawer row by page index, without the header offset, because the
					// adapter index equals the page index.
					m_tlaListedTabs.selectListItemAndMarkIt(position);
					
					//wenn wir von einem oder zu einem Bestellschein kommen, merkt diesen...
					if (isOrderFragment)
						onUpdateArticleInBasket();
				}
			};
	
			// Set on the strip rather than on the pager: the strip takes the pager's listener slot
			// for itself and forwards page events to this delegate, so a listener set directly on
			// the pager would replace the strip's own.
			m_ptsTabNameStrip.setOnPageChangeListener(onPageChangeListener);
	
			// Keeps up to five pages on each side alive, eleven in all, so fragments and their web
			// views survive swipes across them; older versions keep one page on each side.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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
			// nur Absender mit der Signatur-Berechtigung der App (C2DMReceiver) erreichen ihn
			registerReceiver(m_slitteBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
	
			m_networkChangeBroadCast = new NetworkStateChangedBroadcastReceiver();
			registerReceiver(m_networkChangeBroadCast, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	
			// init
			usePush();
	
			versionCheck();
			
			// In pro mode 2 the staff login opens on every create unless onTabsChangedEvent stored
			// the restart flag; the flag is consumed here, so only the create right after it skips
			// the login.
			if (SlitteApp.isSlitteProInt() == 2) {
				if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", false)) {
					staffLogin();
				}
				else {
					Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART", false);	
				}
			}			
	
			Logger.e("selectListItemAndMarkIt1 " + m_iLastSelectedPage);

			// Marks the first drawer row to match page 0, which the pager shows initially.
			m_tlaListedTabs.selectListItemAndMarkIt(0);
	
			// create push settings
			createPushPreferences();
	
			// init HockeyApp Manager which will check for updates
			HockeyAppManager.checkForUpdates(this);
	
			// For a prepaid setup outside pro mode, net payment is switched on and first_order is
			// cleared; onSlitteDataDownloadComplete repeats this after every download.
			if (SlitteApp.getSettings() != null && SlitteApp.getSettings().isPrePaid() == true && SlitteApp.isSlittePro() == false) {
				Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);
				Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);
			}
			
			// Beacon work needs API 18, where Bluetooth LE arrived. The database check runs on a
			// background thread, and when beacons are stored the update starts 2 s later on the
			// Timer's own thread, not the UI thread.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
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

	/**
	 * Syncs the drawer indicator after any restore, so it matches whether the drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		m_DrawerToggle.syncState();
	}	

	/**
	 * Called from onAttachedToWindow. On the very first app start (first_start still true) it
	 * requests all data 2 s later and clears the flag, so later attaches skip the request. On
	 * product devices it also arms the 30 s screenshot timer described at m_takeASelfieEventFired.
	 */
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

	/**
	 * Runs each time the window is attached; that is where the first-start data request and the
	 * screenshot timer are scheduled.
	 */
	@Override
	public void onAttachedToWindow() {
		Logger.enter();
		super.onAttachedToWindow();

		scheduleUpdate();
	}

	/**
	 * Registers on both buses before anything posts or handles events, refreshes card, account and
	 * audio state, then acts on the current intent once the pager and its fragments are live.
	 * Handled intents are cleared or lose their extra, so the next resume does not open the same
	 * tab again.
	 */
	@Override
	protected void onResume() {
		Logger.enter();

		super.onResume();

		m_uiHelper.onResume();

		StaticMethods.saveLastKownLocation(m_locationClient);

		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels any shown notification with id 6515 while the screen is visible; failures
			// are logged and ignored.
			notificationManager.cancel(6515);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		try {
			// Wrapped so a failing registration does not abort the resume. This bus is also
			// registered in onRestart and released only in onDestroy, so its events keep arriving
			// while the activity is stopped.
			EventBus.getInstance().register(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		// In pro mode with NFC hardware, foreground dispatch is enabled here because the platform
		// only accepts it while the activity is resumed.
		if (SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
			enableNFC();
		}

		// Released again in onPause, so banners posted on the notification bus reach this activity
		// only while it is resumed.
		EventBus.getNotificationInstance().register(this);

		if (!SlitteApp.isActivityInForground()) {
		}

		// Read by the delayed check-in dialog runnables, which show the dialog only while this
		// flag is true.
		SlitteApp.setIsActivityInForground(true);

		// Refreshes the pro card menu items; the handler returns at once outside pro mode.
		onProCard(null);

		checkAccountButtonState(m_isLocationAccount);

		checkAudioButtonState();

		// The Facebook web view reload applies only when the last selected page is a web page with
		// a web view.
		try {
			// Workaround: Facebook onFocus
			if (m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) instanceof NewURLFragment
					&& m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) != null
					&& ((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView() != null) {
				((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView().facebookReload();
			}

			// On API 19 and later, and only for page admins, the bus is told that web view
			// debugging may have changed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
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

		// The menu fields are still null on the first resume, so this does nothing then; once the
		// menu exists it re-evaluates the basket.
		onUpdateArticleInBasket();

		if (SlitteApp.isSlittePro()
				&& Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false)) {
		}

		EventBus.getInstance().post(new OnCheckTickerItemBluetooth());
	}

	/**
	 * The location client connects only when the Play services check passes; the test push runs on
	 * each start while the settings' send-test-push value is 1.
	 */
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
	
	/**
	 * Acts only while someone is logged in. Both the field update and the account data request run
	 * on a background thread, so isLocationAccount changes only after that task runs.
	 */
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

	/**
	 * Any change to linked accounts re-requests account data with the stored location-account
	 * flag.
	 */
	@Subscribe
	public void onAccountEvent(OnLinkedAccountsEvent _event) {
		Logger.enter();
		checkAccountButtonState(m_isLocationAccount);
	}

	/**
	 * Runs on return from the stopped state, before onStart and onResume. The current web page,
	 * paused in onStop, is resumed and told it has focus. If onWentToBackground found the app
	 * fully in the background, the web token is renewed unless the splash screen already loaded
	 * fresh data, and both flags are reset.
	 */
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

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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

	/**
	 * Releases only the notification bus and marks the activity as not in front; the main bus
	 * stays registered.
	 */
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
		// Stops the live GPS scan of the last selected web page, then checks on a background
		// thread whether any running process named like this package still has foreground
		// importance, for example when another activity of the app covers this one. Only when none
		// does is reload-on-foreground set, which onRestart acts on; a null process list is only
		// logged.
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

	/**
	 * Runs in order: location disconnect, the background check, pausing every web page, saving the
	 * current tab's tapp id, a basket update, an audio decision on a background thread, and a
	 * restart of beacon monitoring.
	 */
	@Override
	protected void onStop() {
		Logger.enter();
		super.onStop();

		if (m_locationClient != null) {
			m_locationClient.disconnect();
		}

		onWentToBackground();

		if (m_spaViewPagerAdapter != null) {

			// Every web page, not only the current one, has its script hook called and is paused;
			// onRestart and onPageSelected resume them.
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
			// The current page's tab, read from the fragment's TAB_ARGS_PARCEL argument, has its
			// tapp id saved in the PREF_LAST_SELECTED_TAPP preference; adapter fragments are
			// expected to carry arguments.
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

		// Decides the audio stream on a background thread with the same foreground test as
		// onWentToBackground. If the app is still in front nothing happens; otherwise the stream
		// is stopped unless playing in the background is allowed. A null process list stops it
		// only if it is playing, and the app-start audio service is stopped in both non-foreground
		// cases.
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

	/**
	 * Cleanup order: the welcome notification is cancelled, the super call is guarded, both
	 * receivers are unregistered (each guarded, since unregistering a receiver that is not
	 * registered throws), a stop event is posted before this instance leaves the bus, staff mode
	 * logs out, the stream stops, caches are cleared in the background and the tab database is
	 * closed last.
	 */
	@Override
	protected void onDestroy() {
		Logger.enter();

		SlitteApp.setAppFromBackground(false);
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(com.Renrivo.android.slitte.manager.NotificationManager.NOTI_WELCOME);

		try {
			super.onDestroy();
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

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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

		// Reads the stored slitte_pro_int value directly; a staff session in mode 2 is logged out,
		// so the next start asks for the staff login again.
		if (Preferences.getPreference(SlitteApp.getAppContext(), "slitte_pro_int", 0) == 2) {
			staffLogout();
		}

		if (SlitteApp.isPlayStream()) {
			Intent intent = new Intent(this, AudioStreamService.class);
			intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
			startService(intent);
		}

		// The caches are cleared on a background thread, possibly after this method has returned.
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

	//region Override Methods 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Each result goes to the Facebook helper first and is then matched against the request
		// codes below. The image-chooser check and the file-chooser if/else are independent, so an
		// image-chooser result also passes through the else branch.
		Logger.enter();
		m_uiHelper.onActivityResult(requestCode, resultCode, data);
		// The picked image is turned into a file path on a background thread and sent with
		// sendTakenPicture; if every step fails the path is null and is sent anyway.
		if (requestCode == NewChaynsRequestHandler.INTENT_IMAGE_CHOOSER) {
			TaskExecutor.executeAsynchronous(new Runnable() {
				
				@Override
				public void run() {
					String filePath = null;
	
					try {
						if (data != null && data.getData() != null) {
							Uri selectedImage = data.getData();
							// _data gives a local file path when the provider has one;
							// _display_name is only used to test whether that column exists.
							String[] filePathColumn = { "_data", "_display_name" };
				
							//Lets check the uri
							Cursor cursor = SlitteActivity.this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	
							// Uris from the older gallery provider are rewritten to the newer
							// provider's authority, so the prefix test below recognises them.
							if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider") ||
									selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
								selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
							}
	
							if (cursor != null) {
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								//if selected from google photos we have to save url bitmap to internal storage
								if (selectedImage.toString().startsWith("content://com.google.android.gallery3d") || selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")) {
                                    // For these photo providers the content is copied into
                                    // cache.png through getBitmap, but only when the display-name
                                    // column exists; otherwise filePath stays null.
                                    if(cursor.getColumnIndex(filePathColumn[1]) != -1) {

                                        filePath = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.png"), selectedImage);
                                    }
                                }else {
									// For other providers the value of the _data column is used as
									// the path.
									filePath = cursor.getString(columnIndex);
									cursor.close();
								}
	
							} else {
								// Without a cursor the Uri itself is copied into cache.png,
								// provided it is not empty.
								if (selectedImage != null && selectedImage.toString().length() > 0) {
									filePath = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.png"), selectedImage);
								}
	
							}
						} else {
							// With no returned data, the camera-picture path for cache.jpg is
							// sent, which expects that file to have been written there already.
							filePath = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture,"cache.jpg");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	
					SlitteDataConnector sdcDataConnector = new SlitteDataConnector();
					sdcDataConnector.sendTakenPicture(filePath);
				}
			});
			
		}
		
		// A file-chooser result with no Intent falls back to m_uploadImageUri; any result code
		// other than RESULT_OK turns the value into null.
		if (requestCode == ChaynsWebView.FILECHOOSER_RESULTCODE) {
			
			if (m_uploadMessage != null) {
				Uri result = null;
				if(data == null) {
					result = m_uploadImageUri;
				}else {
					result = data.getData();
				}

				result = resultCode == RESULT_OK ? result : null;

				m_uploadMessage.onReceiveValue(result);
				m_uploadMessage = null;
			}
		} else {

			// Any other request code cancels a pending chooser callback with null, so the web page
			// is not left waiting for a value.
			if (m_uploadMessage != null) {
				m_uploadMessage.onReceiveValue(null);
				m_uploadMessage = null;
			}
			
			if(requestCode == INTENT_BLUETOOTH_ACTIVATED) {
				if (SlitteApp.isBluetoothOn()) {
					BeaconHandler.getInstance().updateBeacons();
				}
			}
			
			// Posts OnBluetoothEnabledCallback whatever the result code was.
			if(requestCode == ChaynsWebView.INTENT_ACTION_BLUETOOTH_ENABLE) {
				EventBus.getInstance().post(new OnBluetoothEnabledCallback());
			}
			
			// A scanned QR code: in pro mode it is decoded as an account code and checked against
			// server time; otherwise the raw text, or null when there is none, goes to the current
			// web page.
			if(requestCode == CameraActivity.REQUEST_IMAGE_CAPTURE) {
				//Check if is Promode activated
				if(SlitteApp.isSlittePro()) {
					if(data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
						final QRCodeValueGenerator generator = new QRCodeValueGenerator();
						QRCodeValueGenerator.DESERILAZIONSTATE m_ds = generator.decodeForAccount(data.getExtras().getString(CameraActivity.INTENT_QR_CODE_RESULT));
						if(m_ds == QRCodeValueGenerator.DESERILAZIONSTATE.OK) {
							// Server UTC time is fetched in the background and onPostExecute runs
							// on the UI thread; the card lookup is moved off it again because
							// checkIntentAndInitNewCard calls getPersonData on the calling thread.
							TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, Long>() {

								@Override
								protected Long doInBackground(String... params) {
									return TimeManager.getInstance().getUTCTime();
								}

								@Override
								protected void onPostExecute(final Long _value) {
									long currentTimestamp = _value;
									// A code with a positive TAN is accepted without a time check.
									// Without one, the current time minus the code's timestamp
									// must be between -1800 and 900 in the units getUTCTime
									// returns: with a current value of 10000, timestamps 9500
									// (difference 500) and 11000 (difference -1000) pass, while
									// 8000 (difference 2000) asks for a fresh code.
									if(generator.Tan > 0){
										TaskExecutor.executeAsynchronous(new Runnable() {
											
											@Override
											public void run() {
												checkIntentAndInitNewCard(generator.PersonID, generator.Tan);
											}
										});
									} else if(currentTimestamp - generator.Timestamp >= -1800 && currentTimestamp - generator.Timestamp <= 900){
										TaskExecutor.executeAsynchronous(new Runnable() {
											
											@Override
											public void run() {
												checkIntentAndInitNewCard(generator.PersonID);
											}
										});
									} else {
										Toast.makeText(SlitteActivity.this, "Bitte QR-Code erneuern", Toast.LENGTH_LONG).show();
									}
								}
							}, new String[]{""});
						} else {
							Toast.makeText(SlitteActivity.this, "QR Code ungültig", Toast.LENGTH_LONG).show();
						}
					}
				}else {
					Fragment frCurrentFragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
					if(frCurrentFragment != null  && frCurrentFragment instanceof NewURLFragment) {
						if(data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT) && ((NewURLFragment)frCurrentFragment).getWebView() != null) {
							((NewURLFragment)frCurrentFragment).getWebView().fireQRCodeResult(data.getExtras().getString(CameraActivity.INTENT_QR_CODE_RESULT));
						}else if(((NewURLFragment)frCurrentFragment).getWebView() != null){
							((NewURLFragment)frCurrentFragment).getWebView().fireQRCodeResult(null);
						}
					}
				}
				
			}
		}

	}
	/**
	 * Copies the content behind _url into _filePath in 1 KB chunks and returns the absolute path,
	 * or null once any step throws. Uris of the two photo providers are opened through the content
	 * resolver; anything else is opened as a java.net.URL, which accepts only schemes URL itself
	 * knows.
	 */
	private String getBitmap(String _filePath, Uri _url) {
		InputStream is = null;
		OutputStream os = null;
		
		String sReturn = null;
		File fBitmap = new File(_filePath);
		try{
			
			if (_url.toString().startsWith("content://com.google.android.gallery3d") || _url.toString().startsWith("content://com.google.android.apps.photos.content")) {
				is = getContentResolver().openInputStream(_url);
			}else {
				URL url = new URL(_url.toString());
				is =  url.openStream();
			}
			os = new FileOutputStream(fBitmap);
			byte[] b = new byte[1024];
			int len;
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
			os.close();
			sReturn = fBitmap.getAbsolutePath();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return sReturn;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.enter();
		Logger.e("OnSaveInstanceState");
		super.onSaveInstanceState(outState);
		m_uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs from onCreateOptionsMenu, so on every menu rebuild. On product devices only, it moves
	 * the pager to the position of the tab whose text is "aktuell" (ignoring case), adjusted by
	 * the drawer header count, or, when no such tab exists, arms the 30 s screenshot timer.
	 */
	private void prepareProductSettings() {
		Logger.enter();
		if(SlitteApp.isProductDevice()) {
			
			boolean bFound = false;
			for(int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
				Tab tab = m_spaViewPagerAdapter.getTabs().get(i);
				if("aktuell".equalsIgnoreCase(tab.getText())) {
					if(m_spaViewPagerAdapter.getCount() > i) {
						m_vpMainViewPager.setCurrentItem(i-m_lvLeftMenu.getHeaderViewsCount());
						bFound = true;
					}
					break;
				}
			}
			
			if(!bFound) {
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(m_takeASelfieEventFired < 2) {
							m_takeASelfieEventFired = 3;
							takeScreenshots();
						}
						
					}
				}, 30000);
			}
		}
	}
	
	/**
	 * Rebinds every menu-item field, because the menu is rebuilt after each drawer open or close,
	 * then hides the basket, account, stream and web button items until their own handlers show
	 * them. On API 11 and later each of these gets a custom action view whose clicks are routed to
	 * onOptionsItemSelected with the matching item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		Logger.enter();
		prepareProductSettings();
		getMenuInflater().inflate(R.menu.menu_main, _menu);
		m_miOrderBasket = _menu.findItem(R.id.menu_item_order_basket);
		
		m_miWebButton = _menu.findItem(R.id.menu_item_web_button);
		m_miProMoney = _menu.findItem(R.id.menu_slitte_pro_money_text);
		m_miRemoveCard = _menu.findItem(R.id.menu_item_slittepro_removecard);
		m_miBookings = _menu.findItem(R.id.menu_item_slittepro_bookings);
		m_miPlayStream = _menu.findItem(R.id.menu_slitte_play_audio);
		m_miUnchardCard = _menu.findItem(R.id.menu_item_slittepro_uncharge_card);
		m_miAccountMoney = _menu.findItem(R.id.menu_slitte_account);
		MenuItem miProModusLogout = _menu.findItem(R.id.menu_item_promodus_logout);
		m_miFBLogin = _menu.findItem(R.id.menu_slitte_fb_login);
		m_miFBName = _menu.findItem(R.id.menu_slitte_fb_name);
		m_miQRCode = _menu.findItem(R.id.menu_slitte_qrcode_take_picture);
		m_miCreateShortcut = _menu.findItem(R.id.menu_item_create_shortcut);
		
		m_miAccountMoney.setVisible(false);
		m_miOrderBasket.setVisible(false);
		m_miPlayStream.setVisible(false);
		m_miWebButton.setVisible(false);
		
		m_miFBName.setVisible(false);
		// The name item shows the stored service-mode title and, in admin mode, the admin icon, so
		// a rebuilt menu keeps the header mode visible.
		if(m_fbMenuItemValue != null) {
			m_miFBName.setVisible(true);
			m_miFBName.setTitle(m_fbMenuItemValue);
		}
		if(m_userMode == Globals.eUserModes.Admin) {
			m_miFBName.setVisible(true);
			m_miFBName.setIcon(R.drawable.admin_icon);
		}
		
		// Shortcut creation is offered only in user mode.
		m_miCreateShortcut.setVisible(m_userMode == Globals.eUserModes.User);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View mWebButton = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_webbutton, null);
			mWebButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miWebButton);
				}
			});
			m_miWebButton.setActionView(mWebButton);

			View mAccountMoney = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_accountmoney, null);
			mAccountMoney.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miAccountMoney);
				}
			});
			m_miAccountMoney.setActionView(mAccountMoney);

			View mPlayStream = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_playstream, null);
			mPlayStream.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miPlayStream);
				}
			});
			m_miPlayStream.setActionView(mPlayStream);

			View mFBLoginView = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_login, null);
			m_miFBLogin.setActionView(mFBLoginView);
			mFBLoginView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miFBLogin);
				}
			});
			
			View mBasket = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.actionbar_item_basket, null);
			mBasket.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miOrderBasket);					
				}
			});
			
			// Because onTouch returns true, the click listener set above never fires;
			// onOptionsItemSelected instead runs for each touch event of a gesture (down, any
			// moves, up). The basket show-mode check there keeps the order screen from being
			// started more than once.
			mBasket.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.e("Basket click!OnTouch");
					onOptionsItemSelected(m_miOrderBasket);
					return true;
				}
			});
			
			m_miOrderBasket.setActionView(mBasket);
			
		}
		setFBLoginIcon();
		MenuItem settingsMenu = _menu.findItem(R.id.menu_item_settings);
		settingsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		setFBLoginIcon();

		// Outside pro mode the stream button appears when a stream URL is configured or one is
		// stored in PREF_PLAYBACK_CONTROL_STREAMURL. With play-on-start enabled, handleAudioStream
		// runs on every menu build; it toggles, so it sends a stop when a stream is already
		// playing.
		if ((SlitteApp.getSettings() != null && !TextUtils.isEmpty(SlitteApp.getSettings().getStreamURL())) || Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null) != null) {
			if(!SlitteApp.isSlittePro()) {
				Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", true);
				m_miPlayStream.setVisible(true);
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_ON_START", false)) {
					handleAudioStream();
				}
			}
		}

		// Staff logout is offered only in pro mode 2.
		if (Preferences.getPreference(SlitteApp.getAppContext(), "slitte_pro_int", 0) == 2) {
			miProModusLogout.setVisible(true);
		} else {
			miProModusLogout.setVisible(false);
		}
		
		// Runs after the block above and can hide the stream button again, for example when audio
		// is limited to Wi-Fi and Wi-Fi is not connected.
		checkAudioButtonState();

		ImageView icon;

		// Picks the stop or play icon from the global playing state and hides the spinner that
		// marks a pending start.
		if (SlitteApp.isPlayStream()) {
			if (m_miPlayStream.getActionView() != null) {
				ProgressBar pr = null;
				
				Logger.e("PlayStream Button!");
				icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop_stream));
				icon.setVisibility(View.VISIBLE);
				pr = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
				pr.setVisibility(View.GONE);
				m_miPlayStream.getActionView().invalidate();
			} else {
				Logger.e("PlayStream Button!No Custom View");
				m_miPlayStream.setIcon(R.drawable.ic_action_stop_stream);
			}

		} else {
			if (m_miPlayStream.getActionView() != null) {
				ProgressBar pr = null;
				
				Logger.e("PlayStream Button!");
				icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_stream));
				icon.setVisibility(View.VISIBLE);
				pr = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
				pr.setVisibility(View.GONE);
				m_miPlayStream.getActionView().invalidate();
			} else {
				Logger.e("PlayStream Button!No Custom View");
				m_miPlayStream.setIcon(R.drawable.ic_action_play_stream);
			}

		}
		
		// In kiosk mode the settings item becomes the kiosk exit, whose handler asks for a
		// password.
		if(SlitteApp.isKioskMode()) {
			MenuItem miItem = _menu.findItem(R.id.menu_item_settings);
			miItem.setTitle("KioskMode");
		}
		
		// In pro mode the card items are refreshed now that they exist, the QR scan item is shown
		// and the Facebook login item hidden.
		if(SlitteApp.isSlittePro()) {
			onProCard(null);
			onCheckKioskModeAccount(null);
			m_miQRCode.setVisible(true);
			m_miFBLogin.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(_menu);
	}
	//endregion

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets first refusal, so the home button only opens or closes the
		// drawer. The super call at the end runs for every item.
		Logger.enter();
		Logger.e("Item ID: " + item.getItemId());
		if (!m_DrawerToggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.menu_item_order_basket) {
				// The item is disabled for 1.5 s; the order screen itself is guarded by the basket
				// show mode, which is set before the activity starts, so repeated calls open it
				// only once.
				m_miOrderBasket.setEnabled(false);
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						m_miOrderBasket.setEnabled(true);
					}
				}, 1500);
				if (!OrderArticleResManager.getInstance().getBasketShowMode()) {
					OrderArticleResManager.getInstance().setBasketShowMode(true);
					Intent intent = new Intent(this, OrderSaleActivity.class);
					intent.putExtra("INTENT_EXTRA_ARTICLEGROUP_DATA", 0);
					startActivityForResult(intent, 1);
				}

			} else if (item.getItemId() == R.id.menu_slitte_play_audio) {
				// When starting, the play icon is swapped for a spinner until
				// onAudioStreamStatusChange reports the new state.
				if (!SlitteApp.isPlayStream()) {
					if (m_miPlayStream.getActionView() != null) {
						Logger.e("PlayStream Button!");
						ImageView ivIcon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
						ivIcon.setVisibility(View.GONE);

						ProgressBar pbWaitCursor = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
						pbWaitCursor.setVisibility(View.VISIBLE);
					}
				}

				handleAudioStream();
			} else if (item.getItemId() == R.id.menu_item_web_button) {
				// The item is only made visible when the current page has an entry, so getItem is
				// expected to return one here.
				ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()).loadJSMethod();
			} else if (item.getItemId() == R.id.menu_item_slittepro_removecard) {
				// Removing the card hides all four card items at once.
				PayBitSystemConnector.getInstance().slitteProRemoveCard();
				m_miProMoney.setVisible(false);
				m_miRemoveCard.setVisible(false);
				m_miBookings.setVisible(false);
				m_miUnchardCard.setVisible(false);
			} else if (item.getItemId() == R.id.menu_item_slittepro_uncharge_card) {
				AccountManager.getInstance().showUnloadDialog(this);
			} else if (item.getItemId() == R.id.menu_slitte_pro_money_text || item.getItemId() == R.id.menu_item_slittepro_bookings) {
				Intent intent = new Intent(this, OpenCardBookingsActivity.class);
				startActivity(intent);
			} else if (item.getItemId() == R.id.menu_item_settings) {
				// Kiosk exit: the entered text must equal the stored kiosk password. A match turns
				// kiosk mode off, saves that and restarts through reinit; an empty entry or a
				// mismatch only shows a toast.
				if (SlitteApp.isKioskMode()) {
					final String strKioskPassword = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", "");
					final Dialog dialog = new Dialog(this, R.style.DialogStyle);
					dialog.setContentView(R.layout.dialog_tobit_card);
					final TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
					final EditText etEnterPassword = (EditText) dialog.findViewById(R.id.etEnterAccountDataLoginName);
					final EditText etRepeatPassword = (EditText) dialog.findViewById(R.id.etEnterAccountDataPassword);
					tvText.setText(SlitteApp.getAppContext().getString(R.string.type_password));
					etEnterPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					etRepeatPassword.setVisibility(View.GONE);
					etEnterPassword.setHint(SlitteApp.getAppContext().getString(R.string.kiosk_mode_password));

					// A long press on the text opens DialogKioskModePassword, whose success
					// runnable leaves kiosk mode the same way on the UI thread. Returning false
					// leaves the long press unconsumed.
					tvText.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							Logger.enter();
							new DialogKioskModePassword(SlitteActivity.this).show(new Runnable() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											SlitteApp.setIsKioskMode(false);
											Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", SlitteApp.isKioskMode());
											dialog.dismiss();
											reinit(null);
										}

									});

								}
							});

							return false;
						}
					});
					Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
					btnOk.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (etEnterPassword.getText().length() > 0) {
								if (TextUtils.equals(etEnterPassword.getText().toString(), strKioskPassword)) {
									SlitteApp.setIsKioskMode(false);
									Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", SlitteApp.isKioskMode());
									dialog.dismiss();
									reinit(null);
								} else {
									Toast.makeText(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
								}

							} else {
								Toast.makeText(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.type_password_again), Toast.LENGTH_LONG).show();
							}
						}
					});
					Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					startActivity(new Intent(this, SlittePreferenceActivity.class));
				}
			} else if (item.getItemId() == R.id.menu_item_promodus_logout) {
				// Logs the staff member out and opens the staff login again at once.
				staffLogout();
				staffLogin();
			} else if (item.getItemId() == R.id.menu_slitte_fb_login) {
				LoginManager.getInstance().login(this, false);
			} else if (item.getItemId() == R.id.menu_slitte_qrcode_take_picture) {
				Intent camera = new Intent(this, CameraActivity.class);
				startActivityForResult(camera, CameraActivity.REQUEST_IMAGE_CAPTURE);
			} else if (item.getItemId() == R.id.menu_item_create_shortcut && m_spaViewPagerAdapter != null) {
				// Builds a shortcut from the tab stored in the current page's arguments.
				ShortcutBuilder.createShortcut(m_spaViewPagerAdapter.getItem(m_iLastSelectedPage).getArguments().<Tab> getParcelable("TAB_ARGS_PARCEL"));
			}

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Swaps fragments in the main content view.
	 */
	@Override
	public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId) {
		// Clicks on the header row are ignored. Otherwise the page index is the list position
		// minus the header count: with one header, a click at position 3 selects page 2. A web
		// page whose tab is marked as not at its URL root (see markTapp) is reloaded with
		// reload(true).
		Logger.enter();
		if (_iPosition >= m_lvLeftMenu.getHeaderViewsCount()) {
			m_DrawerLayout.closeDrawers();
			m_iLastSelectedPage = _iPosition - m_lvLeftMenu.getHeaderViewsCount();
			Logger.e("selectListItemAndMarkIt2 " + m_iLastSelectedPage);
			m_vpMainViewPager.setCurrentItem(m_iLastSelectedPage, true);
			if (m_spaViewPagerAdapter.getCount() > m_iLastSelectedPage && m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) instanceof NewURLFragment && m_tlaListedTabs.getItem(_iPosition - m_lvLeftMenu.getHeaderViewsCount()).isNotURLRoot() && ((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView() != null) {
				((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView().reload(true);
			}
			m_tlaListedTabs.selectListItemAndMarkIt(_iPosition - m_lvLeftMenu.getHeaderViewsCount());
		}
	}

	/**
	 * Selects an album
	 * 
	 * @param _event
	 */
	@Subscribe
	public void selectAlbumEvent(OnSelectAlbumEvent _event) {
		// A digit-only album string is looked up by numeric id, anything else by name: "42" uses
		// getAlbum(42L), "Summer" uses getAlbum("Summer"). Nothing opens when no album is found.
		Logger.enter();
		String strAlbum;
		strAlbum = _event.getSelectedAlbum();
		Intent intent;
		intent = new Intent(this, PhotoAlbumImagesActivity.class);
		final Album album;
		if (strAlbum.matches("\\d+")) {
			album = DBAlbumsManager.getInstance().getAlbum(Long.parseLong(strAlbum));
		} else {
			album = DBAlbumsManager.getInstance().getAlbum(strAlbum);
		}

		if (album != null) {
			intent.putExtra("INTENT_EXTRA_ALBUM_DATA", album);
			startActivity(intent);
		}
	}

	/**
	 * Selects a tab
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onSelectTabEvent(final OnSelectTapEvent _event) {
		// Resolves the target page in this order. A string that parses as an int, unless the event
		// selects by tapp id, is a page index and is ignored when not below the page count;
		// "einstellungen" in any case opens the settings screen; otherwise tabs are matched by
		// name, then by text, then, for tapp-id events, by id, and no match falls back to page 0.
		// So "3" selects page 3, a known tab name its page, and an unknown name page 0.
		Logger.enter();
		final String strTab;
		strTab = _event.getSelectedTabString();
		int iIndex = 0;
		boolean bIsIndex = false;
		if (!_event.isSelectByTappID()) {
			try {
				iIndex = Integer.parseInt(strTab);
				bIsIndex = true;
			} catch (NumberFormatException e) {
			}
		}
		if (bIsIndex) {
			// Index selections skip the name search and the forceLoad step; the drawer closes only
			// when the event asks for it.
			if (iIndex < m_spaViewPagerAdapter.getCount()) {
				final int ti = iIndex;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (_event != null && _event.isForceClose())
							m_DrawerLayout.closeDrawers();
						m_iLastSelectedPage = ti;
						Logger.e("selectListItemAndMarkIt4 " + m_iLastSelectedPage);
						m_vpMainViewPager.setCurrentItem(m_iLastSelectedPage);
						m_tlaListedTabs.selectListItemAndMarkIt(m_iLastSelectedPage);
					}
				});

			}
		} else {
			if(!strTab.equalsIgnoreCase("einstellungen")){
			boolean bFound = false;
			for (int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
				if (m_spaViewPagerAdapter.getTabs().get(i).getName().equalsIgnoreCase(strTab)) {
					// Extra URL parameters are passed to the target web page; only a match by name
					// also forces a reload on its next load.
					if (m_spaViewPagerAdapter.getCount() > i && !TextUtils.isEmpty(_event.getUrlParams()) && m_spaViewPagerAdapter.getItem(i) instanceof NewURLFragment && ((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView() != null) {
						((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setAdditionalParams(_event.getUrlParams());
						((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setForceReloadOnNextLoad(true);
					}
					m_iLastSelectedPage = i;
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				for (int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
					if (strTab.equalsIgnoreCase(m_spaViewPagerAdapter.getTabs().get(i).getText())) {
						if (m_spaViewPagerAdapter.getCount() > i && !TextUtils.isEmpty(_event.getUrlParams()) && m_spaViewPagerAdapter.getItem(i) instanceof NewURLFragment && ((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView() != null) {

							((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setAdditionalParams(_event.getUrlParams());
						}
						m_iLastSelectedPage = i;
						bFound = true;
						break;
					}
				}
			}
			if (!bFound && _event.isSelectByTappID()) {
				for (int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
					if (m_spaViewPagerAdapter.getTabs().get(i).getTappID() == _event.getTappID()) {
						if (m_spaViewPagerAdapter.getCount() > i && !TextUtils.isEmpty(_event.getUrlParams()) && m_spaViewPagerAdapter.getItem(i) instanceof NewURLFragment && ((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView() != null) {
							((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setAdditionalParams(_event.getUrlParams());
						}
						m_iLastSelectedPage = i;
						bFound = true;
						break;
					}
				}
			}
			final int index;
			if (bFound)
				index = m_iLastSelectedPage;
			else
				index = 0;
			// The switch runs on the UI thread because bus events may arrive on any thread. A web
			// page is told to forceLoad before it becomes current; exceptions in this step are
			// swallowed.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (_event != null && _event.isForceClose())
							m_DrawerLayout.closeDrawers();
						m_iLastSelectedPage = index;
						if (m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) instanceof NewURLFragment) {
							NewURLFragment fragment = (NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
							fragment.forceLoad();
						}
						m_vpMainViewPager.setCurrentItem(m_iLastSelectedPage);
						m_tlaListedTabs.selectListItemAndMarkIt(m_iLastSelectedPage);
					} catch (Exception e) {
					}
				}
			});
		}else {
			Intent intent = new Intent(this, SlittePreferenceActivity.class);
			startActivity(intent);
		}
		}
	}

	/**
	 * Called when the activity has detected the user's press of the back
	 * key. It shows a Toast with a Info that if he presses twice the App closes
	 * 
	 * 
	 */
	@Override
	public void onBackPressed() {
		// Back handling order: an open drawer closes; the order overview may consume the press; a
		// web page with history goes back and is marked as at its root once no history remains;
		// anything else goes to exit().
		Logger.enter();
		if (m_DrawerLayout != null && m_DrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			m_DrawerLayout.closeDrawers();
		} else {
			Fragment f = m_spaViewPagerAdapter.getItem(m_vpMainViewPager.getCurrentItem());
			if (f instanceof OrderArticleOverviewFragment) {
				boolean b = ((OrderArticleOverviewFragment) f).checkBackIsPresed();
				if (b) {
					Logger.e("BackImage: " + b);
					return;
				}
			}
			if (f instanceof NewURLFragment && ((NewURLFragment) f).getWebView() != null && ((NewURLFragment) f).getWebView().canGoBack()) {
				((NewURLFragment) f).getWebView().goBack();
				if (!((NewURLFragment) f).getWebView().canGoBack()) {
					markTapp(false);
				}
			} else {
				exit();
			}
		}
	}

	/**
	 * Handles the double back press that sends the app to the background
	 */
	private void exit() {
		// The first press shows a toast and opens a 500 ms window. A second press inside it stops
		// data transfers, stores PREF_KILLED_APP_TEST, moves the task to the back without
		// finishing the activity and stops a playing stream. Presses at 0 ms and 300 ms leave the
		// app; at 0 ms and 700 ms the second press only shows the toast again.
		Logger.enter();
		if (m_toast == null) {
			m_toast = Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT);
		}

		if (m_bHasClickedBack) {
			m_toast.cancel();
			// stop running data transfers
			EventBus.getInstance().post(new OnStopDataTransferEvent());
			Preferences.setPreference(SlitteApp.getAppContext(), "PREF_KILLED_APP_TEST", true);
			// moves the task to the background
			moveTaskToBack(true);
			SlitteApp.setAppFromBackground(true);

			if (SlitteApp.isPlayStream()) {
				Intent intentStopService = new Intent(this, AudioStreamService.class);
				intentStopService.setAction("com.Renrivo.android.slitte.STOP_STREAM");
				intentStopService.putExtra("INTENT_EXTRA_STREAM_URL", "stop");
				startService(intentStopService);

			}

		} else {

			m_toast.show();
			m_bHasClickedBack = true;
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.enter();
					m_bHasClickedBack = false;
				}
			}, 500L);
		}
	}	

	/**
	 * Stores the check-in time, which checkPlacesCheckinVisibilty reads for its once-a-day rule,
	 * shows a confirmation banner and hides the check-in item. When the place accepts cards, the
	 * server check-in runs in the background; status 8 with a non-empty message shows that message
	 * in a dialog, and account data is refreshed in every case.
	 */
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
		// This object is registered on both buses, so a banner posted to the notification bus
		// arrives only between onResume and onPause; the crouton is shown on the UI thread.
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
		// Acts only in pro mode and only once all four card items exist, so calls made before the
		// menu is built do nothing.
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
					// A card recognised while the staff login dialog is open: the dialog is closed
					// and the person is checked for staff rights, and a non-staff person gets a
					// dialog whose OK reopens the staff login. The card is then removed and its
					// menu items hidden.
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
								// Shows the available amount divided by 100 with two decimals in
								// the default locale: 1250 becomes "12.50 €", or "12,50 €" under a
								// locale that uses a decimal comma.
								m_miProMoney.setTitle(String.format("%1.2f", SlitteApp.getPersonData().getAmountAvailable() / 100f) + " €");
								m_miProMoney.setVisible(true);
							}

							onCheckKioskModeAccount(null);

							if (m_miBookings != null)
							{
								m_miBookings.setVisible(true);
							}

							// The uncharge item appears only for a positive balance and while the
							// kiosk discharge preference, true by default, allows it.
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
							// Without person data all four card items are hidden.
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

	/**
	 * Registers for push on API 8 and later unless the stored status is DONE or NO_PUSH.
	 * onSlitteDataDownloadComplete updates the status; a failed registration stores
	 * C2DM_REG_TRY_AGAIN, so the next create registers again.
	 */
	private void usePush()
	{
		Logger.enter();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			C2DMBaseReceiver.eC2DMRegStati status = StaticMethods.getC2DMStatusFromPrefs(SlitteApp.getAppContext(), C2DMBaseReceiver.eC2DMRegStati.FIRST_START);
			Logger.d("Push Status: " + status.name());

			if (status != C2DMBaseReceiver.eC2DMRegStati.DONE && status != C2DMBaseReceiver.eC2DMRegStati.NO_PUSH)
			{
				C2DMessaging.registerDeviceForC2DM(SlitteApp.getAppContext(), "YOUR_C2DM_SENDER_ID", PreferenceManager.getDefaultSharedPreferences(SlitteApp.getAppContext()));
			}
		}
	}

	/**
	 * Event changes are handled as a tab change with a null event, which means no forced drawer
	 * close or open.
	 */
	@Subscribe
	public void onEventsChangedEvent(OnEventsChangedEvent _event)
	{
		onTabsChangedEvent(null);
	}

	@Subscribe
	public void onTabsChangedEvent(final OnTabsChangedEvent _event)
	{
		// Reloads the allowed tabs on a background thread and does nothing when the list is empty.
		// If the adapter reports a change, drawer and pager are rebuilt on the UI thread and the
		// previous tab is selected again by name; if not, only the title strip is rebound, and
		// only when the login state it recorded is out of date.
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

								// The tab to restore is read from the drawer list at the old index
								// before the list is replaced; when that index is out of range the
								// name "0" is used, which onSelectTabEvent parses as page 0.
								if (m_tlaListedTabs != null && m_tlaListedTabs.getCount() > 0 && m_tlaListedTabs.getCount() - 1 >= index && index >= 0)
								{
									// get current tab from list
									selectedTab = m_tlaListedTabs.getItem(index);
								}

								// Force selectedTabName != null, if no tab could be found (selected Tab has been deleted during download)
								final String selectedTabName = (selectedTab != null) ? selectedTab.getName() : "0";

								// Sorts by the tabs' natural order, then moves admin-only tabs to
								// the front. Collections.sort is stable, so each group keeps the
								// first order: [A, B(admin), C] becomes [B, A, C].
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

								// ArrayAdapter.addAll exists from API 11; older versions add the
								// tabs one by one.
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

								// The pager adapter gets the same sorted list as the drawer,
								// keeping page index and drawer index equal.
								m_spaViewPagerAdapter.updateAllTabs(sortedTabsToUse);

								try
								{
									// Setting the adapter again makes the pager drop its current
									// pages and build them from the updated adapter; the strip is
									// rebound to pick up new titles and the login state.
									m_vpMainViewPager.setAdapter(m_spaViewPagerAdapter);
									m_ptsTabNameStrip.setViewPager(m_vpMainViewPager, LoginManager.getInstance().isLoggedIn());
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								m_ptsTabNameStrip.notifyDataSetChanged(LoginManager.getInstance().isLoggedIn());

								// 200 ms later: admin mode jumps to the tab with tapp id 5925 when
								// it exists, other modes reselect the remembered tab and, when the
								// event asks, open the drawer another 300 ms later.
								m_vpMainViewPager.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										hideProgressBar();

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
											onSelectTabEvent(new OnSelectTapEvent(selectedTabName, null, _event != null ? _event.forceCloseDrawer() : false));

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
								// Tabs unchanged: the strip is rebound only when its recorded
								// login state differs from the current one, and 100 ms later the
								// page and drawer row are set again.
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
		// May run on any thread: the menu updates go through runOnUiThread, and setLeftMenuHeader
		// posts its own work. After the push status is stored, the check-in item is shown and, 200
		// ms later, the check-in dialog opens when the activity is in front.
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

		// Downloads of type All or PushRegistration settle the push status: success stores DONE,
		// which stops usePush from registering again, and failure stores C2DM_REG_TRY_AGAIN.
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
		// Hides all four card items on the UI thread; it expects onCreateOptionsMenu to have run.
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

	///////////////////////////////////////////////////////////////////////////////
	// Event Handler
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * Zeigt den Checkin Dialog an, wenn alle Bedingungen gegeben sind.
	 * Der Dialog wird höchstens einmal pro Tag (Grenze 06.00 Uhr) angezeigt.
	 * Der User muss im Mode 'User' sein, der Place muss einen Checkin-Hinweis haben und
	 * die eigene Position muss innerhalb der maximalen Checkin-Distanz liegen.
	 */
	private void showCheckinDialog() {
		// The boundary is today's date at hour 6 with the current minutes and seconds kept: at
		// 14:25:10 it is 06:25:10 today. A dialog last shown yesterday, or never (stored 0),
		// passes; one shown at 07:00 today does not. The time is stored before the dialog appears,
		// so cancelling still counts as shown.
		Logger.enter();
		if (SlitteApp.getSettings() != null && SlitteApp.getSettings().getAcceptsTobitCard() == 1) {
			long lTimeStamp = Preferences.getPreference(
					SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW", 0l);

			Time tStamp = new Time();
			tStamp.set(lTimeStamp);
			Time tNow = new Time();
			tNow.set(System.currentTimeMillis());
			tNow.hour = 6;
			tNow.normalize(true);// Die Uhrzeit als Grenzwert ermitteln.
			if (tStamp.before(tNow)) {
				if (m_userMode == Globals.eUserModes.User) {
					if (SlitteApp.getLocationData() != null &&
							SlitteApp.getLocationData().getCheckInNotice() != null
							&& !TextUtils.isEmpty(SlitteApp.getLocationData().getCheckInNotice())) {

						if (checkPlacesCheckinVisibilty()) {

							Preferences.setPreference(SlitteApp.getAppContext(),
									"PREFERENCES_LAST_CHECKIN_DIALOG_SHOW",
									System.currentTimeMillis());

							// The dialog cannot be dismissed by back or outside taps; CheckIn
							// hands over to LoginManager.checkin and the cancel button just closes
							// it.
							DialogManager.show(this,
							// Title
									null,
									// Message
									SlitteApp.getLocationData().getCheckInNotice(),
									// Text Positive Button
									"CheckIn",
									// Click Listener
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											LoginManager.getInstance().checkin(
													SlitteActivity.this);
											dialog.dismiss();
										}
									},
									// Text Negative Button
									SlitteApp.getAppContext().getString(R.string.cancel),
									// Click Listener
									null,
									// Cancelable
									false);
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the location client is connected, a Facebook access token exists, no check-in
	 * happened since the same hour-6 boundary used by showCheckinDialog, the place has a positive
	 * maximum distance and the last known location lies within it. Location.distanceTo returns
	 * metres: with a maximum of 100, a distance of 80 passes and 150 fails; a missing last
	 * location gives false.
	 */
	public boolean checkPlacesCheckinVisibilty() {
		boolean bResult = false;
		Logger.enter();
		if (m_locationClient != null &&
				((m_locationClient == null || m_locationClient.isConnected()))
				&& !TextUtils.isEmpty(LoginManager.getInstance().getFBAccessToken())) {
			long lTimeStamp = Preferences.getPreference(
					SlitteApp.getAppContext(), "PREFERENCES_LAST_CHECKIN_TIMESTAMP", 0l);

			Time tStamp = new Time();
			tStamp.set(lTimeStamp);
			Time tNow = new Time();
			tNow.set(System.currentTimeMillis());
			tNow.hour = 6;
			tNow.normalize(true);// Die Uhrzeit als Grenzwert ermitteln.
			if (tStamp.before(tNow)) {
				if (SlitteApp.getLocationData() != null &&
						SlitteApp.getLocationData().getMaxCheckindistance() > 0) {

					Location placeLocation = new Location(LocationManager.PASSIVE_PROVIDER);
					placeLocation.setLatitude(SlitteApp.getLocationData().getLatitude());
					placeLocation.setLongitude(SlitteApp.getLocationData().getLongitude());

					Location currentLocation = m_locationClient.getLastLocation();
					if (currentLocation == null) {
						Logger.i("Keine Location verfügbar");
					} else {
						double dDistance = currentLocation.distanceTo(placeLocation);
						Logger.i("Distance in m: " + dDistance + " Maxcheckindistance: "
								+ SlitteApp.getLocationData().getMaxCheckindistance());
						if (dDistance <= SlitteApp.getLocationData().getMaxCheckindistance()) {
							bResult = true;
						}
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * The check runs on a background thread and only with a network connection; the result comes
	 * back through callbackClientVersionCheckResult.
	 */
	private void versionCheck() {
		Logger.enter();
		// Version-Test

		TaskExecutor.executeAsynchronous(new Runnable() {
			@Override
			public void run() {
				if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())) {
					ClientVersionChecker clientVersionChecker = new ClientVersionChecker(
							SlitteActivity.this);
					clientVersionChecker.checkVersion(SlitteApp.getAppContext());
				}
			}
		});
	}

	/**
	 * The checker is started on a background thread, so both dialogs go through runOnUiThread.
	 * WARNING shows a dismissable message; STOP shows one that cannot be cancelled and finishes
	 * the activity on OK; OK needs no action.
	 */
	@Override
	public void callbackClientVersionCheckResult(final ClientVersionChecker.eVersionCheckStati _eVersionCheckStatus,
			final String _strMessage) {
		Logger.enter();
		if (_eVersionCheckStatus == ClientVersionChecker.eVersionCheckStati.WARNING) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogManager.showOkDialog(SlitteActivity.this, _strMessage, null, true);
				}
			});
		} else if (_eVersionCheckStatus == ClientVersionChecker.eVersionCheckStati.STOP) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogManager.showOkDialog(SlitteActivity.this, _strMessage,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SlitteActivity.this.finish();
								}
							}, false);
				}
			});
		} else if (_eVersionCheckStatus == ClientVersionChecker.eVersionCheckStati.OK) {
		}
	}

	/**
	 * Wird<br>
	 * nach ein Event vom Typ {@link OnReinitEvent}<br>
	 * im EventBus gepostet wurde aufgerufen.<br>
	 * Starte die Activity neu.
	 * 
	 * @param _event
	 */
	@Subscribe
	public void reinit(OnReinitEvent _event) {
		// Also called directly with null after kiosk mode is left; the new instance runs onCreate
		// again.
		Logger.enter();
		// erst beenden: SlitteActivity ist singleTop, sonst käme der Intent nur in onNewIntent dieser Instanz an
		finish();
		startActivity(new Intent(this, SlitteActivity.class));
	}

	/**
	 * Speichert die Daten für den webButton
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onSaveWebButton(OnSaveWebButtonMethodEvent _event) {
		// Finds the web page whose web view tag equals the event's tab and stores or removes its
		// web button data under that page's pager index, then refreshes the button on the UI
		// thread the same way onPageSelected does. Entries are keyed by index, so they refer to
		// positions in the current tab order.
		Logger.enter();

		for (int i = 0; i < m_spaViewPagerAdapter.getCount(); i++) {
			Fragment f = m_spaViewPagerAdapter.getItem(i);
			if (f instanceof NewURLFragment) {
				if (((NewURLFragment) f).getWebView() != null
						&& ((NewURLFragment) f).getWebView().getTag() instanceof Tab) {
					Tab tab = (Tab) ((NewURLFragment) f).getWebView().getTag();
					if (tab.equals(_event.getTab())) {
						if (_event.getWebButtonDataHolder() != null) {
							ActionBarWebButtonManager.getInstance().putItem(i,
									_event.getWebButtonDataHolder());
						} else {
							ActionBarWebButtonManager.getInstance().removeItem(i);
						}
						break;
					}
				}
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_miWebButton == null) {
					return;
				}

				m_miWebButton.setVisible(false);
				if (ActionBarWebButtonManager.getInstance().getItem(
						m_vpMainViewPager.getCurrentItem()) != null) {

					m_lvLeftMenu.postDelayed(new Runnable() {
						@Override
						public void run() {
							m_miWebButton.setVisible(true);
						}
					}, 200);

					if (m_miWebButton.getActionView() != null) {
						TextView text = (TextView) m_miWebButton.getActionView().findViewById(
								R.id.tvTitle);
						text.setText(ActionBarWebButtonManager.getInstance()
								.getItem(m_vpMainViewPager.getCurrentItem()).strButtonText);
						text.invalidate();
					} else {
						m_miWebButton.setTitle(ActionBarWebButtonManager.getInstance()
								.getItem(m_vpMainViewPager.getCurrentItem()).strButtonText);
					}
				}
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////////
	// NFC Handling
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * Aktiviert den NFC Foreground-Dispatch für gefundene Tags<br>
	 * (Tech-Liste: MifareUltralight).
	 */
	public void enableNFC() {
		// Foreground dispatch sends matching tags back to this activity through a PendingIntent
		// with FLAG_ACTIVITY_SINGLE_TOP, so a tag arrives in onNewIntent instead of starting
		// another instance. TAG_DISCOVERED matches any tag, while TECH_DISCOVERED matches only
		// tags offering MifareUltralight. Errors, such as enabling while the activity is not
		// resumed, are logged.
		Logger.enter();

		try {
			IntentFilter[] intentFiltersArray;
			IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			tagFilter.addCategory(Intent.CATEGORY_DEFAULT);
			IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			intentFiltersArray = new IntentFilter[] {
					tagFilter, intentFilter
			};

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

			String[][] techList = new String[][] {
				new String[] {
						MifareUltralight.class.getName()
				}
			};

			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter != null) {
				nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray,
						techList);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Deaktiviert den NFC Foreground-Dispatch.
	 */
	public void disableNFC() {
		// Errors from the platform call are printed and ignored.
		Logger.enter();

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			try {
				nfcAdapter.disableForegroundDispatch(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Überprüft eine PersonenID und lädt die Personendaten vom Server.
	 * 
	 * @param _personID
	 * @return true oder false
	 */
	private boolean checkIntentAndInitNewCard(String _personID) {
		// The same lookup with a TAN of 0, which is what the timestamp-checked QR path uses.
		return checkIntentAndInitNewCard(_personID, 0);
	}

	/**
	 * Überprüft eine PersonenID und lädt die Personendaten vom Server.
	 * 
	 * @param _personID
	 * @param _tan
	 * @return true oder false
	 */
	private boolean checkIntentAndInitNewCard(final String _personID, int _tan) {
		// Returns false for a null id and, outside pro mode, unless the last selected page is a
		// web page with NFC enabled. Otherwise it clears a stored order for TKWY setups, looks the
		// person up on the calling thread (callers run it in the background), stores the result
		// globally (null when no account is found) and posts a banner plus OnProCardEvent on the
		// UI thread. It returns true whenever a lookup ran, found or not.
		if (_personID == null) {
			return false;
		}
		// Fragment der zuletzt ausgewählten Seite
		Fragment lastFragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);

		if (!SlitteApp.isSlittePro()) {
			if (!(lastFragment != null && lastFragment instanceof NewURLFragment && ((NewURLFragment) lastFragment)
					.getWebView() != null && ((NewURLFragment) lastFragment).getWebView()
					.isNFCEnabled())) {
				return false;
			}
		}

		if (SlitteApp.isTKWY()) {
			// Loesche die evtl. gespeicherte Bestellung
			OrderArticleResManager.getInstance().clearOrder(-1L);
		}
		Logger.e("PersonID ID:" + _personID);

		final PersonData personData = PayBitSystemConnector.getInstance().getPersonData(_personID,
				_tan, false);

		SlitteApp.setPersonData(personData);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (personData == null) {
					EventBus.getNotificationInstance().post(
							new OnShowNotificationEvent(SlitteApp.getAppContext().getString(
									R.string.no_account_with_this_card_found)));

					EventBus.getInstance().post(new OnProCardEvent());
				} else {
					EventBus.getNotificationInstance().post(
							new OnShowNotificationEvent(String.format(SlitteApp.getAppContext()
									.getString(R.string.this_card_with_is_reconized),
									"" + personData.getPersonId())));
					EventBus.getInstance().post(new OnProCardEvent());
				}
			}
		});
		return true;
	}

	/**
	 * Wertet einen NFC Intent aus und lädt die Personendaten zur gelesenen Karte.
	 * 
	 * @param intent
	 * @return true oder false
	 */
	private boolean checkIntentAndInitNewCard(Intent intent) {
		// Same flow as the id-based lookup, for a tag intent. Outside pro mode, when the current
		// page is not an NFC-enabled web page, a pending one-shot card check is served instead and
		// false is returned. Intents with non-NFC actions return false without a lookup.
		Logger.enter();
		if (intent == null) {
			return false;
		}

		// Fragment der zuletzt ausgewählten Seite
		Fragment lastFragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);

		if (!SlitteApp.isSlittePro()) {
			if (!(lastFragment != null && lastFragment instanceof NewURLFragment && ((NewURLFragment) lastFragment)
					.getWebView() != null && ((NewURLFragment) lastFragment).getWebView()
					.isNFCEnabled())) {

				if (SlitteApp.isNFCReadForCheck()) {
					NFCManager.getInstance().checkRFIDCard(this, intent);
					SlitteApp.setisNFCReadForCheck(false);
				}
				return false;
			}
		}

		if (SlitteApp.isTKWY()) {
			// Loesche die evtl. gespeicherte Bestellung
			OrderArticleResManager.getInstance().clearOrder(-1L);
		}

		String strIntentAction = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strIntentAction)) {

			Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern alternates off and on times in ms, starting with off: no delay, 150 on,
			// 100 off, 150 on, 100 off, which gives two short pulses; -1 plays it once.
			long[] pattern = {
					0, 150, 100, 150, 100
			};
			v.vibrate(pattern, -1);

			NFCReader nfcReader = new NFCReader();
			String strRfId = nfcReader.getDataFromIntent(intent);
			Logger.e("NFC ID:" + strRfId);

			final PersonData personData = PayBitSystemConnector.getInstance().getPersonData(
					strRfId, false);

			SlitteApp.setPersonData(personData);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (personData == null) {
						EventBus.getNotificationInstance().post(
								new OnShowNotificationEvent(SlitteApp.getAppContext().getString(
										R.string.no_account_with_this_card_found)));

						EventBus.getInstance().post(new OnProCardEvent());
					} else {
						EventBus.getNotificationInstance().post(
								new OnShowNotificationEvent(String.format(SlitteApp.getAppContext()
										.getString(R.string.this_card_with_is_reconized),
										"" + personData.getPersonId())));
						EventBus.getInstance().post(new OnProCardEvent());
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Verarbeitet einen vom System empfangenen NFC Intent asynchron.<br>
	 * 
	 * Ist die aktuelle Seite eine Webseite, werden deren RFID- bzw. PersonID-Callbacks bedient.<br>
	 * Ohne Slitte Pro endet die Verarbeitung dort, sonst wird der Intent zusätzlich<br>
	 * als Karte ausgewertet. Danach wird der Intent gelöscht.
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onNFCReceivedFromService(final OnNFCReceivedFromSystemIntentEvent _event) {
		// Runs on a background thread. It goes by the pager's current item, while
		// checkIntentAndInitNewCard checks m_iLastSelectedPage. The RFID callback receives the tag
		// id through OnProCardEvent(rfid), and a page with the PersonID callback triggers a card
		// lookup.
		Logger.enter();

		TaskExecutor.executeAsynchronous(new Runnable() {
			@Override
			public void run() {

				// View Modus Erkennung
				Fragment f = m_spaViewPagerAdapter.getItem(m_vpMainViewPager.getCurrentItem());

				if (f instanceof NewURLFragment) {
					NewURLFragment urlFragment = (NewURLFragment) f;

					if (urlFragment.getWebView() != null) {
						// 1. Auf onView RfidCallback prüfen
						if (urlFragment.getWebView().isNFCRfidCallbackOn()) {
							// RFID an die Webseite weiterreichen
							String rfid = NFCManager.getInstance().getRFID(_event.getIntent());
							EventBus.getInstance().post(new OnProCardEvent(rfid));
						}
						// 2. Auf Page PersonID Callback prüfen
						if (urlFragment.getWebView().isNFCPersonIDCallbackOn()) {
							// Personendaten zur Karte laden
							checkIntentAndInitNewCard(_event.getIntent());
						}
					}

					if (!SlitteApp.isSlittePro()) {
						// und lösche dann den Intent
						setIntent(null);
						return;
					}
				}

				// 3. Intent mit RFID weiterreichen
				if (checkIntentAndInitNewCard(_event.getIntent())) {
				}

				// und lösche dann den Intent
				setIntent(null);
			}
		});
	}

	@Override
	public void onNewIntent(Intent _intent) {
		// setIntent comes first so that getIntent() in the card lookup below and in the onResume
		// that the platform runs after onNewIntent both see the new intent. In pro mode other
		// intents are evaluated as cards on a background thread and then cleared.
		Logger.enter();
		setIntent(_intent);
		super.onNewIntent(_intent);

		if (_intent != null) {
			if (getIntent() != null
					&& getIntent().getAction() != null
					&& getIntent().getAction().equals(
							"com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION")
					&& getIntent().hasExtra("type")
					&& getIntent().getStringExtra("type").equalsIgnoreCase("IntercomNoti")) {
				// Intercom-Benachrichtigung: Extra entfernen, damit sie nicht erneut ausgewertet wird
				getIntent().removeExtra("type");
			} else {
				TaskExecutor.executeAsynchronous(new Runnable() {
					@Override
					public void run() {
						if (SlitteApp.isSlittePro()) {
							if (checkIntentAndInitNewCard(getIntent())) {
							}

							// und lösche dann den Intent
							setIntent(null);
						}
					}
				});
			}
		}
	}

	/**
	 * Zählt die Selfie-Events; beim zweiten Event werden nach 5 Sekunden<br>
	 * einmalig Screenshots erstellt.
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onTakeASelfie(OnTakeASelfie _event) {
		// Each event schedules its own 5 s check, which fires only when the count is exactly 2:
		// events at 0 s and 2 s bring it to 2, the check at 5 s starts the screenshots and sets 3,
		// and the check at 7 s does nothing.
		Logger.enter();
		if (m_takeASelfieEventFired < 2) {
			m_takeASelfieEventFired++;
		}
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (m_takeASelfieEventFired == 2) {
					m_takeASelfieEventFired = 3;
					takeScreenshots();
				}
			}
		}, 5000);
	}

	private void takeScreenshots() {
		// Timeline from the call: at 1 s the first screenshot, at 3 s the drawer opens, at 8 s the
		// second screenshot is taken and the settings screen starts. The handler runs on the main
		// looper, so the inner runOnUiThread runs its body directly.
		Logger.enter();
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				takeScreenshot(1);
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								m_DrawerLayout.openDrawer(Gravity.LEFT);
							}
						});
					}
				}, 2000);
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						takeScreenshot(2);
						startActivity(new Intent(SlitteActivity.this, SlittePreferenceActivity.class));
					}
				}, 7000);
			}
		}, 1000);
	}

    /**
     * Hidden function for taking a screenshot of the device to the sdcard.
     * Writes <location name>-<counter>.png and <location name>-<counter>_amazon.png,
     * the latter with the button bar and scaled to 480x800.
     * @param _iPictureCounter number used in the file names
     */
    private void takeScreenshot(int _iPictureCounter)
    {
        // Writes to /sdcard/ or, on an emulator, to /mnt/shared/Screenshots/, with the location
        // name stripped of characters not allowed in file names. The root view's drawing cache, on
        // a black background, gives a bitmap of the whole window.
        Logger.enter();
        String root = "/sdcard/";
        if (SlitteApp.isEmulator())
            root = "/mnt/shared/Screenshots/";
        View rootView = m_vpMainViewPager.getRootView();
        rootView.setBackgroundColor(Color.BLACK);
        rootView.setDrawingCacheEnabled(true);
        
        Bitmap backBitmap = rootView.getDrawingCache();
        String strLocationName = SlitteApp.getAppContext().getString(R.string.location_name);
        strLocationName = StaticMethods.removeInvalidCharsForScreenshots(strLocationName);
        File imagePath = new File(root + strLocationName + "-" + _iPictureCounter + ".png");
        FileOutputStream fos;
        try
        {
            imagePath.createNewFile(); 
            fos = new FileOutputStream(imagePath);
            backBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        //BIG PICTURE
        Bitmap bigBitmap = rootView.getDrawingCache();
        //BUTTONBAR
        Display realDisplay = getWindowManager().getDefaultDisplay();
        // getRealMetrics (API 17) gives the full display size including system bars, so the
        // composed bitmap has room for the button bar image below the captured view: a 1080×1776
        // capture on a 1080×1920 display leaves 144 pixel rows from y 1776, where the bar image is
        // drawn at its own size.
        DisplayMetrics realMetrics = new DisplayMetrics();
        realDisplay.getRealMetrics(realMetrics);
        
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        // inScaled false keeps the bar image at its pixel size instead of scaling it for the
        // screen density.
        mOptions.inScaled = false;
        Bitmap buttonBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.buttonbar, mOptions);
        Bitmap finalBitmap = Bitmap.createBitmap(realMetrics.widthPixels, realMetrics.heightPixels, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(finalBitmap, new Matrix(), null);
        canvas.drawBitmap(bigBitmap, 0, 0, null);
        Rect src = new Rect(0,0,buttonBarBitmap.getWidth(), buttonBarBitmap.getHeight());
        Rect dest = new Rect(src);
        dest.offset(0, bigBitmap.getHeight());
        
        canvas.drawBitmap(buttonBarBitmap, src, dest, null);
        
        // The composed image is scaled to exactly 480×800 whatever the display's aspect ratio.
        Bitmap resized = Bitmap.createScaledBitmap(finalBitmap, 480, 800, true);
        
        //AMAZON
        File amazonImagePath = new File(root + strLocationName + "-" + _iPictureCounter + "_amazon.png");
        try
        {
            amazonImagePath.createNewFile(); 
            fos = new FileOutputStream(amazonImagePath);

            resized.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        // Bitmaps are recycled and the drawing cache turned off; only the first file is handed to
        // the media scanner.
        resized.recycle();
        buttonBarBitmap.recycle();
        finalBitmap.recycle();
        bigBitmap.recycle();
        backBitmap.recycle();
        rootView.setDrawingCacheEnabled(false);
        
        MediaScannerConnection.scanFile(SlitteApp.getAppContext(), 
                new String[] { imagePath.toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Logger.i("ExternalStorage", "Scanned " + path + ":");
                Logger.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }

    /**
     * Eventbus Events
     */

    @Subscribe
    public void onAudioStreamStatusChange(final OnAudioStreamStatusChangedEvent _event)
    {
        // The global playing state is updated even before the menu exists; only the icon work
        // needs the menu item. Before API 11 the action view is dropped so the plain icon is used.
        // The spinner shown by onOptionsItemSelected is hidden in both states, and
        // checkAudioButtonState then decides visibility again.
        SlitteApp.setIsPlayStream(_event.isIsPlaying());
        if (m_miPlayStream != null)
        {
            runOnUiThread(new Runnable()
            {
                
                public void run()
                {
                    Logger.enter();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        m_miPlayStream.setActionView(null);
                    if (_event.isIsPlaying())
                    {                           
                        if (m_miPlayStream.getActionView() != null)
                        {
                            Logger.e("PlayStream Button!");
                            ImageView icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop_stream));
                            icon.setVisibility(View.VISIBLE);
                            ProgressBar waitcursor = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
                            waitcursor.setVisibility(View.GONE);
                            m_miPlayStream.getActionView().invalidate();
                        }
                        else
                        {
                            Logger.e("PlayStream Button!No Custom View");
                            m_miPlayStream.setIcon(R.drawable.ic_action_stop_stream);
                        }
                    }
                    else
                    {
                        if (m_miPlayStream.getActionView() != null)
                        {
                            Logger.e("PlayStream Button!");
                            ImageView icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_stream));
                            icon.setVisibility(View.VISIBLE);
                            ProgressBar waitcursor = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
                            waitcursor.setVisibility(View.GONE);
                            m_miPlayStream.getActionView().invalidate();
                        }
                        else
                        {
                            Logger.e("PlayStream Button!No Custom View");
                            m_miPlayStream.setIcon(R.drawable.ic_action_play_stream);
                        }
                    }
                    checkAudioButtonState();
                }
            });
        }
    }

    @Subscribe
    public void onFileChooserEvent(final OnFileChooserEvent _event)
    {
        Logger.enter();
        // Kept until onActivityResult delivers the chooser result or cancels it with null.
        m_uploadMessage = _event.getUploadMessage();
        m_uploadImageUri = _event.getImageUri();
    }

    private boolean checkAudioButtonState()
    {
        // Returns true only when a stream can be offered now. The button is hidden when there are
        // no settings, no stream URL or pro mode is on; it is hidden and a running stream stopped
        // when audio is limited to Wi-Fi and Wi-Fi is not connected; otherwise it is shown.
        // PREF_PLAYBACK_BUTTON_VISIBLE mirrors the visibility, but only while the menu item
        // exists.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean ok = false;
        if ((SlitteApp.getSettings() == null) || TextUtils.isEmpty(SlitteApp.getSettings().getStreamURL())||(SlitteApp.isSlittePro()))
        {
            if (m_miPlayStream != null)
            {
                Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false);
                m_miPlayStream.setVisible(false);
            }
        }
        else
        {
            if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_ONLY_ON_WIFI", false) && !mWifi.isConnected())
            {
                if (m_miPlayStream != null)
                {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false);
                    m_miPlayStream.setVisible(false);
                }
                if (SlitteApp.isPlayStream())
                {
                    Intent intent = new Intent(SlitteActivity.this, AudioStreamService.class);
                    intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");                                             
                    startService(intent);
                }
             }
            else
            {
                if (m_miPlayStream != null)
                {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", true);
                    m_miPlayStream.setVisible(true);
                }
                ok = true;
            }
        }
        return ok;
    }

    private void handleAudioStream()
    {
        // Shows the button, then, if checkAudioButtonState allows it (which may hide it again),
        // toggles the stream: STOP when one is playing, START otherwise, each with the configured
        // URL. An empty URL sends nothing.
        Logger.enter();
        if (m_miPlayStream != null)
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", true);
            m_miPlayStream.setVisible(true);
        }
        if ((SlitteApp.getSettings() != null)  && (checkAudioButtonState()) )
        {
            String strUrl = SlitteApp.getSettings().getStreamURL();
            if (! TextUtils.isEmpty(strUrl))
            {
                Intent intent = new Intent(SlitteActivity.this, AudioStreamService.class);
                if (SlitteApp.isPlayStream())                                       
                    intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                else
                    intent.setAction("com.Renrivo.android.slitte.START_STREAM");
                intent.putExtra("INTENT_EXTRA_STREAM_URL", strUrl);
                startService(intent);
            }
        }
    }

    @Subscribe
    public void onNFCEvent(final OnNFCEvent _event)
    {
        // Turns foreground dispatch on or off; onPageSelected posts false when a page with NFC is
        // left outside pro mode.
        if (_event.isActivate())
        {
            enableNFC();
        }
        else
        {
            disableNFC();
        }
    }

    /**
     *  GooglePlayServices callbacks
     */

    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Shows the Play services error dialog for the failure code with request code 913; nothing
        // is shown when the utility returns no dialog.
        Logger.enter();
        Logger.e("GooglePlayServices Error: " + connectionResult.getErrorCode());
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog( connectionResult.getErrorCode(), this, 913);
        if (dialog != null)
            dialog.show();
    }

    /**
     * On connect the location is saved, the check-in item is shown, and 200 ms later the check-in
     * dialog opens if the activity is in front. The dialog's once-a-day timestamp keeps this call
     * and the one after a download from both showing it on the same day.
     */
    public void onConnected(Bundle arg0)
    {
        Logger.enter();
        StaticMethods.saveLastKownLocation(m_locationClient);
        EventBus.getInstance().post(new OnShowCheckinItem(true));
        m_handler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (SlitteApp.isActivityInForground())
                    showCheckinDialog();
            }
        }, 200);
    }

    public void onDisconnected()
    {
        Logger.enter();
    }

    @Subscribe
    public void onLoggedInEvent(OnLoggedInEvent _event)
    {
        // In pro mode 2 a login is the staff login: a successful one closes the staff dialog and
        // checks the Facebook id for staff rights, and a non-staff account is logged out and sees
        // a dialog whose OK reopens the staff login. An unsuccessful login finishes the activity.
        // In other modes a successful login refreshes the drawer header and the login item.
        Logger.enter();
        if (SlitteApp.isSlitteProInt() == 2)
        {
            if (_event.isSuccess())
            {
                SlitteDataConnector connector = new SlitteDataConnector();
                if (m_dlgProModus != null)
                {
                    m_dlgProModus.dismiss();
                    m_dlgProModus = null;
                }
                connector.isUserStaff(LoginManager.getInstance().getFBID(), new IValueCallback<Boolean>()
                {
                    
                    public void callback(Boolean _result)
                    {
                        if (! _result)
                        {
                            LoginManager.getInstance().logout(false);
                            m_dlgProModusOk = DialogManager.showOkDialog(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.slitte_pro_login_nostaff_fb), new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    staffLogin();
                                    m_dlgProModusOk = null;

                                }
                            }, false);
                        }
                    }
                });
            }
            else
                finish();
        }
        else
        {
            if (_event.isSuccess())
            {
                this.setLeftMenuHeader();
                this.setFBLoginIcon();
            }
        }
    }    

    @Subscribe
    public void onLoggedOutEvent(OnLoggedOutEvent _event)
    {
        // Refreshes the drawer header, whose user container is shown only while logged in.
        this.setLeftMenuHeader();
        
    }

    private void staffLogin()
    {
        // Clears the stored staff identity and opens a dialog that cannot be cancelled: its first
        // button starts a login, handled in onLoggedInEvent, and the cancel button finishes the
        // activity.
        Logger.enter();
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID");

        m_dlgProModus = null;
        m_dlgProModus = DialogManager.show(this, SlitteApp.getAppContext().getString(R.string.slitte_pro_login_headline), 
                SlitteApp.getAppContext().getString(R.string.slitte_pro_login_text),
                SlitteApp.getAppContext().getString(R.string.SettingsFacebookConnectText),
                new DialogInterface.OnClickListener()
                {     
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LoginManager.getInstance().login(SlitteActivity.this, true);
                    }
                },
                SlitteApp.getAppContext().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {               
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SlitteActivity.this.finish();
                    }
                }, false);
    }

    private void staffLogout()
    {
        // Also removes the staff-restart flag, so the next onCreate in pro mode 2 asks for the
        // staff login again.
        Logger.enter();
        LoginManager.getInstance().logout(false);
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART");
    }

    @Subscribe
    public void onProgessBarActive(OnProgressBarActiveEvent _event)
    {
        // The strip underline is 0 px while a page reports progress and 2 px otherwise;
        // onPageSelected also resets it to 2.
        Logger.enter();
        if (_event.getActive())
            m_ptsTabNameStrip.setUnderlineHeight(0);
        else
            m_ptsTabNameStrip.setUnderlineHeight(2);
    }

    private void createPushPreferences()
    {
        // Writes defaults only for missing keys, so choices made in settings survive each start;
        // every option defaults to true except goal text-to-speech.
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH", false);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE", true);

    }

               @Subscribe
               public void onSendOrderComplete(OnSendOrderCompleteEvent _event)
               {
                              // Makes sure the tab stored as Tapps4451 is displayed, saving it and
                              // rebuilding the tabs when it was hidden, then selects it by name
                              // through the bus 800 ms later.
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
                              // Keys are tab names, and the values come in no set order, since
                              // onTabsChangedEvent sorts them. Tabs come from the database
                              // filtered by the enabled group ids, or from TabManager when that
                              // returns null. Config and Account are always removed, KioskMode
                              // stays only in pro mode outside kiosk mode, and Scheduler needs at
                              // least one event.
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
                                             // Pro mode adds ActiveCards (sort 20) unless this is
                                             // a delivery service or TKWY setup, adds OpenBookings
                                             // (sort 30), replacing entries of the same name, and
                                             // drops Albums, Scheduler and Ticker; KioskMode also
                                             // goes when isInUACGroup(11121, true) holds and
                                             // slitte_pro_int is 0.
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
                                             // Outside pro mode both tabs that pro mode adds are
                                             // removed.
                                             hmAllTabs.remove("ActiveCards");
                                             hmAllTabs.remove("OpenBookings");
                              }

                              return hmAllTabs;

               }

               private void setFBLoginIcon()
               {
                              // Posts to the UI thread. The login item shows only when nobody is
                              // logged in, the settings do not disable Facebook connect, the app
                              // is in neither pro form and PREF_FB_LOGIN_BUTTON is true; settings
                              // are expected to be loaded.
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
                              // Runs on the UI thread. The header is inflated once; its container
                              // is shown only while logged in with slitte_pro_int 0, and then its
                              // radio buttons are set up from the user's groups.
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
                                                                           profilePictureView.setPresetSize(ProfilePictureView.SMALL);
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

                                                                           // Admin appears for members of group 1 and service
                                                                           // for members of group 11121; the two-argument
                                                                           // isInUACGroup with true decides which one starts
                                                                           // checked, and user is checked, in bold, when
                                                                           // neither is. With membership in neither group the
                                                                           // whole radio group is hidden.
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

                                                                           // Clicking the admin radio opens the tab with tapp
                                                                           // id 5925, even when admin was already checked.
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

                                                                           // A click on the user radio opens the user screen
                                                                           // only when account visibility is allowed.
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

                                                                           // Switching radios changes the mode. Admin shows the
                                                                           // place name and its Facebook picture; service and
                                                                           // user show the logged-in name and picture, with the
                                                                           // fade-in only when the picture id changes. Each
                                                                           // branch updates the adapter's mode and the name
                                                                           // menu item and calls the matching toggle, which
                                                                           // rewrites group flags and rebuilds the tabs.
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
                              // Runs its body on the UI thread; the mode toggles call it directly
                              // with null from a background thread. The balance line shows only in
                              // admin or user mode, when account visibility is allowed and account
                              // data is loaded; otherwise it is hidden and emptied.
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
                              // Posts to the bar's own queue, so any thread can call it; the
                              // fade-in is attached as the bar becomes visible.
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

                              // Fades out only when the bar is showing, then hides it; repeated
                              // calls just keep it hidden.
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
                              // Bus entry point that moves the basket refresh to the UI thread.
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
                              // Shows the event's messages as a long toast through the main-looper
                              // handler.
                              Logger.e("SHOW TOAST!!!");
                              StaticMethods.showToast(this, m_handler, event.Messages, Toast.LENGTH_LONG);
               }

    public void onUpdateArticleInBasket() {
        // Does nothing until the basket item exists. The count sums the articles of every order
        // group: groups of 2 and 1 give 3. Only on the order overview page can the basket show;
        // there, a prepaid setup outside pro mode with articles needs a Facebook login, and
        // without one a login starts and the basket is left as it is. The badge shows the count up
        // to 99 and "+" from 100: 42 shows "42", 150 shows "+".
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
                            // With no articles the basket is hidden and the login item's
                            // visibility is decided again.
                            m_miOrderBasket.setVisible(false);
                            setFBLoginIcon();
                        }
                    }
                }
            }
            else {
                // On every other page the basket is hidden on the UI thread.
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
        // Sets group 1 active to match _on and deactivates group 11121. Only when group 1 actually
        // changes does it reload: NFC off, account and person data cleared, drawer closed,
        // progress shown, and after 1 s a background task saves the settings, refreshes the header
        // balance, rebuilds the tabs and requests account data again. When group 1 is already in
        // the wanted state it only clears m_isChangeAdminMode.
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
        // Mirror of toggleAdminMode for group 11121, deactivating group 1. A real change enables
        // NFC and, after the delayed reload, shows the QR scan item only when service mode is on;
        // without a change only m_isChangeAdminMode is cleared.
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
            final boolean fServiceOn = _on;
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
                            if (!fServiceOn) {
                                checkAccountButtonState(false);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        m_miQRCode.setVisible(fServiceOn);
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
        // Unlike the other two toggles this reloads unconditionally: it deactivates both groups,
        // disables NFC, clears account and person data and, after 1 s, saves the settings,
        // rebuilds the tabs and hides the QR scan item.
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

    /**
     * Handles the app's input broadcast on a background thread. The requestcode extra is an
     * ordinal of Globals.eRequestCodes, defaulting to the ordinal of Unknown.
     */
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

                            // A push message needs both message and type. ignoretapps is a
                            // ;-separated list compared, ignoring case, with the current tab's
                            // name, text and tapp id: "News;123" suppresses the banner while the
                            // tab with id 123 is current. The data refresh below runs either way.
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

                                // Only the part of type before the first ; decides.
                                // OrderNotification, 1, rss-Tapp, 2, GoalNoti and ShowTapp get a
                                // banner 1.5 s later on the notification bus, shown only while
                                // resumed; 1 and rss-Tapp refresh ticker data, 2 refreshes events,
                                // 3 refreshes the ticker without a banner, and PaymentNotification
                                // with a second segment reports the sent order. For example "2;55"
                                // gives a banner and an events refresh.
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
                            // A push registration request starts the data service's push
                            // registration request.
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
        // Hides the remove-card item while net payment is active for kiosk mode and shows it
        // otherwise; onProCard and onCreateOptionsMenu also call this directly.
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
        // Acts only when the item exists and a stream URL is stored or configured. Hiding the
        // button also stops a playing stream, and both visibility changes update
        // PREF_PLAYBACK_BUTTON_VISIBLE.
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
     * @param _bNotURLRoot
     *            true if the selected tab is not an URL root page
     */
    public void markTapp(boolean _bNotURLRoot) {
        // Writes only when the flag changes, which avoids needless adapter refreshes; an index
        // beyond the drawer list is ignored.
        if ((m_tlaListedTabs != null) && (m_tlaListedTabs.getCount() > m_iLastSelectedPage)) {
            if (m_tlaListedTabs.getItem(m_iLastSelectedPage).isNotURLRoot() != _bNotURLRoot) {
                m_tlaListedTabs.getItem(m_iLastSelectedPage).setIsNotURLRoot(_bNotURLRoot);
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
        // Affects only a web page that has a refreshable view; other pages are left alone.
        Fragment f = m_spaViewPagerAdapter.getItem(m_vpMainViewPager.getCurrentItem());
        if (f instanceof NewURLFragment) {
            NewURLFragment urlFragment = (NewURLFragment) f;
            if (urlFragment.getRefreshableView() != null) {
                urlFragment.getRefreshableView().setEnabled(_on);
            }
        }

    }

}
