/*
 * Connects scripts in the app's web view to native features. The constructor registers the handler
 * as a JavaScript interface, and pages send command strings to chaynsCall. A plain string is
 * percent-decoded, stripped of its scheme and call wrapper, and split into a numeric command index
 * and still-quoted arguments. A switch then sends it to one private handler per command. A string
 * that starts with a brace is parsed by Gson into a call object, and that object gets this handler
 * back through getActivity, getWebView and getTab. Handlers start activities, services or dialogs,
 * post bus events or write preferences. Results go back by loading a javascript: URL that calls
 * the function name the page supplied; names needed later are stored on the web view.
 */
package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.Renrivo.android.FTL.FTLManager;
import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.BaseFragmentWebActivity;
import com.Renrivo.android.slitte.FullScreenImageActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.UserActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.dialog.SlitteDatePicker;
import com.Renrivo.android.slitte.dialog.SlitteTimePicker;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowPlayPauseButton;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.ChaynsDialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.chaynsCall.ActionBaseCall;
import com.Renrivo.android.slitte.web.chaynsCall.BaseChaynsCall;
import com.Renrivo.android.slitte.web.chaynsCall.CreateScreenshot;
import com.Renrivo.android.slitte.web.chaynsCall.RootChaynsCall;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the Gson instance, which is built on first use, the handler keeps no state between
 * calls. Anything a later result needs, such as callback names, is stored on the web view.
 * chaynsCall is invoked on the WebView's JavaScript bridge thread, not on the UI thread.
 */
public class NewChaynsRequestHandler{

    /**
     * Der Intent Request Code für den Fotochooser
     */
    public static final int INTENT_IMAGE_CHOOSER = 0x00002037; // 8247;

    /**
     * Sent as the analytics action when a plain command carries an index beyond the last enum
     * constant.
     */
    private static final String TAG = "ChaynsRequestHandler";

    private static final String LABEL_UNKNOWN_CMD = "LABEL_UNKNOWN_CMD";

    /**
     * Receives every script callback and stores callback names for later results. Many handlers
     * check it first and do nothing when it is null.
     */
    private ChaynsWebView m_html5WebView = null;
    /**
     * Host activity used to start activities, services and dialogs. Its concrete class decides
     * which progress bar and refresh methods are called and whether the login-activity-only
     * commands run.
     */
    private Activity m_Activity = null;

    /**
     * Name under which the constructor exposes this object to page scripts.
     */
    private static final String JS_INTERACE = "ChaynsApp";

    /**
     * Created on the first JSON call in newChaynsCalls and reused by every later one.
     */
    private Gson m_gson;


    /**
     * Konstruktor
     *
     * @param _activity
     * @param _webview
     */
    @SuppressLint("AddJavascriptInterface")
    public NewChaynsRequestHandler(Activity _activity, ChaynsWebView _webview) {
        this.m_Activity = _activity;
        this.m_html5WebView = _webview;
        if (this.m_html5WebView != null) {
            // Only chaynsCall carries the @JavascriptInterface annotation, so it is the single
            // entry point for page scripts. With a null web view nothing is registered.
            this.m_html5WebView.addJavascriptInterface(this, JS_INTERACE);
        }
    }

