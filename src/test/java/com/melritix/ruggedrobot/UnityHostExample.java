/*
 * Walks through a game session against the plug-in in a Robolectric activity. A classic device is
 * found among the paired devices, connected and sent two terminator-framed messages. A BLE
 * peripheral is then found by a ten-second scan, connected, given Tx and Rx from its first service
 * and sent one message. Each awaited event is printed, and a microphone access check from a second
 * plug-in ends the run.
 */
package com.melritix.ruggedrobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melritix.ruggedrobot.stubs.RemoteBlePeripheral;
import com.melritix.ruggedrobot.stubs.RemoteClassicDevice;
import com.norretro.bluetoothunityapi.BLEBluetoothHelper;
import com.norretro.bluetoothunityapi.BluetoothDeviceAddress;
import com.norretro.bluetoothunityapi.BluetoothHelper;
import com.norretro.bluetoothunityapi.EventRecorder;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.zenbevio.torrator.androidmicrophonechecker.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Plays the game's part, as its C# scripts call the plug-ins (Unity is not rebuilt), with
 * Robolectric as the Android host and the stand-in devices of stubs/. Not part of the test run:
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private final EventRecorder events = new EventRecorder();

    private void printNextEvent() throws InterruptedException {
        System.out.println("event: " + events.next());
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The devices are only constructed and the references are not kept; they are reached later
        // by name and by scan.
        new RemoteClassicDevice("RuggedRobot", "00:11:22:AA:BB:CC");
        new RemoteBlePeripheral("RuggedRobotBLE", "00:11:22:DD:EE:FF");

        BluetoothHelper classic = BluetoothHelper.GetInstance(activity, "RuggedRobot", false);
        classic.setOnDataReceivedListener(events);
        // Takes the first paired device, so at least one device must be paired or get(0) throws.
        BluetoothDeviceAddress paired = classic.getPairedDevicesList().get(0);
        System.out.println("paired: " + paired.getName() + " " + paired.getAddress());
        // The stream is chosen before connecting and listening, so incoming bytes are framed from
        // the start.
        classic.setTerminatorBasedStream("\n");
        classic.connect();
        // Waits for the connection outcome before listening, since the transceiver needs the
        // socket.
        printNextEvent();
        classic.startListening();
        classic.sendData("forward");
        classic.sendData("stop");
        printNextEvent();
        printNextEvent();
        classic.disconnect();

        BluetoothHelper ble = BluetoothHelper.GetInstance(activity, true);
        ble.setOnDataReceivedListener(events);
        ble.scanNearbyDevices();
        // Advances the main looper's clock by the scan period, so the scheduled stop runs and the
        // scan-ended event can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEBluetoothHelper.SCAN_PERIOD));
        printNextEvent();
        ble.setDeviceAddress(events.nearbyDevices.get(0).getAddress());
        ble.connect();
        printNextEvent();
        // Indexes 0 and 1 follow the order in which the peripheral lists its characteristics: Tx
        // first, then Rx.
        BluetoothHelperService service = ble.getGattServices().get(0);
        List<BluetoothHelperCharacteristic> characteristics = service.getCharacteristics();
        System.out.println("service " + service.getUuid() + ": Tx " + characteristics.get(0).getUuid()
                + ", Rx " + characteristics.get(1).getUuid());
        ble.setTxCharacteristic(characteristics.get(0));
        ble.setRxCharacteristic(characteristics.get(1));
        ble.setTerminatorBasedStream("\n");
        ble.startListening();
        ble.sendData("beep");
        printNextEvent();
        ble.disconnect();

        System.out.println("microphone accessible: " + new Bridge().CheckMicrophoneAccess());
    }
}
