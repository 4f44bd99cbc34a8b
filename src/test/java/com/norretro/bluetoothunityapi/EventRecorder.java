/*
 * Turns each listener callback into a short text event, such as "connected" or "data hello", and
 * queues it so a test can take events in order with next(). Callbacks may arrive on any thread,
 * and the blocking queue hands them to the test thread. next() runs the main looper between polls
 * so that events posted there are delivered too.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the events a helper reports, as the game's listener would get them. */
public class EventRecorder implements BluetoothEventListener
{
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public volatile List<BluetoothDeviceAddress> nearbyDevices;

    /** The next event, from any thread; runs the main looper while waiting. */
    public String next() throws InterruptedException {
        String event = null;
        // Polls up to 500 times for 10 ms each, about five seconds in all, before the assertion
        // fails. Idling the looper before each poll lets main-looper callbacks add their event
        // first.
        for (int wait = 0; wait < 500 && event == null; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            event = events.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no event", event);
        return event;
    }

    @Override
    public void OnDataReceived(CharArrayWrapper data) {
        // Turns the received chars into a String, so the event reads "data " followed by the
        // message exactly as delivered.
        events.add("data " + new String(data.getData()));
    }

    @Override
    public void OnConnected() {
        events.add("connected");
    }

    @Override
    public void OnConnectionFailed() {
        events.add("failed");
    }

    @Override
    public void OnScanEnded(List<BluetoothDeviceAddress> nearbyDevices) {
        // Keeps the last list as well as its text, in a volatile field so the test thread sees it.
        // With no devices the event is just "scan".
        this.nearbyDevices = nearbyDevices;
        StringBuilder event = new StringBuilder("scan");
        for (BluetoothDeviceAddress device : nearbyDevices) {
            event.append(' ').append(device.getName()).append(' ').append(device.getAddress());
        }
        events.add(event.toString());
    }

    @Override
    public void OnServiceNotFound(String serviceUuid) {
        events.add("service not found " + serviceUuid);
    }

    @Override
    public void OnCharacteristicNotFound(String serviceUuid, String characteristicUuid) {
        events.add("characteristic not found " + characteristicUuid);
    }

    @Override
    public void OnCharacteristicChanged(CharArrayWrapper data, BluetoothHelperCharacteristic characteristic) {
        events.add("changed " + characteristic.getUuid() + " " + new String(data.getData()));
    }

    @Override
    public void OnDescriptorNotFound(String serviceUuid, String characteristicUuid, String descriptorUuid) {
        events.add("descriptor not found " + characteristicUuid + " " + descriptorUuid);
    }
}
