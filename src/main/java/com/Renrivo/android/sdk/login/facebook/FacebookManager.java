/*
 * Wraps the Facebook SDK's active Session for login, logout, extra permissions, loading the user
 * and friends, and posting a check-in. Login opens or reuses the active session and reports
 * through DEFAULT_CALLBACK, which on OPENED hands the session to TobitLoginManager and on a failed
 * login reports failure there; logout and a successful check-in are forwarded to TobitLoginManager
 * as well. Permission requests end in loadUserData, which turns the Graph user into LoginData.
 * Friends and check-in first check for the needed permission and return NEED_PERMISSONS without
 * any request when it is missing.
 */
package com.Renrivo.android.sdk.login.facebook;

import android.app.Activity;
import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.sdk.login.TobitLoginManager;
import com.Renrivo.android.sdk.login.models.LoginData;
import com.Renrivo.android.sdk.login.models.User;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook-Anmeldung ueber die Session des Facebook SDK: Login, Logout, Berechtigungen, Freunde und Check-in.
 */
public class FacebookManager
{
	public enum eRequestRespone
	{
		/**
		 * OK means the work was started or done, NEED_PERMISSONS that there is no open session
		 * holding the required permission, and ERROR that the server call failed, which only
		 * checkIn reports.
		 */
		OK, NEED_PERMISSONS, ERROR
	}

	/**
	 * Requesting this permission turns requestPermissions into a publish request, and checkIn
	 * needs it.
	 */
	private static final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";
	/**
	 * loadFriends needs this permission.
	 */
	private static final String PERMISSION_USER_FRIENDS = "user_friends";

	/**
	 * Session geoeffnet: Benutzerdaten laden und die Anmeldung melden; Anmeldung fehlgeschlagen: melden
	 */
	public static final StatusCallback DEFAULT_CALLBACK = new StatusCallback()
	{
		@Override
		public void call(final Session _session, final SessionState _state, final Exception _exception)
		{
			Logger.i("Facebook session state: " + _state);
			// Any other state is only logged.
			if (_state == SessionState.OPENED)
			{
				TobitLoginManager.onFacebookStatusChanged(_session);
			}
			else if (_state == SessionState.CLOSED_LOGIN_FAILED)
			{
				TobitLoginManager.onLoginDone(false, null);
			}
		}
	};

	/**
	 * Oeffnet eine neue Session mit dem gespeicherten Token einer frueheren Anmeldung
	 */
	public static void reuseOldAccessToken(final Session _session, final String _strOldAccessToken, final StatusCallback _callback)
	{
		// Only a session still in CREATED state can be opened; with any other state, a null
		// session or an empty token nothing happens and the callback is never called.
		if (_session != null && _session.getState() == SessionState.CREATED && !TextUtils.isEmpty(_strOldAccessToken))
		{
			_session.open(_strOldAccessToken, _callback);
		}
	}

	public boolean isLoggedIn()
	{
		final Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public void login(final Activity _activity)
	{
		login(_activity, null);
	}

	/**
	 * Anmelden; _callback (optional) bekommt true, sobald die Session offen ist, false wenn die Anmeldung fehlschlaegt
	 */
	public void login(final Activity _activity, final IValueCallback<Boolean> _callback)
	{
		Logger.enter();
		// A missing or closed session cannot be reopened, so a fresh one bound to the activity
		// replaces it as the active session.
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed())
		{
			session = new Session(_activity);
			Session.setActiveSession(session);
		}

		// An already open session answers the caller at once and shows no login UI; with no caller
		// callback, DEFAULT_CALLBACK is invoked directly so the login manager still gets the
		// session.
		if (session.isOpened())
		{
			if (_callback != null)
			{
				_callback.callback(true);
			}
			else
			{
				DEFAULT_CALLBACK.call(session, session.getState(), null);
			}
			return;
		}

		// DEFAULT_CALLBACK is added to the session whether or not _callback is given, so
		// TobitLoginManager hears of the outcome in both cases.
		session.addCallback(DEFAULT_CALLBACK);
		StatusCallback openCallback = DEFAULT_CALLBACK;
		if (_callback != null)
		{
			openCallback = new StatusCallback()
			{
				@Override
				public void call(final Session _session, final SessionState _state, final Exception _exception)
				{
					// Intermediate states such as OPENING are ignored; the first opened or closed
					// state removes this callback and reports true or false once.
					if (_state.isOpened() || _state.isClosed())
					{
						_session.removeCallback(this);
						_callback.callback(_state.isOpened());
					}
				}
			};
		}
		session.openForRead(new Session.OpenRequest(_activity).setCallback(openCallback));
	}

	public void logout()
	{
		Logger.enter();
		final Session session = Session.getActiveSession();
		if (session != null)
		{
			// Closes the session and clears its stored token; TobitLoginManager is told of the
			// logout even when no session exists.
			session.closeAndClearTokenInformation();
		}
		TobitLoginManager.onLogoutDone();
	}

