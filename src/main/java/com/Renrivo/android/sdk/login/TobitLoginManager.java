/*
 * Wraps a FacebookManager to provide login, logout, check-in, permission requests and friend
 * loading, and publishes results as events on the shared EventBus. Both fields are static, so the
 * most recent constructor call sets the context and manager used by every instance and by the
 * static methods. A manager must therefore be constructed before onFacebookStatusChanged runs.
 * When check-in or friend loading reports missing permissions, the code requests the matching
 * Facebook permission, logging in first if needed, and retries once on success.
 */
package com.Renrivo.android.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.sdk.login.events.OnCheckInDoneEvent;
import com.Renrivo.android.sdk.login.events.OnLoginDoneEvent;
import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent;
import com.Renrivo.android.sdk.login.events.OnPermissionRequestDone;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.sdk.login.models.LoginData;
import com.Renrivo.android.sdk.login.models.User;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class TobitLoginManager
{
	/**
	 * Static and replaced on each construction, so an earlier instance starts using the new
	 * manager.
	 */
	private static FacebookManager m_facebookManager;
	private static Context m_context;
	
	public TobitLoginManager(Context _context)
	{
		m_context = _context;
		m_facebookManager = new FacebookManager();
	}
	
	public void showLoginScreen(Activity _activity, Bundle _bundle)
	{
		Intent loginActivitiyIntent = new Intent(_activity, LoginActivity.class);
		loginActivitiyIntent.putExtras(_bundle);
		_activity.startActivity(loginActivitiyIntent);
	}
	
	/**
	 * Delegates entirely; the outcome arrives later through onLoginDone or onFacebookStatusChanged
	 * rather than as a return value.
	 */
	public void login(Activity _activity)
	{
	   m_facebookManager.login(_activity);
	}
	
	public void logout()
	{
		m_facebookManager.logout();
	}
	
	/**
	 * Runs the first check-in on a background task; only NEED_PERMISSONS is handled, and every
	 * other response ends the task silently.
	 */
	public void checkIn(final Activity _activity, final String _placeID, final String _message, final double _latitude, final double _longitude)
	{
		TaskExecutor.executeAsynchronous(new Runnable() 
		{
			@Override
			public void run() 
			{
				FacebookManager.eRequestRespone response = m_facebookManager.checkIn(_placeID, _message, _latitude, _longitude);
			    switch(response)
			    {
					case NEED_PERMISSONS:
					{
						ArrayList<String> permission = new ArrayList<String>();
						// Checking in requires the publish permission, so only that one is
						// requested.
						permission.add("publish_actions");
						requestPermissions(_activity, permission, new IValueCallback<Boolean>()
						{
							@Override
							public void callback(Boolean Value)
							{
								if(Value)
								{
									// The retry runs on a new background task because the
									// permission callback may arrive on another thread; its
									// response is not inspected again.
									TaskExecutor.executeAsynchronous(new Runnable() 
									{
										@Override
										public void run() 
										{
											m_facebookManager.checkIn(_placeID, _message, _latitude, _longitude);
										}
									});
								}
							}
						});
						break;
						
					}
					default:
					{
						break;
					}
			    }
			}
		});
	}
	
	
	/**
	 * Reports true only after a non-null LoginData comes back. If no user is logged in, it logs in
	 * first, and a failed login reports false without requesting anything.
	 */
	private void requestPermissions(final Activity _activity, final ArrayList<String> _permissions, final IValueCallback<Boolean> _callback)
	{
		if(m_facebookManager.isLoggedIn())
		{
			m_facebookManager.requestPermissions(_activity, new IValueCallback<LoginData>() 
			{
				@Override
				public void callback(LoginData Value) 
				{
					if(Value != null)
					{
						_callback.callback(true);
					}
					else
					{
						_callback.callback(false);
					}
				}
			}, _permissions);
		}
		else
		{
			m_facebookManager.login(_activity, new IValueCallback<Boolean>() 
			{
				@Override
				public void callback(Boolean Value) 
				{
					// Comparing the Boolean with true unboxes it, so a true login result is
					// required before permissions are requested.
					if(Value == true)
					{
						m_facebookManager.requestPermissions(_activity, new IValueCallback<LoginData>() 
						{
							@Override
							public void callback(LoginData Value) 
							{
								if(Value != null)
								{
									_callback.callback(true);
								}
								else
								{
									_callback.callback(false);
								}
							}
						}, _permissions);
					}
					else
					{
						_callback.callback(false);
					}
				}
			});
		}
	}
	
	/**
	 * Public variant without a callback: the outcome is posted as OnPermissionRequestDone so that
	 * any subscriber can react.
	 */
	public void requestPermissions(final Activity _activity, final ArrayList<String> _permissions)
	{
		requestPermissions(_activity, _permissions, new IValueCallback<Boolean>()
		{
			@Override
			public void callback(Boolean Value)
			{
				EventBus.getInstance().post(new OnPermissionRequestDone(Value));
			}
		});
	}
	
	/**
	 * Does nothing when _callback is null. The first load runs on the caller's thread; a denied
	 * permission request reports null to _callback instead of a list.
	 */
	public void loadFriends(final Activity _activity, final IValueCallback<List<GraphUser>> _callback, final boolean _withMe)
	{
		if(_callback != null)
		{	
			FacebookManager.eRequestRespone response = m_facebookManager.loadFriends(new IValueCallback<List<GraphUser>>()
			{
				@Override
				public void callback(List<GraphUser> Value) 
				{
					_callback.callback(Value);
				}
			}, _withMe);
			switch(response)
			{
			case NEED_PERMISSONS:
			{
				ArrayList<String> permission = new ArrayList<String>();
				// Friend lists need this permission, which is requested only after the first load
				// returns NEED_PERMISSONS.
				permission.add("user_friends");
				requestPermissions(_activity, permission, new IValueCallback<Boolean>()
				{
					@Override 
					public void callback(Boolean Value)
					{
						if(Value)
						{
							m_facebookManager.loadFriends(new IValueCallback<List<GraphUser>>()
							{
								@Override
								public void callback(List<GraphUser> Value) 
								{
									_callback.callback(Value);
								}
							}, _withMe);
						}
						else
						{
							_callback.callback(null);
						}
					}
				});
				break;
			}
			default:
			{
				break;
			}
			}
		}
	}
	
	/**
	 * Returns the context from the latest constructor call, or null if none has run.
	 */
	public static Context getContext()
	{
		return m_context;
	}
	
	/**
	 * Static so that code without an instance can announce the result on the shared bus.
	 */
	public static void onLoginDone(boolean _success, User _user)
	{
		EventBus.getInstance().post(new OnLoginDoneEvent(_success, _user));
	}
	
	public static void onLogoutDone()
	{
		EventBus.getInstance().post(new OnLogoutDoneEvent());
	}
	
	public static void onCheckInDone()
	{
		EventBus.getInstance().post(new OnCheckInDoneEvent());
	}
	

	/**
	 * Loads the session's user and always reports a successful login with that user; it relies on
	 * m_facebookManager, which is set only by the constructor.
	 */
	public static void onFacebookStatusChanged(Session _session) 
	{
		m_facebookManager.loadUserData(_session, new IValueCallback<LoginData>()
		{
			@Override
			public void callback(LoginData value) 
			{
				onLoginDone(true, value.getUser());
			}
		});
	}
}
