/*
 * Frames each message as two 0x55 preamble bytes, a 16-bit big-endian length and the payload.
 * Receiving runs a state machine kept in fields across calls, so a header or payload split over
 * several OnMessageReceived chunks is still reassembled. Each complete payload is boxed into
 * messageBuffer and passed to the helper's listeners.
 */
package com.norretro.bluetoothunityapi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//format: 0X55 0X55 + MSB + LSB + data
public class BluetoothLengthStreamManager extends BluetoothStreamManager {
    private enum STATE {PRE1, PRE2, LENGTH1, LENGTH2, DATA}
    private STATE state = STATE.PRE1;
    private int length = 0;
    private int remaining = 0;
    private List<Byte> messageBuffer = new ArrayList<>();

    public BluetoothLengthStreamManager(BluetoothHelper helper) {
        super(helper);
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    /**
     * Returns up to maxLength bytes starting at currentIndex, clamped to what remains. Example: a
     * 10-byte array, index 8 and maxLength 5 yields 2 bytes. An empty result throws
     * NullPointerException instead.
     */
    private byte[] read(byte[] data, int currentIndex, int maxLength) throws NullPointerException {
        int len = data.length - currentIndex;
        if (maxLength >= len) { // Bigger than the whole array
            maxLength = len;
        }
        if (maxLength == 0) {
            throw new NullPointerException();
        }
        return Arrays.copyOfRange(data, currentIndex, currentIndex + maxLength);
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        byte[] buffer = null;
        for (int i = 0; i < data.length;) {
            try {
                switch (state) {
                    case PRE1: {
                        buffer = read(data, i, 1);
                        // Any byte other than 0x55 is consumed while the state stays PRE1, which
                        // skips noise until a preamble starts.
                        if (buffer[0] == 0x55) {
                            state = STATE.PRE2;
                        }
                        Log.d(BluetoothHelper.TAG, "State 1 read " + buffer[0]);
                        break;
                    }
                    case PRE2: {
                        buffer = read(data, i, 1);
                        if (buffer[0] == 0x55) {
                            state = STATE.LENGTH1;
                        } else {
                            state = STATE.PRE1;
                        }
                        Log.d(BluetoothHelper.TAG, "State 2 read " + buffer[0]);
                        break;
                    }
                    case LENGTH1: {
                        buffer = read(data, i, 1);
                        // Masking with 0xFF00 discards the sign extension of a negative byte.
                        // Example: MSB 0x01 and LSB 0x2C give 0x0100 | 0x2C = 300.
                        length = (buffer[0] << 8) & 0xFF00;
                        state = STATE.LENGTH2;
                        Log.d(BluetoothHelper.TAG, "State 3 " + buffer[0]);
                        break;
                    }
                    case LENGTH2: {
                        buffer = read(data, i, 1);
                        length |= buffer[0] & 0xFF;
                        state = STATE.DATA;
                        remaining = length;
                        messageBuffer.clear();
                        Log.d(BluetoothHelper.TAG, "length read " + length);
                        // A zero length returns to PRE1 without raising an event.
                        if (length == 0) { // rebooting transmission
                            state = STATE.PRE1;
                        }
                        break;
                    }
                    case DATA: {
                        // When the chunk ends before the payload does, remaining keeps the
                        // shortfall, and the next call continues filling messageBuffer.
                        buffer = read(data, i, remaining);
                        int readLength = buffer.length;
                        remaining = remaining - readLength;
                        messageBuffer.addAll(Arrays.asList(toObject(buffer, readLength)));
                        if (remaining == 0) {
                            Log.d(BluetoothHelper.TAG, "Invoking data received");
                            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                            state = STATE.PRE1;
                        }
                        break;
                    }
                }
                if (buffer != null) {
                    // Advancing by the bytes consumed lets one chunk hold a payload tail followed
                    // by the header of the next message.
                    i += buffer.length;
                }

            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendData() {
        int length = data_out.length;
        // Header and payload go out as two separate writes. Only the low 16 bits of the length are
        // sent.
        transceiver.write(new byte[]{0x55, 0x55, (byte)((0xFF00 & length) >> 8), (byte)(length & 0xFF)});
        transceiver.write(data_out);
    }
}
