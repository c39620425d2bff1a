/*
 * Carries one text's words and style on top of CanvasData's matrix, and is Parcelable so
 * TextController can keep whole lists in a Bundle.
 */
package com.norsato.android.canvas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text over the photo: its words, style and matrix. The typeface is an index into
 * TextController.TYPEFACES; align is 0 left, 1 centre, 2 right. centerY is the height of the
 * default position, the middle of the container the text was added to.
 */
public class TextData extends CanvasData implements Parcelable {

    String words = "";
    int color = 0xFFFFFFFF;
    /**
     * The defaults give a new text no background, the first typeface and centred alignment.
     */
    int bgColor = 0;
    int typeface = 0;
    int align = 1;
    float centerY;

    public TextData() {
    }

    /** Copies the words and style of other, not its position. */
    void setStyle(TextData other) {
        words = other.words;
        color = other.color;
        bgColor = other.bgColor;
        typeface = other.typeface;
        align = other.align;
    }

    /** True while the text has the identity matrix, that is, until the user moves it. */
    public boolean isDefaultPosition() {
        return matrix.isIdentity();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be made
     * to the other. canvasMatrix is not parceled, so a restored text is unanchored until
     * setCanvasMatrix runs again.
     */
    TextData(Parcel in) {
        words = in.readString();
        color = in.readInt();
        bgColor = in.readInt();
        typeface = in.readInt();
        align = in.readInt();
        centerY = in.readFloat();
        float[] values = new float[9];
        in.readFloatArray(values);
        matrix.setValues(values);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(words);
        out.writeInt(color);
        out.writeInt(bgColor);
        out.writeInt(typeface);
        out.writeInt(align);
        out.writeFloat(centerY);
        float[] values = new float[9];
        matrix.getValues(values);
        out.writeFloatArray(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this static field up by name to rebuild TextData from a Parcel.
     */
    public static final Creator<TextData> CREATOR = new Creator<TextData>() {
        @Override
        public TextData createFromParcel(Parcel in) {
            return new TextData(in);
        }

        @Override
        public TextData[] newArray(int size) {
            return new TextData[size];
        }
    };
}
