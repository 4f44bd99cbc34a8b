/*
 * Drives a BLE device through Android's GATT client. scanNearbyDevices collects advertisers for
 * ten seconds, and searchForDevice picks a bonded device or, failing that, a scanned one that
 * isChosenDevice accepts. connect opens a GATT connection whose callback reports success only
 * after service discovery. Characteristics given as UUID strings are looked up on the live
 * connection, so read, write and subscribe need connect to have set bluetoothGatt. Each
 * notification goes first to the BLETransceiver, which takes Rx values while listening; all other
 * notifications and every read result are reported as a changed characteristic.
 */
package com.norretro.bluetoothunityapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.BLETransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE helper: a bonded or scanned device, reached over GATT. Characteristics are named by
 * service and characteristic UUID; sending and listening go through the Tx and Rx
 * characteristics.
 */
@SuppressLint("MissingPermission")
public class BLEBluetoothHelper extends BluetoothHelper
{
    /**
     * Scan length in milliseconds: 10000 ms stops the scan ten seconds after scanNearbyDevices
     * starts it.
     */
    public static final long SCAN_PERIOD = 10000;
    /**
     * Standard UUID of the Client Characteristic Configuration descriptor; writing it is what
     * makes a peripheral send notifications (see subscribe).
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Shares this helper, so the transceiver's listen and write calls come back to subscribe and
     * writeCharacteristic here.
     */
    private final BLETransceiver transceiver = new BLETransceiver(this);
    /**
     * Set by connect and cleared by disconnect; it must be non-null for getGattServices, read,
     * write and subscribe.
     */
    private BluetoothGatt bluetoothGatt;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Called for each advertisement, so results for one device may arrive repeatedly; each
            // one is passed to addNearbyDevice.
            addNearbyDevice(result.getDevice());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connected is not reported yet: services are discovered first, so listeners can call
            // getGattServices as soon as OnConnected arrives.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                invokeOnConnectionFailed();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                invokeOnConnected();
            }
            else {
                invokeOnConnectionFailed();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A read result goes out through the same changed event as a notification,
                // carrying the value just read.
                invokeOnCharacteristicChanged(characteristic.getValue(), toHelperCharacteristic(characteristic));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The transceiver claims Rx notifications while listening, and only unclaimed ones are
            // reported raw, so one value never yields both a framed message and a changed event.
            if (!transceiver.receive(characteristic)) {
                invokeOnCharacteristicChanged(characteristic.getValue(), toHelperCharacteristic(characteristic));
            }
        }
    };

    BLEBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    @Override
    protected void searchForDevice() {
        // Bonded devices win; the nearby list from the last scan is consulted only when no bonded
        // device matched.
        if (searchBondedDevices()) {
            return;
        }
        for (BluetoothDeviceAddress nearby : nearbyDevices) {
            if (isChosenDevice(nearby.getName(), nearby.getAddress())) {
                // A remote device is fetched again by address, since the scan result kept only the
                // name and address.
                chooseDevice(bluetoothAdapter.getRemoteDevice(nearby.getAddress()));
                return;
            }
        }
    }

    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        return listBondedDevices();
    }

    @Override
    public boolean scanNearbyDevices() {
        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // A call during a running scan returns false and leaves the running scan, its list and its
        // timer untouched.
        if (isScanning) {
            return false;
        }
        nearbyDevices.clear();
        // Set before the scan starts, so any call made in the meantime already sees it.
        isScanning = true;
        // The stop is scheduled first; after SCAN_PERIOD it clears the flag, stops this callback
        // and reports the end of the scan.
        handler.postDelayed(() -> {
            isScanning = false;
            scanner.stopScan(scanCallback);
            invokeOnScanEnded();
        }, SCAN_PERIOD);
        scanner.startScan(scanCallback);
        return true;
    }

    @Override
    public void connect() {
        isConnecting = true;
        // With no chosen device there is nothing to connect to, so failure is reported at once, on
        // the caller's thread.
        if (!devicePaired) {
            invokeOnConnectionFailed();
            return;
        }
        // autoConnect false asks for a direct connection; the outcome arrives later on
        // gattCallback.
        bluetoothGatt = bt_device.connectGatt(context, false, gattCallback);
    }

    @Override
    public void disconnect() {
        connected = false;
        isConnecting = false;
        // stop(true) ends listening first, so late Rx notifications are no longer handed to the
        // stream manager.
        transceiver.stop(true);
        if (bluetoothGatt != null) {
            // disconnect and then close release the client; clearing the field makes the next
            // connect build a new one.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        List<BluetoothHelperService> services = new ArrayList<>();
        // Services and characteristics keep the order in which the GATT client lists them, and
        // callers may index into them.
        for (BluetoothGattService gattService : bluetoothGatt.getServices()) {
            BluetoothHelperService service = new BluetoothHelperService(gattService.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                service.addCharacteristic(toHelperCharacteristic(characteristic));
            }
            services.add(service);
        }
        return services;
    }

    private static BluetoothHelperCharacteristic toHelperCharacteristic(BluetoothGattCharacteristic characteristic) {
        // UUIDs become their lower-case string form; findCharacteristic parses them back, so the
        // case of caller strings does not matter.
        return new BluetoothHelperCharacteristic(characteristic.getService().getUuid().toString(),
                characteristic.getUuid().toString());
    }

    /**
     * Finds a characteristic of the connected device; a missing service or characteristic is
     * reported to the listeners.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // UUID.fromString throws on a malformed string instead of reporting the service as not
        // found.
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(characteristic.getServiceUuid()));
        if (service == null) {
            // A missing service ends the lookup, so only this event is raised and not a
            // characteristic-not-found event as well.
            invokeOnServiceNotFound(characteristic.getServiceUuid());
            return null;
        }
        BluetoothGattCharacteristic found = service.getCharacteristic(UUID.fromString(characteristic.getUuid()));
        if (found == null) {
            invokeOnCharacteristicNotFound(characteristic.getServiceUuid(), characteristic.getUuid());
        }
        return found;
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        BluetoothGattCharacteristic found = findCharacteristic(characteristic);
        if (found != null) {
            bluetoothGatt.readCharacteristic(found);
        }
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data) {
        BluetoothGattCharacteristic found = findCharacteristic(characteristic);
        if (found != null) {
            // The value is stored on the characteristic object itself, and the write then sends
            // it.
            found.setValue(data);
            bluetoothGatt.writeCharacteristic(found);
        }
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        BluetoothGattCharacteristic found = findCharacteristic(characteristic);
        if (found == null) {
            return;
        }
        // This only enables delivery on the phone; the peripheral starts sending after the
        // descriptor write below.
        bluetoothGatt.setCharacteristicNotification(found, true);
        BluetoothGattDescriptor descriptor = found.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, notification stays enabled locally but the peripheral is never
        // asked, and listeners learn which characteristic lacked it.
        if (descriptor == null) {
            invokeOnDescriptorNotFound(characteristic.getServiceUuid(), characteristic.getUuid(),
                    CLIENT_CHARACTERISTIC_CONFIG.toString());
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    @Override
    public void subscribe(BluetoothHelperService service) {
        // One subscribe per characteristic, so each characteristic lacking the descriptor raises
        // its own event.
        for (BluetoothHelperCharacteristic characteristic : service.getCharacteristics()) {
            subscribe(characteristic);
        }
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // The transceiver keeps both: Tx is where write sends, and Rx is what listen subscribes to
        // and what receive accepts.
        transceiver.setTxCharacteristic(characteristic);
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        transceiver.setRxCharacteristic(characteristic);
    }
}
