// Stand-in for AltBeacon's BackgroundPowerSaver (android-beacon-library, not served): puts the BeaconManager in background mode while none of the app's activities is resumed.
package org.altbeacon.beacon.powersave;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.altbeacon.beacon.BeaconManager;

public class BackgroundPowerSaver implements Application.ActivityLifecycleCallbacks
{
    private final BeaconManager m_beaconManager;
    private int m_iResumedActivities;

    public BackgroundPowerSaver(Context _context)
    {
        m_beaconManager = BeaconManager.getInstanceForApplication(_context);
        Context appContext = _context.getApplicationContext();
        if (appContext instanceof Application)
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity _activity)
    {
        m_iResumedActivities++;
        m_beaconManager.setBackgroundMode(false);
    }

    @Override
    public void onActivityPaused(Activity _activity)
    {
        m_iResumedActivities = Math.max(0, m_iResumedActivities - 1);
        if (m_iResumedActivities == 0)
            m_beaconManager.setBackgroundMode(true);
    }

    @Override
    public void onActivityCreated(Activity _activity, Bundle _savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity _activity) { }

    @Override
    public void onActivityStopped(Activity _activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity _activity, Bundle _outState) { }

    @Override
    public void onActivityDestroyed(Activity _activity) { }
}
