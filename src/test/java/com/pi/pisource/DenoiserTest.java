package com.pi.pisource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class DenoiserTest {

    @Test
    public void suppressesNoiseInBothChannelsAndKeepsTheTone() {
        Denoiser denoiser = new Denoiser();
        // 1920 samples a channel, as AudioRecorderSource hands them over.
        short[] data = new short[3840];
        assertFalse(denoiser.processNoise(data, data.length));
        assertTrue(denoiser.initProccesor(44100));

        // Left carries noise, right the same noise with a tone switched on and off every 12 calls.
        // Energy is summed by channel and tone, from the second call of each stretch once the
        // suppressor has had a second to learn the noise.
        Random random = new Random(1);
        double[][] in = new double[2][2], out = new double[2][2];
        for (int call = 0; call < 100; call++) {
            int tone = call / 12 % 2;
            boolean counted = call >= 25 && call % 12 != 0;
            for (int i = 0; i < data.length; i++) {
                double sine = Math.sin((call * 1920 + i / 2) * 2 * Math.PI * 440 / 44100);
                data[i] = (short) (random.nextGaussian() * 1000 + (i % 2) * tone * 8000 * sine);
                if (counted) in[i % 2][tone] += data[i] * data[i];
            }
            assertTrue(denoiser.processNoise(data, data.length));
            for (int i = 0; counted && i < data.length; i++)
                out[i % 2][tone] += data[i] * data[i];
        }
        assertTrue(out[0][0] + out[0][1] < (in[0][0] + in[0][1]) / 4);
        assertTrue(out[1][0] < in[1][0] / 4);
        assertTrue(out[1][1] > in[1][1] / 2);

        denoiser.releaseProcessor();
        assertFalse(denoiser.processNoise(data, data.length));
    }
}
