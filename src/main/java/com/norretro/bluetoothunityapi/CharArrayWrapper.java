package com.norretro.bluetoothunityapi;

import java.util.Arrays;

/**
 * A received message as chars, one char per byte read unsigned (0..255), for the game to read
 * with getData.
 */
public class CharArrayWrapper
{
    private final char[] data;

    public CharArrayWrapper(char[] data) {
        this.data = data;
    }

    public CharArrayWrapper(byte[] data) {
        this(BluetoothStreamManager.BytesToString(data, data.length).toCharArray());
    }

    public CharArrayWrapper(Object[] data) {
        // Each element must be a Byte; the copy into Byte[] throws ArrayStoreException otherwise.
        this(BluetoothStreamManager.toPrimitive(Arrays.copyOf(data, data.length, Byte[].class)));
    }

    public char[] getData() {
        return data;
    }
}