	/**
	 * Fragt weitere Berechtigungen an; _callback bekommt die Benutzerdaten, wenn alle erteilt wurden, sonst null
	 */
	public void requestPermissions(final Activity _activity, final IValueCallback<LoginData> _callback, final ArrayList<String> _permissions)
	{
		Logger.enter();
		final Session session = Session.getActiveSession();
		// Without an open session _callback gets null synchronously, before any request is made.
		if (session == null || !session.isOpened())
		{
			_callback.callback(null);
			return;
		}

		final Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(_activity, _permissions)
		        .setCallback(new StatusCallback()
		        {
			        @Override
			        public void call(final Session _session, final SessionState _state, final Exception _exception)
			        {
				        // The callback removes itself first so later session changes do not run it
				        // again.
				        _session.removeCallback(this);
				        // Success needs no exception, a still-open session and every requested
				        // permission granted, so a partial grant yields null; on success the user
				        // is loaded first so the caller gets LoginData rather than a flag.
				        if (_exception == null && _session.isOpened() && _session.getPermissions().containsAll(_permissions))
				        {
					        loadUserData(_session, _callback);
				        }
				        else
				        {
					        Logger.e("Facebook permissions: " + (_exception != null ? _exception.getMessage() : _state));
					        _callback.callback(null);
				        }
			        }
		        });

		// publish_actions must go through a publish request, so a list mixing it with read
		// permissions is sent entirely as a publish request.
		if (_permissions.contains(PERMISSION_PUBLISH_ACTIONS))
		{
			session.requestNewPublishPermissions(request);
		}
		else
		{
			session.requestNewReadPermissions(request);
		}
	}

	/**
	 * Laedt den Facebook-Benutzer der Session; _callback bekommt ihn als LoginData, null wenn er nicht geladen werden kann
	 */
	public void loadUserData(final Session _session, final IValueCallback<LoginData> _callback)
	{
		// The me request runs asynchronously; the resulting user keeps the session's current
		// access token beside the Graph ID and names.
		Request.newMeRequest(_session, new Request.GraphUserCallback()
		{
			@Override
			public void onCompleted(final GraphUser _user, final Response _response)
			{
				if (_user != null)
				{
					_callback.callback(new LoginData(new User(_user.getId(), _user.getFirstName(), _user.getLastName(), _session
					        .getAccessToken())));
				}
				else
				{
					// On failure the response error is logged and _callback gets null.
					Logger.e("Facebook user: " + _response.getError());
					_callback.callback(null);
				}
			}
		}).executeAsync();
	}

	/**
	 * Laedt die Freunde (mit _withMe auch den Benutzer selbst, als ersten); fehlt die Anmeldung oder die Berechtigung,
	 * kommt NEED_PERMISSONS zurueck und _callback wird nicht aufgerufen
	 */
	public eRequestRespone loadFriends(final IValueCallback<List<GraphUser>> _callback, final boolean _withMe)
	{
		Logger.enter();
		final Session session = Session.getActiveSession();
		// Returns before any request, so _callback is not called at all in this case.
		if (session == null || !session.isOpened() || !session.getPermissions().contains(PERMISSION_USER_FRIENDS))
		{
			return eRequestRespone.NEED_PERMISSONS;
		}

		Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
		{
			@Override
			public void onCompleted(final List<GraphUser> _users, final Response _response)
			{
				if (_users == null)
				{
					Logger.e("Facebook friends: " + _response.getError());
					_callback.callback(null);
					return;
				}
				// Copied into a new list so the user can be inserted at index 0.
				final List<GraphUser> friends = new ArrayList<GraphUser>(_users);
				if (!_withMe)
				{
					_callback.callback(friends);
					return;
				}
				// A second asynchronous me request fetches the user; if it fails, the friends are
				// still delivered, just without the user. For example, 3 friends with _withMe give
				// a list of 4 with the user first.
				Request.newMeRequest(session, new Request.GraphUserCallback()
				{
					@Override
					public void onCompleted(final GraphUser _user, final Response _meResponse)
					{
						if (_user != null)
						{
							friends.add(0, _user);
						}
						_callback.callback(friends);
					}
				}).executeAsync();
			}
		}).executeAsync();
		// Returned right after the request is started; the friends arrive later through _callback,
		// which gets null on error.
		return eRequestRespone.OK;
	}

	/**
	 * Check-in am Ort _strPlaceID mit der Nachricht (synchron, nicht im UI-Thread aufrufen)
	 */
	public eRequestRespone checkIn(final String _strPlaceID, final String _strMessage, final double _dLatitude, final double _dLongitude)
	{
		Logger.enter("Check-in " + _strPlaceID + " @ " + _dLatitude + "," + _dLongitude);
		final Session session = Session.getActiveSession();
		if (session == null || !session.isOpened() || !session.getPermissions().contains(PERMISSION_PUBLISH_ACTIONS))
		{
			return eRequestRespone.NEED_PERMISSONS;
		}

		// executeAndWait blocks until the server answers, which is why this must not run on the UI
		// thread; the message is posted with _strPlaceID as its place.
		final Response response = Request.newStatusUpdateRequest(session, _strMessage, _strPlaceID, null).executeAndWait();
		if (response.getError() != null)
		{
			Logger.e("Facebook check-in: " + response.getError());
			return eRequestRespone.ERROR;
		}
		// The login manager hears of the check-in only after a successful post.
		TobitLoginManager.onCheckInDone();
		return eRequestRespone.OK;
	}
}
