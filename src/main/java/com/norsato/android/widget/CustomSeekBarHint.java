/*
 * SeekBar subclass built from XML through the two-argument constructor; its one addition is a
 * public getter that returns the protected-side getThumb() drawable.
 */
package com.norsato.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that gives out its thumb, so a hint can be placed over it.
 */
public class CustomSeekBarHint extends SeekBar {

    public CustomSeekBarHint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return getThumb();
    }
}
