/*
 * Exercises the page-driven Bluetooth LE path through the welcome host, using shadowed radio and
 * GATT objects. One test follows a scan from start to stop, including duplicate sightings and read
 * data forwarded from the event bus. Another checks that a failed connect reports an error, ends
 * the scan and lets beacon scanning resume. A third checks that a write refused while a heartbeat
 * is unanswered goes out once the device confirms that write.
 */
package com.Renrivo.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.Renrivo.android.beacon.BeaconManager;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent;
import com.Renrivo.android.slitte.WelcomeTappHost;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest {

    @Test
    public void deviceFoundByThePagesScanReachesItsCallback() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter radio = shadowOf(adapter);
        radio.setEnabled(true);
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(41,'onBtDevice()')");
        // Advances the main looper clock by 600 ms, so any work the call posted with a delay of up
        // to 600 ms runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, radio.getLeScanCallbacks().size());

        BluetoothDevice device = adapter.getRemoteDevice("C4:7C:8D:60:AA:01");
        shadowOf(device).setName("Kasse 1");
        BluetoothAdapter.LeScanCallback scan = radio.getLeScanCallbacks().iterator().next();
        scan.onLeScan(device, -58, new byte[0]);
        // The two sightings differ only in RSSI, and the expected JSON still carries -58, so the
        // first report wins.
        scan.onLeScan(device, -57, new byte[0]);   // the same device again: reported once
        // Flushes whatever the scan callback posted to the main thread before the page's last load
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onBtDevice({\"Name\":\"Kasse 1\",\"Address\":\"C4:7C:8D:60:AA:01\",\"RSSI\":-58})", host.lastLoaded());

        // data read from the device reaches the page as one string, quotes and all
        EventBus.getInstance().post(new OnBluetoothDeviceReadDataEvent("Bon 'Tisch 4': \"7\""));
        ShadowLooper.idleMainLooper();
        // Once the Java escapes are removed, the page receives a double-quoted JavaScript string
        // in which single quotes stay and each double quote gains a backslash.
        assertEquals("javascript:onBtDevice(\"Bon 'Tisch 4': \\\"7\\\"\")", host.lastLoaded());

        // A null callback ends the scan; no LE callback may remain registered.
        host.call("chayns://chaynsCall(41,null)");
        assertTrue(radio.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void failedConnectTellsThePageAndEndsTheScanSoBeaconsAreWatchedAgain() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter radio = shadowOf(adapter);
        radio.setEnabled(true);
        WelcomeTappHost host = WelcomeTappHost.start();
        host.call("chayns://chaynsCall(41,'onBtDevice()')");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Beacon scanning is off while the page's scan runs.
        assertFalse(BeaconManager.getInstance(RuntimeEnvironment.getApplication()).isScanning());

        // An address that is not a valid MAC makes the connect fail without any looper idling.
        host.call("chayns://chaynsCall(42,'no-mac','0000ffe1-0000-1000-8000-00805f9b34fb')");

        // The error constant reaches the callback in single quotes, unlike the device JSON.
        assertEquals("javascript:onBtDevice('" + BluetoothConnector.ERROR_CONNECT_FAILED + "')", host.lastLoaded());
        assertTrue(radio.getLeScanCallbacks().isEmpty());
        // Ending the page's scan turns beacon scanning back on.
        assertTrue(BeaconManager.getInstance(RuntimeEnvironment.getApplication()).isScanning());
    }

    @Test
    public void pagesWriteWhileTheHeartbeatIsUnansweredIsSentOnceTheDeviceAnswers() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        WelcomeTappHost host = WelcomeTappHost.start();
        host.call("chayns://chaynsCall(41,'onBtDevice()')");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The fourth argument is the heartbeat payload written to the characteristic, as the check
        // below shows.
        host.call("chayns://chaynsCall(42,'C4:7C:8D:60:AA:01','0000ffe1-0000-1000-8000-00805f9b34fb','ping')");

        BluetoothDevice device = adapter.getRemoteDevice("C4:7C:8D:60:AA:01");
        // The first GATT connection opened to this address.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Offers a service that holds a writable characteristic with the UUID the page named.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Reports a successful connection to the connector's GATT callback.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // One heartbeat interval later, the heartbeat must have been written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BluetoothConnector.HEARTBEAT_INTERVAL));
        assertEquals("ping", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));

        // the device has not answered the heartbeat yet: the stack takes no other write
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        host.call("chayns://chaynsCall(43,'Bon 17')");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Confirms the pending heartbeat write; with writes succeeding again, the held page data
        // must follow.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);

        assertEquals("Bon 17", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        // Stops the scan started at the top of the test.
        host.call("chayns://chaynsCall(41,null)");
    }
}
