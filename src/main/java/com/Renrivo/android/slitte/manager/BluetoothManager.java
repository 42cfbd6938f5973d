/*
 * Wraps BluetoothConnector for scanning, connecting to and writing to a device, and keeps device
 * scanning from running alongside beacon scanning. startScan marks the manager active, clears the
 * beacon list and starts the device scan half a second later. stopScan clears the flag,
 * disconnects, stops scanning and has BeaconHandler resume beacons. A Bluetooth error event from
 * the bus triggers stopScan.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;

import com.Renrivo.android.bluetooth.BluetoothConnector;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.squareup.otto.Subscribe;

public class BluetoothManager
{
	private BluetoothConnector m_blConnector;

	/**
	 * BeaconHandler.updateBeacons reads this flag and skips beacon work while it is true.
	 */
	private boolean m_isActive = false;

	private static BluetoothManager INSTANCE = null;

	private BluetoothManager()
	{
		m_blConnector = new BluetoothConnector();
		EventBus.getInstance().register(this);
	}
	
	public static BluetoothManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new BluetoothManager();
		}
		
		return INSTANCE;
	}
	
	public void startScan()
	{
		m_isActive = true;

		// Beacon scanning is paused before the device scan starts.
		BeaconHandler.getInstance().stopBeaconScan();
		
		// The flag is checked again inside the runnable, so a stopScan within the 500 ms cancels
		// the pending start. new Handler() binds to the calling thread's Looper.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_isActive)
					m_blConnector.startScan(SlitteApp.getAppContext());
			}
		}, 500);
	}

	public void stopScan()
	{
		Logger.enter();

		m_isActive = false;

		m_blConnector.disconnectFromDevice();
		m_blConnector.stopScan(SlitteApp.getAppContext());

		// Resumes beacon scanning with a forced reload of the list.
		BeaconHandler.getInstance().updateBeacons();
	}

	public void connect(String _macAddress, String _uuid, String _heartbeat)
	{
		m_blConnector.connectToDevice(_macAddress, _uuid, _heartbeat);
	}

	public void write(String _params)
	{
		m_blConnector.writeToDevice(_params);
	}

	public boolean isActive()
	{
		return m_isActive;
	}
	
	public boolean isBluetoothEnabled()
	{
		// Returns false when the device has no Bluetooth adapter.
		boolean retval = false;
		
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null)
		{
			retval = mBluetoothAdapter.isEnabled();
		}
		
		return retval;
	}

	/**
	 * Does nothing without an adapter. The user's answer arrives in the activity's
	 * onActivityResult with request code ChaynsWebView.INTENT_ACTION_BLUETOOTH_ENABLE.
	 */
	public void enableBluetooth(Activity _activity)
	{
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null)
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			_activity.startActivityForResult(enableBtIntent, ChaynsWebView.INTENT_ACTION_BLUETOOTH_ENABLE);
		}
	}

	@Subscribe
	public void onBluetootErrorEvent(OnBluetoothErrorEvent _event)
	{
		stopScan();
	}
}
