package com.pi.pisource;

public interface IAudioSource {
    public enum AudioSourceType {
        AUDIO_SOURCE_TYPE_MIC
    }

    /**
     * Returns 0 on success. Returns -1 for unsupported channels or bit depth, a busy mic, or a
     * creation failure.
     */
    int open(int samplerate, int channels, int bitspersample);
    /**
     * read some data from audio source, same behavior to JAVA API: AudioRecord.read()
     * return number of bytes which have been read into audio buffer,
     * 0 means no availble data now, try again later
     * -1 means error return, audio source error, caller should close this audio source
     */
    int readData(byte[] audiobuf, int sizeInBytes);
    /**
     * Returns -1 when no recorder is open.
     */
    int getChannelCount();
    int getSampleRate();
    int close();
}
