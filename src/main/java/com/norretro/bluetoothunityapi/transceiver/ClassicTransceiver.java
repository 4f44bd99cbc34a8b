package com.norretro.bluetoothunityapi.transceiver;

import android.bluetooth.BluetoothSocket;

import com.norretro.bluetoothunityapi.BluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Classic (RFCOMM) transceiver: writes to the socket and reads it on a thread of its own, handing
 * each chunk read to the stream manager. A read or write failure is a failed connection.
 */
public class ClassicTransceiver implements ITransceiver
{
    private final BluetoothHelper helper;
    private InputStream inputStream;
    private OutputStream outputStream;
    private OnTransceiverMessageReceived onMessageReceived;
    private Thread readingThread;
    /**
     * Volatile because stop sets it from another thread than the reader's; it starts true.
     */
    private volatile boolean stopThread = true;

    public ClassicTransceiver(BluetoothHelper helper) {
        this.helper = helper;
    }

    /**
     * Must be called before listen or write, which use these streams.
     */
    public void setSocket(BluetoothSocket socket) throws IOException {
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived onMessageReceived) {
        this.onMessageReceived = onMessageReceived;
    }

    @Override
    public void listen() {
        stopThread = false;
        readingThread = new Thread(this::read);
        readingThread.start();
    }

    private void read() {
        // Each chunk is at most 1024 bytes and is copied out, since the next read reuses the
        // buffer.
        byte[] buffer = new byte[1024];
        try {
            // read returns -1 at end of stream, which ends the loop as a failed read does.
            for (int count; !stopThread && (count = inputStream.read(buffer)) >= 0; ) {
                onMessageReceived.OnMessageReceived(Arrays.copyOf(buffer, count));
            }
        }
        catch (IOException e) {
            // A failed read ends the link as the end of the stream does.
        }
        // Only an unrequested end reports failure; after stop(true) the thread exits quietly.
        if (!stopThread) {
            helper.invokeOnConnectionFailed();
        }
    }

    @Override
    public void stop(boolean stopThread) {
        this.stopThread = stopThread;
        if (stopThread && readingThread != null) {
            readingThread.interrupt();
        }
    }

    @Override
    public void write(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
        }
        catch (IOException e) {
            helper.invokeOnConnectionFailed();
        }
    }
}
