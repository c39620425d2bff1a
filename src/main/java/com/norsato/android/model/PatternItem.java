/*
 * Describes one pattern source; the drawable constructor leaves path null and the file constructor
 * leaves resId 0.
 */
package com.norsato.android.model;

/** One item of a pattern list: a built-in drawable or an image file. */
public class PatternItem {

    /** The drawable, or 0 for a file. */
    public final int resId;
    /** The image file, or null for a drawable. */
    public final String path;

    public PatternItem(int resId) {
        this.resId = resId;
        this.path = null;
    }

    public PatternItem(String path) {
        this.resId = 0;
        this.path = path;
    }
}
