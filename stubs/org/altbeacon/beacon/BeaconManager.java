// Stand-in for AltBeacon's BeaconManager (android-beacon-library, not served; the radio is a device): ranges over the beacons a run or test puts in range with BeaconManager.setBeaconsInRange(...).
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * bind() connects the consumer (onBeaconServiceConnect on the main looper). While a region is ranged and a consumer is
 * bound, the RangeNotifier gets the in-range beacons matching the region once per scan period (foreground scan period,
 * or the background between-scan period in background mode) on the main looper, and at once whenever
 * setBeaconsInRange(...) changes them.
 */
public class BeaconManager
{
    private static BeaconManager s_instance;
    private static final List<Beacon> s_beaconsInRange = new ArrayList<Beacon>();

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> m_beaconParsers = new ArrayList<BeaconParser>();
    private final Set<BeaconConsumer> m_boundConsumers = new HashSet<BeaconConsumer>();
    private final List<Region> m_rangedRegions = new ArrayList<Region>();
    private RangeNotifier m_rangeNotifier;
    private long m_lForegroundScanPeriod = 1100;
    private long m_lBackgroundBetweenScanPeriod = 300000;
    private boolean m_isBackgroundMode;

    private BeaconManager()
    {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context _context)
    {
        if (s_instance == null)
            s_instance = new BeaconManager();
        return s_instance;
    }

    /** Puts these beacons in range (replacing the ones before; empty = none in range) and reports them to the ranged regions. */
    public static void setBeaconsInRange(Collection<Beacon> _beacons)
    {
        synchronized (s_beaconsInRange)
        {
            s_beaconsInRange.clear();
            s_beaconsInRange.addAll(_beacons);
        }
        final BeaconManager manager;
        synchronized (BeaconManager.class)
        {
            manager = s_instance;
        }
        if (manager != null)
        {
            manager.m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    manager.reportRangedBeacons();
                }
            });
        }
    }

    public List<BeaconParser> getBeaconParsers()
    {
        // This list starts empty and nothing here reads it, so matching ignores parsers, whereas
        // the library starts with an AltBeacon parser and detects only the layouts listed.
        return m_beaconParsers;
    }

    public void bind(final BeaconConsumer _consumer)
    {
        if (!m_boundConsumers.add(_consumer))
            return;
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_boundConsumers.contains(_consumer))
                    _consumer.onBeaconServiceConnect();
            }
        });
    }

    public void unbind(BeaconConsumer _consumer)
    {
        m_boundConsumers.remove(_consumer);
        if (m_boundConsumers.isEmpty())
        {
            m_rangedRegions.clear();
            m_handler.removeCallbacks(m_scanCycle);
        }
    }

    public boolean isBound(BeaconConsumer _consumer)
    {
        return m_boundConsumers.contains(_consumer);
    }

    public void setForegroundScanPeriod(long _lMillis)
    {
        m_lForegroundScanPeriod = _lMillis;
    }

    public void setBackgroundBetweenScanPeriod(long _lMillis)
    {
        m_lBackgroundBetweenScanPeriod = _lMillis;
    }

    public void setBackgroundMode(boolean _backgroundMode)
    {
        if (m_isBackgroundMode == _backgroundMode)
            return;
        m_isBackgroundMode = _backgroundMode;
        if (!m_rangedRegions.isEmpty())
            scheduleScanCycle();
    }

    public void setRangeNotifier(RangeNotifier _notifier)
    {
        m_rangeNotifier = _notifier;
    }

    /**
     * Unlike the library's method, this one declares no RemoteException, so callers need no try
     * block for it.
     */
    public void startRangingBeaconsInRegion(Region _region)
    {
        if (!m_rangedRegions.contains(_region))
            m_rangedRegions.add(_region);
        scheduleScanCycle();
    }

    public void stopRangingBeaconsInRegion(Region _region)
    {
        m_rangedRegions.remove(_region);
        if (m_rangedRegions.isEmpty())
            m_handler.removeCallbacks(m_scanCycle);
    }

    private void scheduleScanCycle()
    {
        m_handler.removeCallbacks(m_scanCycle);
        // The library's cycle lasts the scan period plus the between-scan period in either mode.
        // Here foreground mode waits only the scan period, and background mode waits only the
        // between-scan period.
        m_handler.postDelayed(m_scanCycle, m_isBackgroundMode ? m_lBackgroundBetweenScanPeriod : m_lForegroundScanPeriod);
    }

    private final Runnable m_scanCycle = new Runnable()
    {
        @Override
        public void run()
        {
            reportRangedBeacons();
            if (!m_rangedRegions.isEmpty() && !m_boundConsumers.isEmpty())
                scheduleScanCycle();
        }
    };

    private void reportRangedBeacons()
    {
        if (m_rangeNotifier == null || m_boundConsumers.isEmpty())
            return;
        List<Beacon> inRange;
        synchronized (s_beaconsInRange)
        {
            inRange = new ArrayList<Beacon>(s_beaconsInRange);
        }
        for (Region region : new ArrayList<Region>(m_rangedRegions))
        {
            List<Beacon> matching = new ArrayList<Beacon>();
            for (Beacon beacon : inRange)
            {
                if (region.matchesBeacon(beacon))
                    matching.add(beacon);
            }
            m_rangeNotifier.didRangeBeaconsInRegion(matching, region);
        }
    }
}
