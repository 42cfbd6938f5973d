/*
 * Drives a Bluetooth LE device for the page: scanning, connecting to one characteristic, writing
 * text, and posting replies and errors to the EventBus. After connectToDevice the GATT callbacks
 * run in a fixed chain. A connection leads to service discovery, and discovery picks the
 * characteristic, turns on notifications and schedules the heartbeat. Writes are queued:
 * writeToDevice appends to m_pendingData, writePending sends the head and puts it back if the
 * device refuses, and each finished write, read or descriptor write sends the next item. The
 * fields are used by the caller's thread, the main-looper heartbeat and the GATT callbacks; write,
 * writePending and closeGatt take the instance lock.
 */
package com.Renrivo.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Bluetooth LE: sucht Geraete, verbindet sich mit einem (Characteristic ueber die UUID), schreibt und liest Daten
 * und haelt die Verbindung mit einem Heartbeat offen. Ergebnisse gehen als Events auf den EventBus.
 */
@SuppressWarnings("deprecation")
public class BluetoothConnector
{
	public static final String ERROR_NO_BLUETOOTH = "BLUETOOTH_NOT_AVAILABLE";
	public static final String ERROR_BLUETOOTH_DISABLED = "BLUETOOTH_DISABLED";
	public static final String ERROR_CONNECT_FAILED = "CONNECT_FAILED";
	public static final String ERROR_DISCONNECTED = "DISCONNECTED";
	public static final String ERROR_CHARACTERISTIC_NOT_FOUND = "CHARACTERISTIC_NOT_FOUND";
	public static final String ERROR_NOT_CONNECTED = "NOT_CONNECTED";

