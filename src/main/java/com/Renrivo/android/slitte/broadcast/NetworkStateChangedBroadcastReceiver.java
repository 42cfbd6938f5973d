/*
 * Stops the audio stream on a network change when the stream is playing, the wifi-only preference
 * is on and Wi-Fi is not connected.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * Netzwerkwechsel: laeuft der Radio-Stream mit "nur im WLAN" und das WLAN ist weg, wird der Stream gestoppt.
 */
public class NetworkStateChangedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.enter();
        // Both conditions must hold; otherwise the broadcast is ignored without querying
        // connectivity.
        if (!SlitteApp.isPlayStream()
                || !Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_ONLY_ON_WIFI", false)) {
            return;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Missing Wi-Fi info counts as disconnected. The stop is requested by sending
        // ACTION_STOP_STREAM to AudioStreamService.
        if (wifi == null || !wifi.isConnected()) {
            Intent stopIntent = new Intent(context, AudioStreamService.class);
            stopIntent.setAction(AudioStreamService.ACTION_STOP_STREAM);
            context.startService(stopIntent);
        }
    }
}
