/*
 * Holds the label, icon resource and id of one drawer group of the gallery, plus an isNew flag
 * that starts false.
 */
package com.norsato.android.stickerlibrary;

/** One group of the gallery's drawer. */
public class StickerNavItem {

    public String label;
    public int iconRes;
    public int id;
    public boolean isNew;

    public StickerNavItem(String label, int iconRes, int id) {
        this.label = label;
        this.iconRes = iconRes;
        this.id = id;
    }
}
