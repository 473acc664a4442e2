package com.pi.pisource;

import android.view.Surface;

/**
 * Only stores the surface it is given. readFrame returns that same surface until close clears it.
 */
public class VideoCaptureSource implements IVideoSource {
    private Surface videoSurface = null;

    /**
     * set surface to video source
     * @param surface: surface for video source
     * @return int
     */
    @Override
    public int setSurfaceToUnity(Surface surface){
        videoSurface = surface;
        return 0;
    }

    /**
     * read frames for video source
     * @return surface for video source
     */
    @Override
    public Surface readFrame(){
        return this.videoSurface;
    }

    @Override
    public int close(){
        // After this, readFrame returns null.
        this.videoSurface = null;
        return 0;
    }
}
