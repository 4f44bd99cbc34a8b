// Stand-in for the robot's classic Bluetooth module (not rebuilt), on Robolectric's shadows.
package com.melritix.ruggedrobot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A bonded device with a name and address that echoes back every byte the app writes to its
 * RFCOMM socket, can send bytes of its own and can answer a discovery.
 */
public class RemoteClassicDevice
{
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final OutputStream toApp;

    public RemoteClassicDevice(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        // Robolectric hands every caller the same socket: this is the far end of the app's.
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        toApp = shadowOf(socket).getInputStreamFeeder();
        Thread echo = new Thread(this::echo);
        echo.setDaemon(true);
        echo.start();
    }

    private void echo() {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        byte[] buffer = new byte[1024];
        try {
            for (int count; (count = fromApp.read(buffer)) >= 0; ) {
                send(Arrays.copyOf(buffer, count));
            }
        }
        catch (IOException e) {
            // The app's end is gone.
        }
    }

    /** Sends bytes of the device's own as one chunk: returns once the app has read them. */
    public void send(byte[] data) throws IOException {
        toApp.write(data);
        toApp.flush();
        InputStream appEnd = socket.getInputStream();
        for (int wait = 0; appEnd.available() > 0 && wait < 200; wait++) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The next connection attempt fails. */
    public void refuseConnection() throws IOException {
        socket.close();
    }

    /** Ends the link from the device's side. */
    public void drop() throws IOException {
        toApp.close();
    }

    /** Answers a discovery: ACTION_FOUND for this device, then ACTION_DISCOVERY_FINISHED. */
    public void answerDiscovery() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }
}
