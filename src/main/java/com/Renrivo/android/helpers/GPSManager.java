package com.Renrivo.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.events.OnGPSAdressUpdateEvent;
import com.Renrivo.android.slitte.events.OnStopProgressBarEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the platform location services: one-shot fixes through the LocationManager, live updates
 * through the LocationClient, and turning a fix into an address for the order flow.
 */
public class GPSManager {
    /** GPS-Manager der das GPS anspricht */
    private LocationManager m_LocationManager = null;

    /** Application-Context */
    private Context m_Context = null;

    /** Activity an die der GPSManager gebunden ist */
    private Activity	m_Activity;

    /** Verbindung zum PayBit-System */
    private PayBitSystemConnector m_pbscSystemConnector = null;

    /** Listener, der auf die neuen GPS-Daten wartet */
    private LocationListener m_LocationListener = null;

    /** Timer, der die Ortung nach 10 Sekunden beendet */
    private Timer m_10SecTimer = null;
    
    /** Aktuelles m_Location */
    private Location m_Location = null;
    
    /** Wurde schon einmal eine Location von einem Location-Provider abgefragt? */
    private boolean m_bHasLocation = true;

    /**
     * Remembered between calls so that getLiveLocationData can later remove updates when called
     * with a null listener.
     */
    private com.google.android.gms.location.LocationListener m_liveLocationListener = null;

    /**
     * Konstruktor
     * @param _activity	Activity
     */
    public GPSManager(Activity _activity) {
        // Keeps the application context for the permission check and the activity for setting the
        // delivery address.
        this.m_Activity = _activity;
        m_Context = _activity.getApplicationContext();
    }

    /**
     * Konstruktor
     * @param _activity	Activity
     * @param _Connector-PaybitSystemConnector
     */
    public GPSManager(Activity _activity, PayBitSystemConnector _Connector) {
        this.m_Activity = _activity;
        m_Context = _activity.getApplicationContext();
        m_pbscSystemConnector = _Connector;
    }

    /**
     * Startet oder beendet die laufenden Positions-Updates über den LocationClient.
     * @param _listener Listener, der die Positions-Updates erhält (null: zuletzt gesetzter Listener)
     * @param _add true: Updates anfordern, false: Updates entfernen
     * @param _locationClient LocationClient, über den die Updates laufen
     */
    public void getLiveLocationData(com.google.android.gms.location.LocationListener _listener, boolean _add, LocationClient _locationClient) {
        // A null listener reuses the one passed earlier; if none was ever passed, the call does
        // nothing.
        if(_listener != null){
            m_liveLocationListener = _listener;
        }

        if(m_LocationManager == null){
            m_LocationManager = (LocationManager)SlitteApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        }

        if (m_liveLocationListener != null && _add){

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Interval and fastest interval are both 500 ms, so updates arrive at most twice a
            // second.
            locationRequest.setInterval(500);
            locationRequest.setFastestInterval(500);

            _locationClient.requestLocationUpdates(locationRequest, m_liveLocationListener);


        }else if(m_liveLocationListener != null){
            // Only the listener kept in the field is removed, so it must be the same object that
            // was registered.
            _locationClient.removeLocationUpdates(m_liveLocationListener);
        }
    }

