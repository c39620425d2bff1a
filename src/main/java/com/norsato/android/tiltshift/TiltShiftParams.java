/*
 * Mutable value object for the tilt settings, copied by the editor and carried between components
 * in a Parcel. The Parcel form writes the mode's ordinal and then the four floats, and the Parcel
 * constructor reads them back in the same order, so the two must change together. equals and
 * hashCode cover every field, so copies with the same settings compare equal.
 */
package com.norsato.android.tiltshift;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Tilt shift settings: the mode, the focus centre as fractions of the image's width and height,
 * the focus size (radius, or the band's half width) as a fraction of the image's shorter side and
 * the band's angle in degrees.
 */
public class TiltShiftParams implements Parcelable {

    public enum TiltMode { NONE, ROUND, BAND }

    public TiltMode mode = TiltMode.NONE;
    public float centerX = 0.5f;
    public float centerY = 0.5f;
    public float size = 0.25f;
    /**
     * Left at 0 it gives a horizontal band, because the renderer's gradient then runs vertically.
     */
    public float angle;

    public TiltShiftParams() {
    }

    /**
     * Copies every field, so the new object and other can be edited independently.
     */
    public TiltShiftParams(TiltShiftParams other) {
        mode = other.mode;
        centerX = other.centerX;
        centerY = other.centerY;
        size = other.size;
        angle = other.angle;
    }

    protected TiltShiftParams(Parcel in) {
        // The int indexes values(); one outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        mode = TiltMode.values()[in.readInt()];
        centerX = in.readFloat();
        centerY = in.readFloat();
        size = in.readFloat();
        angle = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode.ordinal());
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(size);
        dest.writeFloat(angle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TiltShiftParams> CREATOR = new Creator<TiltShiftParams>() {
        @Override
        public TiltShiftParams createFromParcel(Parcel in) {
            return new TiltShiftParams(in);
        }

        @Override
        public TiltShiftParams[] newArray(int size) {
            return new TiltShiftParams[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TiltShiftParams)) {
            return false;
        }
        TiltShiftParams p = (TiltShiftParams) o;
        // Floats are compared exactly, so settings that differ in the last bit are unequal.
        return mode == p.mode && centerX == p.centerX && centerY == p.centerY && size == p.size
                && angle == p.angle;
    }

    @Override
    public int hashCode() {
        // The fields are boxed into an array so that Arrays.hashCode mixes all five.
        return Arrays.hashCode(new Object[]{mode, centerX, centerY, size, angle});
    }
}
