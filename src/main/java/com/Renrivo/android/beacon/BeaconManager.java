/*
 * Wraps the AltBeacon library manager as a process-wide singleton that scans for a caller-supplied
 * list of beacons and posts in-range and out-of-range events on the app's EventBus. setBeaconList
 * starts or stops scanning, and binding leads the library to call onBeaconServiceConnect, which
 * starts ranging. Each ranging callback is handled on a background task that matches beacons
 * against the list and tracks them by Bluetooth address in m_beacons. A timer, every ten seconds,
 * drops entries whose notInRange() is true. The list and the map are shared between these threads
 * and guarded by this instance's lock.
 */
package com.Renrivo.android.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.Renrivo.android.beacon.events.OnBeaconInRangeEvent;
import com.Renrivo.android.beacon.events.OnBeaconOutRangeEvent;
import com.Renrivo.android.beacon.models.SlitteBeacon;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class BeaconManager implements BeaconConsumer, RangeNotifier {

    private static BeaconManager INSTANCE;
    private static String TOBIT_UUID = "7a07e17a-a188-416e-b7a0-5a3606513e57";
    private org.altbeacon.beacon.BeaconManager m_beaconManager;
    private Region m_region = new Region("MYID", null, null, null);
    private ArrayList<SlitteBeacon> m_beaconsToListen;
    private HashMap<String, SlitteBeacon> m_beacons;
    private TimerTask m_timerTask;
    private Timer m_timer;
    private boolean m_debug;
    private Context m_context;
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * Background scans are spaced 120 000 ms apart, foreground scan periods last 5 000 ms, and the
     * parser is added before any bind so ranging uses it.
     */
    private BeaconManager(Context _context) {
        m_context = _context;
        m_beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(m_context);
        m_beaconManager.setBackgroundBetweenScanPeriod(120000);
        m_beaconManager.setForegroundScanPeriod(5000);
        backgroundPowerSaver = new BackgroundPowerSaver(m_context);
        // Frames must match the given prefix in bytes 0-3; identifier 1 is bytes 4-19, identifiers
        // 2 and 3 are the two-byte fields 20-21 and 22-23 (so 0 to 65535), and power is byte 24.
        m_beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
    }

    /**
     * Lazy creation is unsynchronized, and the first caller's context is kept for every later
     * call.
     */
    public static BeaconManager getInstance(Context _context) {
        if (INSTANCE == null)
            INSTANCE = new BeaconManager(_context);

        return INSTANCE;
    }

    /**
     * A non-empty list replaces the filter; if already bound, startScan does nothing, so the timer
     * and tracked map carry over to the new list.
     */
    public synchronized void setBeaconList(ArrayList<SlitteBeacon> _beacons){
        if(_beacons == null || _beacons.size() == 0) {
            stopScan();
            m_beaconsToListen = null;
        } else {
            m_beaconsToListen = _beacons;
            startScan();
        }
    }

    public void setDebug(boolean _debug) {
        m_debug = _debug;
    }

    public void setBackgroundMode(boolean _background) {
        m_beaconManager.setBackgroundMode(_background);
    }

    /**
     * The isBound guard keeps one timer and one fresh map per bound session; bind is asynchronous,
     * so ranging only starts later in onBeaconServiceConnect.
     */
    private void startScan() {
        if (!m_beaconManager.isBound(BeaconManager.this)) {
            m_beacons = new HashMap<>();
            m_beaconManager.bind(BeaconManager.this);
            m_timer = new Timer();
            m_timerTask = new TimerTask() {
                @Override
                public void run() {
                    checkBeaconNotInRange();
                }
            };
            m_timer.schedule(m_timerTask, 10000, 10000);
        }
    }

    /**
     * Every tracked beacon gets an out-of-range event before unbinding, so listeners are not left
     * holding beacons as present; the fields are cleared even when not bound.
     */
    private synchronized void stopScan() {
        if (m_beaconManager.isBound(BeaconManager.this)) {
            m_timerTask.cancel();
            m_timer.cancel();
            m_timer.purge();
            for (Map.Entry<String, SlitteBeacon> slitteBeacon : m_beacons.entrySet()) {
                EventBus.getInstance().post(new OnBeaconOutRangeEvent(slitteBeacon.getValue()));
            }
            try {
                m_beaconManager.stopRangingBeaconsInRegion(m_region);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            m_beaconManager.unbind(BeaconManager.this);
        }
        m_timerTask = null;
        m_timer = null;
        m_beaconsToListen = null;
        m_beacons = null;
    }

    public boolean isScanning() {
        return m_beaconManager.isBound(BeaconManager.this);
    }

    /**
     * The notifier is set before ranging starts so results reach didRangeBeaconsInRegion; if
     * ranging cannot start, the whole scan is torn down.
     */
    @Override
    public void onBeaconServiceConnect() {
        m_beaconManager.setRangeNotifier(BeaconManager.this);

        try {
            m_beaconManager.startRangingBeaconsInRegion(m_region);
        }
        catch (Exception e) {
            e.printStackTrace();
            stopScan();
        }
    }

    @Override
    public Context getApplicationContext() {
        return m_context;
    }

    /**
     * With a null context, unbinding is skipped and binding reports false.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        if(m_context != null)
            m_context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        if(m_context != null)
            return m_context.bindService(intent, serviceConnection, i);

        return false;
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {

        // Matching runs off the library's callback thread, and the lock stops setBeaconList or the
        // timer from changing the list or map mid-loop.
        TaskExecutor.executeAsynchronous(new Runnable() {
            @Override
            public void run() {
                synchronized (BeaconManager.this) {
                    for (Beacon beacon : beacons) {
                        boolean found = false;
                        if(m_beaconsToListen != null) {
                            for (SlitteBeacon listenBeacon : m_beaconsToListen) {
                                // UUID is compared ignoring case, major and minor exactly; the
                                // first match ends the search.
                                if (listenBeacon.getUUID().equalsIgnoreCase(beacon.getId1().toString()) &&
                                        listenBeacon.getMajor() == beacon.getId2().toInt() &&
                                        listenBeacon.getMinor() == beacon.getId3().toInt()) {
                                    found = true;
                                    break;
                                }
                            }
                            //found matching beacon
                            if (found) {
                                // Keying by Bluetooth address means a repeat sighting refreshes
                                // the same record's last-found time instead of adding another.
                                SlitteBeacon myBeacon = m_beacons.get(beacon.getBluetoothAddress());
                                //if record not found - create new record
                                if (myBeacon == null)
                                    myBeacon = new SlitteBeacon(beacon.getBluetoothAddress(), beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt());
                                //modify tobit beacon subnumbers
                                if (myBeacon.getUUID().equalsIgnoreCase(TOBIT_UUID)) {
                                    getTobitSubnumber(myBeacon);
                                }
                                myBeacon.setLastFound(System.currentTimeMillis());

                                // The in-range event fires only on the first sighting since the
                                // beacon was added, because the put comes after this check.
                                if(m_beacons.get(myBeacon.getMac()) == null)
                                    EventBus.getInstance().post(new OnBeaconInRangeEvent(myBeacon));

                                m_beacons.put(myBeacon.getMac(), myBeacon);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Example: major 0x0123, minor 0x4567 give minor>>12 = 0x4 and major<<4 = 0x1230, so the new
     * major is 0x1234 and the new minor is 0x4567 & 0xFFF = 0x567. When both are zero, nothing is
     * set.
     */
    private void getTobitSubnumber(SlitteBeacon _beacon) {
        if (_beacon.getMinor() > 0 || _beacon.getMajor() > 0) {
            int adjustedMajor = ((_beacon.getMinor() >> 12) | (_beacon.getMajor() << 4));
            _beacon.setTobitMajor(adjustedMajor);
            int adjustedMinor = _beacon.getMinor() & ((1 << 12) - 1);
            _beacon.setTobitMinor(adjustedMinor);
        }
    }

    /**
     * Runs on the Timer thread ten seconds after start and every ten seconds after that; each
     * beacon for which notInRange() is true is removed and reported out of range.
     */
    private synchronized void checkBeaconNotInRange() {
        if (m_beacons != null && m_beacons.size() > 0) {
            // Iterating a copy lets entries be removed from m_beacons without disturbing the loop.
            HashMap<String, SlitteBeacon> tmpDevices = new HashMap<String, SlitteBeacon>(m_beacons);
            for (Map.Entry<String, SlitteBeacon> beacon : tmpDevices.entrySet()) {
                if (beacon.getValue().notInRange()) {
                    try {
                        m_beacons.remove(beacon.getKey());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    EventBus.getInstance().post(new OnBeaconOutRangeEvent(beacon.getValue()));
                }
            }
        }
    }
}
