/*
 * Reports whether the microphone can actually record, by opening a mono 44.1 kHz recorder,
 * starting it, checking that it entered the recording state, then stopping it.
 */
package com.zenbevio.torrator.androidmicrophonechecker;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Bridge extends Application {
	public boolean CheckMicrophoneAccess() {
		AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);

		try
		{
			// This is true only if construction succeeded; the later check overrides it when
			// recording cannot actually start.
			boolean isInitialized = audioRecorder.getState() == AudioRecord.STATE_INITIALIZED;
			if(!isInitialized) {
				return false;
			}
			audioRecorder.startRecording();
			if(audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				audioRecorder.stop();
				isInitialized = false;
			}

			audioRecorder.stop();
			return isInitialized;

		} finally {

			// Runs on every exit, including the early false return, so the recorder's native
			// resources are always freed.
			audioRecorder.release();

		}
	}
}
