/*
 * Holds every setting of the effect screen and passes it between screens as a Parcelable. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * connects both to the Android Parcel framework. set, the copy constructor and reset all share one
 * copy path, and differsFrom compares everything except adjustmentMode. The setter and progress
 * getter pairs convert between seek bar positions and stored values.
 */
package com.norsato.android.squareartlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsato.android.tiltshift.TiltShiftParams;

/**
 * The settings of the effect screen. Setters take a seek bar position 0 to 100 and the progress
 * getters give it back; brightness, contrast, temperature, saturation and tint are neutral at 50,
 * sharpen, blur, highlights and shadows at 0. Indexes are 0 for none.
 */
public class EffectParams implements Parcelable {

    /** The parameter the adjustment seek bar edits, see EffectAdjustFragment.updateParams */
    public int adjustmentMode;
    /**
     * Each holds the selected item of one effect list; all start at 0 from the default constructor
     * and go back to 0 after reset.
     */
    public int filterIndex, borderIndex, overlayIndex, textureIndex, lightIndex;
    /** -50 to 50, 0 is unchanged */
    public int brightness, contrast;
    /** 0 to 1 */
    public float shadows, highlights, blurAmount;
    /**
     * This is stored as the raw seek bar position; getSaturation turns it into a factor, so 75
     * gives 1.5.
     */
    public int saturationProgress = 50;
    public TiltShiftParams tiltParams = new TiltShiftParams();
    /**
     * Like saturationProgress, these are kept as raw positions, and callers read them through
     * getTemperature, getTint and the progress getters.
     */
    private int temperatureProgress = 50, tintProgress = 50, sharpenProgress;

    public EffectParams() {
    }

    public EffectParams(EffectParams other) {
        set(other);
    }

    /**
     * Any added field must be read here at the same position writeToParcel writes it, or every
     * later value is read from the wrong slot.
     */
    protected EffectParams(Parcel in) {
        adjustmentMode = in.readInt();
        filterIndex = in.readInt();
        borderIndex = in.readInt();
        overlayIndex = in.readInt();
        textureIndex = in.readInt();
        lightIndex = in.readInt();
        brightness = in.readInt();
        contrast = in.readInt();
        shadows = in.readFloat();
        highlights = in.readFloat();
        blurAmount = in.readFloat();
        saturationProgress = in.readInt();
        temperatureProgress = in.readInt();
        tintProgress = in.readInt();
        sharpenProgress = in.readInt();
        // The TiltShiftParams class loader lets readParcelable rebuild the nested object.
        tiltParams = in.readParcelable(TiltShiftParams.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(adjustmentMode);
        dest.writeInt(filterIndex);
        dest.writeInt(borderIndex);
        dest.writeInt(overlayIndex);
        dest.writeInt(textureIndex);
        dest.writeInt(lightIndex);
        dest.writeInt(brightness);
        dest.writeInt(contrast);
        dest.writeFloat(shadows);
        dest.writeFloat(highlights);
        dest.writeFloat(blurAmount);
        dest.writeInt(saturationProgress);
        dest.writeInt(temperatureProgress);
        dest.writeInt(tintProgress);
        dest.writeInt(sharpenProgress);
        // This is written last, to match the read order.
        dest.writeParcelable(tiltParams, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EffectParams> CREATOR = new Creator<EffectParams>() {
        @Override
        public EffectParams createFromParcel(Parcel in) {
            return new EffectParams(in);
        }

        @Override
        public EffectParams[] newArray(int size) {
            return new EffectParams[size];
        }
    };

    /**
     * Copies field by field, so a new field must be added here, to writeToParcel, to the Parcel
     * constructor and to differsFrom.
     */
    public void set(EffectParams o) {
        adjustmentMode = o.adjustmentMode;
        filterIndex = o.filterIndex;
        borderIndex = o.borderIndex;
        overlayIndex = o.overlayIndex;
        textureIndex = o.textureIndex;
        lightIndex = o.lightIndex;
        brightness = o.brightness;
        contrast = o.contrast;
        shadows = o.shadows;
        highlights = o.highlights;
        blurAmount = o.blurAmount;
        saturationProgress = o.saturationProgress;
        temperatureProgress = o.temperatureProgress;
        tintProgress = o.tintProgress;
        sharpenProgress = o.sharpenProgress;
        // A new TiltShiftParams is built from the other one, so two EffectParams never share one
        // tilt object.
        tiltParams = new TiltShiftParams(o.tiltParams);
    }

    /** Whether any effect setting differs; the adjustment mode is not an effect */
    public boolean differsFrom(EffectParams o) {
        // Floats are compared exactly. They only come from progress / 100f, so equal seek bar
        // positions give equal values.
        return filterIndex != o.filterIndex || borderIndex != o.borderIndex || overlayIndex != o.overlayIndex
                || textureIndex != o.textureIndex || lightIndex != o.lightIndex || brightness != o.brightness
                || contrast != o.contrast || shadows != o.shadows || highlights != o.highlights
                || blurAmount != o.blurAmount || saturationProgress != o.saturationProgress
                || temperatureProgress != o.temperatureProgress || tintProgress != o.tintProgress
                || sharpenProgress != o.sharpenProgress || !tiltParams.equals(o.tiltParams);
    }

    /** Every effect back to neutral; the adjustment mode is kept */
    public void reset() {
        // A fresh instance holds the neutral defaults: 50 for saturation, temperature and tint,
        // zero everywhere else, and a new TiltShiftParams.
        EffectParams neutral = new EffectParams();
        neutral.adjustmentMode = adjustmentMode;
        set(neutral);
    }

    /**
     * Position 70 stores brightness 20, and getBrightnessProgress adds the 50 back.
     */
    public void setBrightness(int progress) { brightness = progress - 50; }

    public void setContrast(int progress) { contrast = progress - 50; }

    public void setTemperature(int progress) { temperatureProgress = progress; }

    public void setSaturation(int progress) { saturationProgress = progress; }

    public void setTint(int progress) { tintProgress = progress; }

    public void setSharpen(int progress) { sharpenProgress = progress; }

    /**
     * Position 25 stores 0.25.
     */
    public void setBlur(int progress) { blurAmount = progress / 100f; }

    public void setHighlights(int progress) { highlights = progress / 100f; }

    public void setShadows(int progress) { shadows = progress / 100f; }

    /** -50 (cool) to 50 (warm) */
    public int getTemperature() { return temperatureProgress - 50; }

    /** 0 (gray) to 2, 1 is unchanged */
    public float getSaturation() { return saturationProgress / 50f; }

    /** -50 (green) to 50 (magenta) */
    public int getTint() { return tintProgress - 50; }

    public int getBrightnessProgress() { return brightness + 50; }

    public int getContrastProgress() { return contrast + 50; }

    public int getTemperatureProgress() { return temperatureProgress; }

    public int getTintProgress() { return tintProgress; }

    public int getSharpenProgress() { return sharpenProgress; }

    /**
     * Rounding instead of casting maps a float product that lands just below a whole number to the
     * intended position, so setBlur(25) followed by getBlurProgress gives back 25.
     */
    public int getBlurProgress() { return Math.round(blurAmount * 100); }

    public int getHighlightsProgress() { return Math.round(highlights * 100); }

    public int getShadowsProgress() { return Math.round(shadows * 100); }
}
