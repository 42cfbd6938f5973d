// Stand-in for the Facebook SDK 3.x Request (sign-in service: no network). Answers "me", "me/friends" and status updates
// from what the run or test signed in with (Session.openActiveSessionWithAccessToken); a status update is logged, not sent.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request
{
    public interface Callback
    {
        void onCompleted(Response _response);
    }

    public interface GraphUserCallback
    {
        void onCompleted(GraphUser _user, Response _response);
    }

    public interface GraphUserListCallback
    {
        void onCompleted(List<GraphUser> _users, Response _response);
    }

    private static final String TAG = "Request";

    private final Session m_session;
    private final String m_strGraphPath;
    private final Bundle m_parameters;
    private final Object m_callback;

    private Request(Session _session, String _strGraphPath, Bundle _parameters, Object _callback)
    {
        m_session = _session;
        m_strGraphPath = _strGraphPath;
        m_parameters = _parameters;
        m_callback = _callback;
    }

    /** The signed-in user. */
    public static Request newMeRequest(Session _session, GraphUserCallback _callback)
    {
        return new Request(_session, "me", new Bundle(), _callback);
    }

    /** The signed-in user's friends; needs the permission "user_friends". */
    public static Request newMyFriendsRequest(Session _session, GraphUserListCallback _callback)
    {
        return new Request(_session, "me/friends", new Bundle(), _callback);
    }

    /** Posts a status update (with a place id for a check-in, or null); needs the permission "publish_actions". */
    public static Request newStatusUpdateRequest(Session _session, String _strMessage, String _strPlaceId, Callback _callback)
    {
        Bundle parameters = new Bundle();
        parameters.putString("message", _strMessage);
        parameters.putString("place", _strPlaceId);
        return new Request(_session, "me/feed", parameters, _callback);
    }

    /** Runs the request on this thread and calls its callback here. */
    public Response executeAndWait()
    {
        Session.Grant grant = m_session != null && m_session.isOpened() ? Session.getGrant(m_session.getAccessToken()) : null;
        Response response;
        List<GraphUser> friends = null;
        if (grant == null)
            response = new Response("Session is not open");
        else if (m_strGraphPath.equals("me"))
            response = new Response(grant.m_user != null ? null : "No user data for this sign-in");
        else if (m_strGraphPath.equals("me/friends"))
        {
            response = missingPermission("user_friends");
            if (response.getError() == null)
                friends = new ArrayList<GraphUser>(grant.m_friends);
        }
        else
        {
            response = missingPermission("publish_actions");
            if (response.getError() == null)
                Log.i(TAG, "status update: " + m_parameters.getString("message") + " @ " + m_parameters.getString("place"));
        }

        if (m_callback instanceof GraphUserCallback)
            ((GraphUserCallback) m_callback).onCompleted(response.getError() == null ? grant.m_user : null, response);
        else if (m_callback instanceof GraphUserListCallback)
            ((GraphUserListCallback) m_callback).onCompleted(friends, response);
        else if (m_callback instanceof Callback)
            ((Callback) m_callback).onCompleted(response);
        return response;
    }

    /** Runs the request on the main looper (its callback is called there). */
    public void executeAsync()
    {
        // The SDK runs the request in a background task and returns that task; this stub returns
        // nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                executeAndWait();
            }
        });
    }

    private Response missingPermission(String _strPermission)
    {
        return new Response(m_session.getPermissions().contains(_strPermission) ? null
                : "(#200) Requires extended permission: " + _strPermission);
    }
}
