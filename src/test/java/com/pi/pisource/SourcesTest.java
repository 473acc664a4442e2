/*
 * Tests the microphone source from AudioSourceFactory against Robolectric's ShadowAudioRecord,
 * which is fed known sample patterns. They check that stereo bytes pass through unchanged, that
 * mono samples are copied into both channels low byte first, that short reads and error codes are
 * passed on, and that -1 is returned when the source is unopened or the format is unsupported. A
 * last test checks that the video source hands back its surface until it is closed.
 */
package com.pi.pisource;

import static com.pi.pisource.IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    private final IAudioSource source = AudioSourceFactory.createAudioSource(AUDIO_SOURCE_TYPE_MIC);

    // The recorder's n-th byte is n, its n-th sample n * 257 (high and low byte differ).
    @Before
    public void feedKnownPcm() {
        // Both readers restart their pattern at 0 on every call and always report the full
        // requested size.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (byte) i;
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i * 257);
                return size;
            }
        });
    }

    @Test
    public void stereoHandsOutTheRecordersBytes() {
        assertEquals(0, source.open(44100, 2, 16));
        assertEquals(2, source.getChannelCount());
        assertEquals(44100, source.getSampleRate());
        byte[] buf = new byte[2048];
        assertEquals(2048, source.readData(buf, 2048));
        // Byte n of the result must equal n cut to a byte, meaning the recorder's bytes arrive
        // unchanged and in order.
        for (int i = 0; i < buf.length; i++) assertEquals((byte) i, buf[i]);
        assertEquals(0, source.close());
    }

    @Test
    public void monoIsDuplicatedIntoBothChannelsLittleEndian() {
        assertEquals(0, source.open(44100, 1, 16));
        byte[] buf = new byte[2048];
        // The 2048 stereo 16-bit bytes hold 512 frames of 4 bytes, one for each mono sample read.
        assertEquals(2048, source.readData(buf, 2048));
        for (int i = 0; i < 512; i++) {
            short sample = (short) (i * 257);
            for (int channel = 0; channel < 2; channel++) {
                // For example, sample 1 is 257, so bytes 4 and 6 hold its low byte 0x01 and bytes
                // 5 and 7 hold its high byte 0x01.
                assertEquals((byte) sample, buf[4 * i + 2 * channel]);
                assertEquals((byte) (sample >> 8), buf[4 * i + 2 * channel + 1]);
            }
        }
        assertEquals(0, source.close());
    }

    @Test
    public void monoReportsOnlyWhatWasReadAndPassesOnErrors() {
        int[] calls = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // The first read returns half the requested shorts, and every later read returns
                // the error code.
                return ++calls[0] == 1 ? size / 2 : AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        assertEquals(0, source.open(44100, 1, 16));
        byte[] buf = new byte[2048];
        // 2048 stereo bytes ask for 512 mono shorts; half of that is 256, which doubles into two
        // channels of 2 bytes each, giving 1024.
        assertEquals(1024, source.readData(buf, 2048));
        assertEquals(AudioRecord.ERROR_INVALID_OPERATION, source.readData(buf, 2048));
        assertEquals(0, source.close());
    }

    @Test
    public void unopenedOrUnsupportedGivesMinusOne() {
        assertEquals(-1, source.readData(new byte[16], 16));
        assertEquals(-1, source.getChannelCount());
        assertEquals(-1, source.close());
        // Three channels and 24-bit samples are both rejected.
        assertEquals(-1, source.open(44100, 3, 16));
        assertEquals(-1, source.open(44100, 2, 24));
    }

    @Test
    public void videoSourceKeepsTheSurfaceUntilClose() {
        VideoCaptureSource video = new VideoCaptureSource();
        Surface surface = new Surface(new SurfaceTexture(0));
        video.setSurfaceToUnity(surface);
        assertSame(surface, video.readFrame());
        video.close();
        assertNull(video.readFrame());
    }
}
