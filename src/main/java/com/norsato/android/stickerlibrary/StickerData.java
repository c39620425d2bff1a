/*
 * Holds a placed sticker's drawing position, set by StickerController and read by StickerView when
 * drawing and hit-testing.
 */
package com.norsato.android.stickerlibrary;

import com.norsato.android.canvas.CanvasData;

/** A sticker over the photo: its bitmap's top-left corner, drawn under getMatrix(). */
public class StickerData extends CanvasData {

    public float left;
    public float top;
}
