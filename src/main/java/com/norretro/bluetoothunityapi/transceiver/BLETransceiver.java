/*
 * Carries the data of a BLE link. write sends to the Tx characteristic through the helper, and
 * listen subscribes to the Rx characteristic. receive is called for each notification and passes
 * Rx values to the stream manager while listening. Tx and Rx are plain UUID pairs set beforehand.
 * receive reports whether it took a value, so the helper can raise the raw event when it did not.
 */
package com.norretro.bluetoothunityapi.transceiver;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norretro.bluetoothunityapi.BluetoothHelper;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.UUID;

/**
 * BLE transceiver: writes go to the Tx characteristic; while listening, notifications of the Rx
 * characteristic go to the stream manager.
 */
public class BLETransceiver implements ITransceiver
{
    private final BluetoothHelper helper;
    private BluetoothHelperCharacteristic txCharacteristic;
    private BluetoothHelperCharacteristic rxCharacteristic;
    private OnTransceiverMessageReceived onMessageReceived;
    private boolean listening;

    public BLETransceiver(BluetoothHelper helper) {
        this.helper = helper;
    }

    public void setTxCharacteristic(BluetoothHelperCharacteristic txCharacteristic) {
        this.txCharacteristic = txCharacteristic;
    }

    public void setRxCharacteristic(BluetoothHelperCharacteristic rxCharacteristic) {
        this.rxCharacteristic = rxCharacteristic;
    }

    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived onMessageReceived) {
        this.onMessageReceived = onMessageReceived;
    }

    @Override
    public void listen() {
        listening = true;
        // Rx must be set first; subscribing is what makes the peripheral notify at all.
        helper.subscribe(rxCharacteristic);
    }

    @Override
    public void stop(boolean stopThread) {
        // stop(true) makes receive refuse every value until listen is called again.
        listening = !stopThread;
    }

    @Override
    public void write(byte[] data) {
        if (txCharacteristic == null) {
            // Sending without a Tx characteristic throws instead of writing nowhere.
            throw new BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException();
        }
        helper.writeCharacteristic(txCharacteristic, data);
    }

    /**
     * Hands a notified value to the stream manager when it comes from Rx while listening.
     */
    public boolean receive(BluetoothGattCharacteristic characteristic) {
        // The characteristic and service UUIDs must both match, because the same characteristic
        // UUID can appear under another service.
        if (!listening
                || !UUID.fromString(rxCharacteristic.getUuid()).equals(characteristic.getUuid())
                || !UUID.fromString(rxCharacteristic.getServiceUuid()).equals(characteristic.getService().getUuid())) {
            return false;
        }
        onMessageReceived.OnMessageReceived(characteristic.getValue());
        return true;
    }
}
