/*
 * Checks Bridge.CheckMicrophoneAccess against three Robolectric microphones: the default
 * AudioRecord shadow, which records, and two shadows that each replace one native AudioRecord call
 * with AudioRecord.ERROR. @Config applies each failing shadow only to its own test, so a setup
 * failure and a start failure are tested separately.
 */
package com.zenbevio.torrator.androidmicrophonechecker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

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
            // Returning ERROR from the native start makes starting a recording fail while setup
            // still succeeds.
            return AudioRecord.ERROR;
        }
    }

    /** A microphone that cannot be set up, as without the permission. */
    @Implements(AudioRecord.class)
    public static class MissingMicrophone
    {
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat,
                int bufferSize, int[] session, Parcel attributionSource, long nativeRecord, int sharedHistory, int halFlags) {
            // Robolectric matches this override by its signature, so the parameters follow the
            // native setup method's. Returning ERROR makes the AudioRecord fail to initialise.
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

    @Test
    @Config(shadows = MissingMicrophone.class)
    public void microphoneThatCannotBeSetUpIsNotAccessible() {
        assertFalse(new Bridge().CheckMicrophoneAccess());
    }
}
