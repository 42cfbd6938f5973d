/*
 * Builds the kiosk mode settings screen and saves each change to Preferences as soon as it is
 * made. onCreateView reads the stored values, sets the checkbox images, and wires each row to flip
 * a field, redraw its image and write the new value back. Turning kiosk mode on needs two matching
 * password entries; turning it off needs the stored password, and both paths post OnReinitEvent.
 * Account validation runs on a background task and returns to the UI through the activity, and the
 * area checkbox list is rebuilt whenever a successful article update arrives over the event bus.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.Device;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnReinitEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Fragment class to figure out if the user activates the kiosk mode. The user can type in a
 * password which needs to be retyped, and the user can choose if the system
 * ui is visible in kiosk mode, if the rooted device is supporting this feature.
 */
public class KioskModeFragment extends BaseFragment
{
	/**
	 * Starts as true and is overwritten only on rooted devices, first from Device in onCreate and
	 * then from the stored preference in onCreateView.
	 */
	private boolean						m_bIsSystemUIVisible		= true;
	/**
	 * Read once in onCreate; when false, the hide-system-UI row is hidden and the system UI fields
	 * keep their default.
	 */
	private boolean						m_bIsRooted;
	private ImageView					ivKioskModeTobitCardActivate;
	private TextView					etKioskModeTobitCardPassword;
	private TextView					etKioskModeTobitCardNumber;
	private ProgressBar					pbTobitCardWaitingForResponse;
	
	/**
	 * Stays null until onCreateView runs, and createKioskModeAreaList skips all work while it is
	 * null, so an update event that arrives before the view exists does nothing.
	 */
	private LinearLayout				m_llDefautlAreasContainer	= null;
	/**
	 * Mirrors the device name field; the text watcher and the row click both write it back to the
	 * same preference key.
	 */
	private String						m_strKioskModeDeviceName	= "";
	
	/**
	 * These three payment flags default to true when their preference has never been written, so
	 * all three options start out enabled.
	 */
	private boolean						m_bIsDischargeCardActive;
	private boolean						m_bIsChargeCardActive;
	private boolean						m_bIsCashPaymentActive;
	/**
	 * Taken from the preference in onCreateView and then changed in memory by the account row's
	 * activate, deactivate and validation handlers.
	 */
	private boolean						m_bIsNETPaymentActivated	= false;
	/**
	 * Used by click handlers, background callbacks and onPause for dialogs, system services and
	 * starting the data service.
	 */
	private Activity					m_activity					= null;
	private boolean						m_bIsFacebookConnect;
	
	/**
	 * Constructor.
	 */
	public KioskModeFragment()
	{
		Logger.enter();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onCreate(savedInstanceState);
		// With a retained instance onCreate runs only once across configuration changes, so
		// registration on the bus happens once, while onCreateView runs again for each new view.
		setRetainInstance(true);
		// On non-rooted devices m_bIsSystemUIVisible keeps its default of true.
		m_bIsRooted = Device.getInstance().isRooted();
		if (m_bIsRooted)
		{
			m_bIsSystemUIVisible = Device.getInstance().isSystembarVisible();
		}
		// Init device name
		m_strKioskModeDeviceName = Preferences.getPreference(SlitteApp.getAppContext(),
				"PREFERENCES_KIOSK_MODE_DEVICE_NAME", "");
		m_activity = getActivity();
		// Registration is needed for onUpdateComplete to receive events, and it is undone in
		// onDestroy.
		EventBus.getInstance().register(this);
	}
	
