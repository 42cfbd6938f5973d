/*
 * Loads account data for the signed-in user or for a location account, and lets the user withdraw
 * part of the balance through a dialog. getAccountData builds a request from the login web token
 * and an optional location person id and passes it to AccountNet. AccountNet reports back through
 * onAccountData, because this object is its AccountDataInterface. onAccountData stores the result
 * in ActiveCardResManager and posts OnAccountDataLoaded. showUnloadDialog splits the balance, held
 * in cents, across euro and cent pickers; on confirmation it books the amount as a negative
 * booking on a background thread, reloads the person data and posts OnProCardEvent.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.account.interfaces.AccountDataInterface;
import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.sdk.account.models.request.AccountDataRequest;
import com.Renrivo.android.sdk.account.models.response.AccountDataBookingsResponse;
import com.Renrivo.android.sdk.account.network.AccountNet;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;

public class AccountManager implements AccountDataInterface
{
	/**
	 * Holds the last requested account kind, so the no-argument getAccountData repeats the same
	 * kind of request.
	 */
	private boolean m_locationAccount;

	/**
	 * Holds the dialog returned by DialogManager so that both button callbacks can dismiss it.
	 */
	private AlertDialog m_unloadDialog = null;

	private int m_accountBookingCount;

	private boolean m_accountBookingLast;

	private AccountNet m_accountConnector;

	private static AccountManager INSTANCE = null;

	private AccountManager()
	{
		// Passing this object makes this manager the receiver of AccountNet's onAccountData and
		// onAccountBookings callbacks.
		m_accountConnector = new AccountNet(this);
	}

	public static AccountManager getInstance()
	{
		// The instance is created on first use and then shared by every caller.
		if (INSTANCE == null)
		{
			INSTANCE = new AccountManager();
		}

		return INSTANCE;
	}

	public void showUnloadDialog(final Activity _activity)
	{
		final int iAccountBalance = SlitteApp.getPersonData().getAccountBalance();

		// Nothing is shown when the balance is zero or negative.
		if (iAccountBalance > 0)
		{
			LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View unloadView = inflater.inflate(R.layout.dialog_pro_unload, null);

			final NumberPicker npUnloadEuro = (NumberPicker) unloadView.findViewById(R.id.npUnloadAccountEuro);
			final NumberPicker npUnloadCent = (NumberPicker) unloadView.findViewById(R.id.npUnloadAccountCent);
			// The balance is treated as cents: 1234 gives euro 12 and cent 34.
			final int euro = (int) (iAccountBalance / 100.0f);
			final int cent = (int) (iAccountBalance - (euro * 100.0f));

			npUnloadEuro.setMinValue(0);
			npUnloadEuro.setMaxValue(euro);
			npUnloadEuro.setValue(euro);
			StaticMethods.setNumberPickerTextColor(npUnloadEuro, Color.WHITE);
			StaticMethods.setNumberPickerTextColor(npUnloadCent, Color.WHITE);

			// Keeps the total within the balance. With a balance of 1234 and the euro picker at
			// 12, cents range over 0..34; at 5 euro they range over 0..99. At 0 euro the cent
			// minimum becomes 1, so the sum cannot be zero.
			npUnloadEuro.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal)
				{
					if (newVal == euro)
					{
						npUnloadCent.setMaxValue(cent);
					}
					else
					{
						npUnloadCent.setMaxValue(99);
					}
					
					if (newVal == 0)
					{
						npUnloadCent.setMinValue(1);
					}
					else
					{
						npUnloadCent.setMinValue(0);
					}
				}
			});

			// The starting range matches the initial euro value, which is the full balance.
			npUnloadCent.setMinValue(0);
			npUnloadCent.setMaxValue(cent);
			npUnloadCent.setValue(cent);

			npUnloadCent.setFormatter(new NumberPicker.Formatter()
			{
				@Override
				public String format(int value)
				{
					// Pads single digits to two places, so 5 is shown as "05".
					String retval = "" + value;

					if (value < 10)
					{
						retval = "0" + retval;
					}

					return retval;
				}
			});

			m_unloadDialog = DialogManager.showCustomViewDialog(_activity, unloadView, _activity.getString(R.string.uncharge), new ICallback()
			{
				@Override
				public void callback()
				{
					// Clearing focus applies any value typed into a picker's text field before the
					// values are read below.
					npUnloadCent.clearFocus();
					npUnloadEuro.clearFocus();
					AccountManager.this.m_unloadDialog.dismiss();

					// 12 euro and 34 cent give 1234 cents.
					final int sum = (npUnloadEuro.getValue() * 100) + npUnloadCent.getValue();

					// A non-positive sum is only logged, and a sum above the balance is dropped
					// without a booking.
					if (sum <= 0)
					{
						Logger.e("ACCOUNT UNLOAD: SUMME kleiner 0");
					}
					else if (sum <= iAccountBalance)
					{
						// The withdrawal is booked as a negative amount, so 1234 becomes -1234.
						final int negativeSum = sum * -1;

						// The booking and the reload are network calls, so they run off the UI
						// thread.
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							@Override
							public void run()
							{
								Logger.enter();

								// The person data is checked again here because it is read at run
								// time and may have been replaced since the dialog opened.
								if (SlitteApp.getPersonData() != null && SlitteApp.getPersonData().getPersonId() != null)
								{
									PayBitSystemConnector.getInstance().slitteProAccountBooking(SlitteApp.getPersonData(), negativeSum,
										_activity);
									// Reloads the person by RFID after the booking, so the stored
									// balance includes the withdrawal before OnProCardEvent is
									// posted.
									SlitteApp.setPersonData(PayBitSystemConnector.getInstance().getPersonData(SlitteApp.getPersonData().getRfid(), true));

									EventBus.getInstance().post(new OnProCardEvent());
								}
							}
						});
					}
				}
			}, _activity.getString(R.string.cancel), new ICallback()
			{
				@Override
				public void callback()
				{
					AccountManager.this.m_unloadDialog.dismiss();
				}
			});
		}
	}

	public void getAccountData()
	{
		getAccountData(m_locationAccount);
	}

	public void getAccountData(boolean _locationAccount)
	{
		// The flag is stored first, so a later no-argument call repeats this kind of request.
		m_locationAccount = _locationAccount;

		String strLocationPersonID = null;

		// Only a location account sends a person id; otherwise the request carries null.
		if (_locationAccount)
		{
			strLocationPersonID = SlitteApp.getSettings().getLocationPersonID();
		}

		AccountDataRequest request = new AccountDataRequest(LoginManager.getInstance().getWebToken(), strLocationPersonID);
		// The PREF_DEBUG_TEST_SERVICE preference, false by default, is passed as the connector's
		// second argument.
		m_accountConnector.getAccountData(request, Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false));
	}

	@Override
	public void onAccountData(AccountData _data)
	{
		// The data is stored before the event is posted, so subscribers that read
		// ActiveCardResManager see the new data.
		ActiveCardResManager.getInstance().setAccountData(_data);
		
		EventBus.getInstance().post(new OnAccountDataLoaded());
	}

	@Override
	public void onAccountBookings(AccountDataBookingsResponse _bookings)
	{
	}
}
