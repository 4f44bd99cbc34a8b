/*
 * Splits incoming text on a multi-character terminator string and keeps the unfinished tail in
 * messageBuffer between calls. On sending, it appends that terminator to each outgoing message.
 */
package com.norretro.bluetoothunityapi;

import java.util.regex.Pattern;

public class BluetoothTerminatorCharStreamManager extends BluetoothStreamManager
{
    private final String terminationChar;
    private String messageBuffer;

    public BluetoothTerminatorCharStreamManager(BluetoothHelper helper, String terminationChar) {
        super(helper);
        this.terminationChar = terminationChar;
        this.messageBuffer = "";
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        // Bytes are decoded with the platform default charset, not the one-byte-per-char mapping
        // used for outgoing strings.
        messageBuffer = messageBuffer.concat(new String(data));
        if (messageBuffer.contains(terminationChar)) {
            // A limit of −1 keeps trailing empty parts. Example with "||": "a||b||" gives
            // ["a","b",""], so "a" and "b" are delivered and the buffer becomes "". "a||b"
            // delivers "a" and keeps "b".
            String []splittedData = messageBuffer.split(Pattern.quote(terminationChar), -1);
            if (splittedData.length == 1) {
                helper.invokeDataReceivedEvent(new CharArrayWrapper(splittedData[0].toCharArray()));
                messageBuffer = "";
            }
            // If message consists of multiple terminators
            else if (splittedData.length > 1) {
                // Sending all data before last char (with or without text
                for (int i = 0; i < splittedData.length - 1; i++) {
                    helper.invokeDataReceivedEvent(new CharArrayWrapper(splittedData[i].toCharArray()));
                }
                // The last part is always not finished until terminator char received
                messageBuffer = splittedData[splittedData.length - 1];
            }
        }
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        sendWithTerminator(terminationChar.getBytes());
    }
}
