/*
 * Turns a click on the beacon notification into a start of SlitteActivity. It copies the beacon's
 * action code and parameter into extras under the same keys and marks the intent with
 * INTENT_ACTION_BEACON_NOTI.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteActivity;

/**
 * Klick auf die Beacon-Begruessung: oeffnet die App (SlitteActivity) mit Aktion und Parameter (Tapp) des Beacons.
 */
public class BeaconNotiBroadcastReceiver extends BroadcastReceiver {

    public static final String INTENT_ACTION_BEACON_NOTI = "com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI";
    public static final String INTENT_EXTRA_BEACON_NOTI_ACTION = "INTENT_EXTRA_BEACON_NOTI_ACTION";
    public static final String INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM = "INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.enter();
        Intent activityIntent = new Intent(context, SlitteActivity.class);
        activityIntent.setAction(INTENT_ACTION_BEACON_NOTI);
        // A missing action extra becomes 0, and a missing parameter becomes null.
        activityIntent.putExtra(INTENT_EXTRA_BEACON_NOTI_ACTION, intent.getIntExtra(INTENT_EXTRA_BEACON_NOTI_ACTION, 0));
        activityIntent.putExtra(INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM, intent.getStringExtra(INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM));
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP with
        // SINGLE_TOP reuses a running SlitteActivity instead of stacking a new one.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(activityIntent);
    }
}
