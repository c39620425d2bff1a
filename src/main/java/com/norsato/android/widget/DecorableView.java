/*
 * Contract shared by overlay items. Each one exposes its CanvasData, takes a new ElementMatrix,
 * can be redrawn through postInvalidate, and hands its data to a listener when a touch ends.
 */
package com.norsato.android.widget;

import com.norsato.android.canvas.CanvasData;
import com.norsato.android.canvas.ElementMatrix;

/**
 * An item laid over the photo (a sticker or a text). Every child of the editor's
 * sticker_view_container is one.
 */
public interface DecorableView {

    void setOnDecorateViewTouchUp(DecorateTouchUpListener listener);

    CanvasData getData();

    /** Replaces the item's matrix on screen. */
    void setMatrix(ElementMatrix matrix);

    void postInvalidate();

    interface DecorateTouchUpListener {
        void onTouchUp(CanvasData data);
    }
}
