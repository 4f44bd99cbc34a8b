package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothOneCharStreamManager extends BluetoothStreamManager
{
    private List<Byte> messageBuffer = new ArrayList<>();
    private byte terminator;

    public BluetoothOneCharStreamManager(BluetoothHelper helper, String terminator) {
        super(helper);
        if (terminator == null || terminator.length() == 0 || terminator.charAt(0) == '\u0000') {
            this.terminator = 0;
        }
        else {
            this.terminator = (byte)terminator.charAt(0);
        }
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        int last = 0, index = 0;
        do {
            last = index;
            index = getTerminatorCharIndex(data, index);
            if (index < 0) {
                break;
            }
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(data, last, index))));
            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
            messageBuffer.clear();
        } while (index++ >= 0); // We use postfix cause we want to save original index
        if (index == -2)
        {
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(data, last , data.length))));
        }
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        byte[] data = Arrays.copyOf(this.data_out, data_out.length + 1);
        data[data.length-1] = terminator;
        transceiver.write(data);
    }

    private int getTerminatorCharIndex(byte[] data, int startIndex) {
        int index = startIndex;
        if (index >= data.length) { // Trying to get out of bounds
            return -1;
        }
        while (data[index] != terminator)
        {
            if (++index >= data.length) { // End of data without finding terminator
                return -2;
            }
        }
        return index;
    }
}
