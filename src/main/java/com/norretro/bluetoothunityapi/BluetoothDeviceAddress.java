/*
 * Captures a device's name and address once, at construction, so later changes are not seen;
 * Android reports a null name when it is unknown.
 */
package com.norretro.bluetoothunityapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * The name and address of a paired or nearby device.
 */
@SuppressLint("MissingPermission")
public class BluetoothDeviceAddress
{
    private final String name;
    private final String address;

    public BluetoothDeviceAddress(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
