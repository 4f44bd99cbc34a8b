/*
 * Base for the framing strategies. At construction it registers itself as the transceiver's
 * receive callback. It holds the outgoing buffer that set() fills and that each subclass's
 * sendData frames, and offers byte and char conversion helpers.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.nio.ByteBuffer;

public abstract class BluetoothStreamManager implements ITransceiver.OnTransceiverMessageReceived
{
    protected BluetoothHelper helper;
    protected ITransceiver transceiver;
    protected byte[] data_out;
    public BluetoothStreamManager(BluetoothHelper helper) {
        this.helper = helper;
        // helper.getTransceiver() must already return a transceiver here, or registering the
        // callback fails.
        this.transceiver = helper.getTransceiver();
        this.transceiver.setOnMessageReceived(this);
    }

    public abstract void sendData();

    protected void sendWithTerminator(byte[] terminator) {
        // Allocates exactly payload plus terminator length, so the array returned by array()
        // carries no padding.
        transceiver.write(ByteBuffer.allocate(data_out.length + terminator.length).put(data_out).put(terminator).array());
    }

    public void Listen() {
        transceiver.listen();
    }

    public void set(byte[] data) {
        data_out = data;
    }

    public void set(String data) {
        set(StringToBytes(data));
    }

    public final void setStopThread(boolean stopThread) {
        transceiver.stop(stopThread);
    }

    protected static byte[] StringToBytes(String data) {
        // Keeps the low 8 bits of each char. Example: 'é' (0xE9) becomes byte 0xE9; chars above
        // 0xFF lose their upper byte.
        byte[] tmp = new byte[data.length()];
        for (int i = 0; i < tmp.length; i++)
            tmp[i] = (byte) data.charAt(i);
        return tmp;
    }

    protected static String BytesToString(byte[] buffer, int size) {
        char[] chars = new char[size];
        for (int i = 0; i < size; i++) {
            chars[i] = toUnsigned(buffer[i]);

        }
        return new String(chars);
    }


    protected static byte[] toPrimitive(Byte[] data) {
        byte ret[] = new byte[data.length];
        for (int i = 0 ; i < data.length; i++) {
            ret[i] = data[i];
        }
        return ret;
    }

    protected static Byte[] toObject(byte[] data) {
        return toObject(data, data.length);
    }

    /**
     * Boxes only the first length bytes. A length greater than data.length throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static Byte[] toObject(byte[] data, int length) {
        Byte ret[] = new Byte[length];
        for (int i = 0; i < length; i++) {
            ret[i] = data[i];
        }
        return ret;
    }

    protected static char toUnsigned(byte b)
    {
        // Maps −128..−1 to 128..255, so byte −1 becomes char 255. This reverses StringToBytes for
        // chars up to 0xFF.
        return (char)(b >= 0 ? b : b + 256);
    }
}
