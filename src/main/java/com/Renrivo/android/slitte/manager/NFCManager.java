/*
 * Handles scanned NFC tags through a lazily created singleton. checkRFIDCard reads the tag id from
 * an NFC intent, asks the server in the background what the card means, and then reacts on the UI
 * thread with a dialog, a login prompt, a web page or an offer to assign the card to the signed-in
 * person. The assignment in setPersonRFID uses the account data snapshot taken by checkRFIDCard,
 * so it depends on that method having run first. getRFID only reads the id, with no server call,
 * and vibrates when an id is found.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;

import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.AccountResult;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.utils.thread.TaskExecutor;

public class NFCManager {
    // -- Variables
    private static NFCManager INSTANCE;
    /**
     * A single connector is shared by both background tasks in this class.
     */
    private SlitteDataConnector m_dataConnector = new SlitteDataConnector();
    /**
     * This class only stores and returns this flag; it never reads it itself.
     */
    private boolean m_isScanForCheck;
    /**
     * A snapshot of ActiveCardResManager's account data, refreshed on every checkRFIDCard call; it
     * is null when no account is loaded, and setPersonRFID then sends a null person id.
     */
    private AccountData m_accountData;

    // -- Constructor
    private NFCManager() {
    }

    public static NFCManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NFCManager();
        }
        return INSTANCE;
    }

    // -- Public Methods
    public void checkRFIDCard(final Activity _activity, Intent _intent) {
        // A null activity does nothing, and so does an intent whose action is not one of the three
        // NFC discovery actions.
        if (_activity != null) {
            m_accountData = ActiveCardResManager.getInstance().getAccountData();

            String strIntentAction = _intent.getAction();
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction)
                    || NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strIntentAction)) {
                // Read
                NFCReader nfcReader = new NFCReader();
                final String strRfId = nfcReader.getDataFromIntent(_intent);

                // The server check runs in doInBackground with the tag id as its only parameter;
                // onPostExecute receives the resulting status on the UI thread.
                AsyncTask<String, Void, ResponseStatus> asyncTask = new AsyncTask<String, Void, ResponseStatus>() {
                    @Override
                    protected ResponseStatus doInBackground(String... params) {
                        return m_dataConnector.checkCardforUser(params[0]);
                    }

                    @Override
                    protected void onPostExecute(final ResponseStatus _responseStatus) {
                        // The reaction is posted on the activity's main looper with a 700 ms delay
                        // rather than being run at once.
                        Handler mainHandler = new Handler(_activity.getMainLooper());
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (_responseStatus != null) {
                                    // Each status code leads to the reaction named in its inline
                                    // label. A null response or any code not listed produces no
                                    // reaction at all.
                                    switch (_responseStatus.getStatusCode()) {
                                        case 2: // Alert
                                            DialogManager.showOkDialog(_activity, _responseStatus.getStatusMessage(),
                                                    null, true);
                                            break;
                                        case 3: { // Login
                                            // Confirming the prompt opens the forced login screen
                                            // through LoginManager and then closes the dialog.
                                            DialogInterface.OnClickListener onLoginClick = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    LoginManager.getInstance().login(_activity, true);
                                                    dialog.dismiss();
                                                }
                                            };

                                            DialogManager.show(_activity, null,
                                                    _responseStatus.getStatusMessage(),
                                                    SlitteApp.getAppContext().getString(R.string.ok), onLoginClick,
                                                    SlitteApp.getAppContext().getString(R.string.cancel), null, true);
                                            break;
                                        }
                                        case 4: { // Assign card to account
                                            // Confirming assigns the scanned id to the current
                                            // person with a null password; the negative button has
                                            // no listener beyond the dialog's own handling.
                                            DialogInterface.OnClickListener onAssignCardToAccountClick = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    setPersonRFID(_activity, strRfId, null);
                                                }
                                            };

                                            DialogManager.show(_activity,
                                                    null,
                                                    _responseStatus.getStatusMessage(),
                                                    SlitteApp.getAppContext().getString(R.string.yes),
                                                    onAssignCardToAccountClick,
                                                    SlitteApp.getAppContext().getString(R.string.no), null, true);
                                            break;
                                        }
                                        case 5: { // Assign card to account
                                            DialogInterface.OnClickListener onAssignCardClick = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    setPersonRFID(_activity, strRfId, null);
                                                }
                                            };

                                            DialogManager.show(_activity,
                                                    null,
                                                    _responseStatus.getStatusMessage(),
                                                    SlitteApp.getAppContext().getString(R.string.yes),
                                                    onAssignCardClick,
                                                    SlitteApp.getAppContext().getString(R.string.no), null, true);
                                            break;
                                        }
                                        case 6: // URL
                                            // For code 6, the status message itself is used as the
                                            // URL that WebActivity opens.
                                            Intent intent = new Intent(_activity, WebActivity.class);
                                            intent.putExtra("INTENT_EXTRA_URL",
                                                    _responseStatus.getStatusMessage());
                                            _activity.startActivity(intent);
                                            break;
                                        case 7: // Alert
                                            DialogManager.showOkDialog(_activity, _responseStatus.getStatusMessage(),
                                                    null, true);
                                            break;
                                    }
                                }
                            }
                        };
                        mainHandler.postDelayed(r, 700);
                    }
                };
                // The tag id is passed as the single task parameter, which doInBackground reads as
                // params[0].
                TaskExecutor.executeAsyncTask(asyncTask, new String[]{strRfId});
            }
        }
    }

    public void setisScanForCheck(boolean _value) {
        m_isScanForCheck = _value;
    }

    public boolean isScanForCheck() {
        return m_isScanForCheck;
    }

    // -- Private Methods

    private void setPersonRFID(final Activity _activity, final String _rfid, final String _password) {
        // The person id is null when no account snapshot was taken or the account was not loaded.
        String personID = null;
        if (m_accountData != null) {
            personID = m_accountData.getPersonID();
        }

        // The progress dialog appears before the task starts and is dismissed in onPostExecute
        // once the server has answered.
        final ProgressDialog prDialog = DialogManager.showProgressDialog(_activity, null, SlitteApp.getAppContext()
                .getString(R.string.account_assign_card_load_text));

        AsyncTask<String, Void, AccountResult> asyncTask = new AsyncTask<String, Void, AccountResult>() {
            @Override
            protected AccountResult doInBackground(String... params) {
                return m_dataConnector.setPersonRFID(_rfid, params[0], _password);
            }

            @Override
            protected void onPostExecute(AccountResult _value) {
                prDialog.dismiss();
                // Shows the result text, then casts the activity to SlitteActivity to refresh its
                // account button, so callers must pass a SlitteActivity.
                DialogManager.showOkDialog(_activity, _value.getStatusText(), null, false);
                ((SlitteActivity) _activity).checkAccountButtonState(((SlitteActivity) _activity)
                        .isLocationAccount());
            }
        };

        // The person id travels as the task parameter, while the rfid and password are captured
        // from the final arguments.
        TaskExecutor.executeAsyncTask(asyncTask, new String[]{personID});
    }

    public String getRFID(Intent _intent) {
        String retval = null;

        // A null intent or an action that is not an NFC discovery action returns null without
        // vibrating.
        if (_intent != null) {
            String strIntentAction = _intent.getAction();
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction)
                    || NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strIntentAction)) {
                // read RFID
                NFCReader nfcReader = new NFCReader();
                retval = nfcReader.getDataFromIntent(_intent);
                // The device vibrates only when a tag id was actually read.
                if (retval != null)
                    vibrate();
            }
        }

        return retval;
    }

    private void vibrate() {
        Vibrator v = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Android reads this pattern as alternating off and on times: no delay, 150 ms on, 100 ms
        // off, 150 ms on, then 100 ms off. Passing -1 plays it once without repeating.
        long[] pattern = {0, 150, 100, 150, 100};
        v.vibrate(pattern, -1);
    }
}
