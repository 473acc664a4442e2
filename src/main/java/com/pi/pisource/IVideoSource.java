package com.pi.pisource;

import android.view.Surface;

/**
 * Package-private, so only classes in com.pi.pisource can implement or use it.
 */
interface IVideoSource {
    /**
     * set surface to video source
     * @return int
     */
    int setSurfaceToUnity(Surface surface);
    /**
     * read frames for video source
     * @return surface for video source
     */
    Surface readFrame();
    /**
     * stop read and release videoSurface
     */
    int close();
}
