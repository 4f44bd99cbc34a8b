package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.melritix.ruggedrobot.stubs.RemoteClassicDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothHelperTest
{
    private static final String NAME = "RuggedRobot";
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private Activity activity;
    private RemoteClassicDevice robot;
    private final EventRecorder events = new EventRecorder();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        robot = new RemoteClassicDevice(NAME, ADDRESS);
    }

    private BluetoothHelper helper() {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, NAME, false);
        helper.setOnDataReceivedListener(events);
        return helper;
    }

    private BluetoothHelper connected() throws InterruptedException {
        BluetoothHelper helper = helper();
        helper.connect();
        assertEquals("connected", events.next());
        return helper;
    }

    /** The device sends each chunk, then the listener must get each message. */
    private void receive(String[] chunks, String... messages) throws Exception {
        for (String chunk : chunks) {
            robot.send(chunk.getBytes("ISO-8859-1"));
        }
        for (String message : messages) {
            assertEquals("data " + message, events.next());
        }
    }

    @Test
    public void createsNumberedHelpersOfEachKindAndAsksForPermissions() {
        BluetoothHelper classic = BluetoothHelper.GetInstance(activity, NAME, false);
        BluetoothHelper ble = BluetoothHelper.GetInstance(activity, true);
        assertTrue(classic instanceof ClassicBluetoothHelper);
        assertTrue(ble instanceof BLEBluetoothHelper);
        assertEquals(classic.getId() + 1, ble.getId());
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(BluetoothHelper.BlueToothNotSupportedException.class, () -> BluetoothHelper.GetInstance(activity, NAME, false));
    }

    @Test
    public void choosesBondedDeviceByNameOrAddress() throws Exception {
        BluetoothHelper helper = helper();
        assertTrue(helper.isDevicePaired());
        assertEquals(ADDRESS, helper.getBluetoothDevice().getAddress());
        assertEquals(NAME, helper.getPairedDevicesList().get(0).getName());
        helper.setDeviceName("Other");
        assertFalse(helper.isDevicePaired());
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::getBluetoothDevice);
        helper.setDeviceAddress(ADDRESS.toLowerCase());
        assertEquals(NAME, helper.getBluetoothDevice().getName());
        BluetoothHelper unnamed = BluetoothHelper.GetInstance(activity, false);
        unnamed.setOnDataReceivedListener(events);
        unnamed.connect(NAME);
        assertEquals("connected", events.next());
        assertTrue(unnamed.isConnected());
    }

    @Test
    public void discoveryEndsWithTheDevicesFound() throws Exception {
        assertTrue(helper().scanNearbyDevices());
        robot.answerDiscovery();
        assertEquals("scan " + NAME + " " + ADDRESS, events.next());
    }

    @Test
    public void refusedDroppedOrMissingConnectionFails() throws Exception {
        BluetoothHelper helper = connected();
        helper.setTerminatorBasedStream("\n");
        helper.startListening();
        robot.drop();
        assertEquals("failed", events.next());
        assertFalse(helper.isConnected());
        robot.refuseConnection();
        helper.connect();
        assertEquals("failed", events.next());
        helper.setDeviceName("Other");
        helper.connect();
        assertEquals("failed", events.next());
    }

    @Test
    public void lengthFramingSkipsNoiseAndJoinsChunks() throws Exception {
        BluetoothHelper helper = connected();
        helper.setLengthBasedStream();
        helper.startListening();
        receive(new String[]{"\u0001\u0055\u0002\u0055\u0055\u0000\u0005he", "llo\u0055\u0055\u0000\u0002", "ok"}, "hello", "ok");
        helper.sendData("echo");
        receive(new String[0], "echo");
    }

    @Test
    public void oneCharTerminatorSplitsMessagesAndEndsThoseSent() throws Exception {
        BluetoothHelper helper = connected();
        helper.setTerminatorBasedStream(";");
        helper.startListening();
        receive(new String[]{"ab;c", "d;e", ";"}, "ab", "cd", "e");
        helper.sendData("hello");
        helper.sendData(new byte[]{'o', 'k', (byte) 0xE9});
        receive(new String[0], "hello", "ok\u00e9");
        helper.disconnect();
        assertFalse(helper.isConnected());
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, () -> helper.sendData("x"));
    }

    @Test
    public void stringTerminatorMayBeSplitAcrossChunks() throws Exception {
        BluetoothHelper helper = connected();
        helper.setTerminatorBasedStream("\r\n");
        helper.startListening();
        receive(new String[]{"ab\r", "\ncd\r\nef", "\r\n"}, "ab", "cd", "ef");
        helper.sendData("echo");
        receive(new String[0], "echo");
    }

    @Test
    public void byteTerminatorMayBeSplitAcrossChunks() throws Exception {
        BluetoothHelper helper = connected();
        helper.setTerminatorBasedStream(new byte[]{0, (byte) 0xFF});
        helper.startListening();
        receive(new String[]{"a\u0000b\u0000", "\u00FFc\u0000\u00FF"}, "a\u0000b", "c");
        helper.sendData("echo");
        receive(new String[0], "echo");
    }

    @Test
    public void fixedLengthJoinsAndSplitsChunks() throws Exception {
        BluetoothHelper helper = connected();
        helper.setFixedLengthBasedStream(3);
        helper.startListening();
        receive(new String[]{"abcd", "ef"}, "abc", "def");
    }

    @Test
    public void customStreamManagerFramesBothWays() throws Exception {
        BluetoothHelper helper = connected();
        helper.setCustomStreamManager(new IStreamManager() {
            private InvokeOnDataReceived invoke;

            @Override
            public void handleReceivedData(byte[] data) {
                invoke.InvokeOnDataReceived(Arrays.copyOf(data, data.length - 1));
            }

            @Override
            public byte[] formatDataToSend(byte[] data) {
                return (new String(data) + "!").getBytes();
            }

            @Override
            public void setInvokeOnDataReceived(InvokeOnDataReceived invokeOnDataReceived) {
                invoke = invokeOnDataReceived;
            }
        });
        helper.startListening();
        helper.sendData("hi");
        receive(new String[0], "hi");
    }

    @Test
    public void listeningNeedsAConnectionAndAFraming() throws Exception {
        BluetoothHelper helper = helper();
        helper.setFixedLengthBasedStream(1);
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::startListening);
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, connected()::startListening);
    }

    @Test
    public void bleOnlyCallsAreNotSupported() {
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, () -> helper().writeCharacteristic(null, "x"));
    }

    @Test
    public void enablesAndDisablesTheRadio() {
        BluetoothHelper helper = helper();
        shadowOf(activity).clearNextStartedActivities();
        helper.enableBluetooth(false);
        helper.enableBluetooth(false);
        assertFalse(helper.isBluetoothEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        helper.enableBluetooth(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
