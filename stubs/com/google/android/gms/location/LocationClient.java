// Stand-in for Google Play services' LocationClient (pre-7.0 API, not served): the fused-location client played by android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * connect() reports onConnected on the main looper (onConnectionFailed when the device has no LocationManager);
 * getLastLocation() is the last known GPS position, else the network one; requestLocationUpdates() registers with
 * LocationManager (GPS and network for PRIORITY_HIGH_ACCURACY, network otherwise), so a simulated position reaches the listener.
 */
public class LocationClient implements GooglePlayServicesClient
{
    private final LocationManager m_locationManager;
    private final ConnectionCallbacks m_connectionCallbacks;
    private final OnConnectionFailedListener m_connectionFailedListener;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> m_listeners = new HashMap<LocationListener, android.location.LocationListener>();
    private boolean m_isConnecting;
    private boolean m_isConnected;

    public LocationClient(Context _context, ConnectionCallbacks _connectionCallbacks, OnConnectionFailedListener _connectionFailedListener)
    {
        m_locationManager = (LocationManager) _context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        m_connectionCallbacks = _connectionCallbacks;
        m_connectionFailedListener = _connectionFailedListener;
    }

    @Override
    public void connect()
    {
        if (m_isConnected || m_isConnecting)
            return;
        m_isConnecting = true;
        m_handler.post(m_connectRunnable);
    }

    private final Runnable m_connectRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            m_isConnecting = false;
            if (m_locationManager == null)
            {
                if (m_connectionFailedListener != null)
                    m_connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                return;
            }
            m_isConnected = true;
            if (m_connectionCallbacks != null)
                m_connectionCallbacks.onConnected(null);
        }
    };

    @Override
    public void disconnect()
    {
        m_handler.removeCallbacks(m_connectRunnable);
        m_isConnecting = false;
        for (LocationListener listener : new ArrayList<LocationListener>(m_listeners.keySet()))
            removeLocationUpdates(listener);
        m_isConnected = false;
    }

    @Override
    public boolean isConnected()
    {
        return m_isConnected;
    }

    public Location getLastLocation()
    {
        // When not connected this returns null, whereas Play services' LocationClient throws
        // IllegalStateException; requestLocationUpdates here does not check the connection at all.
        if (!m_isConnected)
            return null;
        Location location = lastKnown(LocationManager.GPS_PROVIDER);
        return location != null ? location : lastKnown(LocationManager.NETWORK_PROVIDER);
    }

    private Location lastKnown(String _strProvider)
    {
        if (!m_locationManager.getAllProviders().contains(_strProvider))
            return null;
        return m_locationManager.getLastKnownLocation(_strProvider);
    }

    public void requestLocationUpdates(LocationRequest _request, final LocationListener _listener)
    {
        removeLocationUpdates(_listener);
        android.location.LocationListener forwarder = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(Location _location)
            {
                _listener.onLocationChanged(_location);
            }
        };
        List<String> providers = new ArrayList<String>();
        if (_request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)
            providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        List<String> available = m_locationManager.getAllProviders();
        for (String provider : providers)
        {
            if (available.contains(provider))
                m_locationManager.requestLocationUpdates(provider, _request.getFastestInterval(), 0, forwarder, Looper.getMainLooper());
        }
        m_listeners.put(_listener, forwarder);
    }

    public void removeLocationUpdates(LocationListener _listener)
    {
        android.location.LocationListener forwarder = m_listeners.remove(_listener);
        if (forwarder != null)
            m_locationManager.removeUpdates(forwarder);
    }
}
