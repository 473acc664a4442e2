/*
 * Records microphone PCM through Android's AudioRecord and hands it out as little-endian bytes
 * through the IAudioSource calls. open checks the mic with a throwaway recorder, then builds and
 * starts the real one. readData pulls at most one minimum buffer per call and widens a mono
 * recording into duplicated left/right 16-bit samples. close stops and releases the recorder. The
 * expected order is open, any number of readData calls, then close. readData, getChannelCount and
 * getSampleRate return -1 when no recorder is open.
 */
package com.pi.pisource;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRecorderSource implements IAudioSource{
    private final  String TAG = "AudioRecorderSource";

    private AudioRecord mAudioRecorder = null;
    private int mAudioSource = MediaRecorder.AudioSource.DEFAULT;
    private int mBufferSizeInBytes = 0;
    /**
     * Chooses the readData path: a mono recording is widened to stereo, a stereo one is read
     * straight into the caller's buffer.
     */
    int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private Denoiser mDenoiser = null;
    private boolean mEnableDenoiser = false;

    //开辟大内存 用于存放
    private short[] mAudioDataBuf = new short[10485760/10];
    private short[] mAudioDataBufOut = new short[10485760/10];
    //数据偏移位
    private int mOffset = 0;

    /**
     * Reads byte pairs low byte first, so {0x34, 0x12} gives 0x1234. An odd trailing byte is
     * dropped because the length is halved with integer division.
     */
    public static short[] bytesToShort(byte[] bytes) {
        //byte[]转short[]
        if(bytes == null)
            return null;
        short[] shorts = new short[bytes.length/2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }
    /**
     * Inverse of bytesToShort: 0x1234 becomes {0x34, 0x12}. The mono path of readData uses it to
     * turn widened samples into output bytes.
     */
    public static byte[] shortToBytes(short[] shorts) {
        //short[]转bytes[]
        if(shorts == null)
            return null;
        byte[] bytes = new byte[shorts.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts);
        return bytes;
    }
    /**
     * Only the MIC type switches the recorder to MediaRecorder.AudioSource.MIC; otherwise the
     * DEFAULT source set on the field is kept.
     */
    public AudioRecorderSource(IAudioSource.AudioSourceType sourceType) {
        if(sourceType == AudioSourceType.AUDIO_SOURCE_TYPE_MIC) {
            mAudioSource = MediaRecorder.AudioSource.MIC;
        }
    }

    //双声道
    public static void MonoToStereo(short[] monoData,short[] stereoData){
        // stereoData must hold at least twice monoData's length, or the loop throws
        // ArrayIndexOutOfBoundsException. Each sample goes to both channels, so {5, 7} becomes {5,
        // 5, 7, 7}.
        int dataSize = monoData.length;
        for (int i=0; i<dataSize; i++){
            stereoData[2*i + 1] = monoData[i];
            stereoData[2*i] = monoData[i];
        }
    }
    @Override
    public int open(int samplerate, int channels, int bitsPerSample) {
        Log.i(TAG, "open audio recorder:" + "samplerate=" + samplerate + ", channels=" + channels + ", bitsPerSample=" + bitsPerSample);
        mOffset = 0;
        if(mEnableDenoiser)
        {
            mDenoiser = new Denoiser();
            mDenoiser.initProccesor(samplerate);
        }
        // Calling open again without close drops the earlier recorder first, so only one recorder
        // is ever held.
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        //设置声道数量
        mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
        // Only 1 or 2 channels are accepted. Any other count returns -1 before a recorder exists,
        // and mChannelConfig stays mono.
        switch (channels) {
            case 1:
                mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                break;
            case 2:
                mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
                break;
            default:
                Log.e(TAG, "maybe can't support " + channels + " channels, need check for it");
                return -1;
        }

        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // 32 bits maps to float PCM. The stereo read path copies raw bytes, so float samples reach
        // the caller unconverted.
        switch (bitsPerSample) {
            case 8:
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 32:
                audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
                break;
            default:
                Log.e(TAG, "can't support bitsPerSample" + bitsPerSample);
                return -1;
        }
        // The minimum size is both the recorder's buffer and the cap on how many bytes one
        // readData call may request.
        mBufferSizeInBytes = AudioRecord.getMinBufferSize( samplerate, mChannelConfig, audioFormat );
        Log.d(TAG, "audio buffer size for recorder:"+ mBufferSizeInBytes);
        try {
            // The check runs while mAudioRecorder is null, so a failed check returns -1 with
            // nothing left to release.
            if (!validateMicAvailability())
                return -1;
            Log.i(TAG, "new AudioRecord()");
            mAudioRecorder = new AudioRecord(
                    mAudioSource,
                    samplerate,
                    mChannelConfig,
                    audioFormat,
                    mBufferSizeInBytes );

            // Any exception from construction or start is logged and reported as -1, and a
            // recorder that failed to start is released.
            mAudioRecorder.startRecording();
        }catch(Exception e){
            Log.e(TAG, "create audio recorder failed:" + e.getMessage());
            e.printStackTrace();
            if (mAudioRecorder != null) {
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
            return -1;
        }
        return 0;
    }

    @Override
    public int readData(byte[] buf, int needSize) {
        if (mAudioRecorder == null){
            Log.e(TAG, "unexpected call, audio recorder is not created");
            return -1;
        }
        if (AudioFormat.CHANNEL_IN_MONO == mChannelConfig){
            //单声道录音会复制成双声道输出，所以只读一半
            needSize = needSize/2;
        }

        int bytesRecorded = 0;
        // For example, a 2048-byte request on a mono recording is first halved to 1024, then
        // lowered to the minimum buffer size if that is smaller.
        if (needSize > mBufferSizeInBytes){
            needSize = mBufferSizeInBytes;
        }
        if(mEnableDenoiser)
        {
            //降噪的数据需要做处理
            int OUT_SIZE = needSize;
            int IN_SIZE = 3840;
            int readSampleCount = 0;

            if(OUT_SIZE > 7680)
            {
                Log.w(TAG, "needSize must little than 7680" + " [needSize="+OUT_SIZE + "]");
            }

            //录音器读取数据
            if (mOffset < OUT_SIZE) {
                // New samples are appended after the mOffset samples still pending.
                //接收 录音器 数据
                readSampleCount = mAudioRecorder.read(mAudioDataBuf, 0, IN_SIZE);
                //数量不对，则直接返回
                if(readSampleCount != IN_SIZE)
                {
                    // A short read discards its samples and returns 0, which the interface defines
                    // as "try again". An error code is passed on. mOffset is left unchanged.
                    Log.w(TAG, "data not enough: readSampleCount = "+ readSampleCount);
                    return readSampleCount < 0 ? readSampleCount : 0;
                }
                //降噪处理
                if(mEnableDenoiser && mDenoiser != null) {
                    mDenoiser.processNoise(mAudioDataBuf, readSampleCount);
                }
                //复制数据
                System.arraycopy(mAudioDataBuf, 0, mAudioDataBufOut, mOffset, readSampleCount);
            }

            //复制数据到输出 buf[]声明的内存，然后使用
            for (int i = 0; i<OUT_SIZE/2 ;++i){
                buf[2*i] = (byte) (mAudioDataBufOut[i] & 0xff);
                buf[2*i + 1] = (byte) ((mAudioDataBufOut[i] >> 8) & 0xff);
            }

            //计算偏移量，一般情况下 OUT_SIZE 小于 IN_SIZE，所以 offset 为正数
            int offset = mOffset + readSampleCount - (OUT_SIZE/2);
            if (offset > 0) {
                //数据偏移
                System.arraycopy(mAudioDataBufOut, (OUT_SIZE/2), mAudioDataBufOut, 0, offset);
            }

            mOffset = offset;
            //输出数据量
            bytesRecorded = OUT_SIZE;
        }
        else if(AudioFormat.CHANNEL_IN_MONO == mChannelConfig){
            // With needSize 1024, 512 mono shorts are read and widened to 1024 stereo shorts,
            // which come out as 2048 bytes.
            short[] audiodata = new short[needSize/2];
            short[] audiodata_stereo = new short[needSize];
            int readSampleCount = mAudioRecorder.read(audiodata, 0, needSize/2); //sizeof(short)==2
            // A negative AudioRecord error code is passed on unchanged, which the interface treats
            // as an error that should end reading.
            if (readSampleCount < 0) {
                return readSampleCount;
            }
            MonoToStereo(audiodata, audiodata_stereo);
            byte[] stereoBytes = shortToBytes(audiodata_stereo);
            // The whole widened array is copied even after a short read. Unread slots were never
            // written, so they arrive as zero bytes, and only the returned count covers real
            // samples.
            for (int i = 0; i<stereoBytes.length; i++){
                buf[i] = stereoBytes[i];
            }
            // buf must hold twice the halved needSize in bytes. Each sample read gives 4 of them.
            bytesRecorded = readSampleCount * 4;
        }else{
            // Stereo and float recordings are read as raw bytes straight into the caller's buffer.
            // A negative AudioRecord error code is returned as is.
            bytesRecorded = mAudioRecorder.read(buf, 0, needSize);
        }
        return bytesRecorded;
    }

    @Override
    public int getChannelCount() {
        // Reports the recorder's own channel count, so a mono recording gives 1 here even though
        // readData delivers two channels.
        if (mAudioRecorder == null){
            Log.e(TAG, "unexpected call, audio recorder is not created");
            return -1;
        }
        return mAudioRecorder.getChannelCount();
    }

    @Override
    public int getSampleRate() {
        if (mAudioRecorder == null){
            Log.e(TAG, "unexpected call, audio recorder is not created");
            return -1;
        }
        return mAudioRecorder.getSampleRate();
    }

    @Override
    public int close() {
        if(mEnableDenoiser && mDenoiser != null){
            mDenoiser.releaseProcessor();
            mDenoiser = null;
        }
        // After a successful close the field is null, so a second close logs and returns -1.
        if (mAudioRecorder == null){
            Log.e(TAG, "unexpected call, audio recorder is not created");
            return -1;
        }
        mAudioRecorder.stop();
        mAudioRecorder.release();
        mAudioRecorder = null;
        return 0;
    }

    //check mic availability.
    private boolean
    validateMicAvailability(){
        boolean available = true;
        // The probe always uses the MIC source at 44100 Hz, mono, default encoding and a
        // 44100-byte buffer, whatever parameters open was given.
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT, 44100);
        try{
            // A freshly built recorder should report STOPPED. If construction failed,
            // startRecording throws IllegalStateException, which reaches open's catch and becomes
            // -1.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED ) {
                available = false;
            }

            recorder.startRecording();
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                recorder.stop();
                available = false;
            }
            recorder.stop();
        } finally{
            // Releasing in finally frees the probe even when startRecording throws, so it never
            // keeps the mic after the check.
            recorder.release();
        }

        return available;
    }
}
