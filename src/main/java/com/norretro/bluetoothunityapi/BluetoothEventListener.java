/*
 * Callbacks a BluetoothHelper raises toward the game: framed data, connection outcome, end of
 * scan, lookup misses and raw characteristic values.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;

/**
 * Events of a BluetoothHelper. The game implements it and hands it in with
 * setOnDataReceivedListener.
 */
public interface BluetoothEventListener
{
    void OnDataReceived(CharArrayWrapper data);
    void OnConnected();
    void OnConnectionFailed();
    /**
     * Carries the devices gathered during the scan that just ended.
     */
    void OnScanEnded(List<BluetoothDeviceAddress> nearbyDevices);
    void OnServiceNotFound(String serviceUuid);
    void OnCharacteristicNotFound(String serviceUuid, String characteristicUuid);
    void OnCharacteristicChanged(CharArrayWrapper data, BluetoothHelperCharacteristic characteristic);
    void OnDescriptorNotFound(String serviceUuid, String characteristicUuid, String descriptorUuid);
}
