/*
 * Holds the Bluetooth state shared by the classic and BLE helpers: the chosen device (by name or
 * by address), connection flags, devices found nearby and registered listeners. GetInstance
 * requests permissions and picks the subclass; the constructor checks for an adapter and then
 * resolves the device through the subclass's searchForDevice. One stream manager, fixed by
 * whichever set...Stream method is called first, frames outgoing data and parses incoming bytes.
 * startListening and sendData need the device paired, connected and a stream manager set.
 * Subclasses and stream managers report events through the invoke... methods, which pass each
 * event to every listener in order.
 */
package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("MissingPermission")
public abstract class BluetoothHelper
{
    protected Context context;
    //region private
    private static int identifiers = 0;
    private int id;
    public static final String TAG = "BluetoothAPI";
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothDevice bt_device;
    protected LinkedList<BluetoothEventListener> listeners;
    protected Handler handler;
    protected BluetoothStreamManager streamManager;
    protected boolean stopThread;
    protected String deviceName;
    protected boolean connected;
    protected boolean devicePaired;
    protected BluetoothDeviceAddress device;
    protected String deviceAddress;
    protected boolean isScanning;
    protected boolean isConnecting;
    protected LinkedList<BluetoothDeviceAddress> nearbyDevices;

    //endregion
    //region public api
    public static BluetoothHelper GetInstance(Context context, String deviceName, boolean is_ble) {
        EnablePermission(context);
        if (is_ble) {
            return new BLEBluetoothHelper(context, deviceName);
        }
        else {
            return new ClassicBluetoothHelper(context, deviceName);
        }
    }

    static public BluetoothHelper GetInstance(Context context, boolean is_ble) {
        return GetInstance(context, null, is_ble);
    }

    /**
     * BTinit has to run before setDeviceName, because setDeviceName triggers searchForDevice,
     * which relies on the adapter and lists created there. Throws BlueToothNotSupportedException
     * when the device has no Bluetooth adapter.
     */
    BluetoothHelper(Context context, String deviceName) throws BluetoothHelperException {
        this.context = context;
        this.id = ++identifiers;
        BTinit();
        setDeviceName(deviceName);
    }

    protected void BTinit() {
        // The handler is bound to the context's main looper, so anything posted through it runs on
        // the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.stopThread = true;
        this.listeners = new LinkedList<>();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.nearbyDevices = new LinkedList<>();
        this.connected = false;
        this.isScanning = false;
        this.isConnecting = false;
        // The check comes after the fields are set, but a null adapter still aborts construction
        // with BlueToothNotSupportedException.
        if(bluetoothAdapter == null) {
            throw new BlueToothNotSupportedException();
        }
    }

    /**
     * Clears the address and any previously chosen device so that isChosenDevice matches by name
     * only. It then re-runs the device search at once.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        this.deviceAddress = null;
        this.bt_device = null;
        this.device = null;
        isDevicePaired();
    }

    public int getId() {
        return id;
    }

    public void setDeviceAddress(String deviceAddress) {
        // Upper-casing matches the upper-case form Android reports for device addresses. A null
        // argument throws NullPointerException here.
        this.deviceAddress = deviceAddress.toUpperCase();
        this.deviceName = null;
        this.bt_device = null;
        this.device = null;
        isDevicePaired();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isConnected() {
        return connected;
    }

    public abstract ITransceiver getTransceiver();

    public abstract boolean scanNearbyDevices();
    public abstract void readCharacteristic(BluetoothHelperCharacteristic characteristic);
    public abstract void subscribe(BluetoothHelperCharacteristic characteristic);
    public abstract void subscribe(BluetoothHelperService service);
    public abstract void setTxCharacteristic(BluetoothHelperCharacteristic characteristic);
    public abstract void setRxCharacteristic(BluetoothHelperCharacteristic characteristic);
    public abstract void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data);
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, String data) {
        writeCharacteristic(characteristic, data.getBytes());
    }
    public abstract List<BluetoothHelperService> getGattServices();

    protected abstract void searchForDevice();

    /**
     * Chooses the bonded device named by deviceName or deviceAddress.
     */
    protected boolean searchBondedDevices() {
        devicePaired = false;
        for (BluetoothDevice bonded : bluetoothAdapter.getBondedDevices()) {
            if (isChosenDevice(bonded.getName(), bonded.getAddress())) {
                chooseDevice(bonded);
                break;
            }
        }
        return devicePaired;
    }

    /**
     * Either field can select the device. After setDeviceName or setDeviceAddress only one is
     * non-null, but connect(String) sets the name without clearing the address, so then a match on
     * either counts.
     */
    protected boolean isChosenDevice(String name, String address) {
        return (deviceName != null && deviceName.equals(name))
                || (deviceAddress != null && deviceAddress.equals(address));
    }