    /**
     * Startet die Ermittlung der aktuellen GPS-Koordinate
     * @return true, wenn die Ortung gestartet wurde
     */
    public boolean updateUserLocation() {
        // Returns false and posts an empty GPS address event plus a progress-bar stop when the
        // fine-location permission is missing, or neither GPS nor network is enabled, or no
        // enabled provider is listed.
        Logger.enter();

        // Location Manager ermitteln
        if (m_LocationManager == null){
            m_LocationManager = (LocationManager)SlitteApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        }

        // The listener is recreated after every stop, because stopUserLocationListener sets the
        // field to null.
        if (m_LocationListener == null) {
            m_LocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    Logger.enter();

                    // Es wurden neue Daten ermittelt
                    m_bHasLocation = true;
                    String strProviderName = location.getProvider();

                    Logger.i("Fix von Provider: " + strProviderName);

                    // Hands the fix to a background task, so the geocoder and HTTP lookups in
                    // setUserLocation do not run on the thread that delivers location callbacks.
                    TaskExecutor.executeAsynchronous(new Runnable() {
                        @Override
                        public void run() {
                            setUserLocation(location);
                        }
                    });
                }

                @Override
                public void onProviderDisabled(String scName) {
                }

                @Override
                public void onProviderEnabled(String scName) {
                }

                @Override
                public void onStatusChanged(String s, int status, Bundle bundle) {
                }
            };
        }

        // Haben wir schon die Permission, den GPS-Provider zu benutzten UND ist der GPS-Provider aktiviert
        if ((this.m_Context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (m_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || m_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // Wir haben die Permissions UND der Provider ist aktiviert

            // Ermittle einen verfuegbaren Location-Provider
            List<String> scListAvail = m_LocationManager.getProviders(true);

            // Haben wir irgendeinen fein granulierten Provider erhalten?
            if (scListAvail.size() == 0) {
                // Keine guten Provider mehr da

                m_bHasLocation = false;
                // Clearing the last fix keeps a stale position from being geocoded later.
                m_Location = null;
                EventBus.getInstance().post(new OnGPSAdressUpdateEvent("", "", true, false));
                EventBus.getInstance().post(new OnStopProgressBarEvent(-1,-1));

                return false;
            } else {
                // Every enabled provider except the passive one is registered with the same
                // listener, so the first good fix from any of them ends the search.
                for (String strName : scListAvail) {
                    // Wir benutzen nicht den passiven Dienst
                    if (!strName.equals(LocationManager.PASSIVE_PROVIDER)) {
                        Logger.i("Providername: " + strName);

                        if (m_LocationManager != null && this.m_LocationListener != null)
                        {
                            // Minimum time is 3000 ms and minimum distance is 0, so a provider
                            // reports every 3 seconds even when the device does not move.
                            m_LocationManager.requestLocationUpdates(strName, 3000, 0, m_LocationListener);
                        }
                    }
                }

                // Starte den 10 Sekunden Timer
                m_10SecTimer = new Timer();
                // After 10 seconds the search ends even without a fix under 1000 m. It is
                // serialized with setUserLocation through the same monitor.
                m_10SecTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Wir wollen das Update nur auf diesem Provider
                        synchronized (GPSManager.this)
                        {
                            // A null manager means setUserLocation already stopped the search, so
                            // a late run does nothing.
                            if (m_LocationManager != null)
                            {
                                // Only the last-known GPS position is used, and only if no fix at
                                // all has arrived. A fix that was too inaccurate still counts as
                                // arrived.
                                Location location = m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                                // Wir haben noch keine Location
                                if (m_Location == null)
                                {
                                    if (location != null)
                                    {
                                        setUserLocation(location);
                                    }
                                }

                                stopUserLocationListener();
                                // Cleared so the next updateUserLocation starts without an old
                                // position.
                                m_Location = null;
                            }
                        }
                    }},
                        10000);

                // True means only that listening started; the result arrives later through
                // setUserLocation.
                return true;
            }
        }
        else
        {
            // Keine Permission oder kein Provider aktiviert
            m_bHasLocation = false;
            m_Location = null;
            EventBus.getInstance().post(new OnGPSAdressUpdateEvent("", "", true, false));
            EventBus.getInstance().post(new OnStopProgressBarEvent(-1,-1));

            return false;
        }
    }

    /**
     * Tue alles was nötig ist, wenn eine neuen Position bekannt ist
     * @param _location neue eine neue Position bekannt ist
     */
    public synchronized void setUserLocation(Location _location)
    {
        // _location must not be null, because it is logged before the check. The fix is always
        // stored, but listeners are stopped and an address is looked up only when the accuracy is
        // under 1000 m.
        Logger.enter();

        // Daten loggen
        Logger.i("New Location! Longitude " + _location.getLongitude() + " Latitude: " + _location.getLatitude() + " Accuracy: " + _location.getAccuracy());

        // Neue Location merken
        m_Location = _location;

        // Location gesetzt und Accurarcy unter 1000Meter
        if (m_Location != null && m_Location.getAccuracy() < 1000)
        {
            // Timer stoppen
            StaticMethods.stopTimer(m_10SecTimer);

            // Lsitener stoppen
            stopUserLocationListener();

            m_bHasLocation = true;

            // Versuche new Adresse zu ermitteln
            TKWYAddress tkwyAddress = getAddressFromGPSPosition();

            if (tkwyAddress != null)
            {
                // Adresse ist gesetzt
                OrderArticleResManager.getInstance().setTKWYAddress(tkwyAddress);

                // TKWY mode uses the connector, so it needs the two-argument constructor.
                if (SlitteApp.isTKWY())
                {
                    TaskExecutor.executeAsynchronous(new Runnable()
                            {
                        @Override
                        public void run()
                        {
                            Logger.enter();

                            m_pbscSystemConnector.setTKWYAddressFromGPS(true);
                            
                            m_pbscSystemConnector.tkwySetDeliveryAddress(m_Activity);
                        }
                    });
                }
                else
                {
                    // Outside TKWY mode, selection is signalled here as well as in
                    // getAddressFromGPSPosition.
                    EventBus.getInstance().post(new OnAdressSelectedEvent());
                }
            }
        }
    }

    /**
     * Abbrechen des Listeners, der die Daten ermittelt
     */
    public void stopUserLocationListener()
    {
        Logger.enter();

        // Timer stoppen
        StaticMethods.stopTimer(m_10SecTimer);

        // Remove previous GPS listener
        if (m_LocationManager != null)
        {
            // Sets both fields to null, so the next updateUserLocation must fetch the manager and
            // build a listener again.
            if (this.m_LocationListener != null)
            {
                m_LocationManager.removeUpdates(this.m_LocationListener);
                this.m_LocationListener = null;
            }

            m_LocationManager = null;
        }

        // Posted on every stop, even when nothing was running.
        EventBus.getInstance().post(new OnStopProgressBarEvent(-1, -1));
    }

    /**
     * Fragt die Adressdaten zu den Koordinaten beim Google-Geocoding-Dienst ab
     * @return Antwort des Dienstes als JSONObject (leer bei Fehlern)
     */
    public JSONObject getLocationInfo(double lat, double lng) {

        // Coordinates use Java double formatting, e.g. latlng=52.1,7.0.
        HttpGet httpGet = new HttpGet(NetworkConnectorInterface.getServerURL("https://maps.google.com/maps/api/geocode/json?latlng=") + lat + "," + lng + "&sensor=true");

        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // Network errors are swallowed. The buffer then stays empty or partial, the JSON parse
            // below fails, and an empty object is returned.
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }
        } catch (ClientProtocolException e) {} catch (IOException e) {}
        finally { client.getConnectionManager().shutdown(); }

        // The caller always gets a non-null object. It is empty when the response cannot be
        // parsed.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;

    }


    /**
     * Liefert die Adresse inklusive Stadt aus den GPS-Koordinaten zurück
     * @return TKWYAddress oder null
     */
    public TKWYAddress getAddressFromGPSPosition() {
        // The platform Geocoder is tried first. The web lookup runs only when the Geocoder throws
        // IOException, not when it returns an empty list.
        Logger.enter();

        TKWYAddress tkwyAddress = null;
        List<Address> addresses = null;
        JSONObject jsonObject = null;

        // Ohne Location keine Adresse
        if (m_Location == null)
            return tkwyAddress;

        double Latitude = m_Location.getLatitude();
        double Longitude = m_Location.getLongitude();

        Geocoder gcd = new Geocoder(SlitteApp.getAppContext(), Locale.getDefault());
        try {
            addresses = gcd.getFromLocation(Latitude, Longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();

            // fallback -  no Shopservice
            JSONObject locationInfo = this.getLocationInfo(Latitude, Longitude);
            try {
                // A missing or empty "results" array throws here and leaves jsonObject null, so no
                // address is built.
                jsonObject = locationInfo.getJSONArray("results").getJSONObject(0);
                jsonObject.getString("formatted_address");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        String strStreet = null;
        String strCity = null;

        if (addresses != null && !addresses.isEmpty()) {
            Address returnedAddress = addresses.get(0);
            // The first address line is used as the street and the second as "zip city".
            strStreet = returnedAddress.getAddressLine(0);
            strCity = returnedAddress.getAddressLine(1);
        }else if(jsonObject != null){

            String strArray[] = null;
            try {
                strArray = jsonObject.getString("formatted_address").split(",");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The formatted address is split at commas, e.g. "Main St 1, 12345 Town, Country"
            // gives street "Main St 1" and city "12345 Town".
            strStreet = strArray != null ? strArray[0] : null;
            // Nach dem Komma folgt ein Leerzeichen vor PLZ und Stadt (ohne Komma keine Stadt)
            strCity = strArray != null && strArray.length > 1 ? strArray[1].trim() : null;
        }
        else
        {
            return tkwyAddress;
        }

        Logger.i("Strasse: " + strStreet);
        Logger.i("Stadt: " + strCity);

        // In TKWY mode only one exact zip-and-city string is accepted; any other city yields null.
        if (strCity != null && (!SlitteApp.isTKWY() || strCity.equals("48683 Ahaus"))) {
            tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();
            // The address object already stored in OrderArticleResManager is updated in place, so
            // its other fields are kept.
            if(tkwyAddress == null) tkwyAddress = new TKWYAddress();

            tkwyAddress.setAddress(strStreet);
            tkwyAddress.setGPSAddress(strStreet);

            // Only the first two space-separated tokens are used: "12345 Town" gives zip "12345"
            // and city "Town".
            String[] citiesZipCode = strCity.split(" ");
            if (citiesZipCode.length >= 1) tkwyAddress.setZipCode(citiesZipCode[0]);
            if (citiesZipCode.length >= 2) tkwyAddress.setCity(citiesZipCode[1]);
            tkwyAddress.setLatitude(Double.toString(Latitude));
            tkwyAddress.setLongitude(Double.toString(Longitude));
        }

        // Nur bei einer Adresse vom Geocoder
        if (addresses != null && !addresses.isEmpty() && SlitteApp.isDeliverService()) {
            // Only a Geocoder result posts selection here; the web fallback never does.
            EventBus.getInstance().post(new OnAdressSelectedEvent());
        }

        return tkwyAddress;
    }

    /**
     * Liefert zurück, ob wir schon einmal einen Rechenauftrag ans GPS gegeben haben.
     * @return hasLocation
     */
    public boolean hasLocation() {
        // Starts true and becomes false only when a search could not be started.
        return m_bHasLocation;
    }
}
