/*
 * Adapts a caller-supplied IStreamManager to the transceiver. Incoming bytes go to it for parsing,
 * and outgoing data passes through its formatDataToSend before being written. Each message it
 * completes comes back through InvokeOnDataReceived to the helper's listeners.
 */
package com.norretro.bluetoothunityapi;

public class BluetoothCustomStreamManager extends BluetoothStreamManager implements IStreamManager.InvokeOnDataReceived {
    IStreamManager streamManager;
    public BluetoothCustomStreamManager(BluetoothHelper helper, IStreamManager streamManager) {
        super(helper);
        this.streamManager = streamManager;
        // Registering this object as the callback is what lets messages completed by the custom
        // manager reach the helper's listeners.
        this.streamManager.setInvokeOnDataReceived(this);
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        streamManager.handleReceivedData(data);
    }

    @Override
    public void sendData() {
        transceiver.write(streamManager.formatDataToSend(data_out));
    }

    @Override
    public void InvokeOnDataReceived(byte[] data) {
        helper.invokeDataReceivedEvent(new CharArrayWrapper(data));
    }
}
