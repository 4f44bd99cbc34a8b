package com.norretro.bluetoothunityapi.transceiver;

/**
 * Moves raw bytes to and from the connected device; received chunks go to the
 * OnTransceiverMessageReceived set on it.
 */
public interface ITransceiver
{
    void setOnMessageReceived(OnTransceiverMessageReceived onMessageReceived);
    void listen();
    /**
     * stop(true) ends listening; listen starts it again.
     */
    void stop(boolean stopThread);
    void write(byte[] data);

    interface OnTransceiverMessageReceived
    {
        void OnMessageReceived(byte[] data);
    }
}
