package com.Renrivo.android.slitte;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.Renrivo.android.helpers.ClientVersionChecker;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnReinitEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnTakeASelfie;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.NFCManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.squareup.otto.Subscribe;

@SuppressWarnings("deprecation")
public class SlitteActivity extends BaseFragmentActivity
		implements
		AdapterView.OnItemClickListener,
		IClientVersionChecker,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	///////////////////////////////////////////////////////////////////////////////
	// Activity State
	///////////////////////////////////////////////////////////////////////////////

	private LocationClient m_locationClient = null;

	private Globals.eUserModes m_userMode = Globals.eUserModes.User;

	private int m_iLastSelectedPage = 0;

	///////////////////////////////////////////////////////////////////////////////
	// Activity GUI Fields
	///////////////////////////////////////////////////////////////////////////////

	private DrawerLayout m_DrawerLayout;

	private SectionPagerAdapter m_spaViewPagerAdapter = null;

	private ListView m_lvLeftMenu = null;

	private MenuItem m_miWebButton = null;

	private Handler m_handler = null;

	private FixedViewPager m_vpMainViewPager = null;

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
		Logger.enter();
		recreate();
	}

	/**
	 * Speichert die Daten für den webButton
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onSaveWebButton(OnSaveWebButtonMethodEvent _event) {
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
		Logger.enter();

		try {
			IntentFilter[] intentFiltersArray;
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			ndef.addCategory(Intent.CATEGORY_DEFAULT);
			IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			intentFiltersArray = new IntentFilter[] {
					ndef, intentFilter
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

	private int m_takeASelfieEventFired = 0;

	/**
	 * Zählt die Selfie-Events; beim zweiten Event werden nach 5 Sekunden<br>
	 * einmalig Screenshots erstellt.
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onTakeASelfie(OnTakeASelfie _event) {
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
}
