/*
 * A typed Matrix copy that DecorableView.setMatrix takes, built from any source matrix.
 */
package com.norsato.android.canvas;

import android.graphics.Matrix;

/**
 * The matrix of an item over the photo; a null source gives the identity.
 */
public class ElementMatrix extends Matrix {

    public ElementMatrix(Matrix source) {
        super(source);
    }
}
