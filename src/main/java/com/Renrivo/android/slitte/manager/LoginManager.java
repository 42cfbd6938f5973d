/*
 * Connects the app to the login SDK through a lazily created singleton. The singleton registers
 * itself on the app EventBus, owns a TobitLoginManager for the Facebook-side login, logout,
 * permission and check-in flows, and acts as the LoginInterface listener of the SDK session.
 * Public methods only start these flows, which finish asynchronously; the SDK then posts
 * done-events that the @Subscribe handlers turn into stored preferences and app-level events. The
 * Facebook token, id and names are written to Preferences on login and removed on logout, and the
 * name getters read them back. The account getters pick their source by the session's login type
 * and return null or 0 when that type does not apply.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.TobitLoginManager;
import com.Renrivo.android.sdk.login.events.OnCheckInDoneEvent;
import com.Renrivo.android.sdk.login.events.OnLoginDoneEvent;
import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent;
import com.Renrivo.android.sdk.login.events.OnPermissionRequestDone;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.events.OnCheckedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent;
import com.Renrivo.android.slitte.events.OnShowCheckinItem;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class LoginManager implements LoginInterface {
    // -- Variables
    private static LoginManager INSTANCE;

    /**
     * Created once in the constructor with the application context; every Facebook-side flow
     * started by this class is delegated to it.
     */
    private TobitLoginManager m_tobitLoginManager;

    // -- Constructor

    private LoginManager() {
        // Registering here means the instance receives done-events from the first getInstance call
        // onward, and since nothing in this class unregisters it, it keeps receiving them
        // afterwards.
        EventBus.getInstance().register(this);
        m_tobitLoginManager = new TobitLoginManager(SlitteApp.getAppContext());
    }

    // -- Public Methods

    public static LoginManager getInstance() {
        // The instance is built on the first call and reused on all later calls, so the
        // constructor and its event registration run once per instance.
        if (INSTANCE == null) {
            INSTANCE = new LoginManager();
        }
        return INSTANCE;
    }

    /**
     * <p>
     * Obtain an active Facebook session, restored from the saved instance bundle
     * or from the stored access token.
     * </p>
     *
     * @param _activity The current Activity
     * @param _bundle   The saved instance bundle
     */
    public void getSession(Activity _activity, Bundle _bundle) {
        // Everything below runs only when no Facebook session is active; an already active session
        // is left exactly as it is.
        Session session = Session.getActiveSession();

        if (session == null) {
            if (_bundle != null) {
                // Restoring from the saved bundle may still yield null, in which case the fresh
                // Session created below is used instead.
                session = Session.restoreSession(_activity,
                        null,
                        FacebookManager.DEFAULT_CALLBACK,
                        _bundle);
            }

            if (session == null) {
                session = new Session(_activity);
            }

            String oldAccessToken = Preferences.getPreference(SlitteApp.getAppContext(),
                    "facebook_access_token",
                    null);

            // The token saved by an earlier login, or null if none was saved, is handed to
            // FacebookManager together with the new or restored session.
            FacebookManager.reuseOldAccessToken(session, oldAccessToken, FacebookManager.DEFAULT_CALLBACK);

            // Only a non-empty token is written back, so a missing or empty token never overwrites
            // the stored one.
            if (session != null && session.getAccessToken() != null && session.getAccessToken().length() > 0) {
                Preferences.setPreference(SlitteApp.getAppContext(),
                        "facebook_access_token",
                        session.getAccessToken());
            }

            Session.setActiveSession(session);

            // CREATED_TOKEN_LOADED means the session holds a cached token but is not yet open;
            // opening it for read with the default callback makes it usable without showing a
            // login screen.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(_activity)
                        .setCallback(FacebookManager.DEFAULT_CALLBACK));
            }
        }
    }

    /**
     * <p>
     * Gets the current active session for tobit.net.
     * </p>
     *
     * @return The Session from the tobit SDK
     */
    public com.Renrivo.android.sdk.login.tobit.models.Session getTobitSession() {
        // Every call looks up the active SDK session and passes this manager as its
        // LoginInterface, so the getters below may look the session up several times in a single
        // call.
        return com.Renrivo.android.sdk.login.tobit.models.Session.getActiveSession(SlitteApp.getAppContext(), this);
    }

    public void openTobitSession(String _webToken, String _userName, String _password) {
        getTobitSession().openSession(_webToken, _userName, _password);
    }

    /**
     * Forces the SDK session to renew its token and, if an opened Facebook session exists,
     * refreshes that session's permissions as well.
     */
    public void renewWebToken() {
        getTobitSession().forceRenewToken();
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
            session.refreshPermissions();
    }

    /**
     * Log on to tobit.net
     *
     * @param _activity      The current activity
     * @param _forceFacebook <i>true</i> to show the login screen of the login SDK, else <i>false</i> to open the
     *                       standard login activity
     * @param _loginType     The login type passed to the login activity
     */
    public void login(Activity _activity, boolean _forceFacebook, LoginTypes _loginType) {
        // When _forceFacebook is true, the SDK login screen is shown with an empty bundle and
        // _loginType is ignored. Otherwise TobitLoginActivity starts: TOBIT adds the extra
        // INTENT_EXTRA_LOGIN_TYPE_TOBIT, FACEBOOK adds INTENT_EXTRA_LOGIN_TYPE_FACEBOOK, and NONE
        // adds no extra.
        if (_forceFacebook) {
            Bundle bundle = new Bundle();

            m_tobitLoginManager.showLoginScreen(_activity, bundle);
        }
        else {
            Intent loginActivitiyIntent = new Intent(_activity, TobitLoginActivity.class);
            if (_loginType == LoginTypes.TOBIT) {
                loginActivitiyIntent.putExtra("INTENT_EXTRA_LOGIN_TYPE_TOBIT", "TOBIT");
            }
            else if (_loginType == LoginTypes.FACEBOOK) {
                loginActivitiyIntent.putExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK", "FACEBOOK");
            }
            _activity.startActivity(loginActivitiyIntent);
        }
    }

    /**
     * Passes LoginTypes.NONE, so the non-forced path opens TobitLoginActivity without any
     * login-type extra.
     */
    public void login(Activity _activity, boolean _forceFacebook) {
        login(_activity, _forceFacebook, LoginTypes.NONE);
    }

    public void silentFacebookConnect(Activity _activity) {
        // SDK login starts only when the caller is a TobitLoginActivity; called from any other
        // activity, this method does nothing.
        if (_activity instanceof TobitLoginActivity)
            m_tobitLoginManager.login(_activity);
    }

    /***
     * Clear the tobit session
     */
    public void clearTobitSession() {
        getTobitSession().clearSession();
    }

    /**
     * Log off user from slitte and tobit.net
     *
     * @param _onlyFB if true log out only facebook, if false complete Logout
     */
    public void logout(boolean _onlyFB) {
        // With _onlyFB false, the SDK session is logged out first. Both paths then log out the
        // Facebook side, and its completion is handled in onLogoutDoneEvent.
        if (!_onlyFB)
            getTobitSession().logout();
        m_tobitLoginManager.logout();
    }

    public void requestPermissions(Activity _activity, ArrayList<String> _permissions) {
        m_tobitLoginManager.requestPermissions(_activity, _permissions);
    }

    public void checkin(Activity _activity) {
        // Checks in at the current location's Facebook id with the current latitude and longitude
        // from SlitteApp; completion is handled in onCheckInDoneEvent.
        m_tobitLoginManager.checkIn(_activity, SlitteApp.getLocation().getFaceBookId(), "Test",
                SlitteApp.getLocationData().getLatitude(), SlitteApp.getLocationData().getLongitude());
    }

    public void loadFBFriends(Activity _activity, IValueCallback<List<GraphUser>> _callback, boolean _withMe) {
        m_tobitLoginManager.loadFriends(_activity, _callback, _withMe);
    }

    /**
     * Get Firstname of the Tobit account, or the stored Facebook firstname when Loginmode is Facebook
     *
     * @return Firstname
     */
    public String getFirstName() {
        String retval = null;
        // TOBIT reads the name from the session's web token data and returns null if there is
        // none. FACEBOOK reads the value saved by onLoginDoneEvent. Any other login type returns
        // null.
        switch (getTobitSession().getLoginType()) {
            case TOBIT:
                if (getTobitSession().getWebTokenData() != null)
                    retval = getTobitSession().getWebTokenData().getFirstName();
                break;
            case FACEBOOK:
                retval = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", null);
                break;
            default:
                break;
        }
        return retval;
    }

    /**
     * Get Lastname of the Tobit account, or the stored Facebook lastname when Loginmode is Facebook
     *
     * @return Lastname
     */
    public String getLastName() {
        String retval = null;
        // Same source selection as getFirstName, but reading the last name.
        switch (getTobitSession().getLoginType()) {
            case TOBIT:
                if (getTobitSession().getWebTokenData() != null)
                    retval = getTobitSession().getWebTokenData().getLastName();
                break;
            case FACEBOOK:
                retval = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", null);
                break;
            default:
                break;
        }
        return retval;
    }

    /**
     * Get Name of the Tobit account, or the stored Facebook name when Loginmode is Facebook
     *
     * @return Name
     */
    public String getName() {
        String retval = null;
        String firstname = null;
        String lastname = null;
        switch (getTobitSession().getLoginType()) {
            case TOBIT:
                if (getTobitSession().getWebTokenData() != null) {
                    // For TOBIT, the full name comes straight from the web token data rather than
                    // being joined from its parts.
                    retval = getTobitSession().getWebTokenData().getName();
                }
                break;
            case FACEBOOK:
                firstname = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", null);
                lastname = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", null);

                // Joins whichever stored parts exist: "Ann" and "Lee" give "Ann Lee", only "Ann"
                // gives "Ann", and two missing parts leave null.
                if (firstname != null && lastname != null)
                    retval = firstname + " " + lastname;
                else if (firstname != null && lastname == null)
                    retval = firstname;
                else if (firstname == null && lastname != null)
                    retval = lastname;

                break;

            default:
                break;
        }
        return retval;
    }

    public String getWebToken() {
        String retval = null;
        // Both login types read the same session web token; NONE and any other type return null.
        switch (getTobitSession().getLoginType()) {
            case TOBIT:
                retval = getTobitSession().getWebToken();
                break;
            case FACEBOOK:
                retval = getTobitSession().getWebToken();
                break;
            default:
                break;
        }
        return retval;
    }

    /**
     * Get Facebook AccessToken
     *
     * @return AccessToken (null when Loginmode is not Facebook)
     */
    public String getFBAccessToken() {
        String retval = null;
        // Only a FACEBOOK login returns the session access token; every other login type returns
        // null.
        switch (getTobitSession().getLoginType()) {
            case FACEBOOK:
                retval = getTobitSession().getAccessToken();
                break;
            default:
                break;
        }
        return retval;
    }

    public String getFBID() {
        String retval = null;
        // Gives the Facebook user id from the web token data only for a FACEBOOK login that has
        // token data, and null in every other case.
        switch (getTobitSession().getLoginType()) {
            case FACEBOOK:
                if (getTobitSession().getWebTokenData() != null)
                    retval = getTobitSession().getWebTokenData().getFacebookUserID();
                else
                    retval = null;
                break;
            default:
                break;
        }
        return retval;
    }

    /**
     * Get TobitId of the web token data
     *
     * @return TobitId
     */
    public int getTobitUserID() {
        // 0 is the "no id" result, returned for login types other than TOBIT and FACEBOOK and
        // whenever web token data is missing.
        int retval = 0;
        switch (getTobitSession().getLoginType()) {
            case TOBIT:
                if (getTobitSession().getWebTokenData() != null)
                    retval = getTobitSession().getWebTokenData().getTobitUserID();
                else
                    retval = 0;
                break;
            case FACEBOOK:
                if (getTobitSession().getWebTokenData() != null)
                    retval = getTobitSession().getWebTokenData().getTobitUserID();
                else
                    retval = 0;
                break;
            default:
                break;
        }
        return retval;
    }

    /**
     * Get PersonID of the web token data
     *
     * @return PersonID
     */
    public String getPersonID() {
        // Same rules as getTobitUserID, but with null as the "no id" result.
        String retval = null;
        switch (getTobitSession().getLoginType()) {
            case TOBIT:
                if (getTobitSession().getWebTokenData() != null)
                    retval = getTobitSession().getWebTokenData().getPersonID();
                else
                    retval = null;
                break;
            case FACEBOOK:
                if (getTobitSession().getWebTokenData() != null)
                    retval = getTobitSession().getWebTokenData().getPersonID();
                else
                    retval = null;
                break;
            default:
                break;
        }
        return retval;
    }

    public boolean isLoggedIn() {
        // Any login type other than NONE counts as logged in, including FACEBOOK.
        return (getTobitSession().getLoginType() != LoginTypes.NONE);
    }

    /***
     * Is FB LoginType?
     *
     * @return true if FB loginType
     */
    public boolean isFBLoggedIn() {
        return (getTobitSession().getLoginType() == LoginTypes.FACEBOOK);
    }

    // -- Event handling

    @Subscribe
    public void onLoginDoneEvent(OnLoginDoneEvent _event) {
        // Failed events and events without a user are ignored. On success, the Facebook token, id
        // and names are persisted for the getters and for getSession, and the tapp timestamp is
        // reset to 0.
        if (_event.isSuccess() && _event.getUser() != null) {
            Preferences.setPreference(SlitteApp.getAppContext(), "facebook_access_token", _event.getUser()
                    .getFacebookAccessToken());
            Preferences.setPreference(SlitteApp.getAppContext(), "facebook_id", _event.getUser().getFacebookID());
            Preferences.setPreference(SlitteApp.getAppContext(), "facebook_firstname", _event.getUser()
                    .getFacebookFirstName());
            Preferences.setPreference(SlitteApp.getAppContext(), "facebook_lastname", _event.getUser()
                    .getFacebookLastName());

            // Reset the timestamp
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 0L);

            // Opens the SDK session from the Facebook access token, with null as the first
            // argument, on the session obtained with this manager as its listener.
            getTobitSession().openSession(null, _event.getUser().getFacebookAccessToken());

            // Tells subscribers to show the check-in item now that a Facebook login has succeeded.
            EventBus.getInstance().post(new OnShowCheckinItem(true));
        }
    }

    @Subscribe
    public void onLogoutDoneEvent(OnLogoutDoneEvent _event) {
        // Removes the same Facebook keys that onLoginDoneEvent writes, together with the payment
        // flag and the person id saved in onLogin, and then clears the page-admin flag.
        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_access_token");
        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_id");
        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_firstname");
        Preferences.removePreference(SlitteApp.getAppContext(), "facebook_lastname");
        Preferences.removePreference(SlitteApp.getAppContext(), "net_payment_activated");
        Preferences.removePreference(SlitteApp.getAppContext(), "person_id");
        Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false);

        // Reset the timestamp
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 0L);

        // The account data is cleared before OnAccountDataLoaded is posted, so subscribers that
        // read it in response find null.
        ActiveCardResManager.getInstance().setAccountData(null);

        EventBus.getInstance().post(new OnShowCheckinItem(false));
        EventBus.getInstance().post(new OnAccountDataLoaded());
        EventBus.getInstance().post(new OnLoggedOutEvent());

        // Restarts the QR code widget service for the logged-out state, then requests a reload of
        // the Tabs data.
        Intent qrWidgetIntent = new Intent(SlitteApp.getAppContext(), QRCodeUpdateService.class);
        SlitteApp.getAppContext().startService(qrWidgetIntent);

        SlitteApp.getAppContext().startService(
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
    }

    @Subscribe
    public void onCheckInDoneEvent(OnCheckInDoneEvent _event) {
        // Posts the app-level check-in event first and the hide request second.
        EventBus.getInstance().post(new OnCheckedInEvent());
        // Aufruf wichtig um Checkin Button zu Ausblenden
        EventBus.getInstance().post(new OnShowCheckinItem(false));
    }

    @Subscribe
    public void onPermissionRequestDone(OnPermissionRequestDone _event) {
        // Passes only the success flag of the SDK result on to app subscribers.
        EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(_event.isSuccess()));
    }

    @Override
    public void onLogin(SessionStatus _status) {
        Logger.enter();

        // FORCE_LOGOUT triggers a full logout, which includes the SDK session; every other status
        // reloads app data.
        if (_status == SessionStatus.FORCE_LOGOUT) {
            this.logout(false);
        }
        else {
            // load data
            Intent intent;

            // The first_start preference defaults to true. On a first start, only Tabs data is
            // requested. Otherwise the splash flag is set, SlitteDataService is started without
            // data, and then All data is requested.
            boolean bFirstStart = Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true);

            if (bFirstStart) {
                intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs);
            }
            else {
                SlitteApp.setIsSplashscreenGetSlitteData(true);
                intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All);
                SlitteApp.getAppContext().startService(new Intent(SlitteApp.getAppContext(), SlitteDataService.class));
            }
            SlitteApp.getAppContext().startService(intent);

            // Only LOGGED_IN stores the person id and refreshes the QR widget. OnLoggedInEvent
            // carries whether the status was LOGGED_IN, so any other status that is not a forced
            // logout posts false.
            if (_status == SessionStatus.LOGGED_IN) {
                Preferences.setPreference(SlitteApp.getAppContext(), "person_id", getPersonID());
                // to update the qr code widget
                Intent qrWidgetIntent = new Intent(SlitteApp.getAppContext(), QRCodeUpdateService.class);
                SlitteApp.getAppContext().startService(qrWidgetIntent);
            }

            EventBus.getInstance().post(new OnLoggedInEvent(_status == SessionStatus.LOGGED_IN));
        }
    }
}
