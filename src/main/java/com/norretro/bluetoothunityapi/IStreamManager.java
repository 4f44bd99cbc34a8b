package com.norretro.bluetoothunityapi;

/**
 * A framing written by the game: it gets the raw received bytes, reports each complete message
 * through InvokeOnDataReceived, and formats the data to send.
 */
public interface IStreamManager
{
    void handleReceivedData(byte[] data);
    /**
     * Returns the bytes actually written for the given payload.
     */
    byte[] formatDataToSend(byte[] data);
    void setInvokeOnDataReceived(InvokeOnDataReceived invokeOnDataReceived);

    interface InvokeOnDataReceived
    {
        void InvokeOnDataReceived(byte[] data);
    }
}
