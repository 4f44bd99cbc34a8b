package com.zenbevio.torrator.androidmicrophonechecker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    /** A microphone that cannot start recording. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone
    {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    public void microphoneThatRecordsIsAccessible() {
        assertTrue(new Bridge().CheckMicrophoneAccess());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void microphoneThatCannotStartIsNotAccessible() {
        assertFalse(new Bridge().CheckMicrophoneAccess());
    }
}
