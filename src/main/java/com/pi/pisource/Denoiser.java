/*
 * Cleans interleaved two-channel 16-bit samples in place. The samples are split into left and
 * right arrays, each is passed to WebrtcProcessor.processNoise under its own mono handle, and the
 * results are interleaved back. initProccesor must succeed before processNoise, and
 * releaseProcessor frees both handles.
 */
package com.pi.pisource;

import com.pi.webrtc.WebrtcProcessor;

public class Denoiser {
    private String TAG = "Denoiser";
    private WebrtcProcessor mProcessor = null;
    private long[] mHandleList = new long[2];
    private int mFrequency = 0;

    /**
     * Each channel array holds 8192 samples, so one processNoise call takes at most 16384
     * interleaved samples.
     */
    private short[] mDataL = new short[8192];
    private short[] mDataR = new short[8192];
    private short[] mDataTmp = new short[8192];

    final private int LEFT = 0;
    final private int RIGHT = 1;

    public Denoiser(){
    }
    //传入数据 和长度
    public boolean processNoise(short[] data, int count) {
        //初始化失败
        if(null == mProcessor)
        {
            return false;
        }
        if (data == null)
            return false;
        //根据 指数 拆分 左右 声道
        for (int i=0,j=0; i<count; i=i+2,j++)
        {
            mDataL[j] = data[i];
            mDataR[j] = data[i+1];
        }

        //降低噪音
        if(!mProcessor.processNoise(mHandleList[LEFT], mFrequency, mDataL, count/2))
            return false;

        //降低噪音
        if(!mProcessor.processNoise(mHandleList[RIGHT], mFrequency, mDataR, count/2))
            return false;


        //合并左右声道
        for (int i=0,j=0; i<count; i=i+2,j++)
        {
            data[i] = mDataL[j];
            data[i+1] = mDataR[j];
        }
        return true;
    }

    public boolean initProccesor(int frequency){
        //处理器初始化
        mProcessor = new WebrtcProcessor();
        mFrequency = frequency;
        for (int i=0;i<2;i++)
        {
            //每个声道一个单声道处理器
            mHandleList[i] = mProcessor.init(mFrequency, 1);
            // A zero handle counts as failure and stops setup before the second channel is
            // initialized.
            if (0 == mHandleList[i])
            {
                return false;
            }
        }

        return true;
    }

    public void releaseProcessor()
    {
        if(mProcessor != null)
        {
            mProcessor.release(mHandleList[LEFT]);
            mProcessor.release(mHandleList[RIGHT]);
        }
    }
}
