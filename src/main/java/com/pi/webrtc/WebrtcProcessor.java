package com.pi.webrtc;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge to WebRTC's noise suppressor. Each handle is one suppressor working on 10 ms frames of
 * 16-bit PCM; the samples come back one frame late, so a call of any length is processed whole.
 */
public class WebrtcProcessor {
    private final Map<Long, Suppressor> mSuppressors = new HashMap<>();
    private long mNextHandle = 1;

    private static class Suppressor {
        final AudioProcessing processing = new AudioProcessing();
        final AudioProcessingStreamConfig config;
        final byte[] frameIn, frameOut;
        final ShortBuffer in, out;
        int pos = 0;

        Suppressor(int frequency, int channels) {
            config = new AudioProcessingStreamConfig(frequency, channels);
            frameIn = new byte[frequency / 100 * channels * 2];
            // Starts as a frame of silence, which is handed out while the first frame fills.
            frameOut = new byte[frameIn.length];
            in = ByteBuffer.wrap(frameIn).order(ByteOrder.nativeOrder()).asShortBuffer();
            out = ByteBuffer.wrap(frameOut).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
    }

    //返回句柄，失败返回 0
    public long init(int frequency, int channels) {
        try {
            Suppressor suppressor = new Suppressor(frequency, channels);
            AudioProcessingConfig config = new AudioProcessingConfig();
            config.noiseSuppression.enabled = true;
            config.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.VERY_HIGH;
            suppressor.processing.applyConfig(config);
            mSuppressors.put(mNextHandle, suppressor);
            return mNextHandle++;
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    //原地降噪 data 的前 count 个采样
    public boolean processNoise(long handle, int frequency, short[] data, int count) {
        Suppressor s = mSuppressors.get(handle);
        if (s == null)
            return false;
        for (int i = 0; i < count; i++) {
            short sample = data[i];
            data[i] = s.out.get(s.pos);
            s.in.put(s.pos, sample);
            if (++s.pos == s.in.capacity()) {
                s.pos = 0;
                if (s.processing.processStream(s.frameIn, s.config, s.config, s.frameOut) != 0)
                    return false;
            }
        }
        return true;
    }

    public void release(long handle) {
        Suppressor s = mSuppressors.remove(handle);
        if (s != null)
            s.processing.dispose();
    }
}
