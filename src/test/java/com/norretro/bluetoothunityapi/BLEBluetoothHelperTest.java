/*
 * Checks the BLE helper against a RemoteBlePeripheral in Robolectric. It covers scanning and
 * choosing a device, listing services, subscribing per characteristic, framed traffic over Tx and
 * Rx, lookups of unknown UUIDs, and a dropped link compared with a chosen disconnect. Every test
 * starts from connected(). Events are checked in the exact order the listener recorded them.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melritix.ruggedrobot.stubs.RemoteBlePeripheral;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEBluetoothHelperTest
{
    private static final String NAME = "RuggedRobotBLE";
    private static final String ADDRESS = "00:11:22:DD:EE:FF";
    /**
     * Tx and Rx are named by the peripheral's own UUIDs, turned into strings the same way
     * getGattServices reports them.
     */
    private static final String SERVICE = RemoteBlePeripheral.SERVICE.toString();
    private static final BluetoothHelperCharacteristic TX = new BluetoothHelperCharacteristic(SERVICE, RemoteBlePeripheral.TX.toString());
    private static final BluetoothHelperCharacteristic RX = new BluetoothHelperCharacteristic(SERVICE, RemoteBlePeripheral.RX.toString());
    private Activity activity;
    private RemoteBlePeripheral robot;
    private final EventRecorder events = new EventRecorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a new peripheral, so no test sees another test's peripheral.
        robot = new RemoteBlePeripheral(NAME, ADDRESS);
    }

    /** A helper that found the peripheral by a scan and connected to it. */
    private BluetoothHelper connected() throws InterruptedException {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, true);
        helper.setOnDataReceivedListener(events);
        // The second call must be refused while the first scan is running.
        assertTrue(helper.scanNearbyDevices());
        assertFalse(helper.scanNearbyDevices());
        // Skipping ahead by the scan period runs the delayed stop, and the scan event must name
        // only this peripheral.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEBluetoothHelper.SCAN_PERIOD));
        assertEquals("scan " + NAME + " " + ADDRESS, events.next());
        helper.setDeviceName(NAME);
        // True for a device that was only scanned and never bonded, because the BLE search also
        // checks the nearby list.
        assertTrue(helper.isDevicePaired());
        helper.connect();
        // Connected arrives only after service discovery, so each test can call getGattServices
        // right away.
        assertEquals("connected", events.next());
        return helper;
    }

    @Test
    public void scannedDeviceConnectsAndListsItsServices() throws Exception {
        BluetoothHelper helper = connected();
        assertEquals(ADDRESS, helper.getBluetoothDevice().getAddress());
        List<BluetoothHelperService> services = helper.getGattServices();
        assertEquals(SERVICE, services.get(0).getUuid());
        assertEquals(TX.getUuid(), services.get(0).getCharacteristics().get(0).getUuid());
        assertEquals(RX.getUuid(), services.get(0).getCharacteristics().get(1).getUuid());
    }

    @Test
    public void subscribingToAServiceGetsNotificationsWhereTheDescriptorIs() throws Exception {
        BluetoothHelper helper = connected();
        helper.subscribe(helper.getGattServices().get(0));
        // Only Tx lacks the configuration descriptor, so one event is raised, for Tx, and Rx is
        // subscribed.
        assertEquals("descriptor not found " + TX.getUuid() + " 00002902-0000-1000-8000-00805f9b34fb", events.next());
        robot.send(new byte[]{'h', 'i', (byte) 0xFF});
        // Nothing is listening, so the Rx value arrives raw; byte 0xFF shows as char U+00FF, one
        // char per unsigned byte.
        assertEquals("changed " + RX.getUuid() + " hi\u00ff", events.next());
    }

    @Test
    public void framedRoundTripOverTxAndRx() throws Exception {
        BluetoothHelper helper = connected();
        // Stream, Tx and Rx are all set before startListening, which subscribes Rx; the message
        // received back has its newline terminator removed.
        helper.setTerminatorBasedStream("\n");
        helper.setTxCharacteristic(TX);
        helper.setRxCharacteristic(RX);
        helper.startListening();
        helper.sendData("hello");
        assertEquals("data hello", events.next());
    }

    @Test
    public void characteristicsAreFoundByUuid() throws Exception {
        BluetoothHelper helper = connected();
        // The read returns the value the write stored and is reported as a changed event.
        helper.writeCharacteristic(TX, "abc");
        helper.readCharacteristic(TX);
        assertEquals("changed " + TX.getUuid() + " abc", events.next());
        // An unknown service stops the lookup and raises the service event only.
        helper.readCharacteristic(new BluetoothHelperCharacteristic("0000180f-0000-1000-8000-00805f9b34fb", TX.getUuid()));
        assertEquals("service not found 0000180f-0000-1000-8000-00805f9b34fb", events.next());
        // Known service, unknown characteristic: the characteristic event names the missing
        // characteristic.
        helper.subscribe(new BluetoothHelperCharacteristic(SERVICE, "00002a19-0000-1000-8000-00805f9b34fb"));
        assertEquals("characteristic not found 00002a19-0000-1000-8000-00805f9b34fb", events.next());
        helper.setFixedLengthBasedStream(2);
        // No Tx was set in this test, so the framed send throws instead of writing.
        assertThrows(BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException.class, () -> helper.sendData("ab"));
    }

    @Test
    public void droppedLinkFailsButDisconnectIsQuiet() throws Exception {
        BluetoothHelper helper = connected();
        // A link ended by the peripheral is reported as failed and leaves the helper disconnected.
        robot.drop();
        assertEquals("failed", events.next());
        assertFalse(helper.isConnected());

        helper.connect();
        assertEquals("connected", events.next());
        // The next event after reconnecting is connected, not failed, so a chosen disconnect
        // raises no event.
        helper.disconnect();
        assertFalse(helper.isConnected());
        helper.connect();
        assertEquals("connected", events.next());
    }
}