	/** Abstand der Heartbeats in ms */
	public static final long HEARTBEAT_INTERVAL = 1000;

	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902); writing the enable value
	 * to it asks the device to send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	/**
	 * Addresses reported in the current scan. startScan clears the set, so each device is posted
	 * once per scan. It is locked because both the scan callback and startScan touch it.
	 */
	private final HashSet<String> m_foundDevices = new HashSet<String>();
	/**
	 * Application context saved by startScan; connectToDevice falls back to
	 * SlitteApp.getAppContext when no scan ran.
	 */
	private Context m_context = null;
	private boolean m_isScanning = false;

	private BluetoothGatt m_gatt = null;
	private BluetoothGattCharacteristic m_characteristic = null;
	private UUID m_uuid = null;
	private String m_strHeartbeat = null;
	/** Daten der Seite, die noch geschrieben werden muessen (das Geraet nimmt erst nach der Antwort auf die laufende Operation neue an) */
	private final LinkedList<String> m_pendingData = new LinkedList<String>();

	private final BluetoothAdapter.LeScanCallback m_scanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice _device, final int _rssi, final byte[] _scanRecord)
		{
			boolean isNew;
			synchronized (m_foundDevices)
			{
				isNew = m_foundDevices.add(_device.getAddress());
			}
			if (isNew)
			{
				EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(_device.getName(), _device.getAddress(), _rssi));
			}
		}
	};

	private final Runnable m_heartbeat = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable re-posts itself only while connected and while a heartbeat is set. The
			// result of write is ignored, so a refused heartbeat is skipped until the next tick.
			if (m_strHeartbeat != null && m_characteristic != null && m_gatt != null)
			{
				write(m_strHeartbeat);
				m_handler.postDelayed(this, HEARTBEAT_INTERVAL);
			}
		}
	};

	private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(final BluetoothGatt _gatt, final int _status, final int _newState)
		{
			Logger.i("Bluetooth connection state: " + _newState + " status: " + _status);
			// Callbacks from an earlier connection are ignored, since m_gatt already points to the
			// newer connection or is null after closeGatt.
			if (_gatt != m_gatt)
			{
				return;
			}
			// A connected state with a failing status matches neither branch and does nothing.
			if (_newState == BluetoothProfile.STATE_CONNECTED && _status == BluetoothGatt.GATT_SUCCESS)
			{
				_gatt.discoverServices();
			}
			else if (_newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				closeGatt();
				// A disconnect with GATT_SUCCESS is reported as DISCONNECTED, and any other status
				// as CONNECT_FAILED.
				postError(_status == BluetoothGatt.GATT_SUCCESS ? ERROR_DISCONNECTED : ERROR_CONNECT_FAILED);
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt _gatt, final int _status)
		{
			final BluetoothGattCharacteristic characteristic = findCharacteristic(_gatt, m_uuid);
			if (characteristic == null)
			{
				disconnectFromDevice();
				postError(ERROR_CHARACTERISTIC_NOT_FOUND);
				return;
			}
			m_characteristic = characteristic;

			// Daten, die das Geraet schickt, kommen als Notification
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
			{
				// Notifications need both the local switch and the descriptor write to the device.
				// The descriptor write occupies the GATT, so queued data goes out from
				// onDescriptorWrite.
				_gatt.setCharacteristicNotification(characteristic, true);
				final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				if (descriptor != null)
				{
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					_gatt.writeDescriptor(descriptor);
				}
			}

			if (m_strHeartbeat != null)
			{
				m_handler.postDelayed(m_heartbeat, HEARTBEAT_INTERVAL);
			}
		}

		// Example: when page data is written to a characteristic that has READ but no NOTIFY, the
		// reply is read back, and onCharacteristicRead then sends the next queued data. A
		// heartbeat write is recognised by its value and is not read back, so page data equal to
		// the heartbeat text is not read either.
		@Override
		public void onCharacteristicWrite(final BluetoothGatt _gatt, final BluetoothGattCharacteristic _characteristic, final int _status)
		{
			// ohne Notification wird die Antwort gelesen
			if ((_characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
			        && (_characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0
			        && !(m_strHeartbeat != null && m_strHeartbeat.equals(_characteristic.getStringValue(0))))
			{
				_gatt.readCharacteristic(_characteristic);
			}
			else
			{
				writePending();
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt _gatt, final BluetoothGattCharacteristic _characteristic, final int _status)
		{
			if (_status == BluetoothGatt.GATT_SUCCESS)
			{
				postData(_characteristic.getValue());
			}
			// A failed read posts nothing, but the queue still moves on.
			writePending();
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt _gatt, final BluetoothGattDescriptor _descriptor, final int _status)
		{
			writePending();
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt _gatt, final BluetoothGattCharacteristic _characteristic)
		{
			postData(_characteristic.getValue());
		}
	};

	public void startScan(final Context _context)
	{
		Logger.enter();
		m_context = _context.getApplicationContext();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
		{
			postError(ERROR_NO_BLUETOOTH);
			return;
		}
		if (!adapter.isEnabled())
		{
			postError(ERROR_BLUETOOTH_DISABLED);
			return;
		}
		synchronized (m_foundDevices)
		{
			m_foundDevices.clear();
		}
		// startLeScan returns false when the scan did not start, and stopScan only stops a scan
		// recorded as started.
		m_isScanning = adapter.startLeScan(m_scanCallback);
	}

	public void stopScan(final Context _context)
	{
		Logger.enter();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && m_isScanning)
		{
			adapter.stopLeScan(m_scanCallback);
		}
		m_isScanning = false;
	}

	/**
	 * Verbindet sich mit dem Geraet _strMacAddress; _strUUID ist die Characteristic (oder der Service) fuer Schreiben/Lesen,
	 * _strHeartbeat (optional) wird regelmaessig geschrieben.
	 */
	public void connectToDevice(final String _strMacAddress, final String _strUUID, final String _strHeartbeat)
	{
		Logger.enter();
		// Any earlier connection is closed first, which also drops its unsent data.
		disconnectFromDevice();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
		{
			postError(ERROR_NO_BLUETOOTH);
			return;
		}
		try
		{
			// A malformed UUID or an invalid address makes these calls throw
			// IllegalArgumentException, which is reported as CONNECT_FAILED. The address is
			// upper-cased because getRemoteDevice accepts only upper-case hex.
			m_uuid = UUID.fromString(_strUUID);
			// Null, empty, or the text null in any case means no heartbeat.
			m_strHeartbeat = _strHeartbeat != null && _strHeartbeat.length() > 0 && !_strHeartbeat.equalsIgnoreCase("null") ? _strHeartbeat : null;
			final BluetoothDevice device = adapter.getRemoteDevice(_strMacAddress.toUpperCase());
			m_gatt = device.connectGatt(m_context != null ? m_context : SlitteApp.getAppContext(), false, m_gattCallback);
		}
		catch (IllegalArgumentException e)
		{
			Logger.e("Bluetooth connect: " + e.getMessage());
			postError(ERROR_CONNECT_FAILED);
		}
	}

	public synchronized void writeToDevice(final String _strData)
	{
		Logger.enter();
		// Data that arrives before a characteristic was found is not queued; the caller gets
		// NOT_CONNECTED instead.
		if (m_gatt == null || m_characteristic == null)
		{
			postError(ERROR_NOT_CONNECTED);
			return;
		}
		m_pendingData.add(_strData);
		writePending();
	}

	public void disconnectFromDevice()
	{
		Logger.enter();
		m_handler.removeCallbacks(m_heartbeat);
		if (m_gatt != null)
		{
			m_gatt.disconnect();
		}
		closeGatt();
	}

	private synchronized boolean write(final String _strData)
	{
		// die Verbindung kann inzwischen (Binder-Thread) getrennt worden sein
		if (m_gatt == null || m_characteristic == null)
		{
			return false;
		}
		m_characteristic.setValue(_strData.getBytes(UTF8));
		return m_gatt.writeCharacteristic(m_characteristic);
	}

	/** schreibt die naechsten Daten der Seite; lehnt das Geraet ab (eine Operation laeuft noch), folgen sie nach deren Antwort */
	private synchronized void writePending()
	{
		// Example: with [A, B] queued and A refused, A goes back to the head, so the queue is [A,
		// B] again and A is retried at the next completion callback.
		final String strData = m_pendingData.poll();
		if (strData != null && !write(strData))
		{
			m_pendingData.addFirst(strData);
		}
	}

	private synchronized void closeGatt()
	{
		m_handler.removeCallbacks(m_heartbeat);
		if (m_gatt != null)
		{
			m_gatt.close();
		}
		m_gatt = null;
		m_characteristic = null;
		// Unsent data is dropped on every close.
		m_pendingData.clear();
	}

	private static BluetoothGattCharacteristic findCharacteristic(final BluetoothGatt _gatt, final UUID _uuid)
	{
		// The UUID is first tried as a characteristic in each service, in the order getServices
		// returns them.
		for (BluetoothGattService service : _gatt.getServices())
		{
			final BluetoothGattCharacteristic characteristic = service.getCharacteristic(_uuid);
			if (characteristic != null)
			{
				return characteristic;
			}
		}
		// UUID eines Service: die erste beschreibbare Characteristic
		final BluetoothGattService service = _gatt.getService(_uuid);
		if (service != null)
		{
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
			{
				// Either write property qualifies; the first such characteristic of the service,
				// in list order, is returned.
				if ((characteristic.getProperties()
				        & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
				{
					return characteristic;
				}
			}
		}
		return null;
	}

	private static void postData(final byte[] _value)
	{
		// Null values are skipped, and the bytes are decoded as UTF-8.
		if (_value != null)
		{
			EventBus.getInstance().post(new OnBluetoothDeviceReadDataEvent(new String(_value, UTF8)));
		}
	}

	private static void postError(final String _strError)
	{
		Logger.e("Bluetooth error: " + _strError);
		EventBus.getInstance().post(new OnBluetoothErrorEvent(_strError));
	}
}
