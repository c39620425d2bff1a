/*
 * A plain holder read by the gallery: StickerGridAdapter marks it when selectState is 1, and
 * StickerController decodes drawableId.
 */
package com.norsato.android.stickerlibrary;

/** One sticker of the gallery: its drawable and whether it is picked (selectState 1). */
public class Sticker {

    public int drawableId;
    public int selectState;
    public boolean enabled = true;

    public Sticker(int drawableId) {
        this.drawableId = drawableId;
    }
}
