package com.norretro.bluetoothunityapi.ble;

/**
 * A GATT characteristic named by its service's UUID and its own.
 */
public class BluetoothHelperCharacteristic
{
    private final String serviceUuid;
    private final String uuid;

    /**
     * Both must be UUID text; lookups parse them with UUID.fromString, which throws on anything
     * else.
     */
    public BluetoothHelperCharacteristic(String serviceUuid, String uuid) {
        this.serviceUuid = serviceUuid;
        this.uuid = uuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getUuid() {
        return uuid;
    }
}
