// Stand-in for the Facebook SDK 3.x Session (a sign-in service: no network, no login dialog). A session opens only with a token
// that a run or test has signed in with Session.openActiveSessionWithAccessToken(token, permissions, user, friends); otherwise
// opening it ends in CLOSED_LOGIN_FAILED. Status callbacks are posted to the main looper, as the SDK does.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Session
{
    public interface StatusCallback
    {
        void call(Session _session, SessionState _state, Exception _exception);
    }

    /** What a run or test signed in with: the permissions granted to a token, the user and the user's friends. */
    static class Grant
    {
        final List<String> m_permissions;
        final GraphUser m_user;
        final List<GraphUser> m_friends;

        Grant(List<String> _permissions, GraphUser _user, List<GraphUser> _friends)
        {
            m_permissions = new ArrayList<String>(_permissions != null ? _permissions : Collections.<String>emptyList());
            m_user = _user;
            m_friends = new ArrayList<GraphUser>(_friends != null ? _friends : Collections.<GraphUser>emptyList());
        }
    }

    private static final String BUNDLE_KEY_TOKEN = "com.facebook.Session.token";
    private static final Handler s_mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Grant> s_grants = new HashMap<String, Grant>();
    private static final List<StatusCallback> s_activeSessionCallbacks = new ArrayList<StatusCallback>();
    /** The token of the last opened session until it is cleared; a new Session loads it (the SDK's token cache). */
    private static String s_strCachedToken;
    private static Session s_activeSession;

    private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
    private SessionState m_state;
    private String m_strAccessToken;
    private List<String> m_permissions = new ArrayList<String>();

    public Session(Context _context)
    {
        synchronized (Session.class)
        {
            m_strAccessToken = s_strCachedToken;
        }
        m_state = m_strAccessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    // -- the stand-in's sign-in (called by a run or test in place of the Facebook login dialog)

    /**
     * Signs in: grants the token the permissions, user and friends, and opens the active session with it (a new one if
     * there is none or it is closed); an already open session takes the token and permissions (OPENED_TOKEN_UPDATED).
     */
    public static Session openActiveSessionWithAccessToken(String _strToken, List<String> _permissions, GraphUser _user,
            List<GraphUser> _friends)
    {
        Session session;
        synchronized (Session.class)
        {
            s_grants.put(_strToken, new Grant(_permissions, _user, _friends));
            session = s_activeSession;
            if (session == null || session.isClosed())
            {
                session = new Session(null);
                setActiveSession(session);
            }
        }
        session.openWithToken(_strToken, session.isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED);
        return session;
    }

    static synchronized Grant getGrant(String _strToken)
    {
        return _strToken != null ? s_grants.get(_strToken) : null;
    }

    // -- active session

    public static synchronized Session getActiveSession()
    {
        return s_activeSession;
    }

    public static synchronized void setActiveSession(Session _session)
    {
        s_activeSession = _session;
    }

    /** Callbacks told about every state change of the active session (UiLifecycleHelper attaches its callback here). */
    static synchronized void addActiveSessionCallback(StatusCallback _callback)
    {
        s_activeSessionCallbacks.add(_callback);
    }

    static synchronized void removeActiveSessionCallback(StatusCallback _callback)
    {
        s_activeSessionCallbacks.remove(_callback);
    }

    /** Keeps the session's token in the bundle for restoreSession. */
    public static void saveSession(Session _session, Bundle _bundle)
    {
        if (_session != null && _bundle != null && _session.m_strAccessToken != null)
            _bundle.putString(BUNDLE_KEY_TOKEN, _session.m_strAccessToken);
    }

    /** The session saved in the bundle, with its token loaded (CREATED_TOKEN_LOADED); null when the bundle holds none. */
    public static Session restoreSession(Context _context, Object _tokenCachingStrategy, StatusCallback _callback, Bundle _bundle)
    {
        // The caching strategy is ignored here, whereas a session the SDK restores saves its token
        // through it.
        String token = _bundle != null ? _bundle.getString(BUNDLE_KEY_TOKEN) : null;
        if (token == null)
            return null;
        Session session = new Session(_context);
        session.m_strAccessToken = token;
        session.m_state = SessionState.CREATED_TOKEN_LOADED;
        session.addCallback(_callback);
        return session;
    }

    // -- opening and closing

    /** Opens with the loaded token; without one (no sign-in) the session closes with CLOSED_LOGIN_FAILED. */
    public void openForRead(OpenRequest _request)
    {
        open(m_strAccessToken, _request != null ? _request.m_callback : null);
    }

    /** Opens with the given token (e.g. one kept from an earlier sign-in); a token the stand-in has not signed in with fails. */
    public void open(String _strAccessToken, StatusCallback _callback)
    {
        addCallback(_callback);
        if (getGrant(_strAccessToken) == null)
        {
            m_strAccessToken = null;
            m_permissions = new ArrayList<String>();
            postState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed: no sign-in for this token"));
            return;
        }
        openWithToken(_strAccessToken, SessionState.OPENED);
    }

    private void openWithToken(String _strToken, SessionState _state)
    {
        synchronized (Session.class)
        {
            s_strCachedToken = _strToken;
        }
        m_strAccessToken = _strToken;
        m_permissions = new ArrayList<String>(getGrant(_strToken).m_permissions);
        postState(_state, null);
    }

    /** Asks for more permissions: those the sign-in granted are taken (OPENED_TOKEN_UPDATED); missing ones come back in the exception. */
    public void requestNewReadPermissions(NewPermissionsRequest _request)
    {
        addCallback(_request.m_callback);
        if (!isOpened())
        {
            // The SDK throws UnsupportedOperationException for a session that is not open; this
            // stub posts the current state with an exception instead.
            postState(m_state, new Exception("Session: new permissions asked for a session that is not open"));
            return;
        }
        refreshPermissions();
        List<String> missing = new ArrayList<String>(_request.m_permissions);
        missing.removeAll(m_permissions);
        postState(SessionState.OPENED_TOKEN_UPDATED, missing.isEmpty() ? null : new Exception("Permissions not granted: " + missing));
    }

    public void requestNewPublishPermissions(NewPermissionsRequest _request)
    {
        // Read and publish permissions are not told apart here, whereas the SDK throws when a read
        // request names a publish permission.
        requestNewReadPermissions(_request);
    }

    /** Reads the permissions granted to the token again. */
    public void refreshPermissions()
    {
        Grant grant = getGrant(m_strAccessToken);
        if (grant != null)
            m_permissions = new ArrayList<String>(grant.m_permissions);
    }

    public void closeAndClearTokenInformation()
    {
        synchronized (Session.class)
        {
            if (m_strAccessToken != null && m_strAccessToken.equals(s_strCachedToken))
                s_strCachedToken = null;
        }
        m_strAccessToken = null;
        m_permissions = new ArrayList<String>();
        if (!isClosed())
            postState(SessionState.CLOSED, null);
    }

    // -- state

    public SessionState getState()
    {
        return m_state;
    }

    public boolean isOpened()
    {
        return m_state.isOpened();
    }

    public boolean isClosed()
    {
        return m_state.isClosed();
    }

    public String getAccessToken()
    {
        return m_strAccessToken;
    }

    public List<String> getPermissions()
    {
        return Collections.unmodifiableList(m_permissions);
    }

    public void addCallback(StatusCallback _callback)
    {
        synchronized (m_callbacks)
        {
            if (_callback != null && !m_callbacks.contains(_callback))
                m_callbacks.add(_callback);
        }
    }

    public void removeCallback(StatusCallback _callback)
    {
        synchronized (m_callbacks)
        {
            m_callbacks.remove(_callback);
        }
    }

    /** Sets the state and posts it to the session's callbacks (and, for the active session, to the UI helpers' ones). */
    private void postState(final SessionState _state, final Exception _exception)
    {
        m_state = _state;
        final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
        synchronized (m_callbacks)
        {
            callbacks.addAll(m_callbacks);
        }
        synchronized (Session.class)
        {
            if (s_activeSession == this)
                callbacks.addAll(s_activeSessionCallbacks);
        }
        s_mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (StatusCallback callback : callbacks)
                    callback.call(Session.this, _state, _exception);
            }
        });
    }

    public static class OpenRequest
    {
        private StatusCallback m_callback;

        public OpenRequest(Activity _activity)
        {
        }

        public OpenRequest setCallback(StatusCallback _callback)
        {
            m_callback = _callback;
            return this;
        }
    }

    public static class NewPermissionsRequest
    {
        private final List<String> m_permissions;
        private StatusCallback m_callback;

        public NewPermissionsRequest(Activity _activity, List<String> _permissions)
        {
            m_permissions = new ArrayList<String>(_permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback _callback)
        {
            m_callback = _callback;
            return this;
        }
    }
}
