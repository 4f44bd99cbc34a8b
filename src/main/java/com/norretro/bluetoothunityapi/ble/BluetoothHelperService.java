/*
 * Holds a GATT service's UUID and its characteristics in insertion order, as built by
 * BLEBluetoothHelper.getGattServices.
 */
package com.norretro.bluetoothunityapi.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * A GATT service named by its UUID, with the characteristics it holds.
 */
public class BluetoothHelperService
{
    private final String uuid;
    private final List<BluetoothHelperCharacteristic> characteristics = new ArrayList<>();

    public BluetoothHelperService(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void addCharacteristic(BluetoothHelperCharacteristic characteristic) {
        characteristics.add(characteristic);
    }

    /**
     * Returns the live list, not a copy, so additions made through addCharacteristic show in it.
     */
    public List<BluetoothHelperCharacteristic> getCharacteristics() {
        return characteristics;
    }
}
