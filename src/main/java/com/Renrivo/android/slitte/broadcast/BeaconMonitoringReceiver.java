/*
 * On each received broadcast, logs that the alarm fired and calls updateBeacons(false) on the
 * BeaconHandler singleton.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Renrivo.android.slitte.manager.BeaconHandler;

public class BeaconMonitoringReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Beacon Alarm", "Fired");
        BeaconHandler.getInstance().updateBeacons(false);
    }
}
