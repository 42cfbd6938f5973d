/*
 * Holds app-wide state in static fields: the application context captured in onCreate, the
 * Settings loaded lazily from preferences, session data such as person, bookings and GPS manager,
 * and a set of foreground, stream and beacon flags. Most accessors simply read or replace a field.
 * getSettings, the order-type and user checks and getFirstStartTapps combine these values with
 * stored preferences and the login state. The helpers that read m_context (site id, pro level,
 * WebView debugging, settings loading) depend on onCreate having run first.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Location;
import com.Renrivo.android.slitte.data.model.LocationData;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.network.data.TerminalProfileData;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SlitteApp extends Application {

	/** Bestelltypen aus Settings.OrderTypeID: 1 = Tischbestellung, 2 = Bestell-Location (Adresse/Zeit), 3 = TKWY */
	public static final int ORDER_TYPE_ORDER_LOCATION = 2;
	public static final int ORDER_TYPE_TKWY = 3;

	/** Debug: belegt zusätzlichen Speicher (DebugActivity) */
	public static ArrayList<byte[]> LIST_DEBUG_EXTRA_RAM = new ArrayList<byte[]>();

	/** Debug: PayPal-Sandbox verwenden (nur im Speicher) */
	public static boolean m_bUseSandboxPayPalURL = false;

	/**
	 * Null until onCreate runs; the helpers below use it without a null check.
	 */
	private static Context m_context = null;

	private static Settings m_settings = null;
	private static LocationData m_locationData = null;
	private static Location m_location = null;
	private static TerminalProfileData m_terminalProfileData = null;
	private static PersonData m_personData = null;
	private static ArrayList<Booking> m_alProBookings = null;
	private static GPSManager m_gpsManager = null;

	/**
	 * Extra URL parameters keyed by tapp id. SparseArray is not thread-safe, so every access locks
	 * on this map.
	 */
	private static final SparseArray<String> m_saTappURLParams = new SparseArray<String>();

	private static boolean m_isActivityInForground = false;
	private static boolean m_isReloadOnForground = false;
	private static boolean m_isSplashscreenGetSlitteData = false;
	private static boolean m_isKioskMode = false;
	private static boolean m_isPlayStream = false;
	private static boolean m_isNFCReadForCheck = true;
	private static boolean m_isShownBeaconNoti = false;
	private static boolean m_isDeleteBeaconNoti = false;

	@Override
	public void onCreate() {
		super.onCreate();
		m_context = getApplicationContext();
		Logger.enter();

		// Kiosk mode is read from preferences once per process start; setIsKioskMode later changes
		// only this in-memory copy.
		m_isKioskMode = Preferences.getPreference(m_context, "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false);

		// Datenbank öffnen
		SQLDatabaseNew.getInstance();
	}

	public static Context getAppContext() {
		return m_context;
	}

	// ---------- Daten der Location ----------

	public static synchronized Settings getSettings() {
		// Lazy load from the JSON stored under PREF_SETTINGS. A parse error and an absent entry
		// both fall through to an empty Settings, so this method does not return null.
		if (m_settings == null) {
			String strSettings = Preferences.getPreference(m_context, "PREF_SETTINGS", null);
			if (strSettings != null) {
				try {
					m_settings = new Settings(new JSONObject(strSettings));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (m_settings == null) {
				m_settings = new Settings();
			}
		}
		return m_settings;
	}

	/**
	 * Synchronized together with getSettings so a replacement cannot interleave with the lazy
	 * load. Passing null makes the next getSettings reload from preferences.
	 */
	public static synchronized void setSettings(Settings _settings) {
		m_settings = _settings;
	}

	public static LocationData getLocationData() {
		return m_locationData;
	}

	public static void setLocationData(LocationData _locationData) {
		m_locationData = _locationData;
	}

	public static Location getLocation() {
		return m_location;
	}

	public static void setLocation(Location _location) {
		m_location = _location;
	}

	public static TerminalProfileData getTerminalProfileData() {
		return m_terminalProfileData;
	}

	public static void setTerminalProfileData(TerminalProfileData _data) {
		m_terminalProfileData = _data;
	}

	public static String getSiteID() {
		// Joins two string resources with a hyphen; for example "12345" and "67890" give
		// "12345-67890".
		return m_context.getString(R.string.site_id1) + "-" + m_context.getString(R.string.site_id2);
	}

	/** Tapps für den Start: aus der Datenbank (beim ersten Start aus R.string.taborder), sortiert */
	public static ArrayList<Tab> getFirstStartTapps() {
		Logger.enter();

		// Tabs come from the database, filtered by the enabled UAC groups. When that yields null
		// or an empty map, the tabs built from the app's bundled values are used instead.
		HashMap<String, Tab> hmTabs = DBTabsManager.getInstance().getTabs(getSettings().getEnabledUACGroupIDs());
		if (hmTabs == null || hmTabs.isEmpty()) {
			hmTabs = TabManager.getTabsFromAppValues(true);
		}

		ArrayList<Tab> alTabs = new ArrayList<Tab>();
		if (hmTabs != null) {
			// Config and account tabs never appear in the start list. The kiosk tab is removed
			// unless the app is Pro and kiosk mode is still off.
			hmTabs.remove(Tab.TAB_CONFIG);
			hmTabs.remove(Tab.TAB_ACCOUNT);
			if (!isSlittePro() || isKioskMode()) {
				hmTabs.remove(Tab.TAB_KIOSK_MODE);
			}
			// Slitte Pro: wie SlitteActivity.getPreparedTabs (ohne die Events-Regel, beim ersten Start gibt es noch keine Events)
			if (isSlittePro()) {
				// Pro adds ActiveCards (sort 20) unless delivery or TKWY ordering is active, and
				// always adds OpenBookings (sort 30). put replaces any tab already stored under
				// those keys.
				if (!isDeliverService() && !isTKWY()) {
					Tab tab = new Tab("ActiveCards", m_context.getString(R.string.active_cards_text));
					tab.setIcon("activecards");
					tab.setSortId(20);
					hmTabs.put("ActiveCards", tab);
				} else {
					hmTabs.remove("ActiveCards");
				}

				Tab tab = new Tab("OpenBookings", m_context.getString(R.string.open_bookings_text));
				tab.setIcon("offenebestellungen");
				tab.setSortId(30);
				hmTabs.put("OpenBookings", tab);

				hmTabs.remove("Albums");
				hmTabs.remove("Scheduler");
				hmTabs.remove("Ticker");

				// Inside the Pro branch, isSlitteProInt() == 0 means Pro comes only from the debug
				// flag. In that case, membership in active group 11121 also hides the kiosk tab.
				if (isInUACGroup(11121, true) && isSlitteProInt() == 0) {
					hmTabs.remove(Tab.TAB_KIOSK_MODE);
				}
			}
			alTabs.addAll(hmTabs.values());
			// The order follows Tab's natural ordering, so the sort ids set above place the added
			// tabs among the others.
			Collections.sort(alTabs);
		}
		return alTabs;
	}

	// ---------- Person / Pro ----------

	public static PersonData getPersonData() {
		return m_personData;
	}

	public static void setPersonData(PersonData _personData) {
		m_personData = _personData;
	}

	public static ArrayList<Booking> getAllProBookings() {
		return m_alProBookings;
	}

	public static void setAllProBookings(ArrayList<Booking> _bookings) {
		m_alProBookings = _bookings;
	}

	/** 0 = kein Pro, 1 = Pro, 2 = Pro mit Mitarbeiter-Anmeldung */
	public static int isSlitteProInt() {
		return Preferences.getPreference(m_context, "slitte_pro_int", 0);
	}

	public static boolean isSlittePro() {
		// Pro when the stored level is above 0, or when the debug flag is set even at level 0.
		return isSlitteProInt() > 0 || Preferences.getPreference(m_context, "PREF_DEBUG_PRO_MODUS", false);
	}

	public static boolean isKioskMode() {
		return m_isKioskMode;
	}

	public static void setIsKioskMode(boolean _isKioskMode) {
		m_isKioskMode = _isKioskMode;
	}

	// ---------- Bestellarten ----------

	public static boolean isTKWY() {
		// Each order-type check reads getSettings(), so it reflects the latest setSettings call.
		return getSettings().getOrderTypeId() == ORDER_TYPE_TKWY;
	}

	public static boolean isOrderLocation() {
		return getSettings().getOrderTypeId() == ORDER_TYPE_ORDER_LOCATION;
	}

	/** Abhol-/Lieferdienst */
	public static boolean isDeliverService() {
		// TKWY takes precedence: a TKWY location never counts as a delivery service, even when
		// Abholdienst is 1.
		return !isTKWY() && getSettings().getAbholdienst() == 1;
	}

	// ---------- Benutzer ----------

	public static boolean isInUACGroup(int _groupID) {
		return isInUACGroup(_groupID, false);
	}

	/** @param _bOnlyActive true: die Gruppe muss außerdem aktiv geschaltet sein */
	public static boolean isInUACGroup(int _groupID, boolean _bOnlyActive) {
		ArrayList<Settings.UACGroup> groups = getSettings().getUACGroups();
		// Without a login or a group list every check is false. The first group with a matching id
		// decides: if group 5 is present but inactive, isInUACGroup(5) gives true and
		// isInUACGroup(5, true) gives false.
		if (groups != null && LoginManager.getInstance().isLoggedIn()) {
			for (Settings.UACGroup group : groups) {
				if (group.getGroupID() == _groupID) {
					return !_bOnlyActive || group.isActive();
				}
			}
		}
		return false;
	}

	/** Konto (PayByApp) nur für angemeldete Nutzer außerhalb von Pro, wenn die Location es nicht abgeschaltet hat */
	public static boolean checkAccountVisibility() {
		// All three must hold: not Pro, PayByApp not disabled by the location, and a logged-in
		// user.
		return !isSlittePro() && !getSettings().hasDisablePayByApp() && LoginManager.getInstance().isLoggedIn();
	}

	/** WebView-Debugging nur für Seiten-Admins */
	public static boolean canWebViewDebugging() {
		// KitKat is the first API level whose WebView offers remote debugging, so older devices
		// always get false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Preferences.getPreference(m_context, "PREFERENCES_USER_IS_PAGE_ADMIN", false);
	}

	// ---------- GPS ----------

	public static GPSManager getGPSManager() {
		return m_gpsManager;
	}

	public static void setGPSManager(Activity _activity) {
		// Each call builds a new GPSManager bound to the given activity; getGPSManager returns
		// null until this has run.
		m_gpsManager = new GPSManager(_activity, PayBitSystemConnector.getInstance());
	}

	// ---------- URL-Parameter der Tapps ----------

	public static void addTappURLParam(int _tappID, String _strParam) {
		synchronized (m_saTappURLParams) {
			// gespeichert ohne fuehrendes ? oder & (ChaynsWebView.loadUrl setzt das Trennzeichen selbst)
			m_saTappURLParams.put(_tappID, _strParam != null && (_strParam.startsWith("?") || _strParam.startsWith("&")) ? _strParam.substring(1) : _strParam);
		}
	}

	public static String getTappURLParam(int _tappID) {
		synchronized (m_saTappURLParams) {
			return m_saTappURLParams.get(_tappID);
		}
	}

	public static void removeTappURLParam(int _tappID) {
		synchronized (m_saTappURLParams) {
			m_saTappURLParams.remove(_tappID);
		}
	}

	// ---------- Zustände ----------

	public static boolean isActivityInForground() {
		return m_isActivityInForground;
	}

	public static void setIsActivityInForground(boolean _value) {
		m_isActivityInForground = _value;
	}

	public static void setAppFromBackground(boolean _value) {
	}

	public static boolean isReloadOnForground() {
		return m_isReloadOnForground;
	}

	public static void setReloadOnForground(boolean _value) {
		m_isReloadOnForground = _value;
	}

	public static boolean IsSplashscreenGetSlitteData() {
		return m_isSplashscreenGetSlitteData;
	}

	public static void setIsSplashscreenGetSlitteData(boolean _value) {
		m_isSplashscreenGetSlitteData = _value;
	}

	public static boolean isPlayStream() {
		return m_isPlayStream;
	}

	public static void setIsPlayStream(boolean _value) {
		m_isPlayStream = _value;
	}

	public static boolean isNFCReadForCheck() {
		return m_isNFCReadForCheck;
	}

	public static void setisNFCReadForCheck(boolean _value) {
		m_isNFCReadForCheck = _value;
	}

	public static boolean isShownBeaconNoti() {
		return m_isShownBeaconNoti;
	}

	public static void setShowBeaconNoti(boolean _value) {
		m_isShownBeaconNoti = _value;
	}

	public static boolean isDeleteBeaconNoti() {
		return m_isDeleteBeaconNoti;
	}

	public static void setDeleteBeaconNoti(boolean _value) {
		m_isDeleteBeaconNoti = _value;
	}

	// ---------- Gerät ----------

	public static boolean isBluetoothOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth, which counts as off.
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isEmulator() {
		// A heuristic over the build fingerprint, model and hardware strings; any single match
		// marks the device as an emulator.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || "goldfish".equals(Build.HARDWARE);
	}

	/** Gerät für die Store-Screenshots (Systemeigenschaft slitte.productdevice) */
	public static boolean isProductDevice() {
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		return Boolean.getBoolean("slitte.productdevice");
	}

	/** Debug: absichtlicher Absturz (Crash-Reporting testen) */
	public static void createExeption() {
		throw new RuntimeException("Slitte debug exception");
	}
}