    protected void chooseDevice(BluetoothDevice chosen) {
        bt_device = chosen;
        device = new BluetoothDeviceAddress(chosen);
        devicePaired = true;
    }

    /**
     * Duplicates are dropped by comparing addresses, so a device reported several times during one
     * scan appears once in nearbyDevices.
     */
    protected void addNearbyDevice(BluetoothDevice found) {
        for (BluetoothDeviceAddress nearby : nearbyDevices) {
            if (nearby.getAddress().equals(found.getAddress())) {
                return;
            }
        }
        nearbyDevices.add(new BluetoothDeviceAddress(found));
    }

    protected List<BluetoothDeviceAddress> listBondedDevices() {
        List<BluetoothDeviceAddress> paired = new LinkedList<>();
        for (BluetoothDevice bonded : bluetoothAdapter.getBondedDevices()) {
            paired.add(new BluetoothDeviceAddress(bonded));
        }
        return paired;
    }

    /**
     * Not a plain getter: every call re-runs searchForDevice, which may choose a different device
     * or clear the paired flag.
     */
    public boolean isDevicePaired() {
        searchForDevice();
        return devicePaired;
    }

    /**
     * Unlike setDeviceName, this leaves deviceAddress and the previously chosen device unchanged
     * before searching and connecting.
     */
    public void connect(String deviceName) {
        this.deviceName = deviceName;
        searchForDevice();
        connect();
    }

    public abstract void connect();

    public abstract void disconnect();

    /**
     * Only the first stream setter takes effect; later calls return silently, so the framing
     * cannot be switched once chosen. Constructing any stream manager registers it on
     * getTransceiver(), so the subclass transceiver must exist by then.
     */
    public void setLengthBasedStream()
    {
        if (streamManager != null) {
            return;
        }
        streamManager = new BluetoothLengthStreamManager(this);
    }

    public void setCustomStreamManager(IStreamManager customStreamManager)
    {
        if (streamManager != null) {
            return;
        }
        streamManager = new BluetoothCustomStreamManager(this, customStreamManager);
    }

    /**
     * Sets the terminator based stream. A terminator shorter than two chars is handled as a single byte
     * terminator, a longer one as a string terminator.
     * @param terminator the terminator
     */
    public void setTerminatorBasedStream(String terminator) {
        if (streamManager != null) {
            return;
        }
        // Example: "\n" gives a one-byte terminator and "\r\n" a string terminator. Null or ""
        // also take the one-byte path, which then terminates with byte 0.
        if (terminator == null || terminator.length() < 2) {
            streamManager = new BluetoothOneCharStreamManager(this, terminator);
        }
        else {
            streamManager = new BluetoothTerminatorCharStreamManager(this, terminator);
        }
    }

    /**
     * The byte-array terminator bypasses the string length check entirely and always uses the
     * bytes-based manager.
     */
    public void setTerminatorBasedStream(byte[] terminator) {
        if (streamManager != null) {
            return;
        }
        streamManager = new BluetoothBytesStreamManager(this, terminator);
    }

    public void setFixedLengthBasedStream(int length) {
        if (streamManager != null) {
            return;
        }
        streamManager = new BluetoothFixedLengthStreamManager(this, length);
    }

    public void startListening() {
        // The readiness check runs before the stream check, so an unconnected helper reports not
        // ready even when no stream is set.
        if (!devicePaired || ! connected) {
            throw new BlueToothNotReadyException();
        }
        if (streamManager == null) {
            throw new BluetoothListeningMethodIsNotSetException();
        }
        streamManager.Listen();
    }

    public void sendData(String data) {
        if (!devicePaired || ! connected) {
            throw new BlueToothNotReadyException();
        }
        if (streamManager == null) {
            throw new BluetoothListeningMethodIsNotSetException();
        }
        // The string becomes one byte per char, keeping only the low 8 bits of each char. The
        // stream manager keeps this buffer until the next set call.
        streamManager.set(data);
        streamManager.sendData();
    }

    public void sendData(byte[] data) {
        if (!devicePaired || ! connected) {
            throw new BlueToothNotReadyException();
        }
        if (streamManager == null) {
            throw new BluetoothListeningMethodIsNotSetException();
        }
        streamManager.set(data);
        streamManager.sendData();
    }

    /**
     * Throws unless a search has chosen a device. Connection state is not checked.
     */
    public BluetoothDeviceAddress getBluetoothDevice() {
        if (!devicePaired) {
            throw new BlueToothNotReadyException();
        }
        return device;
    }

