/*
 * Holds one frame's resources: imageRes is the list thumbnail, frameResId and maskResId the frame
 * and its mask, and the none entry has 0 for both.
 */
package com.norsato.android.framelibrary;

/**
 * One entry of the frame list. offsetX and offsetY place the mask inside the frame, in frame
 * pixels.
 */
public class FrameData {
    public int imageRes;
    public int frameResId;
    public int maskResId;
    public int offsetX;
    public int offsetY;

    public FrameData(int imageRes, int frameResId, int maskResId, int offsetX, int offsetY) {
        this.imageRes = imageRes;
        this.frameResId = frameResId;
        this.maskResId = maskResId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
