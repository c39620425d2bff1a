/*
 * Holds an item's screen matrix and, after setCanvasMatrix, a photo-relative copy of it;
 * subclasses such as TextData add the content, while views change the live matrix returned by
 * getMatrix.
 */
package com.norsato.android.canvas;

import android.graphics.Matrix;

/**
 * Where an item (sticker or text) sits over the photo: its matrix on screen, and, once the user
 * has let go of it, the same matrix relative to the photo, so the item can follow the photo.
 */
public class CanvasData {

    /** The item's matrix on screen. */
    Matrix matrix = new Matrix();

    /** The item's matrix followed by the inverse of the photo's; null until the first touch up. */
    Matrix canvasMatrix;

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        // Copies the values in, so later changes to the caller's matrix do not move the item.
        this.matrix.set(matrix);
    }

    /**
     * Anchors the item to the photo: keeps its matrix followed by the inverse of photoMatrix, so
     * that this followed by the photo's matrix puts the item back where it is now.
     */
    public void setCanvasMatrix(Matrix photoMatrix) {
        Matrix inverse = new Matrix();
        // If photoMatrix cannot be inverted, inverse stays the identity. Example: item translated
        // by 100 in x, photo scaled by 2: the kept matrix maps x to (x + 100) / 2, and the photo's
        // scale brings it back to x + 100.
        photoMatrix.invert(inverse);
        canvasMatrix = new Matrix(matrix);
        canvasMatrix.postConcat(inverse);
    }

    public Matrix getCanvasMatrix() {
        return canvasMatrix;
    }

    /** The item's matrix while it follows the photo; null while it is not anchored yet. */
    public ElementMatrix getViewMatrix() {
        return canvasMatrix == null ? null : new ElementMatrix(matrix);
    }
}