    public void setOnDataReceivedListener(BluetoothEventListener listener) {
        // Listeners are appended with no duplicate check, so adding the same listener twice
        // delivers every event to it twice.
        listeners.add(listener);
    }

    public abstract List<BluetoothDeviceAddress> getPairedDevicesList();

    public static void EnablePermission(Context activity) {
        // Below API 23 nothing is requested. Each missing permission is requested separately with
        // request code 1, and the method returns without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ((Activity)activity).requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 1);
            }
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((Activity)activity).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ((Activity)activity).requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);
            }
        }
    }

    //endregion
    //region handling listeners
    public void invokeDataReceivedEvent(final CharArrayWrapper data) {
        for(BluetoothEventListener listener : listeners) {
            listener.OnDataReceived(data);
        }
    }

    public void invokeOnConnected() {
        Log.d(TAG, "Connected");
        // To handle multiple invocations
        if (connected) {
            return;
        }
        // Setting connected before notifying makes repeated connect callbacks reach listeners only
        // once, until a failure clears the flag.
        connected = true;
        isConnecting = false;
        for(BluetoothEventListener listener : listeners) {
            listener.OnConnected();
        }
    }

    public void invokeOnConnectionFailed() {
        Log.d(TAG, "Failed");
        // To handle multiple invocations
        if (! connected && ! isConnecting) {
            return;
        }
        connected = false;
        isConnecting = false;
        for(BluetoothEventListener listener : listeners) {
            listener.OnConnectionFailed();
        }
    }

    public void invokeOnScanEnded() {
        for (BluetoothEventListener listener : listeners) {
            // Listeners receive the helper's own nearbyDevices list, not a copy, so later scans
            // change what they hold.
            listener.OnScanEnded(nearbyDevices);
        }
    }

    public void invokeOnServiceNotFound(String uuid) {
        for (BluetoothEventListener listener : listeners) {
            listener.OnServiceNotFound(uuid);
        }
    }

    public void invokeOnCharacteristicNotFound(String serviceUuid, String characteristicUuid) {
        for (BluetoothEventListener listener : listeners) {
            listener.OnCharacteristicNotFound(serviceUuid, characteristicUuid);
        }
    }

    public void invokeOnCharacteristicChanged(byte[] charData, BluetoothHelperCharacteristic characteristic) {
        // The bytes are wrapped once, and the same wrapper object goes to every listener.
        CharArrayWrapper data = new CharArrayWrapper(charData);
        for (BluetoothEventListener listener : listeners) {
            listener.OnCharacteristicChanged(data, characteristic);
        }
    }

    public void invokeOnDescriptorNotFound(String serviceUuid, String characteristicUuid, String descriptorUuid) {
        for (BluetoothEventListener listener : listeners) {
            listener.OnDescriptorNotFound(serviceUuid, characteristicUuid, descriptorUuid);
        }
    }


    //endregion
    //region base exception
    public static abstract class BluetoothHelperException extends RuntimeException {
        BluetoothHelperException(String errorMessage) { super(errorMessage); }
    }
    //endregion
    //region exceptions

    public static class BlueToothNotSupportedException extends BluetoothHelperException{
        public BlueToothNotSupportedException() {
            super("Bluetooth is not supported");
        }
    }

    public static class BlueToothNotReadyException extends BluetoothHelperException{
        public BlueToothNotReadyException() {
            super("Bluetooth is not ready");
        }
    }

    public static class BluetoothListeningMethodIsNotSetException extends BluetoothHelperException{
        public BluetoothListeningMethodIsNotSetException() {
            super("Bluetooth listening method is not set");
        }
    }

    public static class ServiceNotFoundException extends BluetoothHelperException {
        public ServiceNotFoundException() {
            super("Service Not Found");
        }
    }

    public static class CharacteristicNotFoundException extends BluetoothHelperException {
        public CharacteristicNotFoundException() {
            super("Characteristic Not Found");
        }
    }

    public static class BlueToothPermissionNotGrantedException extends BluetoothHelperException{
        public BlueToothPermissionNotGrantedException() {
            super("Bluetooth permission is not granted, please call ClassicBluetoothHelper.RequestPermission();");
        }
    }

    public static class BluetoothTransmissionCharacteristicNotSetException extends BluetoothHelperException{
        public BluetoothTransmissionCharacteristicNotSetException() {
            super("Tx Characteristic Not Found, set it with setTxCharacteristic");
        }
    }

    public static class MethodNotSupportedException extends BluetoothHelperException {
        public MethodNotSupportedException() {
            super("Method not supported for this platform");
        }
    }
    //endregion

    public void enableBluetooth(boolean enable) {
        if (!enable && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        } else if (enable && ! bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
        }
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }
}
