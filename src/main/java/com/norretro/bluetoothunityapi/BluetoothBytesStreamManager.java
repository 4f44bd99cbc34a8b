/*
 * Splits received bytes into messages at a terminator sequence, keeping any partial message across
 * chunks, and hands that terminator to sendWithTerminator when sending.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages end with a byte sequence, which may arrive split across chunks.
 */
public class BluetoothBytesStreamManager extends BluetoothStreamManager
{
    private final List<Byte> messageBuffer = new ArrayList<>();
    private final byte[] terminator;

    public BluetoothBytesStreamManager(BluetoothHelper helper, byte[] terminator) {
        super(helper);
        this.terminator = terminator;
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        // The check runs after every byte, so a terminator split across chunks is still found:
        // with terminator \n, chunks "he" and "llo\n" yield one message, "hello".
        for (byte b : data) {
            messageBuffer.add(b);
            if (endsWithTerminator()) {
                // The terminator is cut off the message. An empty terminator matches after every
                // byte, making each byte its own message.
                int length = messageBuffer.size() - terminator.length;
                helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.subList(0, length).toArray()));
                messageBuffer.clear();
            }
        }
    }

    private boolean endsWithTerminator() {
        int start = messageBuffer.size() - terminator.length;
        if (start < 0) {
            return false;
        }
        for (int i = 0; i < terminator.length; i++) {
            if (messageBuffer.get(start + i) != terminator[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void sendData() {
        sendWithTerminator(terminator);
    }
}
