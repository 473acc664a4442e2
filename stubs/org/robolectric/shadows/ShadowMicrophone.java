package org.robolectric.shadows;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's microphone, not a part of the library: a shadow of AudioRecord that
 * reports a minimum buffer of whole frames and delivers each read at the capture rate, as a
 * device's blocking read does. The samples still come from Robolectric's ShadowAudioRecord, so
 * ShadowAudioRecord.setSourceProvider feeds them.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {
    @RealObject AudioRecord audioRecord;
    private final ShadowAudioRecord source = new ShadowAudioRecord();

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        // A quarter of a second.
        return channelCount * AudioFormat.getBytesPerSample(audioFormat) * (sampleRateInHz / 4);
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        source.audioRecord = audioRecord;
        return paced(source.native_read_in_byte_array(audioData, offsetInBytes, sizeInBytes, isBlocking), 1);
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        source.audioRecord = audioRecord;
        return paced(source.native_read_in_short_array(audioData, offsetInShorts, sizeInShorts, isBlocking), 2);
    }

    private int paced(int read, int bytesPerUnit) {
        int frameSize = audioRecord.getChannelCount() * AudioFormat.getBytesPerSample(audioRecord.getAudioFormat());
        long micros = (long) Math.max(read, 0) * bytesPerUnit * 1_000_000L / frameSize / audioRecord.getSampleRate();
        try {
            TimeUnit.MICROSECONDS.sleep(micros);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return read;
    }
}