    /**
     * Der Chayns Call der vom Tab selbst kommt; Calls anderer Seiten (fremder Ursprung) werden nicht ausgeführt
     *
     * @param _strCall
     */
    @JavascriptInterface
    public void chaynsCall(String _strCall) {
        Logger.enter();
        // A command runs only when the string is non-empty and the web view reports a tapp page.
        // Anything else is dropped without feedback to the page.
        if (!TextUtils.isEmpty(_strCall) && m_html5WebView != null && m_html5WebView.isTappPage()) {
            String strTemp = _strCall;
            // The whole string is percent-decoded before parsing. Encoded commas and quotes inside
            // arguments therefore take part in the split below as real separators and quotes.
            strTemp = Uri.decode(strTemp);

            // A leading brace marks the JSON call format, which skips the index-based parsing
            // entirely.
            if (strTemp.startsWith("{")) {
                newChaynsCalls(strTemp);
            }
            else {
                // Removes both scheme prefixes and the call wrapper. For example chaynsCall(3,'x')
                // becomes 3,'x').
                strTemp = strTemp.replace("slitte://", "").replace("chayns://", "").replace("chaynsCall(", "");
                // Cuts off the final character, the closing parenthesis, giving 3,'x'.
                // Backslash-escaped single quotes are swapped for a placeholder so the quote-aware
                // splits below do not treat them as delimiters. The parameter loop turns the
                // placeholder back into a quote.
                strTemp = strTemp.substring(0, strTemp.length() - 1).replaceAll("\\\\\\'", "##apphigh##");

                String[] straSplit = null;
                // Splits only at commas followed by an even number of double quotes, that is,
                // commas outside double-quoted text.
                String[] tmpstrSplit = strTemp.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                // The same split, using single quotes as the quoting character.
                String[] tmpstrSplit2 = strTemp.split(",(?=([^']*'[^']*')*[^']*$)");

                // Keeps the split with fewer pieces, the one that respected the page's quoting.
                // For 5,'a,b' the double-quote split gives three pieces (5, 'a, b') and the
                // single-quote split gives two (5, 'a,b'), so the second wins. A tie also picks
                // the single-quote split.
                if (tmpstrSplit.length < tmpstrSplit2.length) {
                    straSplit = tmpstrSplit;
                }
                else {
                    straSplit = tmpstrSplit2;
                }

                ArrayList<String> alParams = new ArrayList<String>();
                if (straSplit.length > 0) {
                    // The first piece is the index of the command in the enum's declaration order.
                    // Reordering or inserting constants changes which native action an existing
                    // page triggers.
                    int cmdId = Integer.valueOf(straSplit[0]);
                    // An index past the last constant is only reported to analytics with the index
                    // as its value; nothing runs.
                    if (cmdId > (ChaynsCommands.values().length - 1)) {
                        AnalyticsHelper.getTracker(SlitteApp.getAppContext())
                                .sendEvent("CAT_EVENT", TAG, LABEL_UNKNOWN_CMD, cmdId);
                    }
                    else {
                        ChaynsCommands eCommand = ChaynsCommands.values()[cmdId];
                        if (straSplit.length > 1) {
                            for (int i = 1; i < straSplit.length; i++) {
                                // Arguments keep their surrounding quotes and spaces. Only the
                                // escaped-quote placeholder is reverted here, and each handler
                                // strips the quoting itself.
                                alParams.add(straSplit[i].replace("##apphigh##", "\'"));
                            }
                        }
                        // Most cases need at least one argument and skip the command otherwise.
                        // The caption button and tab-with-params cases need two. Vibrate, navigate
                        // back, the hide cases and the login and account cases also run with no
                        // arguments.
                        switch (eCommand) {
                            case ENABLE_PTR:
                                if (!alParams.isEmpty()) {
                                    enablePTR(Boolean.parseBoolean(alParams.get(0)));
                                }
                                break;
                            case SHOW_WAITCURSOR:
                                showWaitcursor(Boolean.parseBoolean(alParams.get(0).replace(" ", "")));
                                break;
                            case SELECT_TAB:
                                if (!alParams.isEmpty())
                                    selectTab(alParams.get(0), null);

                                break;
                            case SELECT_ALBUM:
                                if (!alParams.isEmpty()) {
                                    selectAlbum(alParams.get(0));
                                }
                                break;
                            case SHOW_PICTURE:
                                if (!alParams.isEmpty())
                                    selectPicture(alParams.get(0));

                                break;
                            case EXTERNAL_LINK:
                                if (!alParams.isEmpty())
                                    startExternalLink(alParams.get(0));

                                break;
                            case SHOW_CAPTIONBUTTON:
                                if (alParams.size() > 1) {
                                    // Needs two arguments, the button label and the function name,
                                    // both still wrapped in quotes.
                                    ShowOrHideCaptionButton(true, alParams.get(0), alParams.get(1));
                                }
                                break;
                            case HIDE_CAPTIONBUTTON:
                                // Hiding needs no arguments, so nulls are passed; the quote
                                // stripping in ShowOrHideCaptionButton runs only when showing.
                                ShowOrHideCaptionButton(false, null, null);
                                break;
                            case SHOW_BACKBUTTON:
                                if (!alParams.isEmpty())
                                    ShowOrHideBackButton(true, alParams.get(0));

                                break;
                            case HIDE_BACKBUTTON:
                                ShowOrHideBackButton(false, null);
                                break;
                            case SELECT_TAB_WITH_PARAMS:
                                if (alParams.size() > 1)
                                    selectTab(alParams.get(0), alParams.get(1));

                                break;
                            case FACEBOOK_CONNECT:
                                // The preference defaults to false when it was never written.
                                boolean bNetPaymentActivatedForKioskMode = Preferences.getPreference(SlitteApp.getAppContext(),
                                        "net_payment_activated_for_kiosk_mode", false);
                                // Facebook connect is skipped when SlitteApp.isSlittePro() is
                                // true, in kiosk mode, or when the net-payment-for-kiosk
                                // preference is set.
                                if (!SlitteApp.isSlittePro() && !SlitteApp.isKioskMode() && !bNetPaymentActivatedForKioskMode) {
                                    facebookConnect();
                                }
                                break;
                            case REQUEST_PERMISSIONS:
                                if (!alParams.isEmpty()) {
                                    boolean bNetPaymentActivatedForKioskMode1 = Preferences.getPreference(SlitteApp
                                            .getAppContext(), "net_payment_activated_for_kiosk_mode",
                                            false);
                                    // The same three conditions that gate Facebook connect also
                                    // gate the permission request.
                                    if (!SlitteApp.isSlittePro() && !SlitteApp.isKioskMode() && !bNetPaymentActivatedForKioskMode1) {
                                        requestPermissions(alParams);
                                    }
                                }
                                break;
                            case REQUEST_GEO_LOCATION:
                                if (!alParams.isEmpty())
                                    requestLiveGeolocation(alParams.get(0));

                                break;
                            case SHOW_VIDEO:
                                if (!alParams.isEmpty())
                                    showVideo(alParams.get(0));

                                break;
                            case SHOW_DIALOG:
                                if (!alParams.isEmpty())
                                    showDialog(alParams);

                                break;
                            case IS_UACMEMBER:
                                if (!alParams.isEmpty())
                                    isUACMember(alParams);

                                break;
                            case GET_GLOBAL_INFORMATION:
                                if (!alParams.isEmpty())
                                    getGlobalInformation(alParams);

                                break;
                            case VIBRATE:
                                // Runs even without arguments; vibrate then uses its default
                                // duration.
                                vibrate(alParams);
                                break;
                            case NAVIGATEBACK:
                                navigateBack();
                                break;

                            case FILE_CHOOSER:
                                if (!alParams.isEmpty())
                                    fileChooser(alParams);

                                break;
                            case PLAYBACK_CONTROL_SET_STREAMURL:
                                if (!alParams.isEmpty())
                                    setStreamURL(alParams);

                                break;
                            case PLAYBACK_CONTROL_SHOW_PLAY_ICON:
                                if (!alParams.isEmpty())
                                    setPlayPauseIcon(alParams);

                                break;
                            case PLAYBACK_CONTROL_PLAYPAUSE:
                                if (!alParams.isEmpty())
                                    setPlayPause(alParams);

                                break;
                            case SET_APP_SETTINGS:
                                if (!alParams.isEmpty()) {
                                    setSettings(alParams);
                                }
                                break;
                            case SAVE_EVENT:
                                if (!alParams.isEmpty()) {
                                    saveEvent(alParams);
                                }
                                break;
                            case DATETIME_PICKER:
                                if (!alParams.isEmpty()) {
                                    dateTimePicker(alParams);
                                }
                                break;
                            case SHOW_URL:
                                if (!alParams.isEmpty()) {
                                    showURL(alParams);
                                }
                                break;
                            case GET_SLITTE_DATA:
                                if (!alParams.isEmpty()) {
                                    getSlitteData(alParams);
                                }
                                break;
                            case CREATE_QR_CODE:
                                if (!alParams.isEmpty()) {
                                    createQRCode(alParams);
                                }
                                break;
                            case SCAN_QR_CODE:
                                if (!alParams.isEmpty()) {
                                    scanQRCode(alParams);
                                }
                                break;
                            case GET_BEACONHISTORY:
                                if (!alParams.isEmpty()) {
                                    getBeaconHistory(alParams);
                                }
                                break;
                            case NFC_CALLBACK_PERSONID:
                                if (!alParams.isEmpty()) {
                                    setNFCCallbackPersonID(alParams);
                                }
                                break;
                            case NFC_CALLBACK_RFID:
                                if (!alParams.isEmpty()) {
                                    setNFCCallbackRfid(alParams);
                                }
                                break;
                            case GET_BEACONS:
                                if (!alParams.isEmpty()) {
                                    getBeacons(alParams);
                                }
                                break;
                            case REQUEST_PERMISSIONS_SILENT:
                                if (!alParams.isEmpty()) {
                                    requestPermissionSilent(alParams);
                                }
                                break;
                            case BLUETOOTH_SEARCH:
                                if (!alParams.isEmpty()) {
                                    bluetoothSearch(alParams);
                                }
                                break;
                            case BLUETOOTH_CONNECT:
                                if (!alParams.isEmpty()) {
                                    bluetoothConnect(alParams);
                                }
                                break;
                            case BLUETOOTH_WRITE:
                                if (!alParams.isEmpty()) {
                                    bluetoothWrite(alParams);
                                }
                                break;
                            case BLUETOOTH_ENABLE:
                                if (!alParams.isEmpty()) {
                                    enableBluetooth(alParams);
                                }
                                break;
                            case BLUETOOTH_ENABLED:
                                if (!alParams.isEmpty()) {
                                    bluetoothEnabled(alParams);
                                }
                                break;
                            case BEACON_MONITORING_STATUS:
                                if (!alParams.isEmpty()) {
                                    getBeaconMonitoringStatus(alParams);
                                }
                                break;
                            case FTL_START:
                                if (!alParams.isEmpty()) {
                                    startFTL(alParams);
                                }
                                break;
                            case FTL_PLAY_SOUND:
                                if (!alParams.isEmpty()) {
                                    playFTLSound(alParams);
                                }
                                break;
                            case SHOW_SELECT_DIALOG:
                                if (!alParams.isEmpty()) {
                                    // The boolean chooses the plain select dialog over the friends
                                    // picker; both share the same argument layout.
                                    showSelectDialog(alParams, false);
                                }
                                break;
                            case SHOW_FB_FRIENDS_SELECT_DIALOG:
                                if (!alParams.isEmpty()) {
                                    // Friends mode still needs three arguments, although the item
                                    // array may be empty.
                                    showSelectDialog(alParams, true);
                                }
                                break;
                            case TOBIT_WEBTOKEN_LOGIN:
                                if (!alParams.isEmpty()) {
                                    tobitWebTokenLogin(alParams);
                                }
                                break;
                            case TOBIT_FACEBOOK_LOGIN:
                                tobitFacebookLogin();
                                break;
                            case TOBIT_LOGIN:
                                // Runs with or without arguments; tobitLogin checks the list
                                // itself.
                                tobitLogin(alParams);
                                break;
                            case TOBIT_ACCESSTOKEN_RENEW:
                                tobitRenewToken();
                                break;
                            case LOGOUT:
                                logout();
                                break;
                            case REFRESH_ACCOUNTDATA:
                                refreshAccountData();
                                break;
                            case OPEN_USER_PAGE:
                                // openUserPage also accepts an empty list and then opens the page
                                // without an extra.
                                openUserPage(alParams);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the JSON call format. The string is parsed twice: first as ActionBaseCall only to
     * read the action, then as the concrete generic type for that action.
     */
    private void newChaynsCalls(String _strJsonObject) {
        if (m_gson == null) {
            m_gson = new Gson();
        }
        BaseChaynsCall call = null;
        try {
            ActionBaseCall baseChaynsCall = m_gson.fromJson(_strJsonObject, ActionBaseCall.class);
            if (baseChaynsCall != null) {
                // Only CREATE_TAPP_SHORTCUT maps to a call type; every other action leaves call
                // null and nothing runs. A null action makes the enum switch throw a
                // NullPointerException, which the catch below absorbs.
                switch (baseChaynsCall.getAction()) {
                    case CREATE_TAPP_SHORTCUT:
                        // The anonymous TypeToken subclass keeps the generic argument at runtime.
                        // Gson can then fill RootChaynsCall with a CreateScreenshot value instead
                        // of a generic map.
                        Type type = new TypeToken<RootChaynsCall<CreateScreenshot>>(){}.getType();
                        RootChaynsCall<CreateScreenshot> rootCall = m_gson.fromJson(_strJsonObject,type);
                        call  = rootCall.getValue();
                        break;
                }
            }

            if (call != null){
                // The call receives this handler and reaches the activity, web view and tab
                // through the public getters at the end of the class.
                call.call(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openUserPage(ArrayList<String> alParams) {
        // Nothing happens when the host already is a UserActivity, which prevents opening a second
        // user page on top of the first, or when no user is logged in.
        if (m_Activity != null && !(m_Activity instanceof UserActivity) && LoginManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(m_Activity, UserActivity.class);
            if (alParams != null && alParams.size() > 0) {
                // Quotes and spaces are removed. An empty result adds no extra, and the page opens
                // with its default content.
                String param = trimString(alParams.get(0), true);
                if (param != null && param.length() > 0) {
                    intent.putExtra("INTENT_EXTRA_URL_PARAMS", param);
                }
            }
            m_Activity.startActivity(intent);
        }
    }

    private void refreshAccountData() {
        AccountManager.getInstance().getAccountData();
    }

    private void logout() {
        LoginManager.getInstance().logout(false);
    }

    private void tobitRenewToken() {
        if (m_html5WebView != null) {
            // The extra parameters are written to the web view before renewWebToken runs, so they
            // are already in place during the renewal.
            m_html5WebView.setTobitLoginExtraParams("RenewToken=true");
        }
        LoginManager.getInstance().renewWebToken();
    }

    private void tobitLogin(ArrayList<String> alParams) {
        Logger.e("TobitLogin Tobit Login");
        if (m_Activity != null) {
            if (m_html5WebView != null && alParams != null && alParams.size() > 0) {
                String param = alParams.get(0);
                if (param != null && param.length() > 0) {
                    // Quotes and spaces are stripped before the parameters are stored. The login
                    // flow starts even when no parameter was given.
                    m_html5WebView.setTobitLoginExtraParams(trimString(param, true));
                }
            }
            LoginManager.getInstance().login(m_Activity, false);
        }
    }

    private void tobitFacebookLogin() {
        Logger.e("TobitLogin Silent Facebook");
        // Honoured only when the host is the login activity class tested here; any other activity
        // ignores the command.
        if (m_Activity instanceof TobitLoginActivity) {
            LoginManager.getInstance().silentFacebookConnect(m_Activity);
        }
    }

    private void tobitWebTokenLogin(ArrayList<String> alParams) {
        Logger.e("TobitLogin WebToken");
        // Needs an argument and the login activity as host. After the attempt the activity is
        // closed, whether or not a session was opened.
        if (alParams.size() > 0 && m_Activity instanceof TobitLoginActivity) {
            // trimString has already removed literal quotes and spaces. The quote check below
            // therefore only sees quotes that appear after URL-decoding, such as %22 turned into a
            // double quote. URLDecoder also turns each plus sign into a space.
            String strLoginStruct = trimString(alParams.get(0), true);
            if (strLoginStruct != null) {
                try {
                    strLoginStruct = URLDecoder.decode(strLoginStruct, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                // 39 and 34 are the character codes of the single and double quote. When the first
                // character is one of them, the first and last characters are both cut off, which
                // assumes a matching closing quote.
                if ((strLoginStruct.charAt(0) == 39) || (strLoginStruct.charAt(0) == 34)) {
                    try {
                        strLoginStruct = strLoginStruct.substring(1, strLoginStruct.length() - 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            JSONObject jsonLoginStruct = null;
            try {
                // A string that is not a JSON object leaves jsonLoginStruct null. All three fields
                // then stay unset and no session is opened.
                jsonLoginStruct = new JSONObject(strLoginStruct);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String webToken = null;
            String userName = null;
            String password = null;

            if (jsonLoginStruct != null) {
                if (jsonLoginStruct.has("TobitAccessToken")) {
                    try {
                        webToken = jsonLoginStruct.getString("TobitAccessToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jsonLoginStruct.has("Alias")) {
                    try {
                        userName = jsonLoginStruct.getString("Alias");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jsonLoginStruct.has("Password")) {
                    try {
                        password = jsonLoginStruct.getString("Password");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // All three fields are required. An existing Facebook login is ended with logout(true)
            // before the new session is opened.
            if (webToken != null && userName != null && password != null) {
                if (LoginManager.getInstance().isFBLoggedIn()) {
                    LoginManager.getInstance().logout(true);
                }
                LoginManager.getInstance().openTobitSession(webToken, userName, password);
            }

            ((TobitLoginActivity) m_Activity).closeActivity();
        }
    }

    private void showSelectDialog(ArrayList<String> alParams, boolean _fbFriendsSelect) {
        // Expects the callback name, the dialog settings object and the item array, in that order.
        // With fewer than three arguments nothing happens.
        if (alParams.size() > 2) {
            String callback = trimString(alParams.get(0), true);
            // A missing, empty or literal null callback skips the dialog, because the selection
            // would have nowhere to go.
            if (!(callback == null || TextUtils.isEmpty(callback) || callback.equalsIgnoreCase("null"))) {
                // Parentheses are removed so that only the function name remains; 'onSel()'
                // arrives here as onSel() and becomes onSel.
                callback = callback.replace("(", "").replace(")", "");

                // Unlike the callback, this argument does not go through trimString, so its quotes
                // survive until the decode-and-unwrap step. Stripping every quote would also
                // destroy the string values inside the JSON.
                String strDialogStruct = alParams.get(1);
                if (strDialogStruct != null) {
                    try {
                        strDialogStruct = URLDecoder.decode(strDialogStruct, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    // Same unwrap as in the login handler: a leading quote character, code 39 or
                    // 34, removes the first and last characters.
                    if ((strDialogStruct.charAt(0) == 39) || (strDialogStruct.charAt(0) == 34)) {
                        try {
                            strDialogStruct = strDialogStruct.substring(1, strDialogStruct.length() - 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                JSONObject jsonDialogStruct = null;
                try {
                    // A parse failure leaves the settings object null, which cancels the dialog at
                    // the check further down.
                    jsonDialogStruct = new JSONObject(strDialogStruct);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The item array gets the same decode-and-unwrap treatment as the settings object.
                String strDialogItems = alParams.get(2);
                if (strDialogItems != null) {
                    try {
                        strDialogItems = URLDecoder.decode(strDialogItems, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    if ((strDialogItems.charAt(0) == 39) || (strDialogItems.charAt(0) == 34)) {
                        try {
                            strDialogItems = strDialogItems.substring(1, strDialogItems.length() - 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                JSONArray jsonItems = null;
                try {
                    jsonItems = new JSONArray(strDialogItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Continues only with a parsed settings object and, outside friends mode, at least
                // one item. The friends dialog may open with an empty or unparsable item array.
                if (!(jsonDialogStruct == null || ((jsonItems == null || jsonItems.length() <= 0) && !_fbFriendsSelect))) {
                    String title = null;
                    String message = null;
                    String positiveButton = null;
                    String negativeButton = null;
                    boolean quickfinder = false;
                    boolean multiselection = false;
                    boolean displayme = false;

                    ArrayList<ChaynsSelectDialogListItem> items = new ArrayList<ChaynsSelectDialogListItem>();
                    ArrayList<String> fbItems = new ArrayList<String>();

                    if (jsonDialogStruct.has("Headline")) {
                        try {
                            title = jsonDialogStruct.getString("Headline");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonDialogStruct.has("Text")) {
                        try {
                            message = jsonDialogStruct.getString("Text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonDialogStruct.has("Buttons")) {
                        JSONArray buttons = null;
                        try {
                            buttons = jsonDialogStruct.getJSONArray("Buttons");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (buttons != null) {
                            for (int i = 0; i < buttons.length(); i++) {
                                JSONObject button = null;
                                try {
                                    button = buttons.getJSONObject(i);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Buttons that lack Text or Value are skipped entirely.
                                if (button != null && button.has("Text") && button.has("Value")) {
                                    String text = null;
                                    try {
                                        text = button.getString("Text");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    int value = -1;
                                    try {
                                        value = button.getInt("Value");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // A Value above zero sets the positive button; anything else
                                    // sets the negative one. A Value that fails to parse keeps -1
                                    // and so counts as negative. A later button of the same sign
                                    // replaces an earlier one: for Yes with 1 and No with 0, Yes
                                    // is positive and No is negative.
                                    if (value > 0) {
                                        positiveButton = text;
                                    } else if (value <= 0) {
                                        negativeButton = text;
                                    }
                                }
                            }
                        }
                    }

                    // Selection, Quickfind and DisplayMe are numeric flags. A value above zero
                    // turns the option on, zero or below turns it off, and a non-numeric value
                    // keeps the default false.
                    if (jsonDialogStruct.has("Selection")) {
                        try {
                            if (jsonDialogStruct.getInt("Selection") > 0) {
                                multiselection = true;
                            } else {
                                multiselection = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonDialogStruct.has("Quickfind")) {
                        try {
                            if (jsonDialogStruct.getInt("Quickfind") > 0) {
                                quickfinder = true;
                            } else {
                                quickfinder = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonDialogStruct.has("DisplayMe")) {
                        try {
                            if (jsonDialogStruct.getInt("DisplayMe") > 0) {
                                displayme = true;
                            } else {
                                displayme = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (_fbFriendsSelect) {
                        quickfinder = true;
                    }

                    if (jsonItems != null) {
                        for (int i = 0; i < jsonItems.length(); i++) {
                            // Friends mode collects each entry as a string. An entry that cannot
                            // be read that way is printed and skipped.
                            if (_fbFriendsSelect) {
                                try {
                                    fbItems.add(jsonItems.getString(i));
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                JSONObject item = null;
                                try {
                                    item = jsonItems.getJSONObject(i);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (item != null) {
                                    String text = null;
                                    Object o = null;
                                    boolean preselect = false;
                                    String imageURL = null;
                                    if (item.has("Text")) {
                                        try {
                                            text = item.getString("Text");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (item.has("Value")) {
                                        try {
                                            o = item.get("Value");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (item.has("Preselect")) {
                                        try {
                                            preselect = item.getBoolean("Preselect");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (item.has("Image")) {
                                        try {
                                            imageURL = item.getString("Image");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Items without a Value are dropped; Text, Preselect and Image
                                    // are optional. The original JSON object is attached so the
                                    // callback can return exactly what the page sent.
                                    if (o != null) {
                                        ChaynsSelectDialogListItem dialogItem = new ChaynsSelectDialogListItem(imageURL, o, text,
                                                preselect);
                                        dialogItem.setJSONObject(item);
                                        items.add(dialogItem);
                                    }
                                }
                            }
                        }
                    }

                    // Copied into a final local so the anonymous callbacks below can capture it.
                    final String finalCallback = callback;

                    if (_fbFriendsSelect) {
                        ChaynsDialogManager.showFBFriendsDialog(m_Activity, title, message, positiveButton, negativeButton, multiselection,
                                fbItems, displayme, new IValueCallback<ArrayList<GraphUser>>() {

                                    @Override
                                    public void callback(ArrayList<GraphUser> Value) {
                                        JSONArray retval = new JSONArray();
                                        if (Value != null && Value.size() > 0) {
                                            for (int i = 0; i < Value.size(); i++) {
                                                // From each selected user, only first_name, gender,
                                                // last_name, name and id are copied, and only those
                                                // present. The page gets a reduced object per
                                                // friend.
                                                JSONObject object = Value.get(i).getInnerJSONObject();
                                                if (object != null) {
                                                    JSONObject item = new JSONObject();
                                                    if (object.has("first_name")) {
                                                        try {
                                                            item.put("first_name", object.get("first_name"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (object.has("gender")) {
                                                        try {
                                                            item.put("gender", object.get("gender"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (object.has("last_name")) {
                                                        try {
                                                            item.put("last_name", object.get("last_name"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (object.has("name")) {
                                                        try {
                                                            item.put("name", object.get("name"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (object.has("id")) {
                                                        try {
                                                            item.put("id", object.get("id"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    retval.put(item);
                                                }
                                            }
                                        }
                                        // The page's function is called with the array of
                                        // selections. When the result is null or empty, an empty
                                        // array is sent.
                                        m_html5WebView.loadUrl("javascript:" + finalCallback + "(" + retval.toString() + ")");
                                    }
                                });
                    }
                    else {
                        // Without valid items no dialog opens and the page's callback is never
                        // called.
                        if (items.size() > 0) {
                            ChaynsDialogManager.showSelectDialog(m_Activity, title, message, positiveButton, negativeButton, multiselection,
                                    quickfinder, items, new IValueCallback<ArrayList<ChaynsSelectDialogListItem>>() {

                                        @Override
                                        public void callback(ArrayList<ChaynsSelectDialogListItem> Value) {
                                            JSONArray retval = new JSONArray();
                                            if (Value != null && Value.size() > 0) {
                                                for (int i = 0; i < Value.size(); i++) {
                                                    // Each selected item returns its original JSON
                                                    // object, unchanged.
                                                    retval.put(Value.get(i).getJSONObject());
                                                }
                                            }
                                            m_html5WebView.loadUrl("javascript:" + finalCallback + "(" + retval.toString() + ")");
                                        }
                                    });
                        }
                    }
                }
            }
        }
    }

    private void playFTLSound(ArrayList<String> alParams) {
        if (alParams.size() > 0) {
            int soundIndex = 0;
            try {
                // The index is parsed without quote stripping, so it must arrive as a bare number.
                // A parse failure ends the command.
                soundIndex = Integer.parseInt(alParams.get(0));
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            // Sounds play only after startFTL has registered a callback and before it is cleared.
            // Indices other than 0, 1 and 2 are ignored.
            if (m_Activity != null && m_html5WebView != null && m_html5WebView.getFTLCallback() != null) {
                switch (soundIndex) {
                    case 0:
                        FTLManager.getINSTANCE().PlayCheeringSound(m_Activity);
                        break;
                    case 1:
                        FTLManager.getINSTANCE().PlayGoalSound(m_Activity);
                        break;
                    case 2:
                        FTLManager.getINSTANCE().PlayKickoffSound(m_Activity);
                        break;
                }
            }
        }
    }

    /**
     * FTL starten/stoppen
     *
     * @param alParams
     */
    private void startFTL(ArrayList<String> alParams) {
        if (alParams.size() > 0) {
            // Parentheses, semicolons and both kinds of quotes are removed, so 'onGoal();' becomes
            // onGoal.
            String strFunctionName = alParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            if (m_html5WebView != null && m_Activity != null) {
                // The literal null, in any letter case, stops the game and clears the callback.
                // Any other name is registered and the manager is initialised with the activity.
                if (strFunctionName != null && !strFunctionName.equalsIgnoreCase("null")) {
                    m_html5WebView.setFTLCallback(strFunctionName);
                    FTLManager.getINSTANCE().Initialize(m_Activity);
                }
                else {
                    m_html5WebView.setFTLCallback(null);
                    FTLManager.getINSTANCE().StopGame();
                }
            }
        }
    }

    /**
     * Zeigt den BackButton und führt beim klick die Prozedure _strFunction auf der Tappseite aus
     *
     * @param _bShow
     * @param _strFunction
     */
    public void ShowOrHideBackButton(boolean _bShow, String _strFunction) {
        Logger.enter();

        if (m_html5WebView != null) {
            String strUrl = "slitte://";
            if (_bShow == true) {
                strUrl += "showBackButton," + _strFunction.substring(1, _strFunction.length() - 1);
            }
            else {
                strUrl += "hideBackButton";
            }
            // Show and hide use the same web view method and differ only in the URL text.
            m_html5WebView.initURLTabBackEvent(strUrl);
        }
    }

    /**
     * Zeigt den CaptionButton und führt beim klick __strFunction auf der Tappessite aus
     *
     * @param _bShow
     * @param _strName
     * @param _strFunction
     */
    public void ShowOrHideCaptionButton(boolean _bShow, String _strName, String _strFunction) {
        Logger.enter();

        if (m_html5WebView != null) {
            String strUrl = "slitte://";
            if (_bShow == true) {
                strUrl += "ShowCaptionButton=" + _strName.substring(1, _strName.length() - 1) + "," + _strFunction.substring(1,
                        _strFunction.length() - 1);
            }
            else {
                strUrl += "HideCaptionButton";
            }
            m_html5WebView.initURLTabCaptionButton(strUrl);
        }
    }

    /**
     * selectPicture
     *
     * @param _strPictureUrl
     */
    public void selectPicture(String _strPictureUrl) {
        Logger.enter();
        if (!TextUtils.isEmpty(_strPictureUrl)) {
            // Every quote and every space is removed, including any inside the URL.
            _strPictureUrl = _strPictureUrl.replace("'", "").replace(" ", "");

            if (!_strPictureUrl.startsWith("http://") && !_strPictureUrl.startsWith("https://"))
                _strPictureUrl = "http://" + _strPictureUrl;

            // The normalised URL is passed as a string extra to the full-screen image viewer.
            Intent intent = new Intent(m_Activity, FullScreenImageActivity.class);
            intent.putExtra("INTENT_EXTRA_URL", Uri.parse(_strPictureUrl).toString());
            m_Activity.startActivity(intent);
        }
    }

    /**
     * showVideo
     *
     * @param _strVideoUrl
     */
    public void showVideo(String _strVideoUrl) {
        Logger.enter();
        if (!TextUtils.isEmpty(_strVideoUrl)) {
            _strVideoUrl = _strVideoUrl.replace("'", "").replace(" ", "");

            if (!_strVideoUrl.startsWith("http://") && !_strVideoUrl.startsWith("https://"))
                _strVideoUrl = "http://" + _strVideoUrl;

            // The video activity receives the URL in the same extra key the image viewer uses.
            Intent intent = new Intent(m_Activity, FullScreenVideoActivity.class);
            intent.putExtra("INTENT_EXTRA_URL", Uri.parse(_strVideoUrl).toString());
            m_Activity.startActivity(intent);
        }
    }

    /**
     * Aktiviert/Deaktiviert PullToRefresh
     *
     * @param _bEnabled
     */
    public void enablePTR(final boolean _bEnabled) {
        Logger.enter();
        if (m_html5WebView != null && m_Activity != null) {
            // Only the two activity types checked here support the switch; in any other host the
            // command has no effect.
            if (m_Activity instanceof SlitteActivity) {
                ((SlitteActivity) m_Activity).pullToRefresh(_bEnabled);
            }
            else if (m_Activity != null
                    && m_Activity instanceof BaseFragmentWebActivity) {
                ((BaseFragmentWebActivity) m_Activity).pulltoRefresh(_bEnabled);
            }
        }
    }

    /**
     * Zeigt/Versteckt die ProgressBar
     *
     * @param _bShow
     */
    public void showWaitcursor(boolean _bShow) {
        Logger.enter();
        // The progress bar call is chosen by activity type; other hosts ignore the command.
        if (m_Activity != null && m_Activity instanceof SlitteActivity) {
            if (_bShow) {
                ((SlitteActivity) m_Activity).showProgressBar();
            }
            else {
                ((SlitteActivity) m_Activity).hideProgressBar();
            }
        }
        else if (m_Activity != null
                && m_Activity instanceof BaseFragmentWebActivity) {
            if (_bShow) {
                ((BaseFragmentWebActivity) m_Activity).showProgressBar();
            }
            else {
                ((BaseFragmentWebActivity) m_Activity).hideProgressBar();
            }
        }
    }


    /**
     * Tab selektieren/öffnen
     *
     * @param _strTab
     */
    public void selectTab(String _strTab, String _strUrlParams) {
        Logger.enter();
        if (!TextUtils.isEmpty(_strTab)) {
            if (!TextUtils.isEmpty(_strUrlParams)) {
                // The URL parameters lose their first and last characters, the surrounding quotes,
                // while the tab value has all its single quotes removed. For 'news' and 'a=1' the
                // event carries news and a=1.
                _strUrlParams = _strUrlParams.substring(1, _strUrlParams.length() - 1);
            }
            _strTab = _strTab.replace("'", "");
            // The switch happens in whatever subscribes to OnSelectTapEvent on the event bus, not
            // here.
            EventBus.getInstance().post(new OnSelectTapEvent(_strTab, _strUrlParams));
        }
    }

    /**
     * selectAlbum
     *
     * @param _strAlbum
     */
    public void selectAlbum(String _strAlbum) {
        Logger.enter();
        if (!TextUtils.isEmpty(_strAlbum)) {
            _strAlbum = _strAlbum.replace("'", "");
            // Like tabs, album selection is only posted as an event after all single quotes are
            // removed.
            EventBus.getInstance().post(new OnSelectAlbumEvent(_strAlbum));
        }
    }

    /**
     * startExternalLink
     *
     * @param strParams
     */
    public void startExternalLink(String strParams) {
        Logger.enter();
        if (!TextUtils.isEmpty(strParams)) {
            // Only single quotes are removed here; spaces in the URL are kept.
            String strURL = strParams.replaceAll("'", "");
            if (!strURL.startsWith("http://") && !strURL.startsWith("https://"))
                strURL = "http://" + strURL;

            // An ACTION_VIEW intent lets the system choose the app that opens the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(strURL));
            m_Activity.startActivity(intent);
        }
    }

    /**
     * startet den liveGeoLocation request
     */
    private void requestLiveGeolocation(String _strFunction) {
        if (m_html5WebView != null) {
            // Quotes and spaces are stripped. A missing or literal null function calls
            // getLiveGeoLocation with false and no callback.
            final String geoFunction = trimString(_strFunction);
            if (geoFunction == null || geoFunction.equalsIgnoreCase("null")) {
                m_html5WebView.getLiveGeoLocation(false, null);
            }
            else {
                m_html5WebView.getLiveGeoLocation(true, new IValueCallback<Float>() {
                    @Override
                    public void callback(Float _speed) {
                        // The coordinates come from the last values stored in preferences, or -1.0
                        // when none were stored. Only the speed comes from the callback argument.
                        String strLong = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", "-1.0");
                        String strLat = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", "-1.0");

                        // The call is built from the page's function name. For onGeo() the last
                        // character is dropped, the text before the opening parenthesis is kept,
                        // and the result is onGeo("lon","lat","speed"), with each value quoted as
                        // a string. The name must contain an opening parenthesis.
                        String t_strFunction = geoFunction.substring(0, geoFunction.length() - 1);
                        String strFunctionName = t_strFunction.substring(0, t_strFunction.indexOf("("));
                        strFunctionName = strFunctionName + "(\"" + strLong + "\",\"" + strLat + "\",\"" + _speed + "\")";
                        m_html5WebView.loadUrl("javascript:" + strFunctionName);
                    }
                });
            }
        }
    }

    private void navigateBack() {
        // Acts as if the user pressed back in the host activity.
        m_Activity.onBackPressed();
    }

    public void showDialog(ArrayList<String> _arrayParams) {
        // Argument 0 is the callback; arguments 1 to 4 are caption, body and two button labels,
        // and any further ones are ignored. Two arguments are enough, so a caption alone opens a
        // dialog.
        if (_arrayParams.size() >= 2) {
            String captionText = null;
            String bodyText = null;
            String button1Text = null;
            String button2Text = null;

            for (int i = 1; i < _arrayParams.size(); i++) {
                String value = _arrayParams.get(i);
                value = value.trim();
                // One pair of enclosing quotes of either kind is removed after trimming.
                if ((value.startsWith("'") || value.startsWith("\"")) && (value.endsWith("'") || value.endsWith("\""))) {
                    value = value.substring(1, value.length() - 1);
                }
                value = value.replaceAll("/^ +/gm", "");
                boolean found = false;
                // A value made only of spaces becomes null, so the dialog leaves out that element;
                // an empty string stays empty.
                for (int j = 0; j < value.length(); j++) {
                    if (!value.substring(j, j + 1).contentEquals(" ")) {
                        found = false;
                        break;
                    }
                    found = true;
                }

                if (found) {
                    value = null;
                }

                switch (i) {
                    case 1:
                        captionText = value;
                        break;
                    case 2:
                        bodyText = value;
                        break;
                    case 3:
                        button1Text = value;
                        break;
                    case 4:
                        button2Text = value;
                        break;
                }
            }

            // The callback name loses parentheses, semicolons and quotes. The dialog later calls
            // it with the chosen button's value.
            final String strFunctionName = _arrayParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "")
                    .replace("\"", "");

            ChaynsDialogManager.showDialog(m_Activity, captionText, bodyText, button1Text, button2Text, new IValueCallback<Integer>() {
                @Override
                public void callback(Integer Value) {
                    m_html5WebView.loadUrl("javascript:" + strFunctionName + "(" + Value + ")");
                }
            });
        }
    }

    private void isUACMember(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String strFunctionName = _arrayParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "")
                    .replace("\"", "");

            String checkValue = null;
            try {
                // A missing second argument throws IndexOutOfBoundsException here. It is caught
                // and leads to the false answer below.
                checkValue = _arrayParams.get(1);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (checkValue != null) {
                checkValue = checkValue.replace("'", "").replace("\"", "");
                int groupID = -1;
                try {
                    // A non-numeric group keeps -1. isInUACGroup receives both the number and the
                    // raw string.
                    groupID = Integer.parseInt(checkValue);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (SlitteApp.getSettings() != null && SlitteApp.getSettings().isInUACGroup(groupID, checkValue)) {
                    // The answer is the quoted string 'true' or 'false', not a boolean, so the
                    // page must compare strings.
                    m_html5WebView.loadUrl("javascript:" + strFunctionName + "('true')");
                    return;
                }
            }
            m_html5WebView.loadUrl("javascript:" + strFunctionName + "('false')");
        }
    }

    private void getGlobalInformation(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String strFunctionName = _arrayParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "")
                    .replace("\"", "");
            Tab tab = null;
            // When the web view's tag is a Tab, the view is marked as a website and that tab is
            // used. Otherwise the information is built with a null tab.
            if (m_html5WebView != null && m_html5WebView.getTag() instanceof Tab) {
                m_html5WebView.setIsChaynsWebsite(true);
                tab = (Tab) m_html5WebView.getTag();
            }

            String result = GlobalInformation.getGlobalInformation(tab).toString();
            // The JSON text is inserted directly as the call's argument, so the page receives an
            // object literal.
            m_html5WebView.loadUrl("javascript:" + strFunctionName + "(" + result + ")");
        }
    }

    private void vibrate(ArrayList<String> _arrayParams) {
        // Default used when no argument is given or the argument does not parse as an integer.
        int duration = 200;
        if (!_arrayParams.isEmpty() && _arrayParams.size() > 0) {
            // Spaces and quotes are removed, so '500' gives a 500 ms vibration.
            String s = _arrayParams.get(0).replace(" ", "").replace("'", "").replace("\"", "");

            try {
                duration = Integer.valueOf(s);
            }
            catch (Exception ex) {
            }
        }
        // Any exception from the vibrator service, including a null service, is ignored.
        try {
            Vibrator v = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Start without a delay
            // Each element then alternates between vibrate, sleep, vibrate, sleep...
            long[] pattern = { 0, duration };
            // The '-1' here means to vibrate once, as '-1' is out of bounds in
            // the pattern array
            v.vibrate(pattern, -1);
        }
        catch (Exception ex) {
            // ignore all exceptions
        }
    }

    /**
     * Filechooser öffnen
     *
     * @param _arrayParams
     */
    private void fileChooser(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String strFunctionName = _arrayParams.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "")
                    .replace("\"", "");

            // The callback name is stored on the web view before the chooser opens, so it is
            // available when the INTENT_IMAGE_CHOOSER result arrives.
            m_html5WebView.setFileChooserJSFunction(strFunctionName);

            // Gallery pick intent, limited to images.
            final Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to a fixed cache.jpg in the app's camera picture folder, so every
            // capture uses the same file.
            File pictureFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg"));

            try {
                // createNewFile makes sure the file exists before its Uri is handed to the camera;
                // if it already exists, nothing changes. An IOException is only printed, and the
                // chooser still opens.
                pictureFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Uri ouputFile = Uri.fromFile(pictureFile);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, ouputFile);

            String pickTitle = SlitteApp.getAppContext().getResources().getString(R.string.chaynscall_file_chooser);
            Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
            // The camera intent is added as an extra initial choice, so the chooser offers the
            // gallery pickers and the camera together.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });

            // The web view is put into picture-choosing state before the activity starts.
            m_html5WebView.setIsChoosePicture(true);
            // The result comes back to the host activity's onActivityResult with
            // INTENT_IMAGE_CHOOSER as its request code.
            m_Activity.startActivityForResult(chooserIntent, INTENT_IMAGE_CHOOSER);
        }
    }

    /**
     * Sets the audio streams URL, use '0' to clear it
     *
     * @param _arrayParams
     */
    private void setStreamURL(ArrayList<String> _arrayParams) {
        // Exactly one argument is accepted; more or fewer are ignored.
        if (_arrayParams != null && _arrayParams.size() == 1) {
            String streamURL = _arrayParams.get(0).replace(" ", "").replace("'", "").replace("\"", "");
            if (streamURL != null) {
                // 0 clears the stored URL by writing null. Any other value is stored once spaces
                // and quotes are removed.
                if (streamURL.equalsIgnoreCase("0")) {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
                }
                else {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", streamURL);
                }
            }
        }
    }

    /**
     * Sets if the play pause button should be shown, use '0' or '1'
     *
     * @param _arrayParams
     */
    private void setPlayPauseIcon(ArrayList<String> _arrayParams) {
        if (_arrayParams != null && _arrayParams.size() == 1) {
            String tmpvalue = _arrayParams.get(0).replace(" ", "").replace("'", "").replace("\"", "");
            if (tmpvalue != null) {
                int value = 0;
                try {
                    value = Integer.valueOf(tmpvalue);
                }
                catch (Exception ex) {
                    return;
                }
                // Only 0 and 1 have an effect. Other numbers do nothing, and text that fails to
                // parse returns early.
                if (value == 0) {
                    EventBus.getInstance().post(new OnShowPlayPauseButton(false));
                }
                else if (value == 1) {
                    EventBus.getInstance().post(new OnShowPlayPauseButton(true));
                }
            }
        }
    }

    /**
     * Starts or stops the audio stream, use '0' or '1'
     *
     * @param _arrayParams
     */
    private void setPlayPause(ArrayList<String> _arrayParams) {
        if (_arrayParams != null && _arrayParams.size() == 1) {
            String tmpvalue = _arrayParams.get(0).replace(" ", "").replace("'", "").replace("\"", "");
            if (tmpvalue != null) {
                int value = 0;
                try {
                    value = Integer.valueOf(tmpvalue);
                }
                catch (Exception ex) {
                    return;
                }
                if (value == 0) {
                    // A stop is sent only while a stream is playing, so a second stop does
                    // nothing.
                    if (SlitteApp.isPlayStream()) {
                        Intent intent = new Intent(m_Activity, AudioStreamService.class);
                        intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                        intent.putExtra("INTENT_EXTRA_STREAM_URL", "stop");
                        m_Activity.startService(intent);
                    }
                }
                else if (value == 1) {
                    if (!SlitteApp.isPlayStream()) {
                        // A start needs no stream playing and a URL either in the preference
                        // written by setStreamURL or in the app settings.
                        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null) != null
                                || (SlitteApp.getSettings() != null && SlitteApp.getSettings().getStreamURL() != null)) {
                            String streamurl = null;
                            if (SlitteApp.getSettings() != null && SlitteApp.getSettings().getStreamURL() != null) {
                                streamurl = SlitteApp.getSettings().getStreamURL();
                            }
                            Intent intent = new Intent(m_Activity, AudioStreamService.class);
                            intent.setAction("com.Renrivo.android.slitte.START_STREAM");
                            intent.putExtra("INTENT_EXTRA_STREAM_URL", streamurl);
                            m_Activity.startService(intent);
                        }
                    }
                }
            }
        }
    }

    private void setSettings(ArrayList<String> _arrayParams) {
        if (_arrayParams != null && _arrayParams.size() > 0) {
            // Each argument is a key=value pair. Spaces and quotes are removed first, so
            // 'PREF_AUDIO_PLAY_IN_BACKGROUND = 1' becomes PREF_AUDIO_PLAY_IN_BACKGROUND=1.
            for (String string : _arrayParams) {
                if (string != null) {
                    string = string.replace(" ", "").replace("'", "").replace("\"", "");
                    String[] keys = string.split("=");
                    // Pairs that do not split into exactly two parts, such as a value that itself
                    // contains an equals sign, are skipped.
                    if (keys != null && keys.length == 2) {
                        String key = keys[0];
                        String tmpvalue = keys[1];

                        // Only this key is recognised; other keys are skipped.
                        if (key.equalsIgnoreCase("PREF_AUDIO_PLAY_IN_BACKGROUND")) {
                            if (tmpvalue != null) {
                                int value = 0;
                                try {
                                    value = Integer.valueOf(tmpvalue);
                                }
                                catch (Exception ex) {
                                    // A non-numeric value returns from the whole method, so later
                                    // pairs in the same call are not applied.
                                    return;
                                }

                                // 0 stores false and 1 stores true. Other numbers leave the
                                // preference unchanged.
                                if (value == 0 || value == 1) {
                                    Preferences
                                            .setPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", value == 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void saveEvent(ArrayList<String> _arrayParams) {
        Logger.enter();
        // Needs exactly five arguments: name, location, description, start and end. Any other
        // count does nothing.
        if (_arrayParams.size() == 5) {
            // The text fields lose their quotes but keep their spaces.
            String name = trimString(_arrayParams.get(0), false);
            String location = trimString(_arrayParams.get(1), false);
            String description = trimString(_arrayParams.get(2), false);
            int start = -1;
            try {
                // Start and end are parsed as integers after quotes and spaces are removed; a
                // failure leaves -1.
                start = Integer.valueOf(trimString(_arrayParams.get(3)));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            int end = -1;
            try {
                end = Integer.valueOf(trimString(_arrayParams.get(4)));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // The event is added only when all text fields are present, start is positive and end
            // is not before start. A failed parse of either time therefore rejects the event, and
            // start 1000 with end 900 saves nothing.
            if (name != null && location != null && description != null && start <= end && start > 0) {
                Event event = new Event();
                event.setName(name);
                event.setLocation(location);
                event.setDescription(description);
                event.setStartTimeInt(start);
                event.setEndTimeInt(end);
                StaticMethods.addEventToCalendar(event, m_Activity, true);
            }
        }
    }

    private void dateTimePicker(ArrayList<String> _arrayParams) {
        // The arguments are callback, mode and timestamp, with an optional minimum and maximum.
        // All are stripped of quotes and spaces.
        if (_arrayParams.size() >= 3) {
            final String callback = trimString(_arrayParams.get(0), true);
            if (callback != null) {
                String mode = trimString(_arrayParams.get(1), true);
                String timestamp = trimString(_arrayParams.get(2), true);

                int iMode = -1;
                try {
                    iMode = Integer.valueOf(mode);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                long lTimestamp = -1;
                try {
                    // The page supplies seconds and the pickers receive milliseconds, so 60
                    // becomes 60000. A value that fails to parse stays -1 without scaling.
                    lTimestamp = Long.valueOf(timestamp) * 1000;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Minimum and maximum default to -1 when absent or unparsable, and are scaled the
                // same way otherwise.
                long tminDate = -1;
                if (_arrayParams.size() >= 4) {
                    try {
                        tminDate = Long.valueOf(trimString(_arrayParams.get(3), true)) * 1000;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                long tmaxDate = -1;
                if (_arrayParams.size() >= 5) {
                    try {
                        tmaxDate = Long.valueOf(trimString(_arrayParams.get(4), true)) * 1000;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Final copies let the nested picker callbacks capture the bounds.
                final long minDate = tminDate;
                final long maxDate = tmaxDate;

                // Mode 1 shows a date picker, mode 2 a time picker, and mode 3 a date picker
                // followed by a time picker. Any other mode shows nothing, and the callback is
                // never called.
                switch (iMode) {
                    case 1: // DatePicker
                        new SlitteDatePicker(m_Activity, lTimestamp, new IValueCallback<Long>() {
                            @Override
                            public void callback(final Long Value) {
                                // The script is loaded through runOnUiThread because WebView
                                // methods must run on the thread that owns the view.
                                m_Activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        m_html5WebView.loadUrl("javascript:" + callback + "(" + String.valueOf(Value) + ")");
                                    }
                                });
                            }
                        }, minDate, maxDate);
                        break;
                    case 2: // TimePicker
                        new SlitteTimePicker(m_Activity, lTimestamp, new IValueCallback<Long>() {
                            @Override
                            public void callback(final Long Value) {
                                m_Activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        m_html5WebView.loadUrl("javascript:" + callback + "(" + String.valueOf(Value) + ")");
                                    }
                                });
                            }
                        }, true, minDate, maxDate);
                        break;
                    case 3:
                        new SlitteDatePicker(m_Activity, lTimestamp, new IValueCallback<Long>() {
                            @Override
                            public void callback(final Long DValue) {
                                if (DValue >= 0) {
                                    // The date picker's result is multiplied by 1000 to seed the
                                    // time picker, the same seconds-to-milliseconds step applied
                                    // to the incoming timestamp.
                                    new SlitteTimePicker(m_Activity, DValue * 1000, new IValueCallback<Long>() {
                                        @Override
                                        public void callback(final Long Value) {
                                            m_Activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    m_html5WebView.loadUrl("javascript:" + callback + "(" + String.valueOf(Value) + ")");
                                                }
                                            });
                                        }
                                    }, false, minDate, maxDate);
                                }
                                else {
                                    // A negative date result skips the time picker and goes
                                    // straight to the page.
                                    m_Activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            m_html5WebView.loadUrl("javascript:" + callback + "(" + String.valueOf(DValue) + ")");
                                        }
                                    });
                                }
                            }
                        }, minDate, maxDate);
                        break;
                }
            }
        }
    }

    private void showURL(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            // The URL loses quotes and spaces; the title loses quotes but keeps its spaces.
            String url = trimString(_arrayParams.get(0));

            String title = null;
            if (_arrayParams.size() > 1) {
                title = trimString(_arrayParams.get(1), false);
            }

            Intent intent = new Intent(m_Activity, WebActivity.class);
            intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
            if (title == null) {
                // Without a title argument, the location name string resource is used.
                title = SlitteApp.getAppContext().getString(R.string.location_name);
            }
            intent.putExtra("INTENT_EXTRA_TITLE", title);

            m_Activity.startActivity(intent);
        }
    }

    private void getSlitteData(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String strType = _arrayParams.get(0);
            int type = -1;
            try {
                // A non-numeric type leaves -1, which matches no case and starts nothing.
                type = Integer.valueOf(trimString(strType, true));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            Intent getDataIntent = null;

            // Codes 1 and 2 both request ticker data, and 3 and 4 both request events. Codes
            // outside 0 to 7 are ignored.
            switch (type) {
                case 0: // All Data
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All);
                    break;
                case 1: // Ticker
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                    break;
                case 2:
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                    break;
                case 3: // Calendar
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Events);
                    break;
                case 4: // Calendar
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Events);
                    break;
                case 5: // Album
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Album);
                    break;
                case 6: // Articles
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Articles);
                    break;
                case 7: // Tabs
                    getDataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs);
                    break;
            }

            // Start Service
            if (getDataIntent != null){
                // The request only starts the data service; no callback is sent to the page from
                // here.
                SlitteApp.getAppContext().startService(getDataIntent);
            }
        }
    }

    private void createQRCode(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String strQRCodeData = _arrayParams.get(0);
            // Only surrounding whitespace is trimmed; quotes inside the data are kept.
            strQRCodeData = strQRCodeData.trim();
            // nur die Anführungszeichen um den Parameter entfernen, der Inhalt bleibt wie von der Seite übergeben
            if (strQRCodeData.length() > 1 && (strQRCodeData.startsWith("'") || strQRCodeData.startsWith("\"")) && (strQRCodeData.endsWith("'") || strQRCodeData.endsWith("\""))) {
                strQRCodeData = strQRCodeData.substring(1, strQRCodeData.length() - 1);
            }

            // Empty data ends the command, including data that was only a pair of quotes.
            if (strQRCodeData == null || strQRCodeData.length() <= 0 || TextUtils.isEmpty(strQRCodeData)) {
                return;
            }

            // With a second argument, the code is rendered at 512 by 512 and returned to the page
            // as a Base64 string. Without one, a barcode activity shows it.
            if (_arrayParams.size() > 1) {
                String strCallback = trimString(_arrayParams.get(1), true);
                if (strCallback != null && m_html5WebView != null) {
                    strCallback = strCallback.replace("(", "").replace(")", "");

                    String qrCodeData = BarcodeUtils.createQRCodeBase64(strQRCodeData, 512, 512);
                    // The Base64 text is wrapped in single quotes, so the page's function receives
                    // it as a string argument.
                    m_html5WebView.loadUrl("javascript:" + strCallback + "('" + qrCodeData + "')");
                }
            }
            else if (m_Activity != null) {
                Intent barcodeIntent = new Intent(SlitteApp.getAppContext(), BarcodeActivity.class);
                barcodeIntent.putExtra(BarcodeActivity.INTENT_QR_CODE_DATA, strQRCodeData);
                m_Activity.startActivity(barcodeIntent);
            }
        }
    }

    private void scanQRCode(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String qrCodeFunction = trimString(_arrayParams.get(0), true);
            if (m_html5WebView != null && m_Activity != null && qrCodeFunction != null && !TextUtils.isEmpty(qrCodeFunction)){
                // Parentheses are removed so only the name is stored; onScan() becomes onScan.
                qrCodeFunction = qrCodeFunction.replace("(", "").replace(")", "");
                m_html5WebView.setQRCodeFunction(qrCodeFunction);

                // Start Barcodereader
                Intent camera = new Intent(SlitteApp.getAppContext(), CameraActivity.class);
                // The scan result comes back to the host activity under
                // CameraActivity.REQUEST_IMAGE_CAPTURE. The name stored on the web view is what
                // links it back to the page.
                m_Activity.startActivityForResult(camera, CameraActivity.REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void getBeaconHistory(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String callback = trimString(_arrayParams.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback)){
                callback = callback.replace("(", "").replace(")", "");

                int dbid = -1;
                if (_arrayParams.size() > 1) {
                    try {
                        // An optional second argument selects the history by database id. -1 is
                        // passed when it is absent or invalid.
                        dbid = Integer.valueOf(trimString(_arrayParams.get(1), true));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                ArrayList<BeaconModel> beacons = DBBeaconHistoryManager.getInstance().getBeacons(dbid);
                // A null list sends no callback at all, while an empty list sends an empty array.
                if (beacons != null) {
                    JSONArray retval = new JSONArray();
                    for (int i = 0; i < beacons.size(); i++) {
                        retval.put(beacons.get(i).toJSONForHistory());
                    }
                    m_html5WebView.loadUrl("javascript:" + callback + "(" + retval + ")");
                }
            }
        }
    }

    private void getBeacons(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String callback = trimString(_arrayParams.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback)){
                // The callback handling matches the history variant, but there is no id argument
                // and every stored beacon is requested.
                callback = callback.replace("(", "").replace(")", "");

                ArrayList<BeaconModel> beacons = DBBeaconManager.getInstance().getBeacons();
                if (beacons != null) {
                    JSONArray retval = new JSONArray();
                    for (int i = 0; i < beacons.size(); i++) {
                        // Uses toJSON here, not the history form used by getBeaconHistory.
                        retval.put(beacons.get(i).toJSON());
                    }
                    m_html5WebView.loadUrl("javascript:" + callback + "(" + retval + ")");
                }
            }
        }
    }

    private void setNFCCallbackPersonID(ArrayList<String> _arrayParams) {
        Logger.enter();
        // Ignored on devices without NFC support.
        if (_arrayParams.size() > 0 && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
            String callback = trimString(_arrayParams.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                callback = callback.replace("(", "").replace(")", "");
                // Posts OnNFCEvent(true), registers this callback and clears the RFID one, so only
                // one NFC callback is active at a time.
                EventBus.getInstance().post(new OnNFCEvent(true));
                m_html5WebView.setNFCCallbackPersonIDFunction(callback);
                m_html5WebView.setNFCCallbackRfidFunction(null);
            }
            else if (m_html5WebView != null) {
                m_html5WebView.setNFCCallbackPersonIDFunction(null);
                if (!SlitteApp.isSlittePro()) {
                    EventBus.getInstance().post(new OnNFCEvent(false));
                }
            }
        }
    }

    private void setNFCCallbackRfid(ArrayList<String> _arrayParams) {
        Logger.enter();
        if (_arrayParams.size() > 0 && StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
            String callback = trimString(_arrayParams.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                callback = callback.replace("(", "").replace(")", "");
                // Mirrors the person ID case: registering the RFID callback clears the person ID
                // callback.
                EventBus.getInstance().post(new OnNFCEvent(true));
                m_html5WebView.setNFCCallbackRfidFunction(callback);
                m_html5WebView.setNFCCallbackPersonIDFunction(null);
            }
            else if (m_html5WebView != null) {
                m_html5WebView.setNFCCallbackRfidFunction(null);
                if (!SlitteApp.isSlittePro()) {
                    EventBus.getInstance().post(new OnNFCEvent(false));
                }
            }
        }
    }


    private void requestPermissions(ArrayList<String> _arrayParams) {
        Logger.enter();
        ArrayList<String> arrayPermissions = new ArrayList<String>();
        // The == checks against "" below compare identity with this initial literal, which holds
        // only until the first concatenation.
        String strURLParams = "";
        for (String s : _arrayParams) {
            s = s.replace("'", "").replace(" ", "");
            // Arguments without ExecCommand are permission names once quotes and spaces are
            // removed; empty ones are skipped.
            if (!s.contains("ExecCommand")) {
                if (s.equals("")) {
                    continue;
                }
                arrayPermissions.add(s);
            }
            else {
                // The ExecCommand argument is split at each ampersand and rebuilt as a query
                // string, so ExecCommand=a&b=1 becomes ?ExecCommand=a&b=1.
                String[] arrayExecCommand = s.split("&");
                for (String string : arrayExecCommand) {
                    if (strURLParams == "") {
                        strURLParams = strURLParams + "?" + string;
                    }
                    else {
                        strURLParams = strURLParams + "&" + string;
                    }
                }
            }
        }
        // Requires at least one permission and the ExecCommand parameters; without either, nothing
        // is requested.
        if (arrayPermissions.size() == 0 || strURLParams == "") {
            return;
        }
        // Set the ExecCommand From The Permissions
        if (m_html5WebView != null) {
            // The query string is stored on the web view before the permission request starts.
            m_html5WebView.setRequestPermissionURLParams(strURLParams);
        }
        LoginManager.getInstance().requestPermissions(m_Activity, arrayPermissions);
    }

    private void requestPermissionSilent(ArrayList<String> _arrayParams) {
        Logger.enter();

        String callback = null;

        ArrayList<String> arrayPermissions = new ArrayList<String>();
        for (int i = 0; i < _arrayParams.size(); i++) {
            String param = _arrayParams.get(i);
            // The last argument is always taken as the callback and every earlier one as a
            // permission name.
            if (i == (_arrayParams.size() -1)) {
                callback = trimString(param, true);
                if (callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                    callback = callback.replace("(", "").replace(")", "");
                }
            }
            else {
                param = param.replace("'", "").replace(" ", "");
                if (!param.equals("")) {
                    arrayPermissions.add(param);
                }
            }
        }

        // Requires a permission and a callback. Unlike requestPermissions, no ExecCommand
        // parameters are needed.
        if (arrayPermissions.size() == 0 || callback == null || callback == "") {
            return;
        }

        if (m_html5WebView != null) {
            m_html5WebView.setRequestPermissionsJSFunction(callback);
        }
        LoginManager.getInstance().requestPermissions(m_Activity, arrayPermissions);
    }

    private void facebookConnect() {
        if (m_html5WebView != null) {
            // The web view is flagged before login starts with true as its second argument.
            m_html5WebView.setHasInitiateFacebookConnect(true);
        }
        LoginManager.getInstance().login(m_Activity, true);
    }

    private void bluetoothSearch(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0 && m_html5WebView != null) {
            String callback = trimString(_arrayParams.get(0), true);
            // A usable callback loses its parentheses. An empty or literal null one becomes null,
            // which unregisters the callback.
            if (!(callback == null || TextUtils.isEmpty(callback) || callback.equalsIgnoreCase("null"))) {
                callback = callback.replace("(", "").replace(")", "");
            }
            else {
                callback = null;
            }
            m_html5WebView.setBluetoothCallback(callback);
        }
        else if (m_html5WebView != null) {
            m_html5WebView.setBluetoothCallback(null);
        }
    }

    private void bluetoothConnect(ArrayList<String> _arrayParams) {
        // Needs MAC address and UUID. A third argument, with quotes and spaces removed, is passed
        // as the heartbeat; otherwise null.
        if (_arrayParams.size() > 1 && m_html5WebView != null) {
            String macAddress = trimString(_arrayParams.get(0), true);
            if (!(macAddress == null || TextUtils.isEmpty(macAddress) || macAddress.equalsIgnoreCase("null"))) {
                macAddress = macAddress.replace("(", "").replace(")", "");
            }
            String uuid = trimString(_arrayParams.get(1), true);
            if (!(uuid == null || TextUtils.isEmpty(uuid) || uuid.equalsIgnoreCase("null"))) {
                uuid = uuid.replace("(", "").replace(")", "");
            }
            String heartbeat = null;
            if (_arrayParams.size() > 2) {
                heartbeat = trimString(_arrayParams.get(2));
            }
            // connect runs only when both values are non-null after trimming.
            if (macAddress != null && uuid != null) {
                BluetoothManager.getInstance().connect(macAddress, uuid, heartbeat);
            }
        }
    }

    private void bluetoothWrite(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0 && m_html5WebView != null) {
            String params = _arrayParams.get(0);
            if (params != null) {
                // Only single quotes are removed; spaces and double quotes reach the Bluetooth
                // manager unchanged.
                params = params.replace("'", "");
                BluetoothManager.getInstance().write(params);
            }
        }
    }

    private void enableBluetooth(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0 && m_html5WebView != null && m_Activity != null) {
            String callback = trimString(_arrayParams.get(0), true);
            if (!(callback == null || TextUtils.isEmpty(callback) || callback.equalsIgnoreCase("null"))) {
                callback = callback.replace("(", "").replace(")", "");
            }
            // When Bluetooth is off, the callback is stored and the enable request starts. When it
            // is already on, the page is told at once with 0.
            if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                m_html5WebView.setBluetoothEnabledCallback(callback);
                BluetoothManager.getInstance().enableBluetooth(m_Activity);
            }
            else if (callback != null) {
                m_html5WebView.loadUrl("javascript:" + callback + "(0)");
            }
        }
    }

    private void bluetoothEnabled(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0 && m_html5WebView != null) {
            String callback = trimString(_arrayParams.get(0), true);
            if (!(callback == null || TextUtils.isEmpty(callback) || callback.equalsIgnoreCase("null"))) {
                callback = callback.replace("(", "").replace(")", "");
            }
            boolean result = BluetoothManager.getInstance().isBluetoothEnabled();
            // Answers 1 when Bluetooth is enabled and 0 otherwise.
            m_html5WebView.loadUrl("javascript:" + callback + "(" + (result ? 1 : 0) + ")");
        }
    }


    private void getBeaconMonitoringStatus(ArrayList<String> _arrayParams) {
        if (_arrayParams.size() > 0) {
            String callback = trimString(_arrayParams.get(0), true);
            if (!(callback == null || TextUtils.isEmpty(callback) || callback.equalsIgnoreCase("null"))) {
                callback = callback.replace("(", "").replace(")", "");
            }
            // The checks run in a fixed order, and the first one that fails sets the code. 2 means
            // the platform is below JELLY_BEAN_MR2, 3 that the PREF_ENABLE_BLUETOOTH preference is
            // off, 5 that Bluetooth is off, and 1 that no beacons are stored; otherwise the code
            // stays 0.
            int statusCode = 0;
            String statusMessage = "Monitoring running";
            // JELLY_BEAN_MR2 is the first Android release with Bluetooth Low Energy support.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                statusCode = 2;
                statusMessage = "System doesn't support beacons";
            }
            else {
                if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true)) {
                    statusCode = 3;
                    statusMessage = "Authorization denied";
                }
                else {
                    if (!SlitteApp.isBluetoothOn()) {
                        statusCode = 5;
                        statusMessage = "Monitoring not started";
                    }
                    else {
                        if (!DBBeaconManager.getInstance().hasBeacons()) {
                            statusCode = 1;
                            statusMessage = "No beacons configured for location";
                        }
                    }
                }
            }

            // The answer is an object with Status and StatusDescription, for example Status 5 with
            // "Monitoring not started".
            JSONObject retval = new JSONObject();
            try {
                retval.put("Status", statusCode);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                retval.put("StatusDescription", statusMessage);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            m_html5WebView.loadUrl("javascript:" + callback + "(" + retval + ")");
        }
    }

    /**
     * Accessors for call objects of the JSON format, which receive this handler from
     * newChaynsCalls.
     */
    public Activity getActivity() {
        return this.m_Activity;
    }

    public ChaynsWebView getWebView() {
        return this.m_html5WebView;
    }

    public Tab getTab() {
        Tab retval = null;
        if (this.m_html5WebView != null) {
            // Assumes the web view's tag is a Tab or null; a tag of any other type makes the cast
            // throw.
            retval = (Tab) this.m_html5WebView.getTag();
        }
        return retval;
    }

    /**
     * Removes every single and double quote anywhere in the string, not only at the ends. With
     * _withSpaces it removes every space too, so 'my cb ()' becomes mycb(). Null is returned
     * unchanged.
     */
    private String trimString(String _toTrim, boolean _withSpaces) {
        if (_toTrim != null) {
            _toTrim = _toTrim.replace("'", "").replace("\"", "");
            if (_withSpaces) {
                _toTrim = _toTrim.replace(" ", "");
            }
        }
        return _toTrim;
    }

    private String trimString(String _toTrim) {
        // Short form that also strips spaces.
        return trimString(_toTrim, true);
    }
}