	@Override
	public void onDestroy()
	{
		Logger.enter();
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.enter();
		// the retained fragment gets a new activity after a rotation
		m_activity = getActivity();
		// Inflated without a parent; the returned view is attached by the fragment machinery.
		View vPage = inflater.inflate(R.layout.kiosk_mode, null);
		
		final ImageView ivKioskModeHideSystemUICheckBox = (ImageView) vPage.findViewById(R.id.ivKioskModeHideSystemUIState);
		final ImageView ivKioskModeActivateCheckBox = (ImageView) vPage.findViewById(R.id.ivKioskModeActiveState);
		final EditText etKioskModePasswortInput = (EditText) vPage.findViewById(R.id.etKioskModePasswordInput);
		
		m_llDefautlAreasContainer = (LinearLayout) vPage.findViewById(R.id.llDefautlAreasContainer);
		
		RelativeLayout rlHideSystemUI = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeHideSystemUI);
		RelativeLayout rlKioskModeActivate = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeActivation);
		RelativeLayout rlDefaultArea = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDefaultArea);
		RelativeLayout rlKioskModeAccountLoginName = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeAccountLoginName);
		RelativeLayout rlKioskModeAccountPassword = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeAccountPassword);
		RelativeLayout rlTobitCardActivate = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeAccountActivateNET);
		etKioskModeTobitCardNumber = (EditText) vPage.findViewById(R.id.etKioskModeAccountLoginName);
		etKioskModeTobitCardPassword = (EditText) vPage.findViewById(R.id.etKioskModeAccountPassword);
		ivKioskModeTobitCardActivate = (ImageView) vPage.findViewById(R.id.ivKioskModeAccountActivateNETPayment);
		pbTobitCardWaitingForResponse = (ProgressBar) vPage.findViewById(R.id.pbKioskModeCheckAccountData);
		// Tints the spinner's indeterminate drawable with the Percent100 color resource.
		pbTobitCardWaitingForResponse.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Percent100),
				PorterDuff.Mode.SRC_ATOP);
		
		TextView tvKioskModeSubTitleText = (TextView) vPage.findViewById(R.id.tvKioskModeSubTitleText);
		
		RelativeLayout rlDischargeCard = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDischargeCard);
		RelativeLayout rlChargeCard = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeChargeCard);
		RelativeLayout rlCashPayment = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeCashPayment);
		RelativeLayout rlKioskModeDefaultTable = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDefaultTable);
		RelativeLayout rlDeviceName = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDeviceName);
		RelativeLayout rlKioskModePasswordInputRepeat = (RelativeLayout) vPage.findViewById(R.id.rlKioskModePasswordInputRepeat);
		RelativeLayout rlKioskModeDeviceNameInput = (RelativeLayout) vPage.findViewById(R.id.rlKioskModeDeviceNameInput);
		ImageView ivDischargeCard = (ImageView) vPage.findViewById(R.id.ivKioskModeDischargeCard);
		ImageView ivChargeCard = (ImageView) vPage.findViewById(R.id.ivKioskModeChargeCard);
		ImageView ivCashPayment = (ImageView) vPage.findViewById(R.id.ivKioskModeCashPayment);
		final ImageView ivDeviceName = (ImageView) vPage.findViewById(R.id.ivKioskModeDeviceName);
		View vSeperatorOne = vPage.findViewById(R.id.vSeperatorOne);
		View vSeperatorTwo = vPage.findViewById(R.id.vSeperatorTwo);
		View vSeperatorThree = vPage.findViewById(R.id.vSeperatorThree);
		
		final EditText etDefaultTable = (EditText) vPage.findViewById(R.id.etKioskModeDefaultTablet);
		final EditText etDeviceName = (EditText) vPage.findViewById(R.id.etKioskModeDeviceNameInput);
		final EditText etKioskModePasswordRepeat = (EditText) vPage.findViewById(R.id.etKioskModePasswordInputRepeat);
		
		// Check for saved device name
		if (!TextUtils.isEmpty(m_strKioskModeDeviceName))
		{
			etDeviceName.setText(m_strKioskModeDeviceName);
		}
		
		// check if system ui is visible on startup
		if (m_bIsRooted)
		{
			// For rooted devices the stored choice takes priority over the value that Device
			// reported in onCreate; the default is true when nothing is stored.
			m_bIsSystemUIVisible = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE", true);
		}
		// Both this flag and m_bIsNETPaymentActivated must be true for the account checkbox to
		// show as checked further down.
		final boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(),
				"net_payment_activated_for_kiosk_mode", false);
		m_bIsNETPaymentActivated = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated", false);
		
		// Prefills the account fields with the stored credentials, or with empty text when none
		// are stored.
		etKioskModeTobitCardNumber.setText(Preferences.getPreference(SlitteApp.getAppContext(), "user_name", ""));
		etKioskModeTobitCardPassword.setText(Preferences.getPreference(SlitteApp.getAppContext(), "password", ""));
		
		// Set default Table number
		etDefaultTable.setText(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", ""));
		
		// Missing preferences default to true, so a fresh install shows all three payment
		// checkboxes checked.
		m_bIsDischargeCardActive = Preferences
				.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE", true);
		m_bIsChargeCardActive = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE", true);
		m_bIsCashPaymentActive = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", true);
		
		ivDischargeCard.setImageResource(m_bIsDischargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		ivChargeCard.setImageResource(m_bIsChargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		ivCashPayment.setImageResource(m_bIsCashPaymentActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		// The device name checkbox has no flag of its own; it shows checked exactly when the
		// stored name is not empty.
		ivDeviceName.setImageResource(!TextUtils.isEmpty(m_strKioskModeDeviceName) ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		
		rlDeviceName.setClickable(true);
		// Acts as a clear button. With a name set, setText("") fires the text watcher below, which
		// stores the empty name and unchecks the box, and the lines after it write that same value
		// again. For example, "Bar 1" becomes "" and the box is unchecked. With no name set, the
		// click just stores the current empty text again.
		rlDeviceName.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				// Clear the string
				if (!TextUtils.isEmpty(m_strKioskModeDeviceName))
				{
					etDeviceName.setText("");
				}
				
				m_strKioskModeDeviceName = etDeviceName.getText().toString();
				
				// Update device name indicator image
				ivDeviceName.setImageResource(!TextUtils.isEmpty(m_strKioskModeDeviceName) ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEVICE_NAME", m_strKioskModeDeviceName);
			}
		});
		
		etDeviceName.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence _s, int _start, int _before, int _count)
			{
				Logger.enter();
				
				// Runs on every keystroke, so the preference always holds the full current text
				// and the checkbox follows whether that text is empty.
				m_strKioskModeDeviceName = etDeviceName.getText().toString();
				
				// Disable checkbox if device name string is empty
				ivDeviceName.setImageResource(!TextUtils.isEmpty(m_strKioskModeDeviceName) ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEVICE_NAME", m_strKioskModeDeviceName);
			}
			
			@Override
			public void beforeTextChanged(CharSequence _s, int _start, int _count, int _after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable _s)
			{
			}
		});
		
		rlDischargeCard.setClickable(true);
		rlDischargeCard.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				// The same pattern is used in all three payment rows: flip the field, redraw the
				// image, then persist the flag under its own key.
				m_bIsDischargeCardActive = !m_bIsDischargeCardActive;
				
				ivDischargeCard.setImageResource(m_bIsDischargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DISCHARGE_CARD_ACTIVE", m_bIsDischargeCardActive);
			}
		});
		
		rlChargeCard.setClickable(true);
		rlChargeCard.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				m_bIsChargeCardActive = !m_bIsChargeCardActive;
				
				ivChargeCard.setImageResource(m_bIsChargeCardActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE", m_bIsChargeCardActive);
			}
		});
		
		rlCashPayment.setClickable(true);
		rlCashPayment.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Logger.enter();
				m_bIsCashPaymentActive = !m_bIsCashPaymentActive;
				
				ivCashPayment.setImageResource(m_bIsCashPaymentActive ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", m_bIsCashPaymentActive);
			}
		});
		
		// Set listener
		TextWatcher defaultTableTextWatcher = new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Logger.enter();
				
				// Save default Table number to preferences
				Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", etDefaultTable.getText()
						.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
		
		// Set text changed listener
		etDefaultTable.addTextChangedListener(defaultTableTextWatcher);
		
		// Otherwise the image set in the layout stays in place.
		if (bNetPaymentActivatedForKioskMode && m_bIsNETPaymentActivated)
			ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_checked);
		// Only rooted devices can switch the system UI, so the row is removed from the layout on
		// other devices.
		if (!m_bIsRooted)
			rlHideSystemUI.setVisibility(View.GONE);
		
		// The checkbox is inverted: checked means the system UI is hidden.
		ivKioskModeHideSystemUICheckBox.setImageResource(!m_bIsSystemUIVisible ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		
		// Reflects the app-wide kiosk flag held in SlitteApp, not a local field.
		ivKioskModeActivateCheckBox.setImageResource(SlitteApp.isKioskMode() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		
		final String strKioskModePassword = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", "");
		// Prefill the password fields only while kiosk mode is off
		if (!SlitteApp.isKioskMode())
		{
			etKioskModePasswortInput.setText(strKioskModePassword);
			etKioskModePasswordRepeat.setText(strKioskModePassword);
		}
		
		Bundle bundleArgs = this.getArguments();
		if (bundleArgs != null)
		{
			String strTabArgsText = bundleArgs.getString("TAB_ARGS_TEXT");
		}
		
		if (!TextUtils.isEmpty(etKioskModeTobitCardNumber.getText().toString())
				&& !TextUtils.isEmpty(etKioskModeTobitCardPassword.getText().toString())
				&& Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false))
		{
		}
		rlTobitCardActivate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read again at click time instead of reusing the value captured when the view was
				// created, because activation and deactivation change this preference afterwards.
				final boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(),
						"net_payment_activated_for_kiosk_mode", false);
				// Deactivation path: clears both payment flags, unchecks the box, resets the
				// person data and tells the connector to remove the card. The stored user name and
				// password are left in place.
				if (bNetPaymentActivatedForKioskMode)
				{
					m_bIsNETPaymentActivated = false;
					Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated");
					Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode");
					ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_normal);
					SlitteApp.setPersonData(null);
					PayBitSystemConnector.getInstance().slitteProRemoveCard();
				}
				else
				{
					final String strAccountName = etKioskModeTobitCardNumber.getText().toString();
					final String strAccountPassword = etKioskModeTobitCardPassword.getText().toString();
					
					// Both fields must be filled in before any network request is made; otherwise
					// only a hint dialog is shown.
					if (TextUtils.isEmpty(strAccountName) || TextUtils.isEmpty(strAccountPassword))
					{
						DialogManager.show(m_activity, getString(R.string.hint), getString(R.string.type_cardnummber_and_password),
								getString(R.string.ok), null, true);
					}
					else
					{
						// The spinner takes the checkbox's place until the validation result comes
						// back.
						ivKioskModeTobitCardActivate.setVisibility(View.INVISIBLE);
						pbTobitCardWaitingForResponse.setVisibility(View.VISIBLE);
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							
							@Override
							public void run()
							{
								// The blocking validation call runs off the UI thread and sends
								// the app version code with the credentials. The result is handed
								// back through runOnUiThread because views may only be touched on
								// the UI thread.
								final boolean bAccountDataValid = PayBitSystemConnector.getInstance().validateAccountData(strAccountName,
										strAccountPassword, String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
								m_activity.runOnUiThread(new Runnable()
								{
									
									@Override
									public void run()
									{
										// Hides the soft keyboard only when a view holds focus,
										// because hideSoftInputFromWindow needs that view's window
										// token.
										InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(m_activity.INPUT_METHOD_SERVICE);
										if (imm != null && m_activity.getCurrentFocus() != null)
											imm.hideSoftInputFromWindow(m_activity.getCurrentFocus().getWindowToken(), 0);
										if (bAccountDataValid)
										{
											// Saves the text the fields hold now, which can differ
											// from what was sent if the user edited the fields
											// during the request.
											Preferences.setPreference(SlitteApp.getAppContext(), "user_name", etKioskModeTobitCardNumber
													.getText().toString());
											Preferences.setPreference(SlitteApp.getAppContext(), "password", etKioskModeTobitCardPassword
													.getText().toString());
											ivKioskModeTobitCardActivate.setVisibility(View.VISIBLE);
											pbTobitCardWaitingForResponse.setVisibility(View.INVISIBLE);
											ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_checked);
											m_bIsNETPaymentActivated = true;
										}
										else
										{
											// On failure, every stored account key and both
											// payment flags are removed before the error dialog
											// appears.
											ivKioskModeTobitCardActivate.setVisibility(View.VISIBLE);
											pbTobitCardWaitingForResponse.setVisibility(View.INVISIBLE);
											ivKioskModeTobitCardActivate.setImageResource(R.drawable.checkbox_normal);
											Preferences.removePreference(SlitteApp.getAppContext(), "user_name");
											Preferences.removePreference(SlitteApp.getAppContext(), "password");
											Preferences.removePreference(SlitteApp.getAppContext(), "person_id");
											m_bIsNETPaymentActivated = false;
											Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated");
											Preferences.removePreference(SlitteApp.getAppContext(),
													"net_payment_activated_for_kiosk_mode");
											DialogManager.show(m_activity, m_activity.getString(R.string.hint), m_activity.getString(R.string.wrong_data),
													m_activity.getString(R.string.ok), null, true);
										}
									}
								});
							}
						});
						
					}
				}
			}
		});
		rlHideSystemUI.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Reads the stored value again so that the dialog text and the toggle below both
				// start from what is persisted.
				m_bIsSystemUIVisible = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE", true);
				
				DialogManager.show(m_activity, getString(R.string.hint), m_bIsSystemUIVisible ? getString(R.string.activated_restart_hint)
						: getString(R.string.deactivated_restart_hint), getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The value is flipped only when the user confirms; choosing no leaves
						// both the preference and the checkbox unchanged.
						m_bIsSystemUIVisible = !m_bIsSystemUIVisible;
						
						ivKioskModeHideSystemUICheckBox.setImageResource(!m_bIsSystemUIVisible ? R.drawable.checkbox_checked
								: R.drawable.checkbox_normal);
						
						Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_SYSTEM_UI_VISIBLE", m_bIsSystemUIVisible);
						dialog.dismiss();
						// Shows a spinner that cannot be cancelled, then lets Device apply the new
						// system bar state; no code in this class dismisses it.
						ProgressDialog pd = new ProgressDialog(m_activity);
						pd.setMessage(getString(R.string.on_restart_progress));
						pd.setCancelable(false);
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.show();
						Device.getInstance().showSystembar(m_bIsSystemUIVisible);
					}
				}, getString(R.string.no), null, true);
			}
		});
		
		rlKioskModeActivate.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(m_activity.INPUT_METHOD_SERVICE);
				if (imm != null && m_activity.getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(m_activity.getCurrentFocus().getWindowToken(), 0);
				// Deactivation path: the typed password must equal the stored one, and the repeat
				// field is not checked.
				if (SlitteApp.isKioskMode())
				{
					String strPassword = etKioskModePasswortInput.getText().toString();
					if (TextUtils.equals(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", ""), strPassword))
					{
						// Kiosk mode is known to be on here, so this toggle always turns it off.
						SlitteApp.setIsKioskMode(!SlitteApp.isKioskMode());
						ivKioskModeActivateCheckBox
								.setImageResource(SlitteApp.isKioskMode() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
						// Deactivate KioskMode
						Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", false);
						
						// Enable NFC, if available
						if (StaticMethods.isNFCCompatible(SlitteApp.getAppContext()) && !SlitteApp.isSlittePro())
						{
							((SlitteActivity) m_activity).enableNFC();
						}
						// Subscribers on the bus are told to reinitialise after the mode changes;
						// the activation path below does the same.
						EventBus.getInstance().post(new OnReinitEvent());
					}
					else
					{
						DialogManager.show(m_activity, getString(R.string.hint), getString(R.string.wrong_keyword), getString(R.string.ok), null,
								true);
					}
				}
				else
				{
					// Activate keyword
					if (TextUtils.isEmpty(etKioskModePasswortInput.getText().toString())
							|| TextUtils.isEmpty(etKioskModePasswordRepeat.getText().toString()))
					{
						DialogManager.show(m_activity, getString(R.string.hint), getString(R.string.hint_type_in_all_the_two_passwords),
								getString(R.string.ok), null, true);
					}
					else
					{
						// Check if passwords aren't the same
						if (!TextUtils.equals(etKioskModePasswortInput.getText().toString(), etKioskModePasswordRepeat.getText()
								.toString()))
							DialogManager.show(m_activity, getString(R.string.error), getString(R.string.wrong_password), getString(R.string.ok),
									null, false);
						else
							DialogManager.show(m_activity, getString(R.string.hint),
									getString(R.string.hint_password_try_not_to_forget), getString(R.string.yes),
									new DialogInterface.OnClickListener()
									{
										
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											// Kiosk mode is off here, so this toggle turns it on.
											SlitteApp.setIsKioskMode(!SlitteApp.isKioskMode());
											ivKioskModeActivateCheckBox.setImageResource(SlitteApp.isKioskMode() ? R.drawable.checkbox_checked
													: R.drawable.checkbox_normal);
											// The password is stored before the fields are
											// cleared. Clearing them keeps it off screen, in line
											// with the rule that the fields are prefilled only
											// while kiosk mode is off.
											Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", etKioskModePasswortInput
													.getText().toString());
											etKioskModePasswortInput.setText("");
											etKioskModePasswordRepeat.setText("");
											Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", true);
											EventBus.getInstance().post(new OnReinitEvent());
										}
									}, getString(R.string.no), null, true);
					}
				}
			}
		});
		rlDefaultArea.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		
		// Builds the area list for this view; onUpdateComplete rebuilds it after new article data
		// arrives.
		createKioskModeAreaList();
		
		return vPage;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause()
	{
		Logger.enter();
		super.onPause();
		
		// Save settings
		Intent saveIntentSetting = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
		// Starts the data service twice, once with the current settings object and once with the
		// device name flag, so each request reaches the service as its own intent.
		saveIntentSetting.putExtra("SLITTE_SETTING", SlitteApp.getSettings());
		m_activity.startService(saveIntentSetting);
		
		// Save device name
		Intent saveDeviceNameIntent = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
		saveDeviceNameIntent.putExtra("SLITTE_SAVE_DEVICE_NAME", "SLITTE_SAVE_DEVICE_NAME");
		m_activity.startService(saveDeviceNameIntent);
	}
	
	/**
	 * Updating the GUI after the update of the data service is complete.
	 * 
	 * @param _event
	 *            the event, which is getting processed
	 */
	@Subscribe
	public void onUpdateComplete(OnUpdateCompleteEvent _event)
	{
		Logger.enter();
		
		// Reacts only to successful updates that cover articles, and only while the fragment is
		// attached to an activity.
		if (_event.isSuccess()
				&& (_event.getDataType() == Globals.eDataTypes.Articles || _event.getDataType() == Globals.eDataTypes.All)
				&& getActivity() != null)
		{
			// The event may arrive on a thread other than the UI thread, so the rebuild is posted
			// to the UI thread.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					createKioskModeAreaList();
				}
			});
		}
	}
	
	/**
	 * Creates the list of areas for the kioskmode default area feature.
	 */
	private void createKioskModeAreaList()
	{
		Logger.enter();
		if (m_llDefautlAreasContainer != null && getActivity() != null)
		{
			// Existing checkboxes are removed first so that a rebuild does not add duplicate rows.
			m_llDefautlAreasContainer.removeAllViews();
			
			LongSparseArray<String> alAreas = DBArticleManager.getInstance().getArticleAreas();
			
			// Key 0 is the "All" entry. LongSparseArray keeps its keys in ascending order, so the
			// entry takes its place by key, and it replaces any area already stored under key 0.
			alAreas.put(0, SlitteApp.getAppContext().getString(R.string.all_text));
			
			for (int i = 0; i < alAreas.size(); i++)
			{
				final CheckBox cbArea = new CheckBox(getActivity());
				// The long key is boxed into a Long here, which the instanceof Long checks in both
				// listeners rely on.
				cbArea.setTag(alAreas.keyAt(i));
				cbArea.setText(alAreas.valueAt(i));
				cbArea.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// The listener works from the stored semicolon-separated id list, not from
						// the state of the other checkboxes.
						String prefValue = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_AREA", null);
						
						ArrayList<String> activatedAreas = new ArrayList<String>();
						
						if (prefValue != null)
						{
							String[] values = prefValue.split(";");
							for (int j = 0; j < values.length; j++)
							{
								activatedAreas.add(values[j]);
							}
						}
						
						boolean allAreasChecked = false;
						if (cbArea.getTag() instanceof Long)
						{
							long id = (Long) cbArea.getTag();
							if (isChecked)
							{
								if (!activatedAreas.contains("" + id))
									activatedAreas.add("" + id);
							}
							else
							{
								if (activatedAreas.contains("" + id))
									activatedAreas.remove("" + id);
							}
							
							// If all was changed to true, set everything to
							// true
							if (id == 0)
								// Select all other checkboxes
								allAreasChecked = true;
							else if (!isChecked && activatedAreas.contains("0"))
							{
								// If one was changed to false and all was true
								// before, remove All as true
								activatedAreas.remove("0");
								allAreasChecked = true;
							}
						}
						
						// Joins the list with ";". For example, ["3", "0"] becomes "3;0", and an
						// empty list is written as null instead of an empty string.
						String newPrefValue = "";
						for (int j = 0; j < activatedAreas.size(); j++)
						{
							if (j == 0)
								newPrefValue += activatedAreas.get(j);
							else
								newPrefValue += ";" + activatedAreas.get(j);
						}
						
						Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_AREA", newPrefValue.isEmpty() ? null
								: newPrefValue);
						
						// The refresh calls setChecked, which fires this listener again for each
						// box whose state changes, so ids are added to or removed from the stored
						// string during the refresh itself.
						if (allAreasChecked)
							setAreaCheckBoxes();
					}
				});
				m_llDefautlAreasContainer.addView(cbArea);
			}
			
			// Syncs the new checkboxes with the stored selection once all of them have been added.
			setAreaCheckBoxes();
		}
	}
	
	private void setAreaCheckBoxes()
	{
		// Parses the stored selection the same way the checkbox listener does.
		String prefValue = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_AREA", null);
		ArrayList<String> activatedAreas = new ArrayList<String>();
		
		if (prefValue != null)
		{
			String[] values = prefValue.split(";");
			for (int j = 0; j < values.length; j++)
			{
				activatedAreas.add(values[j]);
			}
		}
		for (int i = 0; i < m_llDefautlAreasContainer.getChildCount(); i++)
		{
			// The cast holds because createKioskModeAreaList clears the container and then adds
			// only CheckBoxes to it.
			CheckBox cb = (CheckBox) m_llDefautlAreasContainer.getChildAt(i);
			if (cb.getTag() instanceof Long)
			{
				long id = (Long) cb.getTag();
				// A stored "0" (All) checks every box whatever its own id is.
				if (activatedAreas.contains("" + id) || activatedAreas.contains("0"))
					cb.setChecked(true);
				else
					cb.setChecked(false);
			}
		}
	}
}
