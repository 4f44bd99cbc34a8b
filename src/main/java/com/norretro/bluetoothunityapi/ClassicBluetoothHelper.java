/*
 * Drives a classic Bluetooth device over an RFCOMM socket to the serial port service. Only bonded
 * devices can be chosen. Discovery fills the nearby list through a broadcast receiver that is
 * registered for each scan and unregistered when discovery finishes. connect opens the socket on
 * its own thread and hands it to the ClassicTransceiver, which then carries all data. Every GATT
 * method throws MethodNotSupportedException.
 */
package com.norretro.bluetoothunityapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ClassicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Classic Bluetooth helper: a bonded device, reached over an RFCOMM socket to the serial port
 * profile.
 */
@SuppressLint("MissingPermission")
public class ClassicBluetoothHelper extends BluetoothHelper
{
    /**
     * Well-known UUID of the serial port profile; the peer must offer a service record under it.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final ClassicTransceiver transceiver = new ClassicTransceiver(this);
    private BluetoothSocket socket;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Only the found and finished actions are registered, so the else branch means
            // discovery has ended.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addNearbyDevice(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
            else {
                // Unregistering here lets the next scan register the receiver again.
                context.unregisterReceiver(this);
                isScanning = false;
                invokeOnScanEnded();
            }
        }
    };

    ClassicBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    @Override
    protected void searchForDevice() {
        searchBondedDevices();
    }

    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        return listBondedDevices();
    }

    @Override
    public boolean scanNearbyDevices() {
        if (isScanning) {
            return false;
        }
        nearbyDevices.clear();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        // The flag follows whether discovery really started, so a false return leaves scanning
        // off.
        isScanning = bluetoothAdapter.startDiscovery();
        return isScanning;
    }

    @Override
    public void connect() {
        isConnecting = true;
        if (!devicePaired) {
            invokeOnConnectionFailed();
            return;
        }
        // socket.connect blocks until it connects or fails, so it runs off the caller's thread,
        // and the connection events come from that thread.
        new Thread(() -> {
            try {
                // Discovery is cancelled first, because a running discovery slows a new
                // connection.
                bluetoothAdapter.cancelDiscovery();
                socket = bt_device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                // The streams are taken before OnConnected is raised, so writes made right after
                // it have a target.
                transceiver.setSocket(socket);
                invokeOnConnected();
            }
            catch (IOException e) {
                // A failure to create the socket, connect it or take its streams is reported here.
                invokeOnConnectionFailed();
            }
        }).start();
    }

    @Override
    public void disconnect() {
        connected = false;
        // Reading stops before the socket closes, so the reader thread does not report the close
        // as a failed connection.
        transceiver.stop(true);
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //region BLE only
    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // GATT calls have no classic counterpart; each of these methods throws at once.
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperService service) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data) {
        throw new MethodNotSupportedException();
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        throw new MethodNotSupportedException();
    }
    //endregion
}
