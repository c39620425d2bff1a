/*
 * Supplies the extra sticker groups and their navigation items; both lookups return null here, so
 * callers must treat null as having no extra groups.
 */
package com.norsato.android.catalog;

import android.content.Context;

import com.norsato.android.stickerlibrary.StickerNavItem;

/**
 * The extra sticker groups a build ships ahead of the fixed ones. This build ships none, so both
 * give null ("no catalog").
 */
public class StickerCatalog {

    public static int[][] getStickerIds() {
        return null;
    }

    public static StickerNavItem[] getNavItems(Context context) {
        return null;
    }
}
