/*
 * Shows a dialog asking for a card number and password, and runs a callback when they match. The
 * OK handler rejects empty input, disables the button and checks the data on a background thread
 * through TaskExecutor. If a user name is stored in the preferences, the input is compared with
 * the stored name and password; otherwise PayBitSystemConnector validates it together with the app
 * version code. Success dismisses the dialog and runs the callback, while failure re-enables the
 * button and shows a toast on the UI thread.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;

/**
 * Notausgang aus dem Kiosk-Modus, wenn das Kiosk-Passwort vergessen wurde:
 * fragt Kartennummer und Passwort des Tobit-Kontos der Location ab.
 * Mit hinterlegtem Konto (Netzzahlung) wird lokal verglichen, sonst prueft der Server die Daten.
 */
public class DialogKioskModePassword {

	private Activity m_activity = null;

	public DialogKioskModePassword(Activity _activity) {
		m_activity = _activity;
	}

	/**
	 * Zeigt den Dialog.
	 * @param _onSuccess wird (im Hintergrund-Thread) ausgefuehrt, wenn die Daten stimmen
	 */
	public void show(final Runnable _onSuccess) {
		Logger.enter();

		final Dialog dialog = new Dialog(m_activity, R.style.DialogStyle);
		dialog.setContentView(R.layout.dialog_tobit_card);

		TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
		final EditText etName = (EditText) dialog.findViewById(R.id.etEnterAccountDataLoginName);
		final EditText etPassword = (EditText) dialog.findViewById(R.id.etEnterAccountDataPassword);
		final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);

		tvText.setText(SlitteApp.getAppContext().getString(R.string.type_cardnummber_and_password));
		etPassword.setVisibility(View.VISIBLE);
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				// The card number is trimmed but the password is taken as typed, so spaces count
				// as part of the password.
				final String strName = etName.getText().toString().trim();
				final String strPassword = etPassword.getText().toString();

				if (TextUtils.isEmpty(strName) || TextUtils.isEmpty(strPassword)) {
					Toast.makeText(m_activity, SlitteApp.getAppContext().getString(R.string.type_cardnummber_and_password), Toast.LENGTH_LONG).show();
					return;
				}

				// Disabling first keeps a second tap from starting another check while one is
				// running; the button is enabled again only on failure.
				btnOk.setEnabled(false);
				TaskExecutor.executeAsynchronous(new Runnable() {

					@Override
					public void run() {
						boolean bValid;
						String strStoredName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
						// A non-empty stored user_name decides the path: it leads to a local
						// comparison without a network call, and without one the server is asked.
						if (!TextUtils.isEmpty(strStoredName)) {
							bValid = strName.equals(strStoredName) && strPassword.equals(Preferences.getPreference(SlitteApp.getAppContext(), "password", ""));
						} else {
							// The version code is passed as a decimal string.
							bValid = PayBitSystemConnector.getInstance().validateAccountData(strName, strPassword,
									String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
						}

						if (bValid) {
							dialog.dismiss();
							_onSuccess.run();
						} else {
							// Button state and toasts must be changed on the UI thread, so this
							// step is posted with runOnUiThread.
							m_activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									btnOk.setEnabled(true);
									Toast.makeText(m_activity, SlitteApp.getAppContext().getString(R.string.wrong_data), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				});
			}
		});

		// Cancel closes the dialog without running _onSuccess.
		dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
