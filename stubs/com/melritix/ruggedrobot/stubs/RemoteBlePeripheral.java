// Stand-in for the robot's BLE module (not rebuilt), on Robolectric's shadows.
package com.melritix.ruggedrobot.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * A BLE peripheral that shows up in a BLE scan, accepts the GATT connection and offers one
 * service with a writable Tx and a notifying Rx characteristic; it notifies on Rx what is written
 * to Tx. It answers later, on the main looper.
 */
public class RemoteBlePeripheral
{
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID TX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID RX = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, PROPERTY_NOTIFY, PERMISSION_READ);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public RemoteBlePeripheral(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, PROPERTY_WRITE | PROPERTY_READ, PERMISSION_WRITE | PERMISSION_READ));
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, PERMISSION_READ | PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        gatt = connection;
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        // Sits between the app's callback and the GATT so as to learn of the writes to Tx.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                app.onCharacteristicRead(gatt, characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic.getUuid().equals(TX)) {
                    send(characteristic.getValue());
                }
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Notifies the bytes on Rx, if the app has enabled notifications. */
    public void send(byte[] data) {
        handler.post(() -> {
            if (Arrays.equals(rx.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                rx.setValue(data);
                app.onCharacteristicChanged(gatt, rx, data);
            }
        });
    }

    /** Ends the link from the peripheral's side. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
