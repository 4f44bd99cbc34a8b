/*
 * Cuts the received byte stream into messages of a fixed length, carrying leftover bytes into the
 * next chunk, and writes outgoing data unchanged.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Every `length` received bytes make one message, across chunks; data is sent as it is.
 */
public class BluetoothFixedLengthStreamManager extends BluetoothStreamManager
{
    private final List<Byte> messageBuffer = new ArrayList<>();
    private final int length;

    public BluetoothFixedLengthStreamManager(BluetoothHelper helper, int length) {
        super(helper);
        this.length = length;
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        for (byte b : data) {
            messageBuffer.add(b);
            // With length 4, chunks of 3 and 5 bytes give two messages and an empty buffer; length
            // must be positive, or no message is ever emitted.
            if (messageBuffer.size() == length) {
                helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                messageBuffer.clear();
            }
        }
    }

    @Override
    public void sendData() {
        transceiver.write(data_out);
    }
}
